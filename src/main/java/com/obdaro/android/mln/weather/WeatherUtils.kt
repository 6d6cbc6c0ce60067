/*
 * Picks which weather channel to use from a CurrentWeatherState, preferring the user-activated
 * channel, then the resolved location channel, then the default channel. It also maps three-letter
 * day abbreviations to full lowercase day names. The channel object is looked up through the
 * ChannelManager's subscriptions, while the id resolver reads only the state.
 */
package com.obdaro.android.mln.weather

import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

import java.util.Locale

object WeatherUtils
{
    @JvmStatic
    fun resolveWeatherContentChannel(
        state: CurrentWeatherState,
        channelManager: ChannelManager<WeatherContentChannel>): WeatherContentChannel
    {
        // An activated id with no subscription counts as not found, so the choice falls through to
        // the location or default channel.
        var subscription: ChannelManager.UserSubscription? = null
        var foundUserActivatedWeatherChannel = false
        if (state.userActivatedChannelId.isPresent)
        {
            subscription = channelManager.getSubscription(state.userActivatedChannelId.get())
            foundUserActivatedWeatherChannel = subscription != null
        }
        val weatherContentChannel: WeatherContentChannel

        if (foundUserActivatedWeatherChannel)
            weatherContentChannel = subscription!!.channel as WeatherContentChannel
        else

        if (state.resolvedLocationChannel.isPresent)
            weatherContentChannel = state.resolvedLocationChannel.get()
        else
            weatherContentChannel = state.defaultChannel

        return weatherContentChannel
    }

    /**
     * Returns the id of the user-activated channel if present, otherwise the id of the
     * resolved location channel if present, otherwise the id of the default channel.
     */
    @JvmStatic
    fun resolveWeatherChannelId(state: CurrentWeatherState): String
    {
        var weatherChannelId = state.defaultChannel.id

        // The activated id is returned without checking for a subscription, so it can differ from
        // the id of the channel resolveWeatherContentChannel picks.
        if (state.userActivatedChannelId.isPresent)
        {
            weatherChannelId = state.userActivatedChannelId.get()
        }
        else if (state.resolvedLocationChannel.isPresent)
        {
            weatherChannelId = state.resolvedLocationChannel.get().id
        }

        return weatherChannelId
    }


    @JvmStatic
    fun getFullDayNameFromThreeLetterName(shortName: String): String
    {
        // Lowercasing with Locale.ROOT makes matching case-insensitive regardless of device
        // locale, e.g. "TUE" gives "tuesday" while "Tues" gives "unknown day:Tues".
        when (shortName.toLowerCase(Locale.ROOT))
        {
            "mon" ->
            {
                return "monday"
            }
            "tue" ->
            {
                return "tuesday"
            }
            "wed" ->
            {
                return "wednesday"
            }
            "thu" ->
            {
                return "thursday"
            }
            "fri" ->
            {
                return "friday"
            }
            "sat" ->
            {
                return "saturday"
            }
            "sun" ->
            {
                return "sunday"
            }
            else ->
                return "unknown day:$shortName"
        }

    }

}
