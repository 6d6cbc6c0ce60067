/*
 * Runs ContentWarden.load through an OkNetwork over a plain OkHttpClient and checks one setting
 * and the category count it gets back.
 */
package com.obdaro.mlndata.content.warden;

import static org.junit.Assert.assertEquals;

import com.obdaro.mlndata.network.OkNetwork;

import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's load over TLS from the backend stand-in (bash stubs/backend/start.sh; .ci/run starts it). */
@RunWith(RobolectricTestRunner.class)
public class ContentWardenTlsTest {

    @Test
    public void appLoadsFromItsBackendOverTls() {
        // toBlocking().single() blocks until the load finishes and fails the test unless it emits
        // exactly one ContentWarden.
        ContentWarden warden = ContentWarden.load(new OkNetwork(new OkHttpClient()), "https://localhost", "2136", false)
                .toBlocking().single();
        assertEquals("Daily Journal", warden.getSettingForKey("name").get());
        assertEquals(2, warden.getCategories().size());
    }
}
