/*
 * Runs NetworkUtils against Robolectric's shadowed connectivity service and against the JVM's real
 * network interfaces. The Wi-Fi check changes transport types and active-network state on the
 * shadows between calls. The IP address check works out its expected values by walking the same
 * interfaces itself, so it holds on any machine it runs on.
 */
package com.obdaro.android.tools.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void onWifiFollowsTheActiveNetworksTransport() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // At first the capabilities list only cellular, so no Wi-Fi should be reported.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        assertFalse(NetworkUtils.onWifi(context));

        // The transport is added to the capabilities object already registered, so the manager
        // sees Wi-Fi without another setNetworkCapabilities call.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(NetworkUtils.onWifi(context));

        // With no default network active and no active network info, onWifi is expected to be
        // false even though the capabilities still list Wi-Fi.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.onWifi(context));
    }

    @Test
    public void ipAddressIsTheFirstNonLoopbackOfItsFamily() throws Exception {
        // An empty string stays as the expectation when no non-loopback address of that family
        // exists.
        String expected4 = "";
        String expected6 = "";
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                if (addr.isLoopbackAddress()) continue;
                String text = addr.getHostAddress();
                // A colon marks an IPv6 address, and only the first address of each family is
                // kept.
                if (text.indexOf(':') < 0) {
                    if (expected4.isEmpty()) expected4 = text;
                } else if (expected6.isEmpty()) {
                    // The zone suffix after % is dropped and hex digits are upper-cased, so
                    // fe80::1%eth0 becomes FE80::1.
                    expected6 = text.replaceAll("%.*", "").toUpperCase(java.util.Locale.US);
                }
            }
        }
        // true asks for the IPv4 address and false for the IPv6 one.
        assertEquals(expected4, NetworkUtils.getIPAddress(true));
        assertEquals(expected6, NetworkUtils.getIPAddress(false));
    }
}
