/*
 * Checks Mg2Service's sign-in against a MockWebServer: the request it sends, and that only a reply
 * saying authorized stores a user, which logout then clears.
 */
package com.obdaro.paywall.support;

import static com.obdaro.paywall.PaywallAuthorization.Status.AUTHORIZED;
import static com.obdaro.paywall.PaywallAuthorization.Status.UNAUTHORIZED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.paywall.support.mg2.Mg2Service;
import com.google.gson.Gson;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.Clock;

/** The providers share one sign-in; MG2's stands for all. */
public class ProviderServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyAnAuthorizedReplySignsIn() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"authorized\":false}"));
        server.enqueue(new MockResponse().setBody("{\"authorized\":true}"));
        // ProviderData is read from JSON with Gson, its url pointing at the server's root.
        ProviderData data = new Gson().fromJson(
                "{\"url\":\"" + server.url("/") + "\",\"loginValidDurationDays\":30}", ProviderData.class);
        Mg2Service service = new Mg2Service(data, new File(folder.getRoot(), "mg2-user.json"),
                Clock.systemUTC(), new OkHttpClient());

        // The 401 reply is consumed first, so this sign-in is refused and leaves no user.
        assertEquals(UNAUTHORIZED, service.authorize("reader@example.com", "pw").getStatus());
        assertFalse(service.getAuthorizedUser().isPresent());
        RecordedRequest request = server.takeRequest();
        // The sign-in is a POST whose JSON body is expected to hold the email and password fields.
        assertEquals("POST /mg2/auth/signin HTTP/1.1", request.getRequestLine());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("\"email\":\"reader@example.com\"") && body.contains("\"password\":\"pw\""));

        // The second reply, a 200 with authorized true, is the one that signs the user in.
        assertEquals(AUTHORIZED, service.authorize("reader@example.com", "pw").getStatus());
        assertTrue(service.getAuthorizedUser().isPresent());
        service.logout();
        assertFalse(service.getAuthorizedUser().isPresent());
        server.shutdown();
    }
}
