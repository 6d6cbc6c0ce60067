package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.MLNSessionLifecycleListener;
import com.google.android.gms.measurement.AppMeasurementService;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's activity stack inside Robolectric: started activities are created on top and the one
 * beneath is paused and stopped; a finished one hands its result to the one below when that one
 * asked for it, and that one restarts and resumes. The main looper's clock runs with real time so
 * that network replies and delayed work arrive as on a device.
 */
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /**
     * Each host is a new process: the app's static state starts afresh and the application is
     * created again. As for an installed app, the system grants its normal permissions and binds
     * Firebase Analytics' declared service.
     */
    public AppHost() {
        // The same application object is reused: onCreate runs on it again, and the statics below
        // are cleared afterwards.
        MobileLocalNews app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        app.onCreate();
        ReflectionHelpers.setStaticField(MobileLocalNews.class, "loadingComplete", false);
        ReflectionHelpers.setStaticField(MobileLocalNews.class, "content", null);
        ReflectionHelpers.setStaticField(MLNSession.class, "sInstance", null);
        MLNSessionLifecycleListener listener = ReflectionHelpers.getStaticField(MLNSession.class, "sLifecycleListener");
        // Detached from the app before the field is cleared, since nothing here can reach it
        // afterwards.
        if (listener != null) listener.removeCallbacks(app);
        ReflectionHelpers.setStaticField(MLNSession.class, "sLifecycleListener", null);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Intent measurement = new Intent("com.google.android.gms.measurement.START")
                .setComponent(new ComponentName(app, AppMeasurementService.class));
        // bindService with this intent now connects to the binder of a newly created
        // AppMeasurementService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.getComponent(),
                Robolectric.buildService(AppMeasurementService.class, measurement).create().get().onBind(measurement));
    }

    /** The launcher's intent, as the launcher sends it. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the app declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Covers the current top, then opens the new screen fully set up.
     */
    public Activity start(Intent intent) {
        cover();
        stack.push(open(intent));
        return top();
    }

    public Activity top() {
        // Throws NullPointerException until a screen has been started.
        return stack.peek().get();
    }

    /** Runs until the top screen is a {@code screen} and has had {@code settleMillis} to load; fails after a minute. */
    public <T extends Activity> T runUntil(Class<T> screen, long settleMillis) throws InterruptedException {
        // The settle timer starts the first time the screen is on top and does not restart if
        // another screen comes and goes. Reached at 5 s with settleMillis 2000, the run ends near
        // 7 s; if the screen is never reached, it ends at 60 s and throws.
        long settleUntil = Long.MAX_VALUE;
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < Math.min(deadline, settleUntil)) {
            step();
            if (screen.isInstance(top()) && settleUntil == Long.MAX_VALUE) {
                settleUntil = System.currentTimeMillis() + settleMillis;
            }
        }
        // Judged by the top screen when time runs out, not when the timer started.
        if (!screen.isInstance(top())) {
            throw new AssertionError("Expected " + screen.getSimpleName() + " but the screen is " + top().getClass().getSimpleName());
        }
        return screen.cast(top());
    }

    /** Runs the app for the given time. */
    public void run(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            step();
        }
    }

    private void step() throws InterruptedException {
        // Advances the looper's clock by 50 ms; with the sleep below, looper time keeps pace with
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity top = top();
        // Robolectric hands started intents back newest first; a stack started at once
        // (PendingIntent.getActivities) opens oldest first, as the system does.
        Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            started.push(next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            // Implicit intents are not resolved here; they are logged and dropped, and the top
            // screen stays.
            if (next.intent.getComponent() == null) {
                System.out.println("Not in this host (system screen): " + next.intent.getAction());
            } else {
                cover();
                ActivityController<? extends Activity> child = open(next.intent);
                // A plain startActivity arrives with request code -1; as on Android, only codes 0
                // or above get a result back.
                requestCodes.put(child.get(), next.requestCode);
                stack.push(child);
            }
        }
        // Runs only when nothing was started this step; a screen that finishes while starting
        // another is destroyed by cover instead. The last screen is never popped.
        if (started.isEmpty() && top.isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> finished = stack.pop().pause();
            // Order as on a device: the finished screen pauses, the one below restarts, gets its
            // result and resumes, and only then is the finished one stopped and destroyed.
            stack.peek().restart();
            Integer requestCode = requestCodes.get(top);
            if (requestCode != null && requestCode >= 0) {
                shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            stack.peek().resume();
            finished.stop().destroy();
        }
        Thread.sleep(50);
    }

    /** Pauses and stops the top screen as another opens over it; a finished one is destroyed. */
    private void cover() {
        // Nothing to cover when the stack is empty.
        if (stack.isEmpty()) return;
        stack.peek().pause().stop();
        if (top().isFinishing()) stack.pop().destroy();
    }

    private static ActivityController<? extends Activity> open(Intent intent) {
        try {
            // Needs an explicit component; a class that cannot be loaded gives
            // IllegalStateException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup creates, starts and resumes the screen and makes it visible.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
