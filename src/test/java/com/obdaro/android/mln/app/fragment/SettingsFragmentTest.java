/*
 * Tests the settings screen under Robolectric, which openSettings reaches each time through the
 * home screen's settings menu item. The tests cover four things: the hidden debug mode behind ten
 * version taps and the support e-mail it unlocks; list preferences changed through their dialogs
 * by choose; link entries whose started intents tap returns; and the privacy entries once a live
 * CCPA configuration is injected. Each test starts its own AppHost from the launcher intent, so
 * the state it changes, such as debug mode, autoplay or weather units, is checked within that same
 * run.
 */
package com.obdaro.android.mln.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.OssInfoActivity;
import com.obdaro.android.mln.settings.ccpa.CcpaActivity;
import com.obdaro.android.mln.video.ExoUtils;
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration;
import com.obdaro.mlndata.network.util.OkUtil;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** The settings menu opens settings; ten version taps enter debug mode; contact support writes an e-mail. */
    @Test
    public void versionTapsEnterDebugModeAndSupportMails() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        SettingsFragment fragment = openSettings(host);
        SettingsActivity settings = (SettingsActivity) fragment.requireActivity();
        // The feedback entry stays hidden until debug mode is on.
        Preference feedback = fragment.findPreference(settings.getString(R.string.PREFS_FEEDBACK_KEY));
        Preference version = fragment.findPreference(settings.getString(R.string.PREFS_APP_VERSION));
        assertFalse(feedback.isVisible());
        // Nine taps leave debug mode off and the tenth turns it on, which pins the threshold at
        // exactly ten.
        for (int i = 0; i < 9; i++) version.performClick();
        assertFalse(MLNSession.getExistingInstance(settings).inDebugMode());
        version.performClick();
        assertTrue(MLNSession.getExistingInstance(settings).inDebugMode());
        assertTrue(feedback.isVisible());

        // The chooser is not started at once in this test, so the loop idles the main looper in 50
        // ms steps and polls for up to 20 s of wall time, and the sleep gives other threads room
        // to finish.
        feedback.performClick();
        Intent chooser = null;
        ShadowActivity shadow = shadowOf(settings);
        for (long until = System.currentTimeMillis() + 20_000; chooser == null && System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            chooser = shadow.getNextStartedActivity();
            Thread.sleep(50);
        }
        // The chooser wraps the mail intent in EXTRA_INTENT; if nothing started within the 20 s,
        // chooser is still null and the test fails here.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The "message/rfc822" type limits the chooser to apps that send e-mail.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static SettingsFragment openSettings(AppHost host) throws Exception {
        // Waits for the home screen, opens settings from its menu, then allows 300 ms for the
        // settings activity to come up.
        shadowOf(host.runUntil(HomeScreenActivity.class, 1_000)).clickMenuItem(R.id.menu_setting_id);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
        // The settings fragment lives in android.R.id.content of SettingsActivity.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a list preference and picks the entry in its dialog, as the user does. */
    private static void choose(SettingsFragment fragment, int key, String entry) {
        ListPreference list = fragment.findPreference(fragment.getString(key));
        assertTrue(list.isVisible());
        list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference library shows list dialogs as a DialogFragment under this fixed tag in
        // the fragment's parent manager.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // The entry's index in the entries array is its row in the dialog's list, so
        // performItemClick with that position selects it as a tap would.
        int i = Arrays.asList(list.getEntries()).indexOf(entry);
        items.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        // A summary that equals the entry shows that the value was saved and the preference
        // refreshed.
        assertEquals(entry, list.getSummary().toString());
    }

    /** Celsius in settings turns the home screen's weather to °C; autoplay "Never" stops video autoplay. */
    @Test
    public void unitsAndAutoplayReachTheApp() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        SettingsFragment fragment = openSettings(host);
        // Autoplay is on by default, before anything is chosen.
        assertTrue(ExoUtils.getAutoPlay(fragment.requireContext()));
        choose(fragment, R.string.cnt_autoplay, "Never");
        assertFalse(ExoUtils.getAutoPlay(fragment.requireContext()));

        choose(fragment, R.string.PREFS_SETTING_WEATHER_UNITS, "Celsius (°C)");
        // Finishing settings brings back the home screen, whose weather tile then shows the new
        // unit, for example "22°C".
        fragment.requireActivity().finish();
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        assertEquals("22°C", ((TextView) home.findViewById(R.id.weather_tile_temperature)).getText().toString());
    }

    /**
     * Clicks a visible preference and returns the intent it started, taken off the activity's
     * queue so that the next tap sees only its own intent.
     */
    private static Intent tap(SettingsFragment fragment, int key) {
        Preference entry = fragment.findPreference(fragment.getString(key));
        assertTrue(entry.isVisible());
        entry.performClick();
        return shadowOf(fragment.requireActivity()).getNextStartedActivity();
    }

    /** Help, terms, privacy policy and the team's site open their pages; the licences screen lists them. */
    @Test
    public void aboutEntriesOpenTheirPages() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        SettingsFragment fragment = openSettings(host);
        assertEquals("https://localhost/help", tap(fragment, R.string.PREFS_HELP).getDataString());
        assertEquals("https://localhost/terms", tap(fragment, R.string.PREFS_TERMS_OF_SERVICE).getDataString());
        // Privacy controls stay hidden while no live CCPA configuration is set, unlike in
        // liveCcpaPagesFromSettings.
        assertFalse(fragment.findPreference(fragment.getString(R.string.PREFS_PRIVACY_CONTROLS)).isVisible());
        Preference policy = fragment.findPreference(fragment.getString(R.string.PREFS_PRIVACY_POLICY));
        assertEquals("How we use your data", policy.getSummary().toString());
        assertEquals("https://localhost/privacy", tap(fragment, R.string.PREFS_PRIVACY_POLICY).getDataString());
        Intent site = tap(fragment, R.string.PREFS_DEVELOPMENT_TEAM);
        // Action and data are joined into one string so that a single assertion checks both.
        assertEquals(Intent.ACTION_VIEW + " http://www.newsapp.example", site.getAction() + " " + site.getDataString());

        fragment.findPreference(fragment.getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE)).performClick();
        // The licences entry opens OssInfoActivity inside the app instead of starting a view
        // intent.
        OssInfoActivity oss = host.runUntil(OssInfoActivity.class, 100);
        // The licence text is the first child of a ScrollView, which is itself the first child of
        // the content view.
        TextView text = (TextView) ((ScrollView) ((ViewGroup) oss.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Guava"));
    }

    /** With CCPA live: privacy controls store the user's opt-out; the policy opens in the CCPA page. */
    @Test
    public void liveCcpaPagesFromSettings() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        // Waits for the home screen so the live CCPA module can be set before settings are built,
        // which makes the privacy entries reflect it.
        host.runUntil(HomeScreenActivity.class, 0);
        MobileLocalNews app = MobileLocalNews.getInstance(host.top());
        app.setComplianceModule(new ComplianceModule(OkUtil.gson().fromJson(
                "{\"live\":true,\"settingsText\":{\"controlSettingText\":\"Do not sell\",\"controlSummary\":\"Opt out\"}}",
                CcpaConfiguration.class), false));
        SettingsFragment fragment = openSettings(host);
        Preference controls = fragment.findPreference(fragment.getString(R.string.PREFS_PRIVACY_CONTROLS));
        // The title comes from controlSettingText in the injected configuration.
        assertEquals("Do not sell", controls.getTitle().toString());
        controls.performClick();
        CcpaActivity ccpa = host.runUntil(CcpaActivity.class, 100);
        // The opt-out switch is the second child of the CCPA page's root layout.
        Switch optOut = (Switch) ((ViewGroup) ((ViewGroup) ccpa.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        optOut.performClick();
        // After the click the stored choice no longer allows tracking.
        assertFalse(Persistence.getCcpaCanTrack(MobileLocalNews.getSharedPreferences(ccpa), ccpa));
        // Navigating up returns to settings, so the same fragment reference can be clicked again.
        ccpa.onSupportNavigateUp();
        host.runUntil(SettingsActivity.class, 100);

        fragment.findPreference(fragment.getString(R.string.PREFS_PRIVACY_POLICY)).performClick();
        ccpa = host.runUntil(CcpaActivity.class, 100);
        WebView page = (WebView) ((ViewGroup) ccpa.findViewById(android.R.id.content)).getChildAt(0);
        // With CCPA live, the policy loads in the CCPA page's WebView instead of being opened by a
        // view intent.
        assertEquals("https://localhost/privacy", shadowOf(page).getLastLoadedUrl());
    }
}
