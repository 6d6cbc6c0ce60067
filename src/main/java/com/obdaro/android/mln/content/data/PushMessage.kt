package com.obdaro.android.mln.content.data

import com.google.gson.annotations.SerializedName
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.network.util.OkUtil
import java.util.UUID

/**
 * A push as Firebase delivers it: data "message" is {"title", "imageUrl"} and data "attrs" is
 * {"uuid", "appId", "type", "channelId", "minVersion", "maxVersion", "audienceInfo", "sound",
 * "clickAction", "crossSubscription", "url"}. Throws when either is not a JSON object.
 */
class PushMessage(message: String, attrs: String) {

    val content: Content = parse(message, Content::class.java)

    val attributes: Attributes = parse(attrs, Attributes::class.java)

    /** Without a uuid attribute, pushes with the same attributes are the same push. */
    val uuid: String = attributes.uuid ?: UUID.nameUUIDFromBytes(attrs.toByteArray()).toString()

    /**
     * Every parameter has a default, so Kotlin adds a no-arg constructor that Gson uses. A missing
     * key keeps its default.
     */
    class Content(val title: String = "", val imageUrl: String? = null)

    class Attributes(
            val uuid: String? = null,
            val appId: String? = null,
            @field:SerializedName("type") private val typeKey: String? = null,
            val channelId: String? = null,
            val minVersion: String? = null,
            val maxVersion: String? = null,
            val audienceInfo: AudienceInfo? = null,
            val sound: String? = null,
            val clickAction: ClickAction? = null,
            val crossSubscription: CrossSubscription? = null,
            val url: String? = null) {

        val type: PushType
            get() = PushType.fromKey(typeKey)
    }

    class AudienceInfo(val audienceId: String? = null, val audienceName: String? = null)

    class CrossSubscription(val crossSubscribeId: String? = null, val crossSubscribeName: String? = null)

    private companion object {
        /**
         * Gson returns null for empty JSON, and checkNotNull turns that into an
         * IllegalStateException.
         */
        fun <T> parse(json: String, type: Class<T>): T = checkNotNull(OkUtil.gson().fromJson(json, type)) { "Empty push JSON" }
    }
}
