/*
 * Keeps one location row up to date while it is attached. Each weather state emission works out
 * whether the row is selected and whether its channel sends alerts. It shows the row at once with
 * no temperature, then fetches current conditions and shows the row again with the temperature
 * formatted in the state's unit. attachView drops any earlier subscription and detach ends it.
 */
package com.obdaro.android.mln.weather.location.items

import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.android.mln.weather.formatTemperature
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/** A location row: whether it is the channel shown, whether it sends alerts, its temperature now. */
class WeatherLocationPresenter(
        private val data: WeatherLocationStreamData,
        private val state: ObservableWeatherState,
        private val channels: ChannelManager<WeatherContentChannel>,
        private val service: WeatherService) : StreamAdapter.Presenter<WeatherLocationPresenter.View> {

    interface View {
        /** temperature is null until known. */
        fun showLocation(data: WeatherLocationStreamData, selected: Boolean, alerts: Boolean, temperature: String?)
    }

    /**
     * Lets a repeated attachView or a detach stop the running chain; null before the first attach
     * and after detach.
     */
    private var subscription: Subscription? = null

    override fun attachView(view: View) {
        subscription?.unsubscribe()
        // switchMap drops the fetch for an older state when a newer one arrives, so a late
        // temperature in an old unit cannot replace the newer row.
        subscription = state.observe().switchMap { s ->
            val userChannel = s.userActivatedChannelId.orNull()
            // If userChannel is null, only the automatic row is checked. If it equals this row's
            // channel id, that row is checked instead.
            val selected = if (data.isAutomatic) userChannel == null else userChannel == data.channel.id
            val alerts = channels.isSubscribed(data.channel.id)
            view.showLocation(data, selected, alerts, null)
            service.getCurrentConditions(data.channel.id)
                    .map { formatTemperature(it.getTemperature(s.temperatureUnit), s.temperatureUnit) }
                    .onErrorResumeNext(Observable.empty())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { view.showLocation(data, selected, alerts, it) }
        }.subscribe()
    }

    override fun detach() {
        subscription?.unsubscribe()
        subscription = null
    }

    override fun getViewType() = View::class.java

    class Factory(
            private val state: ObservableWeatherState,
            private val channels: ChannelManager<WeatherContentChannel>,
            private val service: WeatherService)
        : StreamAdapter.PresenterFactory<WeatherLocationStreamData, View, WeatherLocationPresenter> {
        override fun createPresenter(data: WeatherLocationStreamData) = WeatherLocationPresenter(data, state, channels, service)

        override fun canCreate(data: WeatherLocationStreamData) = true
    }
}
