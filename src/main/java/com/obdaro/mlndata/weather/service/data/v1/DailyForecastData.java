/*
 * Holds a list of day entries, each with high and low temperatures stored in both Fahrenheit and
 * Celsius and chosen per read by units, plus a day name, description and icon.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService.Units;

import java.util.Collections;
import java.util.List;

/** The coming days' forecast, today first. */
public class DailyForecastData {

    /**
     * Starts empty so a forecast without a days key yields an empty list instead of null.
     */
    private List<Day> days = Collections.emptyList();

    public List<Day> getDays() {
        return days;
    }

    public static class Day {

        private String day;
        private double highF;
        private double highC;
        private double lowF;
        private double lowC;
        private String description;
        private String icon;

        /** The three-letter day name, e.g. "Mon". */
        public String getDay() {
            return day;
        }

        public double getHigh(Units units) {
            // Non-METRIC units, null included, select Fahrenheit.
            return units == Units.METRIC ? highC : highF;
        }

        public double getLow(Units units) {
            return units == Units.METRIC ? lowC : lowF;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }
    }
}
