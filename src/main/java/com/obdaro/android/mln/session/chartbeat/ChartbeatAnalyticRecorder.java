package com.obdaro.android.mln.session.chartbeat;

import android.content.Context;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.google.GoogleAnalyticsScreen;

import timber.log.Timber;

/**
 * Chartbeat's SDK is not part of this build: the recorder keeps its account and only logs the
 * screens it would track.
 */
public class ChartbeatAnalyticRecorder extends BaseEventRecorder {
    private final String accountId;
    private final String domain;

    public ChartbeatAnalyticRecorder(Context appContext, String accountId, String domain) {
        this.accountId = accountId;
        this.domain = domain;
    }

    /**
     * Only screen events are logged. Every other event and all session and activity callbacks are
     * ignored.
     */
    @Override
    public void onEvent(Event event) {
        if (event instanceof GoogleAnalyticsScreen) {
            // Verbose level, so SenTree, which keeps only INFO and above, never sees this.
            Timber.v("Chartbeat %s/%s: %s", accountId, domain,
                    ((GoogleAnalyticsScreen) event).getScreenName());
        }
    }
}
