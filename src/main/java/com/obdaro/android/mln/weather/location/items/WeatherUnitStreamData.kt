package com.obdaro.android.mln.weather.location.items

import com.newscycle.android.mln.streams.adapter.StreamData

/** The row choosing the temperature units, with the button adding a location. */
class WeatherUnitStreamData : StreamData()
