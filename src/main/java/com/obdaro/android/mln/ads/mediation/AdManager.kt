package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import rx.Observable
import timber.log.Timber

/** Mediation: asks a placement's networks in turn for an ad. */
class AdManager private constructor(
        private val config: AdConfiguration,
        private val networks: Map<String, AdNetwork>,
        private val headers: Map<String, HeaderNetwork>
) {

    /**
     * Tries the placement's networks in order and emits the first fill, or completes empty. A DFP
     * or VAST network's header network bids first. A network with no factory is skipped, and a
     * failing one counts as no fill.
     */
    fun request(contextId: ContextId, placementId: PlacementId, targeting: AdTargeting): Observable<AdResponse> =
            if (!targeting.adsEnabled) Observable.empty()
            else Observable.from(config.getPlacement(contextId, placementId).networks)
                    .concatMap { attempt(it, AdRequest(contextId, placementId, targeting)) }
                    .take(1)

    /**
     * Never errors: a missing network or any failure completes empty, so request goes on to the
     * next network until take(1) has a fill.
     */
    private fun attempt(networkConfig: AdNetworkConfig, request: AdRequest): Observable<AdResponse> {
        // No factory was registered for this network's type.
        val network = networks[networkConfig.id] ?: return Observable.empty()
        val headerId = when (networkConfig) {
            is AdNetworkConfig.DFP -> networkConfig.headerNetworkId
            is AdNetworkConfig.Vast -> networkConfig.headerNetworkId
            else -> null
        }
        // A failing or unknown header network means no bid; the network is still asked.
        val bid = headerId?.let { headers[it] }?.bid(request)?.onErrorResumeNext(Observable.empty())
                ?: Observable.empty()
        // Only the first bid is used; with none the network gets an empty map.
        return bid.take(1)
                .defaultIfEmpty(emptyMap())
                .concatMap { network.request(request.copy(bid = it)) }
                .onErrorResumeNext { e: Throwable ->
                    Timber.w(e, "Ad network %s failed", networkConfig.id)
                    Observable.empty()
                }
    }

    class Builder {
        /**
         * Keyed by type, so registering a type twice keeps the last factory.
         */
        val headerFactories = HashMap<HeaderNetworkType, HeaderNetwork.Factory>()
        val networkFactories = HashMap<NetworkType, AdNetwork.Factory>()
    }

    companion object {
        /** Registers the factories in block, then makes a network for each configured one that has a factory. */
        @JvmStatic
        fun create(config: AdConfiguration, block: Builder.() -> Unit): AdManager {
            // The block runs before any network is created.
            val builder = Builder().apply(block)
            // Networks are made once here, keyed by configured id; types with no factory are left
            // out.
            return AdManager(config,
                    config.adNetworks.mapNotNull { (id, c) -> builder.networkFactories[c.type]?.let { id to it.create(c) } }.toMap(),
                    config.headerNetworks.mapNotNull { (id, c) -> builder.headerFactories[c.type]?.let { id to it.create(c) } }.toMap())
        }
    }
}
