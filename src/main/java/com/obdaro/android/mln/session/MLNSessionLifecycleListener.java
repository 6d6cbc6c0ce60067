package com.obdaro.android.mln.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Registers itself with the application and hands every activity callback to the session. An
 * activity created or started after the session has expired starts a new session first.
 */
public class MLNSessionLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public MLNSessionLifecycleListener(MobileLocalNews app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    public void removeCallbacks(MobileLocalNews app) {
        app.unregisterActivityLifecycleCallbacks(this);
    }

    private static MLNSession currentSession(Activity activity) {
        MLNSession session = MLNSession.getExistingInstance(activity);
        if (session.isExpired(MLNSession.APP_TIMEOUT_LENGTH)) {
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

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityDestroyed(activity);
    }
}
