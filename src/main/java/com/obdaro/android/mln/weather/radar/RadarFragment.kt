/*
 * Shows one radar image. Once the view exists, it takes the channel id from its arguments, or
 * resolves the current weather channel when none was given, and asks the weather module's radar
 * provider for the bitmap. On the main thread it then either shows the image and hides the status
 * text, or logs the error and sets the unavailable message. The subscription lasts as long as the
 * view and ends in onDestroyView.
 */
package com.obdaro.android.mln.weather.radar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.WeatherUtils
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/** The radar page: the radar image of its channel, else of the current channel. */
class RadarFragment : Fragment() {

    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.radar_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val image: ImageView = view.findViewById(R.id.radar_image)
        val status: TextView = view.findViewById(R.id.radar_status)
        val module = MobileLocalNews.getWeatherModule()
        // A null argument value, as stored when the fragment is made for the current channel,
        // falls back the same way as missing arguments.
        val channelId = arguments?.getString(ARG_CHANNEL_ID) ?: WeatherUtils.resolveWeatherChannelId(module.state)
        subscription = module.radarProvider.loadRadar(channelId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    image.setImageBitmap(it)
                    status.visibility = View.GONE
                }, {
                    Timber.w(it)
                    status.setText(R.string.weather_radar_unavailable)
                })
    }

    override fun onDestroyView() {
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        const val ARG_CHANNEL_ID = "channelId"
    }
}
