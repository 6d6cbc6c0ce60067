/*
 * Launches the app and follows one session through its recorders: Google Analytics hits, comScore
 * calls and Firebase log lines. Then a forced idle timeout starts a new session, and an uncaught
 * exception reaches Sentry. setClock swaps the session's clock, so expiry comes from an offset
 * clock instead of real waiting. A second test checks the screen name logged through Timber after
 * returning to a category viewer.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.comscore.Analytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.tabs.TabLayout;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.debug.DebugActivity;

import io.sentry.Sentry;
import io.sentry.event.Event;

import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.threeten.bp.Clock;
import org.threeten.bp.Duration;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MLNSessionTest {

    /** A launch starts a session that reaches the recorders (Firebase's SDK takes a share); an idle one expires and restarts; a crash reaches Sentry. */
    @Test
    public void sessionRecordsAndCrashesAreReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.setLoggable("FA", Log.VERBOSE); // as adb shell setprop log.tag.FA VERBOSE
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 1_000);

        // The launch must leave a front page screen hit sent with the app's tracking id.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getHits();
        assertTrue(hits.stream().anyMatch(h -> "Front Page".equals(h.get("&cd")) && "UA-2136-1".equals(h.get("&tid"))));
        assertTrue(Analytics.getCalls().contains("start"));
        assertTrue(Analytics.getCalls().contains("notifyEnterForeground"));

        MLNSession session = MLNSession.getExistingInstance(app);
        // A share event goes through the session; the host then runs so Firebase can log it under
        // the FA tag made loggable above.
        session.recordEvent(session.getEventFactory().createContentShareEvent("https://localhost/news/local-1.html"));
        host.run(500);
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.startsWith("Logging event: origin=app,name=share")));

        Map<String, String> video = new HashMap<>();
        video.put("ns_st_ci", "live");
        // Video start then stop must be the last two comScore calls, the start carrying the
        // content map given here.
        session.recordEvent(session.getEventFactory().createComscoreVideoStartEvent(ComscoreEventRecorder.ComscoreContentType.CONTENT, video));
        session.recordEvent(session.getEventFactory().createComscoreVideoStopEvent());
        List<String> calls = Analytics.getCalls();
        assertEquals(Arrays.asList("playVideoContentPart 112 {ns_st_ci=live}", "stop"), calls.subList(calls.size() - 2, calls.size()));

        // Fresh from launch, the session is within the app timeout.
        assertFalse(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH));
        // With the clock 11 minutes ahead, the next screen start replaces the session. Only hits
        // after this point are searched for the new start.
        session.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(11)));
        int before = hits.size();
        host.start(DebugActivity.newIntent(app));
        host.run(300);
        MLNSession restarted = MLNSession.getExistingInstance(app);
        assertNotEquals(session.getSessionId(), restarted.getSessionId());
        assertTrue(hits.subList(before, hits.size()).stream().anyMatch(h -> "start".equals(h.get("&sc"))));

        List<Event> sent = new ArrayList<>();
        // add returns true, so the callback keeps each event and answers false, holding it back
        // from sending.
        Sentry.getStoredClient().addShouldSendEventCallback(e -> sent.add(e) && false);
        Thread main = Looper.getMainLooper().getThread();
        // Calling the main thread's handler directly reports a crash without throwing inside the
        // test.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
        Event crash = sent.get(0);
        assertEquals(Event.Level.FATAL, crash.getLevel());
        // The exception is created in this method, so its transaction names this method and file.
        // The fingerprint joins the exception type to that spot.
        assertTrue(crash.getTransaction().startsWith(MLNSessionTest.class.getName() + ".sessionRecordsAndCrashesAreReported (MLNSessionTest.java:"));
        assertEquals("IllegalStateException from " + crash.getTransaction(), crash.getFingerprint().get(0));
        assertEquals("v4.35.5.2", crash.getRelease());
        assertFalse(crash.getBreadcrumbs().isEmpty());
    }

    /** A screen shown after the one above it is closed still reaches Firebase. */
    @Test
    public void screenAfterClosedScreenReachesFirebase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> logs = new ArrayList<>();
        // Keeps every Timber message so the screen name line can be found.
        Timber.plant(new Timber.Tree() {
            @Override protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        });
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/news/local")).setClass(app, RouterActivity.class));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        host.start(DebugActivity.newIntent(app));
        host.run(300);
        // Closing the debug screen brings the category viewer back before a tab is picked on it.
        host.top().finish();
        host.runUntil(ViewCategoryActivity.class, 300);
        ((TabLayout) category.findViewById(R.id.navigation_tabs)).getTabAt(1).select();
        host.run(300);
        // Tab 1 of news is Top Stories, logged together with its category.
        assertTrue(logs.contains("Setting screen name to News/Top Stories"));
    }
}
