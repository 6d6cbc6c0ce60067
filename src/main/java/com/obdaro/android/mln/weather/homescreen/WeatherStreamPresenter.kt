/*
 * For each weather state emission, resolves the channel, shows it at once with no condition, then
 * fetches its current conditions and shows them. switchMap cancels an older fetch when the state
 * changes, so a slow reply for the previous channel cannot overwrite the newer one. attachView
 * replaces any earlier subscription, and detach ends it.
 */
package com.obdaro.android.mln.weather.homescreen

import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/** Shows the current conditions of the channel WeatherUtils resolves, again on each state change. */
class WeatherStreamPresenter(
        private val module: WeatherModule,
        private val channels: ChannelManager<WeatherContentChannel>) : StreamAdapter.Presenter<WeatherStreamPresenter.View> {

    interface View {
        /** condition is null while loading or when the service fails. */
        fun showWeather(channel: WeatherContentChannel, condition: CurrentCondition?, units: Units)
    }

    private var subscription: Subscription? = null

    override fun attachView(view: View) {
        subscription?.unsubscribe()
        subscription = module.state.observe().switchMap { state ->
            val channel = WeatherUtils.resolveWeatherContentChannel(state, channels)
            val units = state.temperatureUnit
            // Runs straight away on each emission, so the tile shows the channel name while the
            // conditions load.
            view.showWeather(channel, null, units)
            module.service.getCurrentConditions(channel.id)
                    .doOnError { Timber.w(it) }
                    .onErrorResumeNext(Observable.empty())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { view.showWeather(channel, it, units) }
        }.subscribe()
    }

    override fun detach() {
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Returns the View interface, not the holder class.
     */
    override fun getViewType() = View::class.java

    class Factory(private val module: WeatherModule, private val channels: ChannelManager.Mutable<WeatherContentChannel>)
        : StreamAdapter.PresenterFactory<WeatherStreamData, View, WeatherStreamPresenter> {
        override fun createPresenter(data: WeatherStreamData) = WeatherStreamPresenter(module, channels)

        /**
         * Every weather data item can be presented.
         */
        override fun canCreate(data: WeatherStreamData) = true
    }
}
