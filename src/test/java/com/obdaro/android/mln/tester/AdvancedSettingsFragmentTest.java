package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment.PaywallOverride;
import com.obdaro.android.tools.data.CacheUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.Instant;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsFragmentTest {

    /** Developer settings from the home menu: disable ads and push support, then reload the app. */
    @Test
    public void overridesTakeEffectOnReload() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        assertFalse(AdConfiguration.isErrorConfig(MobileLocalNews.getAdModule().getConfig()));

        shadowOf(home).clickMenuItem(R.id.developer_settings);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS).performClick();
        ListPreference push = fragment.findPreference(settings.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT));
        if (push.callChangeListener("disabled")) push.setValue("disabled");
        assertEquals("Never supported", push.getSummary().toString());
        settings.finish();
        host.runUntil(HomeScreenActivity.class, 0);

        shadowOf(host.top()).clickMenuItem(R.id.reload_app);
        host.run(500);
        host.runUntil(HomeScreenActivity.class, 1_000);
        assertTrue(AdConfiguration.isErrorConfig(MobileLocalNews.getAdModule().getConfig()));
        assertFalse(MobileLocalNews.getPushModule().doesDeviceSupportPush());
    }

    @Test
    public void paywallOverrideIsReadCaseInsensitively() {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(PaywallOverride.AUTO, AdvancedSettingsFragment.getPaywallOverride(prefs));
        prefs.edit().putString(AdvancedSettingsFragment.PREFS_TESTER_OVERRIDE_PAYWALL, "debug").commit();
        assertEquals(PaywallOverride.DEBUG, AdvancedSettingsFragment.getPaywallOverride(prefs));
    }

    /** The other developer settings: resets, debug proxy, network cache, settings source, session timeout and ad rotation switches. */
    @Test
    public void testerPreferencesResetAndStore() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        shadowOf(host.runUntil(HomeScreenActivity.class, 500)).clickMenuItem(R.id.developer_settings);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(settings);
        Persistence.setContentLastAccessed(prefs, "news/local", Instant.ofEpochMilli(5));
        Persistence.setUserPromptedForWeather(prefs, true);
        Persistence.setUserHasOnboarded(prefs, true);
        Persistence.setHasShownCcpa(prefs, true);
        Persistence.setShowWeatherTutorial(prefs, false);
        File cached = new File(CacheUtils.getInternalCacheDir(settings, "network"), "entry");
        assertTrue(cached.createNewFile());

        click(fragment, R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS, "Cleared last access time for all subcategories");
        assertEquals(0, Persistence.getContentLastAccessed(prefs, "news/local").toEpochMilli());
        click(fragment, R.string.PREFS_TESTER_RESET_WELCOME_PROMPTS, "Resetting warm welcome prompts");
        assertFalse(Persistence.wasUserPromptedForWeather(prefs) || Persistence.hasUserOnboarded(prefs) || Persistence.hasShownCcpa(prefs));
        click(fragment, R.string.PREFS_TESTER_RESET_TUTORIAL_CARDS, "Resetting tutorial cards.");
        assertTrue(Persistence.shouldShowWeatherTutorial(prefs));
        click(fragment, R.string.PREFS_TESTER_RESET_NETWORK_CACHE, "Cache cleared");
        assertFalse(cached.exists());

        SwitchPreference proxy = fragment.findPreference(settings.getString(R.string.PREFS_TESTER_ENABLE_PROXY));
        EditTextPreference proxyHost = fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_HOST));
        assertFalse(proxy.isEnabled());
        proxyHost.callChangeListener("10.0.2.2");
        ((EditTextPreference) fragment.findPreference(settings.getString(R.string.PREFS_TESTER_PROXY_PORT))).callChangeListener("8888");
        assertEquals("10.0.2.2", proxyHost.getSummary());
        click(fragment, R.string.PREFS_TESTER_ENABLE_PROXY, "Proxy enabled, Restart App to see network traffic");
        assertTrue(proxy.isChecked());
        proxyHost.callChangeListener("");
        assertEquals("Proxy disabled, Hostname must be an ip address", ShadowToast.getTextOfLatestToast());
        assertFalse(proxy.isChecked() || proxy.isEnabled());

        Preference source = fragment.findPreference(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE);
        assertEquals("Using host: none", source.getSummary());
        prefs.edit().putString(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE, "staging").commit();
        assertEquals("Using host: staging", source.getSummary());

        fragment.findPreference(settings.getString(R.string.PREFS_TESTER_OVERRIDE_SESSION_TIMEOUT)).performClick();
        assertTrue(AdvancedSettingsFragment.shouldOverrideSessionTimeout(settings));
        fragment.findPreference(settings.getString(R.string.PREFS_TESTER_DISABLE_AD_ROTATION)).performClick();
        assertTrue(AdvancedSettingsFragment.shouldDisableRotation(prefs));
        assertEquals(Integer.valueOf(-1), AdvancedSettingsFragment.getOverrideDelay(settings));
    }

    private static void click(PreferenceFragmentCompat fragment, int key, String toast) {
        fragment.findPreference(fragment.getString(key)).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
