package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.ContentChannel;

/** A weather location channel: {"id": "...", "name": "...", "pushEnabled": true}. */
public class WeatherContentChannel extends ContentChannel {
}
