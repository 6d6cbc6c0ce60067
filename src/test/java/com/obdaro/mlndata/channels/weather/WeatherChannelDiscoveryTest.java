/*
 * Tests weather channel lookups by coordinates, by search text and by id, and the parsing of a
 * defaults JSON string. Requests go through Redirect to a MockWebServer that answers in enqueue
 * order. Geo and name searches go to the first host given to the constructor and id lookups to the
 * second. Parsing the defaults makes no request.
 */
package com.obdaro.mlndata.channels.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.Redirect;

import java.util.NoSuchElementException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.Observable;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class WeatherChannelDiscoveryTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * The first host serves searches and the second serves id lookups, as the URLs asserted below
     * show.
     */
    private final WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(Redirect.to(server), "discover.localhost", "ids.localhost");

    /**
     * Subscribes and blocks until the stream completes or fails, so the values and any error can
     * be checked afterwards.
     */
    private static TestSubscriber<WeatherContentChannel> await(Observable<WeatherContentChannel> channels) {
        TestSubscriber<WeatherContentChannel> subscriber = new TestSubscriber<>();
        channels.subscribe(subscriber);
        subscriber.awaitTerminalEvent();
        return subscriber;
    }

    @Test
    public void geoAndNameSearchesEmitEveryChannelFound() throws Exception {
        server.enqueue(Redirect.sample("channels/weather.json"));
        // Responses are used in request order: the sample file answers the geo lookup, and this
        // one-element array answers the name search.
        server.enqueue(new MockResponse().setBody("[{\"id\": \"wx-springfield\", \"name\": \"Springfield\", \"pushEnabled\": true}]"));

        TestSubscriber<WeatherContentChannel> near = await(discovery.lookupChannelByGeo(39.78, -89.65));
        // The sample yields three channels, and the third has push disabled.
        assertEquals(3, near.getOnNextEvents().size());
        assertFalse(near.getOnNextEvents().get(2).isPushEnabled());
        WeatherContentChannel named = await(discovery.lookupChannelByName("62701")).getOnNextEvents().get(0);
        assertEquals("Springfield", named.getName());
        assertTrue(named.isPushEnabled());

        // Coordinates are sent as the lat and lon query parameters, and the name as q.
        assertEquals("https://discover.localhost/channels/v1/weather/geo?lat=39.78&lon=-89.65", Redirect.taken(server));
        assertEquals("https://discover.localhost/channels/v1/weather/search?q=62701", Redirect.taken(server));
    }

    @Test
    public void idLookupFindsOneChannelOrNone() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\": \"wx-chicago\", \"name\": \"Chicago\", \"pushEnabled\": true}"));
        // The second id lookup gets a 404.
        server.enqueue(new MockResponse().setResponseCode(404));

        assertEquals("Chicago", await(discovery.lookupChannelById("wx-chicago")).getOnNextEvents().get(0).getName());
        // A 404 completes with no channel rather than with an error.
        await(discovery.lookupChannelById("wx-gone")).assertNoValues();
        // Only the first recorded request is checked here. Its path ends in /id/ followed by the
        // channel id.
        assertEquals("https://ids.localhost/channels/v1/weather/id/wx-chicago", Redirect.taken(server));
    }

    @Test
    public void defaultsGiveTheirFirstChannelOnlyAndNoneIsAnError() {
        // The defaults list two channels, but only the first is emitted.
        TestSubscriber<WeatherContentChannel> defaults = await(discovery.extractChannelsFromDefaultsJson(
                "[{\"id\": \"wx-springfield\", \"name\": \"Springfield\"}, {\"id\": \"wx-chicago\"}]"));
        assertEquals(1, defaults.getOnNextEvents().size());
        assertEquals("wx-springfield", defaults.getOnNextEvents().get(0).getId());
        // An empty array fails with NoSuchElementException instead of completing empty.
        await(discovery.extractChannelsFromDefaultsJson("[]")).assertError(NoSuchElementException.class);
        // Parsing the defaults never touches the network.
        assertEquals(0, server.getRequestCount());
    }
}
