package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment.PaywallOverride;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
