package com.obdaro.android.mln.ads.headerbid.a9

import android.content.Context
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import rx.Observable

/** Amazon's A9 header bidder. Its SDK is not served here and its service is outside: no bid. */
class A9HeaderNetwork : HeaderNetwork {
    /**
     * Always empty, so AdManager asks its network with empty bid keys.
     */
    override fun bid(request: AdRequest): Observable<Map<String, String>> = Observable.empty()

    /**
     * context is not used.
     */
    class Factory(@Suppress("UNUSED_PARAMETER") context: Context) : HeaderNetwork.Factory {
        override fun create(config: HeaderNetworkConfig): HeaderNetwork = A9HeaderNetwork()
    }
}
