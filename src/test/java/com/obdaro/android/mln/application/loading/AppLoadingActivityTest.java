/*
 * Drives the loading screen from a launcher start through an AppHost and checks what loading
 * leaves behind: loaded settings and modules, migrated preferences, and the error dialog shown
 * when a load fails or stalls. Each test starts the launcher intent, then runs the host until a
 * target activity is on top or a dialog appears. Failures are forced by app ids set on the
 * MobileLocalNews instance before start. The stall case swaps RxJava schedulers through hooks that
 * the @After method resets, so later tests get the normal schedulers back.
 */
package com.obdaro.android.mln.application.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class AppLoadingActivityTest {

    private SharedPreferences prefs;
    private final AppHost host = new AppHost();

    @Before
    public void preferences() {
        prefs = MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void resetHooks() {
        // Undoes the scheduler hooks set in the watchdog test; without this, later tests would run
        // on schedulers that are never advanced and loading would stall.
        RxJavaHooks.reset();
    }

    @Test
    public void launcherLoadsSettingsAndModulesThenOpensHome() throws Exception {
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 1_000);

        assertTrue(MobileLocalNews.isLoadingComplete());
        assertEquals(Color.parseColor("#2E7D32"), MobileLocalNews.getAppThemeTinter().getColor());
        assertNotNull(MobileLocalNews.getWeatherModule());
        assertNotNull(MobileLocalNews.getPushModule());
        assertNotNull(MobileLocalNews.getAdModule());
        assertNotNull(MobileLocalNews.getHomescreenModule());
        assertNotNull(MobileLocalNews.getComplianceModule());
        assertNotNull(MobileLocalNews.getArticleTemplate());
        // The count is one because this test makes a single launch.
        assertEquals(1, Persistence.getAppOpenCount(prefs));
    }

    @Test
    public void loadingAppliesTesterTintOverridesAndMigratesLegacyAutoplay() throws Exception {
        // Tester overrides and the legacy boolean autoplay key are written before start, since
        // loading reads and migrates them as it runs.
        Persistence.setDebugColorOverride(prefs, "#FF0000");
        Persistence.setDebugTintOverride(prefs, true);
        prefs.edit().putBoolean(Persistence.AUTO_PLAY, false).apply();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 500);

        assertEquals(Color.RED, MobileLocalNews.getAppThemeTinter().getColor());
        assertTrue(MobileLocalNews.getAppThemeTinter().isInverted());
        // The legacy false boolean comes back as the disabled string under the new key, and the
        // old key is removed.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.disabled_value), prefs.getString("cnt_autoplay", null));
        assertFalse(Persistence.autoPlayExists(prefs));
    }

    @Test
    public void unreachableSettingsShowErrorDialogWithLogReportRetryAndCancel() throws Exception {
        // An app id whose settings request fails; the error log checked below names its content
        // path.
        MobileLocalNews.getInstance(RuntimeEnvironment.getApplication()).setAppId("9999");
        host.start(AppHost.launcherIntent());
        Dialog dialog = nextErrorDialog(null);
        AppLoadingActivity loading = (AppLoadingActivity) host.top();
        View log = dialog.findViewById(R.id.debug_text_scroller);
        View report = dialog.findViewById(R.id.report_issue_button);
        assertEquals(View.GONE, log.getVisibility());

        dialog.findViewById(R.id.debug_frame).performLongClick();
        assertEquals(View.VISIBLE, log.getVisibility());
        String text = ((TextView) dialog.findViewById(R.id.debug_text)).getText().toString();
        assertTrue(text, text.startsWith("Action startAppInitialization failed") && text.contains("content/9999/"));

        // Report opens a chooser that wraps a mail intent whose body is exactly the log text shown
        // in the dialog.
        report.performClick();
        Intent chooser = shadowOf(loading).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        // Retry closes this dialog and restarts loading, which fails again, so a second, different
        // dialog must appear.
        dialog.findViewById(R.id.retry_button).performClick();
        assertFalse(dialog.isShowing());
        Dialog again = nextErrorDialog(dialog);

        again.cancel();
        host.run(300);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void missingRequiredSettingFailsLoading() throws Exception {
        // This id gets past the settings request but fails in the module loaders step, and the
        // loading screen stays on top.
        MobileLocalNews.getInstance(RuntimeEnvironment.getApplication()).setAppId("2137");
        host.start(AppHost.launcherIntent());
        Dialog dialog = nextErrorDialog(null);
        assertTrue(host.top() instanceof AppLoadingActivity);
        String text = ((TextView) dialog.findViewById(R.id.debug_text)).getText().toString();
        assertTrue(text, text.startsWith("Action AppModuleLoaders failed"));
    }

    @Test
    public void watchdogDoublesItsTimeAfterEachFailure() throws Exception {
        // Delays on the computation scheduler run on this clock, while I/O work goes to a
        // scheduler that is never advanced, so loading cannot finish and only the watchdog can end
        // it. The hooks are set before start so that loading picks them up.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(s -> new TestScheduler());
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        host.start(AppHost.launcherIntent());
        host.run(300);
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        host.run(100);
        // At 59 seconds nothing is shown; the first timeout is 60 seconds.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.retry_button).performClick();
        // After a retry the timeout doubles to 120 seconds: at 119 the latest dialog is still the
        // old one, and the 120th second brings a new one whose log says so.
        clock.advanceTimeBy(119, TimeUnit.SECONDS);
        host.run(100);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        host.run(100);
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.debug_text)).getText().toString();
        assertTrue(text, text.contains("after120 seconds"));
    }

    /**
     * Runs the host in steps of 100, at most 300 times, until the latest dialog is a new one and
     * is showing, then asserts that and returns it; pass the dialog already seen, or null for the
     * first.
     */
    private Dialog nextErrorDialog(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == previous || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            host.run(100);
        }
        assertTrue(ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
