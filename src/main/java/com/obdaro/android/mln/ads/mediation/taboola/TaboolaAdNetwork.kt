package com.obdaro.android.mln.ads.mediation.taboola

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import rx.Observable

/** Taboola recommendations. Its SDK is not served here and its service is outside: no fill. */
class TaboolaAdNetwork : AdNetwork {
    /**
     * Completes at once without an item, never with an error: no fill.
     */
    override fun request(request: AdRequest): Observable<AdResponse> = Observable.empty()

    /**
     * One shared factory; it ignores the configuration.
     */
    object FACTORY : AdNetwork.Factory {
        override fun create(config: AdNetworkConfig): AdNetwork = TaboolaAdNetwork()
    }
}
