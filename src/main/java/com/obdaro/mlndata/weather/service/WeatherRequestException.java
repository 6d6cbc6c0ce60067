/*
 * Checked exception for a failed weather request, with an optional underlying cause.
 */
package com.obdaro.mlndata.weather.service;

public class WeatherRequestException extends Exception {

    public WeatherRequestException(String message) {
        super(message);
    }

    public WeatherRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
