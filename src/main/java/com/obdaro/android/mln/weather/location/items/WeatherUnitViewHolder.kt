/*
 * Shows the units row. It checks the radio button for the given unit and sends later checks and
 * the add-location button to the presenter.
 */
package com.obdaro.android.mln.weather.location.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.newscycle.android.mln.streams.adapter.StreamAdapter

class WeatherUnitViewHolder(view: View) : RecyclerView.ViewHolder(view), WeatherUnitPresenter.View {
    private val units: RadioGroup = view.findViewById(R.id.weather_units)

    override fun showUnits(units: Units, presenter: WeatherUnitPresenter) {
        // The listener is cleared before check(). This stops the row's own setup from calling
        // setUnits back with the unit it already holds. It also stops a recycled holder's old
        // listener from reaching an earlier presenter.
        this.units.setOnCheckedChangeListener(null)
        this.units.check(if (units == Units.METRIC) R.id.weather_units_metric else R.id.weather_units_imperial)
        this.units.setOnCheckedChangeListener { _, id ->
            presenter.setUnits(if (id == R.id.weather_units_metric) Units.METRIC else Units.IMPERIAL)
        }
        itemView.findViewById<View>(R.id.weather_add_location).setOnClickListener { presenter.addLocation() }
    }

    class Factory : StreamAdapter.ViewHolderFactory<WeatherUnitPresenter.View> {
        override fun createViewHolder(parent: ViewGroup) = WeatherUnitViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.weather_unit_cell, parent, false))
    }
}
