/*
 * Renders a location row. The name line joins the channel name, a current-location label on the
 * automatic row and, in test mode, the channel id, with a middle dot between them. The check mark
 * follows selection, and the detail line joins the temperature with an alerts-on label. A tap
 * reports the row's data to the listener.
 */
package com.obdaro.android.mln.weather.location.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** A location row; a tap selects it. In test mode the channel id shows too. */
class WeatherLocationViewHolder(view: View, private val listener: OnSelectedListener, private val testMode: Boolean)
    : RecyclerView.ViewHolder(view), WeatherLocationPresenter.View {

    interface OnSelectedListener {
        fun onSelected(data: WeatherLocationStreamData)
    }

    private val name: CheckedTextView = view.findViewById(R.id.weather_location_name)
    private val detail: TextView = view.findViewById(R.id.weather_location_detail)

    override fun showLocation(data: WeatherLocationStreamData, selected: Boolean, alerts: Boolean, temperature: String?) {
        val context = itemView.context
        // listOfNotNull drops the parts that are absent, so no stray separators appear. For
        // example, the automatic row outside test mode reads as its name, a dot, then the
        // current-location label.
        name.text = listOfNotNull(data.channel.name,
                context.getString(R.string.weather_current_location).takeIf { data.isAutomatic },
                data.channel.id.takeIf { testMode }).joinToString(" · ")
        name.isChecked = selected
        // With no temperature yet and alerts off, this line is empty.
        detail.text = listOfNotNull(temperature, context.getString(R.string.weather_alerts_on).takeIf { alerts })
                .joinToString(" · ")
        itemView.setOnClickListener { listener.onSelected(data) }
    }

    class Factory(private val listener: OnSelectedListener, private val testMode: Boolean)
        : StreamAdapter.ViewHolderFactory<WeatherLocationPresenter.View> {
        override fun createViewHolder(parent: ViewGroup) = WeatherLocationViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.weather_location_cell, parent, false), listener, testMode)
    }
}
