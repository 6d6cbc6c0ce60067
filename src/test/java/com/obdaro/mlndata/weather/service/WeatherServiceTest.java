/*
 * Checks how WeatherService builds request URLs from the hosts in WeatherServiceConfig, decodes
 * the replies into forecast and alert types, and reports failures. The service talks through a
 * network from Redirect.to(server), so each call takes the next reply enqueued on the
 * MockWebServer in order, and each Redirect.taken result is compared with the full URL expected
 * for one request.
 */
package com.obdaro.mlndata.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.Redirect;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.WeatherService.Units;
import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.HourlyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig;
import com.google.gson.JsonSyntaxException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.Observable;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * The config is built from JSON through OkUtil.mapJsonFromString, giving each feed its own
     * host; 2136 is the app id expected as appId in the forecast URLs.
     */
    private final WeatherService service = new WeatherService(Redirect.to(server),
            OkUtil.mapJsonFromString(WeatherServiceConfig.class).call("{\"currentConditionsHost\": \"current.localhost\","
                    + " \"dailyForecastHost\": \"daily.localhost\", \"weatherAlertsHost\": \"alerts.localhost\","
                    + " \"forecastWebpageHost\": \"page.localhost\"}"), "2136");

    /**
     * Subscribes and blocks until the observable completes or fails, so assertions run after every
     * event has arrived.
     */
    private static <T> TestSubscriber<T> await(Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        subscriber.awaitTerminalEvent();
        return subscriber;
    }


    @Test
    public void forecastsAreReadFromTheirHostsForTheChannel() throws Exception {
        server.enqueue(Redirect.sample("weather/wx-springfield/current.json"));
        server.enqueue(Redirect.sample("weather/wx-springfield/daily.json"));
        server.enqueue(Redirect.sample("weather/wx-springfield/full.json"));

        CurrentCondition current = await(service.getCurrentConditions("wx-springfield")).getOnNextEvents().get(0);
        // Both units are read from the same reply, each checked to within 0.01.
        assertEquals(22.2, current.getTemperature(Units.METRIC), 0.01);
        assertEquals(72.0, current.getTemperature(Units.IMPERIAL), 0.01);
        assertEquals(14, current.getObserved().getHour());
        DailyForecastData daily = await(service.getDailyForecast("wx-springfield")).getOnNextEvents().get(0);
        assertEquals("Thu", daily.getDays().get(1).getDay());
        assertEquals(50.0, daily.getDays().get(1).getLow(Units.IMPERIAL), 0.01);
        HourlyForecastData hourly = await(service.getHourlyForecast("wx-springfield")).getOnNextEvents().get(0);
        assertEquals(3, hourly.getHours().size());

        assertEquals("https://current.localhost/weather/v1/current?appId=2136&locationId=wx-springfield", Redirect.taken(server));
        assertEquals("https://daily.localhost/weather/v1/daily?appId=2136&locationId=wx-springfield", Redirect.taken(server));
        // The hourly forecast is expected from the daily host at the full path, not from a host of
        // its own.
        assertEquals("https://daily.localhost/weather/v1/full?appId=2136&locationId=wx-springfield", Redirect.taken(server));
    }

    @Test
    public void missingOrBadForecastsFailWithAWeatherRequestException() {
        // The failures are queued in call order: a 404 for current conditions, a body whose days
        // field is a number for the daily forecast, and a dropped connection for the hourly one.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("{\"days\": 3}"));
        server.enqueue(new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START));

        Throwable missing = await(service.getCurrentConditions("wx-x")).getOnErrorEvents().get(0);
        assertTrue(missing instanceof WeatherRequestException);
        // A missing resource gives a WeatherRequestException whose message names the feed and the
        // channel id.
        assertEquals("Failed to find current conditions for channel id wx-x", missing.getMessage());
        Throwable bad = await(service.getDailyForecast("wx-x")).getOnErrorEvents().get(0);
        // Malformed JSON is wrapped, keeping the JsonSyntaxException as the cause.
        assertTrue(bad.getCause() instanceof JsonSyntaxException);
        Throwable down = await(service.getHourlyForecast("wx-x")).getOnErrorEvents().get(0);
        assertEquals("Failed to find hourly forecast for channel id wx-x", down.getMessage());
    }

    @Test
    public void alertsAreEachEmittedAndAFailedFeedHasNone() throws Exception {
        server.enqueue(Redirect.sample("weather/alerts/wx-springfield.json"));
        server.enqueue(new MockResponse().setResponseCode(500));

        // Alerts arrive as one emission per alert rather than as one list.
        TestSubscriber<Alert> alerts = await(service.getAlertsForChannel("wx-springfield"));
        assertEquals(2, alerts.getOnNextEvents().size());
        assertEquals("Wind Advisory", alerts.getOnNextEvents().get(1).getHeadline());
        // The alert feed uses another path shape, with the channel id as a .json file name and no
        // appId.
        assertEquals("https://alerts.localhost/v1/wx-springfield.json", Redirect.taken(server));
        TestSubscriber<Alert> failed = await(service.getAlertsForChannel("wx-x"));
        // A 500 from the alert feed is expected to end the stream with neither values nor an
        // error.
        failed.assertNoErrors();
        failed.assertNoValues();
    }
}
