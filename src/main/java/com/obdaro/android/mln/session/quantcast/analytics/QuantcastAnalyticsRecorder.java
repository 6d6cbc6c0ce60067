package com.obdaro.android.mln.session.quantcast.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;

import timber.log.Timber;

/**
 * Quantcast's SDK is not part of this build: the recorder keeps its id and only logs the sessions
 * it would measure.
 */
public class QuantcastAnalyticsRecorder extends BaseEventRecorder {
    private final String quantcastId;

    public QuantcastAnalyticsRecorder(String quantcastId) {
        this.quantcastId = quantcastId;
    }

    /**
     * Only the session start is logged. Events and activity callbacks fall through to
     * BaseEventRecorder's empty bodies.
     */
    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        Timber.v("Quantcast %s: session %s", quantcastId, info.getSessionId());
    }
}
