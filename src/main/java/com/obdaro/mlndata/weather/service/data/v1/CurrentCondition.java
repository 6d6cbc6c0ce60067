/*
 * Holds the current temperature in both Fahrenheit and Celsius, plus description, icon and
 * observation time, with the unit chosen on each read. Every field carries @Expose, so a Gson
 * built to skip unexposed fields still reads them.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService.Units;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.annotations.Expose;

import org.threeten.bp.ZonedDateTime;

/** The weather now at a channel's location. */
public class CurrentCondition {

    @Expose private double tempF;
    @Expose private double tempC;
    @Expose private String description;
    @Expose private String icon;
    @Expose private ZonedDateTime observed;

    public double getTemperature(Units units) {
        // Any units other than METRIC, null included, gives Fahrenheit.
        return units == Units.METRIC ? tempC : tempF;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public ZonedDateTime getObserved() {
        return observed;
    }

    public static class GsonAdapter {

        /** Reads ISO-8601 times such as "2024-05-01T14:00:00-05:00". */
        public static GsonBuilder adapt(GsonBuilder builder) {
            // A time without an offset or zone makes ZonedDateTime.parse throw; the builder is
            // returned so calls can chain.
            return builder.registerTypeAdapter(ZonedDateTime.class,
                    (JsonDeserializer<ZonedDateTime>) (json, type, context) -> ZonedDateTime.parse(json.getAsString()));
        }
    }
}
