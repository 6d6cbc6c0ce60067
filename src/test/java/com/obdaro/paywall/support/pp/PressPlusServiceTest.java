/*
 * Checks PressPlusService's two-step sign-in: a signin call that returns a user uuid, then an
 * authorization call for that uuid, along with how long a stored user stays valid and what refused
 * or failed calls return. Each service is built over the same user file with a clock fixed at an
 * offset from T0, so separate instances show what the file carries across time.
 */
package com.obdaro.paywall.support.pp;

import static com.obdaro.paywall.PaywallAuthorization.Status.AUTHORIZED;
import static com.obdaro.paywall.PaywallAuthorization.Status.ERROR;
import static com.obdaro.paywall.PaywallAuthorization.Status.UNAUTHORIZED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.paywall.PaywallAuthorization;
import com.google.gson.Gson;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

/** The server plays Press+, refusing unless a test enqueues a subscriber's replies. */
public class PressPlusServiceTest {

    private static final Instant T0 = Instant.parse("2024-03-01T10:00:00Z");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private File userFile;
    private ConfigData data;

    @Before
    public void setUp() throws Exception {
        server.start();
        userFile = new File(folder.getRoot(), "pressplus-user.json");
        // The config carries zone, session and affiliate ids and a 30-day login validity; the
        // session id is expected back as the fid header.
        data = new Gson().fromJson("{\"url\":\"" + server.url("/") + "\",\"zoneId\":\"z1\",\"sessionId\":\"s1\","
                + "\"affiliateUuid\":\"a1\",\"loginValidDurationDays\":30}", ConfigData.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Each call makes a new service over the same user file, its clock fixed at T0 plus sinceT0.
     */
    private PressPlusService service(Duration sinceT0) {
        return new PressPlusService(data, userFile, Clock.fixed(T0.plus(sinceT0), ZoneOffset.UTC), new OkHttpClient());
    }

    @Test
    public void subscriberSignsInUntilTheValidDaysPassOrLogout() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"user\":{\"uuid\":\"u1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"authorized\":true}"));
        PressPlusService service = service(Duration.ZERO);

        assertEquals(AUTHORIZED, service.authorize("reader@example.com", "pw").getStatus());
        RecordedRequest signIn = server.takeRequest();
        assertEquals("POST /v4/auth/signin.json HTTP/1.1", signIn.getRequestLine());
        assertEquals("s1", signIn.getHeader("fid"));
        assertTrue(signIn.getBody().readUtf8().contains("\"email\":\"reader@example.com\""));
        // The second request passes the config's zone id and the uuid from the signin reply as
        // query parameters.
        assertEquals("/v4/auth/authorization.json?z_uuid=z1&u_uuid=u1", server.takeRequest().getPath());

        // A service 29 days later still finds the user; one at exactly 30 days does not.
        assertTrue(service(Duration.ofDays(29)).getAuthorizedUser().isPresent());
        assertFalse(service(Duration.ofDays(30)).getAuthorizedUser().isPresent());
        service.logout();
        assertFalse(service.getAuthorizedUser().isPresent());
    }

    @Test
    public void refusedSignInStoresNoUser() {
        // A 401 ends the sign-in after one call, with its body text appended to the message
        // prefix.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("not a subscriber"));
        PaywallAuthorization refused = service(Duration.ZERO).authorize("reader@example.com", "pw");
        assertEquals(UNAUTHORIZED, refused.getStatus());
        assertEquals("Authorize failed: not a subscriber", refused.getMessage());

        // Here signin succeeds but authorization answers false, so the result is UNAUTHORIZED and
        // a new instance finds no stored user.
        server.enqueue(new MockResponse().setBody("{\"user\":{\"uuid\":\"u1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"authorized\":false}"));
        assertEquals(UNAUTHORIZED, service(Duration.ZERO).authorize("reader@example.com", "pw").getStatus());
        assertFalse(service(Duration.ZERO).getAuthorizedUser().isPresent());
    }

    @Test
    public void serverFailureIsAnError() {
        // A dropped connection is reported as ERROR, not UNAUTHORIZED.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertEquals(ERROR, service(Duration.ZERO).authorize("reader@example.com", "pw").getStatus());
    }
}
