/*
 * Holds the weather service's host names for current conditions, daily forecast, alerts and the
 * forecast web page, each read-only and null until the fields are set.
 */
package com.obdaro.mlndata.weather.service.data.v1;

/** The WEATHER_CONFIG_OBJECT setting: bare host names of the weather service. */
public class WeatherServiceConfig {

    private String currentConditionsHost;
    private String dailyForecastHost;
    private String weatherAlertsHost;
    private String forecastWebpageHost;

    public String getCurrentConditionsHost() {
        return currentConditionsHost;
    }

    public String getDailyForecastHost() {
        return dailyForecastHost;
    }

    public String getWeatherAlertsHost() {
        return weatherAlertsHost;
    }

    public String getForecastWebpageHost() {
        return forecastWebpageHost;
    }
}
