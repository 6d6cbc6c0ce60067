/*
 * Reads the feature and channel id extras that newIntent sets, titles the screen, and puts the
 * matching fragment into the content view.
 */
package com.obdaro.android.mln.weather

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.forecast.WeatherForecastFragment
import com.google.common.base.Optional

/** Shows one weather feature (forecast or radar) of a channel. */
class WeatherFragmentActivity : MLNBaseActivity() {

    enum class Feature { FORECAST, RADAR }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExpiring || isFinishing) return
        // The cast throws when the extra is absent, so the activity must be started with a feature
        // extra, as newIntent does.
        val feature = intent.getSerializableExtra(EXTRA_FEATURE) as Feature
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
        setTitle(if (feature == Feature.RADAR) R.string.weather_radar else R.string.weather_forecast)
        // Only on first creation; after recreation the fragment manager restores the earlier
        // fragment, and replacing it would discard its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, when (feature) {
                        // The id is wrapped in an Optional; for the forecast, absent means follow
                        // the current channel.
                        Feature.FORECAST -> WeatherForecastFragment.newInstance(Optional.fromNullable(channelId))
                        Feature.RADAR -> MobileLocalNews.getWeatherModule().radarProvider.newRadarFragment(channelId)
                    })
                    .commit()
        }
    }

    companion object {
        private const val EXTRA_FEATURE = "WeatherFragmentActivity.FEATURE"
        private const val EXTRA_CHANNEL_ID = "WeatherFragmentActivity.CHANNEL_ID"

        fun newIntent(context: Context, feature: Feature, channelId: String): Intent =
                Intent(context, WeatherFragmentActivity::class.java)
                        .putExtra(EXTRA_FEATURE, feature)
                        .putExtra(EXTRA_CHANNEL_ID, channelId)
    }
}
