package com.obdaro.android.mln.ads.headerbid

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.android.mln.ads.mediation.AdRequest
import rx.Observable

/** A header bidder, asked before the ad network it is configured for. */
interface HeaderNetwork {
    /** Emits the bid's targeting keys for the network's request, or completes empty for no bid. */
    fun bid(request: AdRequest): Observable<Map<String, String>>

    /**
     * AdManager makes one instance per configured header network whose type has a factory.
     */
    interface Factory {
        fun create(config: HeaderNetworkConfig): HeaderNetwork
    }
}
