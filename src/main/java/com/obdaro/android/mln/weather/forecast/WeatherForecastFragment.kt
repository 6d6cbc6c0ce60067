/*
 * For each weather state emission, resolves the channel, loads the current conditions, alerts,
 * daily and hourly forecasts together, turns them into text lines, and rebuilds a column of text
 * views on the main thread. switchMap drops an in-flight load when the state changes again. The
 * subscription lives from onViewCreated until onDestroyView.
 */
package com.obdaro.android.mln.weather.forecast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.android.mln.weather.formatTemperature
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.google.common.base.Optional
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * A channel's current conditions, alerts, daily and hourly forecast; without a channel id, those of
 * the current channel, followed as it or the units change.
 */
class WeatherForecastFragment : Fragment() {

    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.weather_forecast, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rows: LinearLayout = view.findViewById(R.id.weather_forecast_rows)
        val unavailable = getString(R.string.weather_unavailable)
        val module = MobileLocalNews.getWeatherModule()
        val channels = MobileLocalNews.getPushModule().pushManager.weatherManager
        // A null argument means the current channel is followed. A fixed id still reloads on every
        // state change, for example when the units change.
        val channelId = arguments?.getString(ARG_CHANNEL_ID)
        subscription = module.state.observe().switchMap { state ->
            val current = WeatherUtils.resolveWeatherContentChannel(state, channels)
            val id = channelId ?: current.id
            // For a fixed channel other than the current one, the name comes from the push
            // subscriptions; if that channel is not subscribed, the name is null and listOfNotNull
            // drops the header line.
            val name = if (id == current.id) current.name else channels.getSubscription(id)?.channel?.name
            // An error from any of the four calls replaces the whole body with the single
            // unavailable line, which still follows the name.
            forecast(module.service, id, state.temperatureUnit)
                    .onErrorReturn { Timber.w(it); listOf(unavailable) }
                    .map { listOfNotNull(name) + it }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe { lines ->
            rows.removeAllViews()
            // The padding is in raw pixels, not dp.
            lines.forEach { line -> rows.addView(TextView(view.context).apply { text = line; setPadding(24, 16, 24, 16) }) }
        }
    }

    override fun onDestroyView() {
        // Stops further emissions from touching the rows after the view is gone.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    /**
     * Lines come in the order current conditions, alerts, days, then hours. zip waits for one item
     * from each call; toList gathers the alerts into one list, empty when there are none.
     */
    private fun forecast(service: WeatherService, id: String, units: Units): Observable<List<String>> {
        fun temp(value: Double) = formatTemperature(value, units)
        return Observable.zip(service.getCurrentConditions(id), service.getAlertsForChannel(id).toList(),
                service.getDailyForecast(id), service.getHourlyForecast(id)) { now, alerts, daily, hourly ->
            listOf("${temp(now.getTemperature(units))}  ${now.description}") +
                    alerts.map { "${it.headline}: ${it.description}" } +
                    daily.days.map {
                        // Each three-letter day name is expanded to the full name and its first
                        // letter is title-cased.
                        val day = WeatherUtils.getFullDayNameFromThreeLetterName(it.day).replaceFirstChar(Char::titlecase)
                        "$day  ${temp(it.getHigh(units))} / ${temp(it.getLow(units))}  ${it.description}"
                    } +
                    hourly.hours.map { "${ZonedDateTime.parse(it.time).format(HOUR)}  ${temp(it.getTemperature(units))}  ${it.description}" }
        }
    }

    companion object {
        private const val ARG_CHANNEL_ID = "channelId"
        private val HOUR = DateTimeFormatter.ofPattern("h a")

        /** Absent: the current channel. */
        @JvmStatic
        fun newInstance(channelId: Optional<String>) = WeatherForecastFragment().apply {
            // An absent id is stored as a null string argument.
            arguments = Bundle().apply { putString(ARG_CHANNEL_ID, channelId.orNull()) }
        }
    }
}
