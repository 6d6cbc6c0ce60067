/*
 * Implementations may leave any callback empty. Session details arrive as ReadableSessionInfo,
 * which offers only getters.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * Receives the session's start, attach and end, the activity lifecycle and every recorded event.
 */
public interface EventRecorder {
    /**
     * The app name and version come here as well as in attach, so a recorder can set itself up
     * from either call.
     */
    void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info);

    void attach(Context context, String appName, String appVersion);

    void endSession(Context context, ReadableSessionInfo info);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onEvent(Event event);
}
