/*
 * Drives OkNetwork against a MockWebServer to check the transformers that turn responses into
 * values: JSON decoding through OkUtil.responseAsType, what it does with failed, empty and
 * malformed bodies, and how OkNetwork.AS_STRING treats status codes.
 */
package com.obdaro.mlndata.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class OkNetworkTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private final OkNetwork network = new OkNetwork(new OkHttpClient());

    /**
     * Every call requests the same path, so each takes the next enqueued response in order;
     * awaitTerminalEvent blocks until the stream completes or errors, so tests can assert right
     * after.
     */
    private <T> TestSubscriber<T> get(rx.Observable.Transformer<okhttp3.Response, T> transformer) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        network.getUrl(server.url("/x").toString()).compose(transformer).subscribe(subscriber);
        subscriber.awaitTerminalEvent();
        return subscriber;
    }

    @Test
    public void jsonBodiesParseOffTheCallingThread() {
        server.enqueue(new MockResponse().setBody("[\"a\", \"b\"]"));
        TestSubscriber<List> ok = get(OkUtil.responseAsType(List.class));
        assertEquals(1, ok.getOnNextEvents().size());
        assertNotSame(Thread.currentThread(), ok.getLastSeenThread());
    }

    @Test
    public void failedOrEmptyResponsesCompleteEmptyAndBadJsonFails() {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("[]"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("{not json"));
        // The 404 and the empty 200 are both expected to complete with no values rather than
        // error, so one loop checks them in turn.
        for (int i = 0; i < 2; i++) {
            TestSubscriber<List> empty = get(OkUtil.responseAsType(List.class));
            empty.assertNoValues();
            empty.assertCompleted();
        }
        get(OkUtil.responseAsType(List.class)).assertError(JsonSyntaxException.class);
        // Exactly three requests show that none of the calls was retried.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void asStringFailsOnAnErrorStatus() {
        server.enqueue(new MockResponse().setBody("<html>"));
        server.enqueue(new MockResponse().setResponseCode(500));
        get(OkNetwork.AS_STRING).assertValue("<html>");
        TestSubscriber<String> failed = get(OkNetwork.AS_STRING);
        // The error message is expected to carry the status code, here HTTP 500.
        assertTrue(failed.getOnErrorEvents().get(0).getMessage().contains("HTTP 500"));
    }
}
