package com.obdaro.android.mln.weather.homescreen

import com.newscycle.android.mln.streams.adapter.StreamData

/** The home screen's weather tile; it shows the current channel's conditions. */
class WeatherStreamData : StreamData()
