package com.obdaro.android.mln.weather.location.items

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.newscycle.android.mln.streams.adapter.StreamData

/** A location row; the automatic one stands for the location channel (else the default). */
class WeatherLocationStreamData(val channel: WeatherContentChannel, val isAutomatic: Boolean) : StreamData()
