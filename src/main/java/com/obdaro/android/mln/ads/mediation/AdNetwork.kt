package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.AdNetworkConfig
import rx.Observable

interface AdNetwork {
    /** Emits the network's ad for the request, or completes empty for no fill. */
    fun request(request: AdRequest): Observable<AdResponse>

    /** Makes the network for a configuration of its type. */
    interface Factory {
        // Implementations may cast the configuration to their own type and throw when handed
        // another.
        fun create(config: AdNetworkConfig): AdNetwork
    }
}
