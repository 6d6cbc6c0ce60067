/*
 * Drives the developer settings screen, reached from the home screen's menu, and checks that each
 * preference both stores its value and takes effect. The tests open the settings through an
 * AppHost and take the preference fragment as the activity's first fragment. They change
 * preferences by clicking them or by calling their change listeners, then read back shared
 * preferences, toasts, summaries or the app's modules. Effects tied to startup are checked after a
 * reload or on a fresh host. The proxy test runs a local socket server that records the first line
 * of each request, so the routed traffic can be seen.
 */
package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.HomeScreenActivityTest;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment.PaywallOverride;
import com.obdaro.android.tools.data.CacheUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.Clock;
import org.threeten.bp.Instant;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsFragmentTest {

    /** Developer settings from the home menu: disable ads and push support, then reload the app. */
    @Test
    public void overridesTakeEffectOnReload() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        // Baseline: before the override the ad module holds a working configuration, so the later
        // assertTrue shows the change came from the setting.
        assertFalse(AdConfiguration.isErrorConfig(MobileLocalNews.getAdModule().getConfig()));

        shadowOf(home).clickMenuItem(R.id.developer_settings);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
        // The preference screen is expected to be the first fragment of the settings activity;
        // index 0 relies on that.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS).performClick();
        ListPreference push = fragment.findPreference(settings.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT));
        // callChangeListener only runs the listener. setValue then stores the choice, and is
        // skipped if the listener rejects it, the same order the framework follows when a user
        // picks a value.
        if (push.callChangeListener("disabled")) push.setValue("disabled");
        assertEquals("Never supported", push.getSummary().toString());
        settings.finish();
        // Once the settings finish, the home screen is expected on top again, and its menu is used
        // next.
        host.runUntil(HomeScreenActivity.class, 0);

        shadowOf(host.top()).clickMenuItem(R.id.reload_app);
        // The checks below read the ad and push modules after the reload, when the stored
        // overrides are expected to be in force.
        host.run(500);
        host.runUntil(HomeScreenActivity.class, 1_000);
        assertTrue(AdConfiguration.isErrorConfig(MobileLocalNews.getAdModule().getConfig()));
        assertFalse(MobileLocalNews.getPushModule().doesDeviceSupportPush());
    }

    @Test
    public void paywallOverrideIsReadCaseInsensitively() {
        // Fresh preferences give AUTO. The lower-case value stored next must still map to DEBUG.
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(PaywallOverride.AUTO, AdvancedSettingsFragment.getPaywallOverride(prefs));
        prefs.edit().putString(AdvancedSettingsFragment.PREFS_TESTER_OVERRIDE_PAYWALL, "debug").commit();
        assertEquals(PaywallOverride.DEBUG, AdvancedSettingsFragment.getPaywallOverride(prefs));
    }

    /**
     * The other developer settings: resets, debug proxy, network cache, settings source; then, back
     * on the home screen, banners do not rotate and a session idle past the tester timeout ends.
     */
    @Test
    public void testerPreferencesResetAndStore() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        shadowOf(host.runUntil(HomeScreenActivity.class, 500)).clickMenuItem(R.id.developer_settings);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(settings);
        // Seeds the values that the reset buttons below must clear, and puts a file in the network
        // cache directory. createNewFile returning true confirms the file did not exist before.
        Persistence.setContentLastAccessed(prefs, "news/local", Instant.ofEpochMilli(5));
        Persistence.setUserPromptedForWeather(prefs, true);
        Persistence.setUserHasOnboarded(prefs, true);
        Persistence.setHasShownCcpa(prefs, true);
        Persistence.setShowWeatherTutorial(prefs, false);
        File cached = new File(CacheUtils.getInternalCacheDir(settings, "network"), "entry");
        assertTrue(cached.createNewFile());

        click(fragment, R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS, "Cleared last access time for all subcategories");
        // After clearing, the last access reads back as the epoch, 0 ms, instead of the seeded 5
        // ms.
        assertEquals(0, Persistence.getContentLastAccessed(prefs, "news/local").toEpochMilli());
        click(fragment, R.string.PREFS_TESTER_RESET_WELCOME_PROMPTS, "Resetting warm welcome prompts");
        // All three warm-welcome flags must be false; the OR fails if any one of them survives.
        assertFalse(Persistence.wasUserPromptedForWeather(prefs) || Persistence.hasUserOnboarded(prefs) || Persistence.hasShownCcpa(prefs));
        click(fragment, R.string.PREFS_TESTER_RESET_TUTORIAL_CARDS, "Resetting tutorial cards.");
        // The tutorial flag, seeded false, is reset to true.
        assertTrue(Persistence.shouldShowWeatherTutorial(prefs));
        click(fragment, R.string.PREFS_TESTER_RESET_NETWORK_CACHE, "Cache cleared");
        assertFalse(cached.exists());

        SwitchPreference proxy = fragment.findPreference(settings.getString(R.string.PREFS_TESTER_ENABLE_PROXY));
        EditTextPreference proxyHost = fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_HOST));
        // The switch starts disabled. androidx's performClick does nothing on a disabled
        // preference, so the host and port set below are what let the later click turn it on.
        assertFalse(proxy.isEnabled());
        // callChangeListener runs the fragment's validation without opening the dialog; the
        // summary then shows the accepted host.
        proxyHost.callChangeListener("10.0.2.2");
        ((EditTextPreference) fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_PORT))).callChangeListener("8888");
        assertEquals("10.0.2.2", proxyHost.getSummary());
        click(fragment, R.string.PREFS_TESTER_ENABLE_PROXY, "Proxy enabled, Restart App to see network traffic");
        assertTrue(proxy.isChecked());
        // An empty host is rejected: the proxy is switched off, and the switch is disabled until a
        // valid host is given again.
        proxyHost.callChangeListener("");
        assertEquals("Proxy disabled, Hostname must be an ip address", ShadowToast.getTextOfLatestToast());
        assertFalse(proxy.isChecked() || proxy.isEnabled());
        // A port out of range disables the proxy as well.
        proxyHost.callChangeListener("10.0.2.2");
        ((EditTextPreference) fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_PORT))).callChangeListener("88888");
        // 88888 is above 65535, the largest TCP port, so the switch stays disabled even with a
        // valid host.
        assertFalse(proxy.isEnabled());

        Preference source = fragment.findPreference(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE);
        // The summary follows the stored value. It reads none while the key is unset, and it
        // updates when the key is written straight to preferences without going through the
        // preference.
        assertEquals("Using host: none", source.getSummary());
        prefs.edit().putString(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE, "staging").commit();
        assertEquals("Using host: staging", source.getSummary());

        fragment.findPreference(settings.getString(R.string.PREFS_TESTER_OVERRIDE_SESSION_TIMEOUT)).performClick();
        assertTrue(AdvancedSettingsFragment.shouldOverrideSessionTimeout(settings));
        fragment.findPreference(settings.getString(R.string.PREFS_TESTER_DISABLE_AD_ROTATION)).performClick();
        assertTrue(AdvancedSettingsFragment.shouldDisableRotation(prefs));
        // With rotation disabled, the override delay reads -1.
        assertEquals(Integer.valueOf(-1), AdvancedSettingsFragment.getOverrideDelay(settings));

        settings.finish();
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 0);
        View banner = HomeScreenActivityTest.banner(home);
        // Thirty seconds of main-looper time plus a second of host time pass, and the same banner
        // view must still be shown, so nothing rotated it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.run(1_000);
        assertSame(banner, HomeScreenActivityTest.banner(home));

        MLNSession session = MLNSession.getExistingInstance(home);
        // setClock is reached by reflection and moves the session's clock a minute ahead, so the
        // session looks idle for a minute. Starting another activity then yields a session with a
        // new id, which shows that the tester timeout override has been passed.
        ReflectionHelpers.callInstanceMethod(session, "setClock", ReflectionHelpers.ClassParameter.from(Clock.class,
                Clock.offset(Clock.systemDefaultZone(), org.threeten.bp.Duration.ofMinutes(1))));
        host.start(DebugActivity.newIntent(home));
        assertNotEquals(session.getSessionId(), MLNSession.getExistingInstance(home).getSessionId());
    }

    /** Debug proxy and settings source take effect from the next start: the settings are fetched from that host through the proxy. */
    @Test
    public void proxyAndSettingsSourceApplyFromTheNextStart() throws Exception {
        // Port 0 lets the system pick a free loopback port, with a backlog of 50.
        // try-with-resources closes the socket at the end, which makes accept throw and ends the
        // listener thread.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The listener thread writes this list and the test thread reads it, so a thread-safe
            // list is needed.
            List<String> requests = new CopyOnWriteArrayList<>();
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket client = proxy.accept()) {
                            // Only the first request line of each connection is kept, and the
                            // socket closes right after. No connection through this proxy
                            // completes, but the first line is enough to see where the request was
                            // headed.
                            requests.add(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            AppHost host = new AppHost();
            host.start(AppHost.launcherIntent());
            shadowOf(host.runUntil(HomeScreenActivity.class, 500)).clickMenuItem(R.id.developer_settings);
            SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
            ((EditTextPreference) fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_HOST)))
                    .callChangeListener(proxy.getInetAddress().getHostAddress());
            ((EditTextPreference) fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_PORT)))
                    .callChangeListener(String.valueOf(proxy.getLocalPort()));
            click(fragment, R.string.PREFS_TESTER_ENABLE_PROXY, "Proxy enabled, Restart App to see network traffic");
            ((EditTextPreference) fragment.findPreference(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE)).setText("staging.localhost");

            // A new host stands for the next app start, when the stored proxy and settings host
            // are read.
            AppHost restarted = new AppHost();
            restarted.start(AppHost.launcherIntent());
            restarted.run(2_000);
            // A request sent through a proxy to an HTTPS host begins with CONNECT host:port, so
            // port 443 shows the settings are fetched over HTTPS from the override host. The list
            // is the failure message, so a miss shows what was seen.
            assertTrue(requests.toString(), requests.contains("CONNECT staging.localhost:443 HTTP/1.1"));
        }
    }

    /**
     * Clicks the preference whose key is the given string resource, then compares the latest toast
     * with the expected text.
     */
    private static void click(PreferenceFragmentCompat fragment, int key, String toast) {
        fragment.findPreference(fragment.getString(key)).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
