package com.obdaro.android.mln.ads.mediation.facebook

import android.content.Context
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import rx.Observable

/** Facebook Audience Network. Its SDK is not served here and its ad service is outside: no fill. */
class FacebookAdNetwork : AdNetwork {
    /**
     * Completes at once without an item, never with an error, so every request is a no fill.
     */
    override fun request(request: AdRequest): Observable<AdResponse> = Observable.empty()

    /**
     * The context is not read; the factory ignores the configuration too.
     */
    class Factory(@Suppress("UNUSED_PARAMETER") context: Context) : AdNetwork.Factory {
        override fun create(config: AdNetworkConfig): AdNetwork = FacebookAdNetwork()
    }
}
