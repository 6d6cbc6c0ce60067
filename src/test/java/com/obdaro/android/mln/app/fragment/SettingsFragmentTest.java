package com.obdaro.android.mln.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.session.MLNSession;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** J13: the settings menu opens settings; ten version taps enter debug mode; contact support writes an e-mail. */
    @Test
    public void versionTapsEnterDebugModeAndSupportMails() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        shadowOf(home).clickMenuItem(R.id.menu_setting_id);
        host.run(1_000);
        SettingsActivity settings = (SettingsActivity) host.top();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Preference feedback = fragment.findPreference(settings.getString(R.string.PREFS_FEEDBACK_KEY));
        Preference version = fragment.findPreference(settings.getString(R.string.PREFS_APP_VERSION));
        assertFalse(feedback.isVisible());
        for (int i = 0; i < 9; i++) version.performClick();
        assertFalse(MLNSession.getExistingInstance(settings).inDebugMode());
        version.performClick();
        assertTrue(MLNSession.getExistingInstance(settings).inDebugMode());
        assertTrue(feedback.isVisible());

        feedback.performClick();
        Intent chooser = null;
        ShadowActivity shadow = shadowOf(settings);
        for (long until = System.currentTimeMillis() + 20_000; chooser == null && System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            chooser = shadow.getNextStartedActivity();
            Thread.sleep(50);
        }
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
