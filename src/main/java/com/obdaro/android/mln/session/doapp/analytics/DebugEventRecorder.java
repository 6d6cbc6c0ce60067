/*
 * Writes a debug log line for session start, attach, end and each event. Each line is stamped with
 * the time read from the injected Clock. The activity callbacks stay the empty ones inherited from
 * BaseEventRecorder.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;

import org.threeten.bp.Clock;
import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;

/**
 * Logs the session's start, attach, end and every event with the time it happened.
 */
public class DebugEventRecorder extends BaseEventRecorder {
    /**
     * Every timestamp comes from this clock, so a fixed clock gives fixed log times.
     */
    private final Clock clock;

    public DebugEventRecorder(Clock clock) {
        this.clock = clock;
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        Timber.d("%s: started session %s of %s %s", ZonedDateTime.now(clock), info.getSessionId(), appName, appVersion);
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        Timber.d("%s: attached to %s %s", ZonedDateTime.now(clock), appName, appVersion);
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
        // The duration is whatever the info reports at this moment, i.e. up to its last recorded
        // end time.
        Timber.d("%s: ended session %s after %s", ZonedDateTime.now(clock), info.getSessionId(), info.getDuration());
    }

    @Override
    public void onEvent(Event event) {
        // Logs the event's toString(). Data classes print their fields, e.g.
        // InternalEvent(source=PushUtils, message=Push opt-in), and data objects print their name.
        Timber.d("%s: %s", ZonedDateTime.now(clock), event);
    }
}
