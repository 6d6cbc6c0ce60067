package com.obdaro.android.mln.weather.radar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import rx.Observable

/** Radar pages: the image at the RADAR_URL setting with _CHANNEL_ID_ replaced by the channel's id. */
class RadarProvider(private val network: OkNetwork, private val radarUrl: String?) {

    /** channelId null: the current channel. */
    fun newRadarFragment(channelId: String?): Fragment = RadarFragment().apply {
        // The key is stored even when the id is null, so the fragment reads null and uses the
        // current channel.
        arguments = Bundle().apply { putString(RadarFragment.ARG_CHANNEL_ID, channelId) }
    }

    /** An error when no radar is configured or the image cannot be had. */
    fun loadRadar(channelId: String): Observable<Bitmap> {
        // A missing setting fails here, when a radar is loaded, not at start-up; the fragment then
        // shows the unavailable message.
        val url = radarUrl ?: return Observable.error(IllegalStateException("No RADAR_URL setting"))
        // The id is URI-encoded, so a slash or space in it cannot change the path.
        return network.getUrl(url.replace("_CHANNEL_ID_", Uri.encode(channelId))).map { response ->
            response.use {
                // use closes the response after decoding. A non-2xx reply, or bytes BitmapFactory
                // cannot decode, both end in IllegalStateException naming the HTTP code.
                checkNotNull(if (it.isSuccessful) BitmapFactory.decodeStream(it.body()!!.byteStream()) else null) {
                    "No radar image: HTTP ${it.code()}"
                }
            }
        }
    }

    object Loader {
        private const val TAG = "RadarProvider"

        /** A missing RADAR_URL does not fail loading; the radar pages then say radar is unavailable. */
        @JvmStatic
        fun loadProvider(network: OkNetwork, settings: SettingRetriever, module: WeatherModule): Observable<LoadingResult> =
                Observable.fromCallable {
                    LoadingResult(TAG, AppLoadingActivity.getElapsedMs(), WeatherModule.RadarProviderApplier(
                            module, RadarProvider(network, settings.getSettingForKey("RADAR_URL").orNull())))
                }
    }
}
