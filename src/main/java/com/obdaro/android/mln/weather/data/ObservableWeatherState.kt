/*
 * Delegates every read to the wrapped state. The three writes are overridden to also push the
 * wrapper into a BehaviorSubject, so observers get the state on subscribe and again after each
 * change. Writes made directly on the wrapped state emit nothing.
 */
package com.obdaro.android.mln.weather.data

import com.obdaro.mlndata.weather.service.WeatherService.Units
import rx.Observable
import rx.subjects.BehaviorSubject

/** A weather state whose changes (channel, units) can be observed. */
class ObservableWeatherState private constructor(private val state: CurrentWeatherState)
    : CurrentWeatherState by state {

    private val changes = BehaviorSubject.create<CurrentWeatherState>(this)

    override var temperatureUnit: Units
        get() = state.temperatureUnit
        set(value) {
            state.temperatureUnit = value
            // Emits the wrapper rather than the inner state, so subscribers read through the same
            // object.
            changes.onNext(this)
        }

    override fun activateChannel(channelId: String) {
        state.activateChannel(channelId)
        changes.onNext(this)
    }

    override fun activateResolvedLocationChannel() {
        state.activateResolvedLocationChannel()
        changes.onNext(this)
    }

    /** This state now and after each change. */
    fun observe(): Observable<CurrentWeatherState> = changes.asObservable()

    companion object {
        @JvmStatic
        fun wrap(state: CurrentWeatherState) = ObservableWeatherState(state)
    }
}
