package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's activity stack inside Robolectric: started activities are created on top, a finished
 * one hands its result to the one below when that one asked for it, and the main looper's clock
 * runs with real time so that network replies and delayed work arrive as on a device.
 */
public class AppHost {

    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /** Each host is a new process: the app's static state starts afresh. */
    public AppHost() {
        ReflectionHelpers.setStaticField(MobileLocalNews.class, "loadingComplete", false);
        ReflectionHelpers.setStaticField(MobileLocalNews.class, "content", null);
        ReflectionHelpers.setStaticField(MLNSession.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MLNSession.class, "sLifecycleListener", null);
    }

    /** The launcher's intent, as the launcher sends it. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public Activity start(Intent intent) {
        stack.push(open(intent));
        return stack.peek();
    }

    public Activity top() {
        return stack.peek();
    }

    /** Runs until the top screen is a {@code screen} and has had {@code settleMillis} to load; fails after a minute. */
    public <T extends Activity> T runUntil(Class<T> screen, long settleMillis) throws InterruptedException {
        long settleUntil = Long.MAX_VALUE;
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < Math.min(deadline, settleUntil)) {
            step();
            if (screen.isInstance(top()) && settleUntil == Long.MAX_VALUE) {
                settleUntil = System.currentTimeMillis() + settleMillis;
            }
        }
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity top = stack.peek();
        // Robolectric hands started intents back newest first; a stack started at once
        // (PendingIntent.getActivities) opens oldest first, as the system does.
        Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            started.push(next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            if (next.intent.getComponent() == null) {
                System.out.println("Not in this host (system screen): " + next.intent.getAction());
            } else {
                Activity child = open(next.intent);
                requestCodes.put(child, next.requestCode);
                stack.push(child);
            }
        }
        if (started.isEmpty() && top.isFinishing() && stack.size() > 1) {
            stack.pop();
            Integer requestCode = requestCodes.get(top);
            if (requestCode != null && requestCode >= 0) {
                shadowOf(stack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
        }
        Thread.sleep(50);
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
