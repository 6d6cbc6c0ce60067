/*
 * Binds the channel name, temperature and description, and makes a tap open the forecast screen
 * for the bound channel id. Views are looked up once in the constructor, and FACTORY inflates
 * weather_tile.
 */
package com.obdaro.android.mln.weather.homescreen

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.weather.WeatherFragmentActivity
import com.obdaro.android.mln.weather.formatTemperature
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** The weather tile; a tap opens the forecast of the shown channel. */
class WeatherViewHolder(view: View) : RecyclerView.ViewHolder(view), WeatherStreamPresenter.View {
    private val location: TextView = view.findViewById(R.id.weather_tile_location)
    private val temperature: TextView = view.findViewById(R.id.weather_tile_temperature)
    private val description: TextView = view.findViewById(R.id.weather_tile_description)

    override fun showWeather(channel: WeatherContentChannel, condition: CurrentCondition?, units: Units) {
        location.text = channel.name
        // A null condition clears the temperature and description rather than keeping earlier
        // values, so the loading state shows only the name.
        temperature.text = condition?.let { formatTemperature(it.getTemperature(units), units) }
        description.text = condition?.description
        // The listener is replaced on each bind, so a tap opens the channel that was shown last.
        itemView.setOnClickListener {
            it.context.startActivity(WeatherFragmentActivity.newIntent(
                    it.context, WeatherFragmentActivity.Feature.FORECAST, channel.id))
        }
    }

    companion object {
        @JvmField
        val FACTORY = StreamAdapter.ViewHolderFactory<WeatherStreamPresenter.View> { parent ->
            WeatherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.weather_tile, parent, false))
        }
    }
}
