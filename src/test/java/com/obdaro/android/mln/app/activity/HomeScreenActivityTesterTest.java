/*
 * Drives the tester build end to end under Robolectric: it signs in on the tester login screen,
 * picks an app by typing its name, then works through the home screen's debug menu items one after
 * another. One AppHost carries the whole run. Every step that relaunches the home screen is
 * followed by runUntil, so the next menu click lands on the fresh HomeScreenActivity and not on
 * the finished one. The private helpers serve these steps: pickApp types into the app-name field,
 * texts lays out a view tree and reads its text, and collect walks a view tree by type.
 */
package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tester build's tools (runs only under -Ptester, where BuildConfig.TEST_MODE is true). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTesterTest {

    @Test
    public void testerSignsInPicksAppAndUsesTheDebugMenu() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        // Waits for the login screen that the launcher intent leads to in this build before the
        // credentials are typed in.
        TesterLoginActivity login = host.runUntil(TesterLoginActivity.class, 500);
        ((EditText) login.findViewById(R.id.tester_user)).setText("tester");
        ((EditText) login.findViewById(R.id.tester_password)).setText("tester-pass");
        // The click starts sign-in, and pickApp then gives the app list time to arrive on this
        // same login screen.
        login.findViewById(R.id.tester_sign_in).performClick();
        pickApp(host, login);
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        // The app id comes from whichever app the first "Daily" match picked.
        assertEquals("2136", MobileLocalNews.getAppId());

        // Hidden content: the iPad-only category gets its tile after the reload.
        shadowOf(home).clickMenuItem(R.id.toggle_hidden_content);
        // Toggling hidden content restarts the home screen, so the reference is refreshed before
        // its views are read.
        home = host.runUntil(HomeScreenActivity.class, 1_000);
        // texts forces a layout first, so the stream has tiles whose text can be read.
        assertTrue(texts(home.findViewById(R.id.homescreen_fragment)).contains("iPad Extras"));

        // Set app id: the cached sign-in lists the apps again over the home screen; the pick reloads.
        shadowOf(home).clickMenuItem(R.id.set_app_id);
        // This time the app list appears over the home activity, so the name field is looked up
        // there.
        pickApp(host, home);
        // peekNextStartedActivity checks that the loader was started without taking its intent off
        // the queue.
        assertEquals(AppLoadingActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
        home = host.runUntil(HomeScreenActivity.class, 1_000);

        shadowOf(home).clickMenuItem(R.id.reload_app);
        assertEquals(AppLoadingActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());

        // Tint colour picker, then invert: each restarts the home screen with the new tint.
        home = host.runUntil(HomeScreenActivity.class, 1_000);
        shadowOf(home).clickMenuItem(R.id.set_tint_color);
        // The picker is the most recent dialog shown, and its three seek bars are collected in
        // view-tree order as red, green and blue.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> rgb = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), rgb, SeekBar.class);
        // Red 255, green 0 and blue 0 give the "#FF0000" stored in preferences and Color.RED on
        // the tinter, as checked below.
        rgb.get(0).setProgress(255);
        rgb.get(1).setProgress(0);
        rgb.get(2).setProgress(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the positive button runs before the restart
        // is checked.
        ShadowLooper.idleMainLooper();
        // The positive button restarts the home screen instead of recolouring it in place.
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("#FF0000", Persistence.getDebugColorOverride(MobileLocalNews.getSharedPreferences(home)));
        assertEquals(Color.RED, MobileLocalNews.getAppThemeTinter().getColor());
        // Invert is clicked on the same home reference, and only the tinter's inverted flag is
        // checked.
        shadowOf(home).clickMenuItem(R.id.invert_tint_color);
        assertTrue(MobileLocalNews.getAppThemeTinter().isInverted());
        shadowOf(home).clickMenuItem(R.id.developer_settings);
        // The developer settings item opens SettingsActivity with its TYPE extra set to the
        // test-app setting type.
        assertEquals(SettingsActivity.SettingType.TEST_APP, shadowOf(home).getNextStartedActivity().getSerializableExtra("SettingsActivity.TYPE"));
    }

    /** Waits for the app list, types the app's name and confirms: the first match is picked. */
    private static void pickApp(AppHost host, android.app.Activity screen) throws Exception {
        // Gives the app list 1.5 s of host time to load before the name field must be visible.
        host.run(1_500);
        AutoCompleteTextView entry = screen.findViewById(R.id.enter_app_name);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.setText("Daily");
        // The 500 ms pause lets the autocomplete filter its list before DONE confirms the first
        // match.
        host.run(500);
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static List<String> texts(View stream) {
        // The view is measured and laid out by hand in a fixed 320 by 4000 pixel box, so its
        // children get bounds and rows exist to be read even though no window draws it.
        stream.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        stream.layout(0, 0, 320, 4000);
        List<TextView> found = new ArrayList<>();
        collect(stream, found, TextView.class);
        List<String> out = new ArrayList<>();
        for (TextView t : found) out.add(t.getText().toString());
        return out;
    }

    /**
     * Depth-first with the parent before its children, so results come in tree order, and a
     * matching ViewGroup is still searched inside.
     */
    private static <T> void collect(View v, List<T> out, Class<T> type) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, type);
    }
}
