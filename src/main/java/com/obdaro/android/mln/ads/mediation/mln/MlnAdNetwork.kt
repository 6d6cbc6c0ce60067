/*
 * Asks the house-ad server for one ad per placement and wraps it in the response form that
 * placement shows, then reports each impression and click back with the ad's id. Stream cells
 * reach createView and impression through MlnStreamData; the other forms reach them through the
 * view factories built in respond.
 */
package com.obdaro.android.mln.ads.mediation.mln

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.newscycle.android.mln.kotlin.extensions.dp
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.squareup.picasso.Picasso
import okhttp3.HttpUrl
import rx.Observable
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The house-ad server: its request URL answers one ad for the placement (no content: no fill), and
 * each ad shown or tapped is reported to the impression or click URL with the ad's id.
 */
class MlnAdNetwork(private val network: OkNetwork, private val config: AdNetworkConfig.MLN) : AdNetwork {

    /**
     * Prerolls are never asked of this server. Every other placement is one GET of requestUrl with
     * placement set to the enum name, e.g. placement=STREAM; no answer within config.timeOut
     * milliseconds ends the stream with a timeout error.
     */
    override fun request(request: AdRequest): Observable<AdResponse> =
            if (request.placementId == PlacementId.PREROLL) Observable.empty()
            else network.getUrl(url(config.requestUrl, "placement", request.placementId.name))
                    .compose(OkUtil.responseAsType(HouseAd::class.java))
                    .timeout(config.timeOut.toLong(), TimeUnit.MILLISECONDS)
                    .map { respond(it, request) }

    /**
     * STREAM on the front page becomes a Box cell and in any other context a Feed cell; APP_OPEN
     * becomes AppOpen; every other placement becomes a Banner with the configured rotation delay.
     */
    private fun respond(ad: HouseAd, request: AdRequest): AdResponse = when (request.placementId) {
        PlacementId.STREAM -> AdResponse.Stream(
                if (request.contextId == ContextId.FRONT_PAGE) MlnStreamData.Box(ad, this) else MlnStreamData.Feed(ad, this))
        // The impression is reported each time the factory makes a view, so two views of one
        // response count twice.
        PlacementId.APP_OPEN -> AdResponse.AppOpen { context -> createView(context, ad).also { impression(ad) } }
        else -> AdResponse.Banner(config.bannerRotationDelay) { context -> createView(context, ad).also { impression(ad) } }
    }

    /** The ad's image at its size; a tap reports the click and opens the ad's page. */
    fun createView(context: Context, ad: HouseAd): View = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(context.dp(ad.width), context.dp(ad.height))
        scaleType = ImageView.ScaleType.FIT_CENTER
        Picasso.get().load(ad.imageUrl).into(this)
        setOnClickListener {
            call(config.clickUrl, ad)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)))
        }
    }

    fun impression(ad: HouseAd) = call(config.impressionUrl, ad)

    private fun call(base: String, ad: HouseAd) {
        // The response is only closed and a failure only logged; the report is neither retried nor
        // awaited.
        network.getUrl(url(base, "id", ad.id)).subscribe({ it.close() }, { Timber.w(it, "House ad call failed") })
    }

    private fun url(base: String, key: String, value: String) =
            HttpUrl.get(base).newBuilder().addQueryParameter(key, value).build().toString()

    class Factory(private val network: OkNetwork) : AdNetwork.Factory {
        override fun create(config: AdNetworkConfig): AdNetwork = MlnAdNetwork(network, config as AdNetworkConfig.MLN)
    }
}
