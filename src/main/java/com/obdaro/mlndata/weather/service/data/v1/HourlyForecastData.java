/*
 * Holds a parsed hourly forecast, each hour carrying a start time, a description, an icon and a
 * temperature in both scales.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService.Units;

import java.util.Collections;
import java.util.List;

/** The coming hours' forecast, soonest first. */
public class HourlyForecastData {

    /**
     * Starts as an empty list, so getHours yields no hours, not null, until something replaces it.
     */
    private List<Hour> hours = Collections.emptyList();

    public List<Hour> getHours() {
        return hours;
    }

    public static class Hour {

        private String time;
        private double tempF;
        private double tempC;
        private String description;
        private String icon;

        /** ISO-8601 start of the hour. */
        public String getTime() {
            return time;
        }

        /**
         * METRIC picks Celsius; any other unit, null included, picks Fahrenheit.
         */
        public double getTemperature(Units units) {
            return units == Units.METRIC ? tempC : tempF;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }
    }
}
