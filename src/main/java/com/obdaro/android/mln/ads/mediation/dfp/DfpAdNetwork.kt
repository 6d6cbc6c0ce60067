package com.obdaro.android.mln.ads.mediation.dfp

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.mlndata.content.SettingRetriever
import rx.Observable

/** Google Ad Manager (DFP). Its SDK is not served here and its ad service is outside: no fill. */
class DfpAdNetwork : AdNetwork {
    /**
     * Completes at once without an item, never with an error, so every request is a no fill.
     */
    override fun request(request: AdRequest): Observable<AdResponse> = Observable.empty()

    /**
     * The settings are not read; the factory ignores the configuration too.
     */
    class Factory(@Suppress("UNUSED_PARAMETER") settings: SettingRetriever) : AdNetwork.Factory {
        override fun create(config: AdNetworkConfig): AdNetwork = DfpAdNetwork()
    }
}
