/*
 * Builds an AdConfiguration from the JSON through a Gson deserializer. Header networks and ad
 * networks are read first into maps keyed by id, then placements, grouped by context, resolve
 * their network ids against the ad network map. Each entry is read inside each, which turns any
 * RuntimeException into a BAD_ENTRY issue, so one bad entry drops only itself and the rest of the
 * section still loads.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.ParseIssue.Phase
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

/**
 * Reads the ad server's configuration. Networks are keyed by id; an entry that cannot be read is
 * skipped and kept as a ParseIssue, as is a placement's reference to an unknown network.
 */
object AdGsonAdapter {

    /**
     * A new Parser per deserialization keeps issues from one parse out of the next.
     */
    @JvmStatic
    fun adapt(builder: GsonBuilder): GsonBuilder = builder.registerTypeAdapter(
        AdConfiguration::class.java,
        JsonDeserializer { json, _, _ -> Parser().parse(json.asJsonObject) }
    )

    private class Parser {
        val issues = mutableListOf<ParseIssue>()

        fun parse(root: JsonObject): AdConfiguration {
            val headers = each(root.getAsJsonObject("headerNetworks"), Phase.HeaderNetworks, "") { id, e ->
                val o = e.asJsonObject
                // HeaderNetworkType.valueOf throws IllegalArgumentException on an unknown type,
                // which each records as an issue.
                id to HeaderNetworkConfig(id, HeaderNetworkType.valueOf(o.str("type")), o.str("appKey"), o.str("slotUuid"))
            }
            // Networks are read before placements because placements look their ids up in this
            // map.
            val networks = each(root.getAsJsonObject("adNetworks"), Phase.AdNetworks, "") { id, e ->
                id to network(id, e.asJsonObject)
            }
            val placements = each(root.getAsJsonObject("placements"), Phase.Placements, "") { name, e ->
                val context = ContextId.parse(name) ?: throw JsonParseException("unknown context")
                // Issue keys for inner entries get the context name and a slash in front.
                context to each(e.asJsonObject, Phase.Placements, "$name/") { pid, p ->
                    val placement = PlacementId.parse(pid) ?: throw JsonParseException("unknown placement")
                    val ids = p.asJsonObject.req("networks").asJsonArray.map { it.asString }
                    // Unknown network ids are dropped one by one with an issue keyed
                    // context/placement/id; the placement is still kept, with an empty list if
                    // none resolved.
                    placement to PlacementConfig(ids.mapNotNull { id ->
                        networks[id].also {
                            if (it == null) issues += ParseIssue(ParseIssue.Reason.BAD_ENTRY, Phase.Placements,
                                "$name/$pid/$id", JsonParseException("unknown network"))
                        }
                    })
                }
            }
            return AdConfiguration(headers, networks, placements, issues)
        }

        fun <K, V> each(
            section: JsonObject?,
            phase: Phase,
            prefix: String,
            read: (String, JsonElement) -> Pair<K, V>
        ): Map<K, V> {
            // A LinkedHashMap keeps the JSON's entry order; a missing section yields an empty map.
            val out = LinkedHashMap<K, V>()
            section?.entrySet()?.forEach { (key, value) ->
                try {
                    out += read(key, value)
                } catch (e: RuntimeException) {
                    issues += ParseIssue(ParseIssue.Reason.BAD_ENTRY, phase, prefix + key, e)
                }
            }
            return out
        }
    }

    /**
     * An unknown or missing type throws, and the caller's each records it under the network's id.
     */
    private fun network(id: String, o: JsonObject): AdNetworkConfig = when (NetworkType.valueOf(o.str("type"))) {
        NetworkType.DFP -> AdNetworkConfig.DFP(
            id, o.str("adUnitId"), o.int("bannerRotationDelay"), o.opt("appOpenTemplateId"),
            o.opt("headerNetworkId"), o.bool("attachAdId"), o.bool("attachLocation"), o.int("timeOut")
        )
        NetworkType.MLN -> AdNetworkConfig.MLN(
            id, o.str("requestUrl"), o.str("clickUrl"), o.str("impressionUrl"),
            o.int("bannerRotationDelay"), o.int("timeOut")
        )
        NetworkType.FACEBOOK -> AdNetworkConfig.Facebook(id, o.str("placement"), o.int("timeOut"))
        NetworkType.VAST -> AdNetworkConfig.Vast(id, o.str("url"), o.opt("headerNetworkId"))
        NetworkType.NATIVO -> AdNetworkConfig.Nativo(
            id, o.req("sectionUrls").asJsonObject.entrySet().associate { it.key to it.value.asString }, o.int("timeOut")
        )
        NetworkType.TABOOLA -> AdNetworkConfig.Taboola(
            id, o.str("publisher"), o.str("mode"), o.str("placement"), o.str("pageType"),
            o.str("targetType"), o.int("timeOut")
        )
    }

    /**
     * An explicit JSON null counts as missing.
     */
    private fun JsonObject.req(name: String): JsonElement =
        get(name)?.takeUnless { it.isJsonNull } ?: throw JsonParseException("missing $name")

    private fun JsonObject.str(name: String) = req(name).asString
    private fun JsonObject.int(name: String) = req(name).asInt
    private fun JsonObject.bool(name: String) = req(name).asBoolean
    /**
     * Absent and JSON null both read as null instead of throwing.
     */
    private fun JsonObject.opt(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
}
