/*
 * Client for the weather web service that returns Rx observables of parsed responses. The
 * constructor builds base URLs once from the configured hosts and API key. Each request method
 * copies its base URL, adds the channel as a location parameter, fetches it through OkNetwork and
 * parses the body into a data class. Current conditions and both forecasts turn any failure or
 * empty result into a WeatherRequestException, while alerts hide failures as an empty stream; the
 * forecast page method only builds a URL string.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.AlertData;
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.HourlyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.service.util.Alerts;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.functions.Func1;

public class WeatherService {

    public enum Units {
        IMPERIAL,
        METRIC
    }

    /**
     * Immutable bases; request methods derive per-channel URLs from them with newBuilder, so the
     * stored values never gain parameters.
     */
    private final HttpUrl currentConditionsUrl;
    private final HttpUrl dailyForecastUrl;
    private final HttpUrl hourlyForecastUrl;
    private final HttpUrl alertsUrl;
    private final HttpUrl forecastWebpageUrl;
    private final OkNetwork network;

    public WeatherService(OkNetwork network, WeatherServiceConfig config, String apiKey) {
        currentConditionsUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(config.getCurrentConditionsHost())
                .addPathSegment("weather")
                .addPathSegment("v1")
                .addPathSegment("current")
                .addQueryParameter("appId", apiKey)
                .build();
        dailyForecastUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(config.getDailyForecastHost())
                .addPathSegment("weather")
                .addPathSegment("v1")
                .addPathSegment("daily")
                .addQueryParameter("appId", apiKey)
                .build();
        hourlyForecastUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(config.getDailyForecastHost())
                .addPathSegment("weather")
                .addPathSegment("v1")
                .addPathSegment("full")
                .addQueryParameter("appId", apiKey)
                .build();
        alertsUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(config.getWeatherAlertsHost())
                .addPathSegment("v1")
                .build();
        // Root path of the forecast page host, carrying only the API key until a channel and
        // options are added.
        forecastWebpageUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(config.getForecastWebpageHost())
                .addQueryParameter("appId", apiKey)
                .build();
        this.network = network;
    }

    public Observable<CurrentCondition> getCurrentConditions(final String channelId) {
        HttpUrl url = addParamsToWeatherWSUrl(currentConditionsUrl, channelId);
        // Unlike the forecasts, current conditions are parsed with a Gson set up by
        // CurrentCondition.GsonAdapter that reads only @Expose fields.
        final Gson gson = CurrentCondition.GsonAdapter.adapt(new GsonBuilder().excludeFieldsWithoutExposeAnnotation()).create();
        final String errorMsg = "Failed to find current conditions for channel id " + channelId;
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(gson, CurrentCondition.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends CurrentCondition>>() {
                    @Override
                    public Observable<? extends CurrentCondition> call(Throwable throwable) {
                        return Observable.error(new WeatherRequestException(errorMsg, throwable));
                    }
                })
                .switchIfEmpty(Observable.<CurrentCondition>error(new WeatherRequestException(errorMsg)));
    }

    public Observable<DailyForecastData> getDailyForecast(final String channelId) {
        HttpUrl url = addParamsToWeatherWSUrl(dailyForecastUrl, channelId);
        final String errorMsg = "Failed to find daily forecast for channel id " + channelId;
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(DailyForecastData.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends DailyForecastData>>() {
                    @Override
                    public Observable<? extends DailyForecastData> call(Throwable throwable) {
                        return Observable.error(new WeatherRequestException(errorMsg, throwable));
                    }
                })
                .switchIfEmpty(Observable.<DailyForecastData>error(new WeatherRequestException(errorMsg)));
    }

    public Observable<HourlyForecastData> getHourlyForecast(final String channelId) {
        HttpUrl url = addParamsToWeatherWSUrl(hourlyForecastUrl, channelId);
        final String errorMsg = "Failed to find hourly forecast for channel id " + channelId;
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(HourlyForecastData.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends HourlyForecastData>>() {
                    @Override
                    public Observable<? extends HourlyForecastData> call(Throwable throwable) {
                        return Observable.error(new WeatherRequestException(errorMsg, throwable));
                    }
                })
                .switchIfEmpty(Observable.<HourlyForecastData>error(new WeatherRequestException(errorMsg)));
    }

    /**
     * For example channel 123, METRIC and true give
     * ...?appId=<key>&locationId=123&units=metric&locationSelectorEnabled=1; the enum name is
     * lower-cased with Locale.US so the value does not depend on the device language.
     */
    public String getForecastWebpageUrlForChannelId(String channelId, Units units, boolean locationSelectorEnabled) {
        return forecastWebpageUrl.newBuilder()
                .addQueryParameter("locationId", channelId)
                .addQueryParameter("units", units.name().toLowerCase(Locale.US))
                .addQueryParameter("locationSelectorEnabled", String.valueOf(locationSelectorEnabled ? 1 : 0))
                .build()
                .toString();
    }

    /**
     * Each AlertData is flattened into its individual alerts; any failure ends the stream empty,
     * so callers cannot tell an error from having no alerts.
     */
    public Observable<Alert> getAlertsForChannel(String channelId) {
        HttpUrl url = alertsUrl.newBuilder().addPathSegment(channelId + ".json").build();
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(AlertData.class))
                .flatMap(Alerts.EXTRACT_ALERTS)
                .onErrorResumeNext(Observable.<Alert>empty());
    }

    /**
     * Returns a new URL and leaves the shared base unchanged, so repeated calls never pile up
     * locationId parameters.
     */
    private static HttpUrl addParamsToWeatherWSUrl(HttpUrl url, String channelId) {
        return url.newBuilder()
                .addQueryParameter("locationId", channelId)
                .build();
    }
}
