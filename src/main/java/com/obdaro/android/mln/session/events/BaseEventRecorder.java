/*
 * Implements every EventRecorder callback as a no-op, so a subclass overrides only what it needs.
 * DebugEventRecorder, for example, overrides only the three session callbacks and onEvent. Adding
 * a method to EventRecorder needs an empty body here too, or every recorder built on this class
 * stops compiling.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * A recorder that ignores everything; recorders override the callbacks they need.
 */
public abstract class BaseEventRecorder implements EventRecorder {
    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
    }

    /**
     * Unlike Application.ActivityLifecycleCallbacks, these activity callbacks carry no Bundle.
     */
    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Events of a kind that a recorder does not handle end up here and are dropped.
     */
    @Override
    public void onEvent(Event event) {
    }
}
