/*
 * Connects the units row to the shared weather state. attachView shows the state's current unit
 * and passes this presenter to the view, which calls back setUnits to write a new unit into the
 * state, or addLocation to reach the LocationAdder. It holds no per-row data, so the Factory
 * accepts every units row.
 */
package com.obdaro.android.mln.weather.location.items

import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.newscycle.android.mln.streams.adapter.StreamAdapter

class WeatherUnitPresenter(private val state: ObservableWeatherState, private val adder: LocationAdder)
    : StreamAdapter.Presenter<WeatherUnitPresenter.View> {

    /** Lets the user add a location (by search or by the device's location). */
    interface LocationAdder {
        fun addLocation()
    }

    interface View {
        fun showUnits(units: Units, presenter: WeatherUnitPresenter)
    }

    override fun attachView(view: View) = view.showUnits(state.temperatureUnit, this)

    override fun detach() {}

    override fun getViewType() = View::class.java

    fun setUnits(units: Units) {
        state.temperatureUnit = units
    }

    fun addLocation() = adder.addLocation()

    class Factory(private val state: ObservableWeatherState, private val adder: LocationAdder)
        : StreamAdapter.PresenterFactory<WeatherUnitStreamData, View, WeatherUnitPresenter> {
        override fun createPresenter(data: WeatherUnitStreamData) = WeatherUnitPresenter(state, adder)

        override fun canCreate(data: WeatherUnitStreamData) = true
    }
}
