/*
 * Models each supported ad network's settings as an immutable data class under one sealed parent,
 * so a when over AdNetworkConfig can be exhaustive. Each subclass fixes its own NetworkType
 * through the parent constructor.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

sealed class AdNetworkConfig(
    val type: NetworkType
) {

    /**
     * Each subclass declares id in its primary constructor, so it takes part in that subclass's
     * equals, hashCode and copy.
     */
    abstract val id: String

    data class DFP(
        override val id: String,
        val adUnitId: String,
        val bannerRotationDelay: Int,
        val appOpenTemplateId: String? = null,
        val headerNetworkId: String?,
        val attachAdId: Boolean,
        val attachLocation: Boolean,
        val timeOut: Int
    ) : AdNetworkConfig(type = NetworkType.DFP)

    data class MLN(
        override val id: String,
        val requestUrl: String,
        val clickUrl: String,
        val impressionUrl: String,
        val bannerRotationDelay: Int,
        val timeOut: Int
    ) : AdNetworkConfig(type = NetworkType.MLN)

    data class Facebook(
        override val id: String,
        val placement: String,
        val timeOut: Int
    ) : AdNetworkConfig(type = NetworkType.FACEBOOK)

    data class Nativo(
        override val id: String,
        val sectionUrls: Map<String, String>,
        val timeOut: Int
    ) : AdNetworkConfig(type = NetworkType.NATIVO)

    /**
     * Alone among the subclasses, Vast declares no timeOut field.
     */
    data class Vast(
        override val id: String,
        val url: String,
        val headerNetworkId: String?
    ) : AdNetworkConfig(type = NetworkType.VAST)

    data class Taboola(
        override val id: String,
        val publisher: String,
        val mode: String,
        val placement: String,
        val pageType: String,
        val targetType: String,
        val timeOut: Int
    ) : AdNetworkConfig(type = NetworkType.TABOOLA)

}
