/*
 * Loads and holds an ad setup made of header networks, ad networks, placements grouped by context,
 * and any parse issues. The `create` overloads fetch JSON over the network and parse it with Gson
 * into this class. Any failure while fetching or parsing becomes a placeholder configuration that
 * `isErrorConfig` can detect. Placement lookups then go through `getPlacement`.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl
import rx.Single

class AdConfiguration(
    val headerNetworks: Map<String, HeaderNetworkConfig>,
    val adNetworks: Map<String, AdNetworkConfig>,
    private val placements: Map<ContextId, Map<PlacementId, PlacementConfig>>,
    val parseErrors: List<ParseIssue>
) {

    fun getPlacement(contextId: ContextId, placementId: PlacementId): PlacementConfig {
        // If either the context or the placement is absent, this returns `PlacementConfig.NONE`,
        // so callers never receive null.
        return placements[contextId]?.get(placementId) ?: PlacementConfig.NONE
    }

    val allPlacements: Sequence<Map.Entry<ContextId, Map<PlacementId, PlacementConfig>>>
        get() = placements.asSequence()

    /**
     * Computed on first access and cached after that; for example, contexts holding 2 and 3
     * placements give 5.
     */
    val totalPlacements: Int by lazy {
        placements.map { it.value.size }.sum()
    }

    companion object {
        @JvmStatic
        fun create(network: OkNetwork, url: String): Single<AdConfiguration> {
            // Calling `excludeFieldsWithModifiers` with no arguments drops Gson's default skipping
            // of static and transient fields.
            val gson: Gson = AdGsonAdapter.adapt(GsonBuilder().excludeFieldsWithModifiers()).create()
            // Because `onErrorReturn` comes last, errors from fetching, parsing or `toSingle` all
            // become an error configuration.
            return network
                .getUrl(url)
                .compose(
                    OkUtil.responseAsType(
                        gson,
                        AdConfiguration::class.java
                    )
                )
                .toSingle()
                .onErrorReturn { createErrorConfig(it) }
        }

        @JvmStatic
        fun create(
            network: OkNetwork,
            host: String,
            appId: String
        ) = create(
            network, HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegments("ad_config/v4/prod")
                .addPathSegment("$appId.json")
                .build()
                .toString()
        )

        @JvmStatic
        fun createErrorConfig(error: Throwable): AdConfiguration {
            return AdConfiguration(
                emptyMap(),
                emptyMap(),
                emptyMap(),
                listOf(
                    ParseIssue(
                        ParseIssue.Reason.ERROR_CONFIG,
                        ParseIssue.Phase.Init,
                        throwable = error
                    )
                )
            )
        }

        /**
         * Only the first parse issue is checked, so an empty list gives false.
         */
        @JvmStatic
        fun isErrorConfig(adConfiguration: AdConfiguration) =
            adConfiguration.parseErrors.firstOrNull()?.reason === ParseIssue.Reason.ERROR_CONFIG
    }
}
