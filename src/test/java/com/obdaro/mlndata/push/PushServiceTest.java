/*
 * Checks the query PushService.Impl sends when registering a device, and that NO_OP sends nothing
 * at all.
 */
package com.obdaro.mlndata.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obdaro.mlndata.Redirect;
import com.obdaro.mlndata.push.data.v2.AppVpd;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void registrationCarriesDeviceSwitchAndSubscribedChannels() throws Exception {
        // The first registration gets the sample reply; the 500 enqueued next answers the second.
        server.enqueue(Redirect.sample("push/register.json"));
        server.enqueue(new MockResponse().setResponseCode(500));
        PushService service = new PushService.Impl(Redirect.to(server), "push.localhost", "2136", "tok", "uuid-1",
                new AppVpd("v4.35.5.2", "generic", "35", "15"));

        // A null from get() marks success; the 500 reply to the second call is expected to give a
        // non-null result.
        assertNull(service.register(true, Arrays.asList("t-local", "t-sports"), Collections.emptyList()).get());
        // The expected query shows enabled as 1, the topics joined by a comma encoded as %2C, and
        // an empty weather list still sent as an empty parameter.
        assertEquals("https://push.localhost/push/v2/register?appId=2136&uuid=uuid-1&token=tok&platform=android"
                        + "&appVersion=v4.35.5.2&device=generic&osSdkInt=35&osRelease=15&enabled=1&topics=t-local%2Ct-sports&weather=",
                Redirect.taken(server));
        assertNotNull(service.register(false, Collections.emptyList(), Collections.singletonList("wx-1")).get());
    }

    @Test
    public void noOpRegistersNothing() {
        assertNull(PushService.NO_OP.register(true, Collections.singletonList("t"), Collections.emptyList()).get());
        // No request reached the server, so NO_OP made none.
        assertEquals(0, server.getRequestCount());
    }
}
