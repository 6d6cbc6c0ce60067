/*
 * Forwards Android activity lifecycle callbacks to the current MLNSession so it can record them.
 * Only the created and started callbacks check for expiry and may replace the session. Resumed,
 * paused, stopped and destroyed use whatever instance already exists, so an expired session is
 * renewed only when an activity is created or started. Registration happens in the constructor,
 * and removeCallbacks must get the same app to stop delivery.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;

/**
 * Registers itself with the application and hands every activity callback to the session. An
 * activity created or started after the session has expired starts a new session first.
 */
public class MLNSessionLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /** The timeout while a tester's "Override session timeout" switch is on. */
    static final long TESTER_TIMEOUT_LENGTH = 1000L * 30;

    public MLNSessionLifecycleListener(MobileLocalNews app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    public void removeCallbacks(MobileLocalNews app) {
        app.unregisterActivityLifecycleCallbacks(this);
    }

    private static MLNSession currentSession(Activity activity) {
        MLNSession session = MLNSession.getExistingInstance(activity);
        // While the tester switch is on, a session expires after 30 seconds, so expiry can be
        // tried by hand. Otherwise the app's own timeout applies.
        long timeout = AdvancedSettingsFragment.shouldOverrideSessionTimeout(activity)
                ? TESTER_TIMEOUT_LENGTH : MLNSession.APP_TIMEOUT_LENGTH;
        // On expiry the new instance returned by getNewInstance records this callback, so the
        // activity's first event lands in the fresh session.
        if (session.isExpired(timeout)) {
            session = MLNSession.getNewInstance(activity);
        }
        return session;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentSession(activity).recordActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentSession(activity).recordActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityStopped(activity);
    }

    /**
     * Saved instance state plays no part in session tracking.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityDestroyed(activity);
    }
}
