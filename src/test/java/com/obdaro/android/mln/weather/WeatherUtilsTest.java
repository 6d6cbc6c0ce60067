/*
 * Checks the weather channel rules in WeatherUtils against a stub CurrentWeatherState and a
 * channel manager with a single subscription, and checks the day-name helper.
 */
package com.obdaro.android.mln.weather;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.obdaro.android.mln.weather.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.util.Collections;

import org.junit.Test;

public class WeatherUtilsTest {

    /**
     * Builds a channel through Gson with the id also used as its name, so only those two fields
     * are set.
     */
    private static WeatherContentChannel channel(String id) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + id + "\"}", WeatherContentChannel.class);
    }

    private static CurrentWeatherState state(String user, WeatherContentChannel located) {
        // Stub state: the user's channel id and the located channel come from the arguments and
        // may be null. The default is a new channel with id default on each call, and the setters
        // do nothing.
        return new CurrentWeatherState() {
            public Optional<String> getUserActivatedChannelId() { return Optional.fromNullable(user); }
            public Optional<WeatherContentChannel> getResolvedLocationChannel() { return Optional.fromNullable(located); }
            public WeatherContentChannel getDefaultChannel() { return channel("default"); }
            public WeatherService.Units getTemperatureUnit() { return WeatherService.Units.IMPERIAL; }
            public void setTemperatureUnit(WeatherService.Units units) { }
            public void activateChannel(String id) { }
            public void activateResolvedLocationChannel() { }
        };
    }

    @Test
    public void userChannelCountsOnlyWhenTracked_idCountsAlways() {
        // A mutable manager whose only subscription is picked, passed with false; the second
        // argument is a no-op.
        ChannelManager<WeatherContentChannel> channels = new ChannelManager.Mutable<>(
                Collections.singletonList(new ChannelManager.UserSubscription(channel("picked"), false)), () -> { });
        WeatherContentChannel here = channel("here");

        // The user's channel is used only when the manager holds it, then the located channel,
        // then the default. gone is unknown to the manager, so here wins, and with no location
        // either the result is default.
        assertEquals("picked", WeatherUtils.resolveWeatherContentChannel(state("picked", here), channels).getId());
        assertEquals("here", WeatherUtils.resolveWeatherContentChannel(state("gone", here), channels).getId());
        assertEquals("default", WeatherUtils.resolveWeatherContentChannel(state("gone", null), channels).getId());

        // The id helper returns the user's id even when the manager does not track it, falling
        // back to the located id and then the default id.
        assertEquals("gone", WeatherUtils.resolveWeatherChannelId(state("gone", here)));
        assertEquals("here", WeatherUtils.resolveWeatherChannelId(state(null, here)));
        assertEquals("default", WeatherUtils.resolveWeatherChannelId(state(null, null)));
    }

    @Test
    public void dayNames() {
        // Matching ignores case, and the full name comes back in lower case.
        assertEquals("monday", WeatherUtils.getFullDayNameFromThreeLetterName("Mon"));
        assertEquals("sunday", WeatherUtils.getFullDayNameFromThreeLetterName("SUN"));
        // An unknown abbreviation is not an error: the result spells out the input after unknown
        // day.
        assertEquals("unknown day:Mo", WeatherUtils.getFullDayNameFromThreeLetterName("Mo"));
    }
}
