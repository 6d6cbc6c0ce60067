/*
 * Reaches the debug screen from the home menu through settings and checks its information text and
 * its two switches. It then checks how the shared debug text reports the weather channel before
 * and after the user picks one.
 */
package com.obdaro.android.mln.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /** Settings, Debug (the entry that version taps show): the screen shows the app and session; its switches turn debug mode and web view debugging. */
    @Test
    public void debugScreenShowsStateAndToggles() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        // The settings menu item opens SettingsActivity, whose first fragment is its preference
        // screen.
        shadowOf(home).clickMenuItem(R.id.menu_setting_id);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 300);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        // Clicking the preference under the debug menu key opens DebugActivity.
        fragment.findPreference(settings.getString(R.string.PREFS_DEBUG_MENU_KEY)).performClick();
        DebugActivity debug = host.runUntil(DebugActivity.class, 300);

        MLNSession session = MLNSession.getExistingInstance(debug);
        String info = ((TextView) debug.findViewById(R.id.debug_information)).getText().toString();
        assertTrue(info, info.contains("App Id: 2136\n"));
        assertTrue(info, info.contains("Debug:\tfalse\n"));
        // The run id shown must match the session that is live now.
        assertTrue(info, info.contains("Run Id:\n" + session.getSessionId() + "\n"));

        Switch debugSwitch = debug.findViewById(R.id.debug_enabled_switch);
        assertFalse(debugSwitch.isChecked());
        // Clicking the switch turns session debug mode on, not just the switch's own state.
        debugSwitch.performClick();
        assertTrue(session.inDebugMode());
        Switch webSwitch = debug.findViewById(R.id.webview_debug_switch);
        // The web debugging switch stores its flag in the application instance and stays checked.
        webSwitch.performClick();
        assertTrue(MobileLocalNews.getInstance(debug).getWebviewDebugEnable());
        assertTrue(webSwitch.isChecked());
    }

    /** The debug text names the weather channel in force: the user's choice over the default from settings. */
    @Test
    public void weatherChannelsShowTheirSource() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 500);
        // Before any choice, the channel in force is the default from settings.
        assertTrue(DebugUtils.getDebugTextBlob(home).toString().contains("Current channel: wx-springfield (default)\n"));
        // Activating a channel in the weather state makes it the user's choice. The text then
        // lists it first and keeps the default below it.
        MobileLocalNews.getWeatherModule().getState().activateChannel("wx-chosen");
        String info = DebugUtils.getDebugTextBlob(home).toString();
        assertTrue(info, info.contains("Current channel: wx-chosen (user)\n\nDefault channel: wx-springfield (from settings)\n"));
    }
}
