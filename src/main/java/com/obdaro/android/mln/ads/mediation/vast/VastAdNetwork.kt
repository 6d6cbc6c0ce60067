package com.obdaro.android.mln.ads.mediation.vast

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.networks.vast.AdTag
import okhttp3.HttpUrl
import rx.Observable
import java.util.UUID

/**
 * A VAST tag for prerolls: the video player loads the ad from the rendered URL, which carries the
 * header bid's keys too. No advertising id is read; each request gets a fresh random one.
 */
class VastAdNetwork(config: AdNetworkConfig.Vast) : AdNetwork {
    private val tag = AdTag(config.url)

    /**
     * Only prerolls are filled. The URL is built at subscription, so each subscription renders
     * with a new random id.
     */
    override fun request(request: AdRequest): Observable<AdResponse> =
            if (request.placementId != PlacementId.PREROLL) Observable.empty()
            else Observable.fromCallable {
                val url = HttpUrl.get(tag.renderUrl(UUID.randomUUID().toString(), request.targeting)).newBuilder()
                // The bid's keys follow the tag's own parameters; a key already present gets a
                // second value, not a replacement.
                request.bid.forEach { (key, value) -> url.addQueryParameter(key, value) }
                AdResponse.Preroll(url.build().toString())
            }

    class Factory : AdNetwork.Factory {
        override fun create(config: AdNetworkConfig): AdNetwork = VastAdNetwork(config as AdNetworkConfig.Vast)
    }
}
