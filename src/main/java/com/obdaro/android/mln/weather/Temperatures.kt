package com.obdaro.android.mln.weather

import com.obdaro.mlndata.weather.service.WeatherService.Units
import kotlin.math.roundToInt

/** A temperature for display, e.g. "72°F". */
fun formatTemperature(value: Double, units: Units) =
        "${value.roundToInt()}°${if (units == Units.METRIC) "C" else "F"}"
