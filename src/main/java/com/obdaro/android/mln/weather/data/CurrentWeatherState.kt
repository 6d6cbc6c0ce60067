package com.obdaro.android.mln.weather.data

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional

/** Which weather channel the app shows (see WeatherUtils) and in which units. */
interface CurrentWeatherState {
    /**
     * Absent when the automatic channel is to be shown.
     */
    val userActivatedChannelId: Optional<String>
    val resolvedLocationChannel: Optional<WeatherContentChannel>
    /**
     * Always present; shown when there is neither a user choice nor a location channel.
     */
    val defaultChannel: WeatherContentChannel
    var temperatureUnit: WeatherService.Units

    /** Makes the user's choice the channel shown. */
    fun activateChannel(channelId: String)

    /** Drops the user's choice, so the location channel (else the default) is shown. */
    fun activateResolvedLocationChannel()
}
