/*
 * Keeps the user's chosen channel id and the units in shared preferences and reads them on every
 * access. The location channel and the default are fixed for the object's lifetime.
 * activateChannel writes the id, while activateResolvedLocationChannel removes the key so that
 * userActivatedChannelId becomes absent.
 */
package com.obdaro.android.mln.weather.data

import android.content.SharedPreferences
import com.obdaro.android.mln.application.Persistence
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.google.common.base.Optional

/** The weather state of this run; the user's channel and units are kept in prefs. */
class ApplicationWeatherState(
        private val prefs: SharedPreferences,
        override val resolvedLocationChannel: Optional<WeatherContentChannel>,
        override val defaultChannel: WeatherContentChannel) : CurrentWeatherState {

    override val userActivatedChannelId: Optional<String>
        get() = Optional.fromNullable(prefs.getString(USER_CHANNEL_ID, null))

    override var temperatureUnit: Units
        get() = prefs.getString(Persistence.SETTING_WEATHER_UNITS, null)?.let { Units.valueOf(it) } ?: Units.IMPERIAL
        set(value) = prefs.edit().putString(Persistence.SETTING_WEATHER_UNITS, value.name).apply()

    override fun activateChannel(channelId: String) = prefs.edit().putString(USER_CHANNEL_ID, channelId).apply()

    override fun activateResolvedLocationChannel() = prefs.edit().remove(USER_CHANNEL_ID).apply()

    companion object {
        const val USER_CHANNEL_ID = "ApplicationWeatherState.USER_CHANNEL_ID"
    }
}
