/*
 * Parses the trackers setting once in the constructor and keeps only the tracker ids this client
 * is sampled into. attach builds the HTTP client and stores the app name and version; startSession
 * does the same and then sends a start screen view. onEvent turns Google Analytics events and
 * screens into form-encoded hits, with one asynchronous POST per kept tracker. Nothing is sent
 * until a client exists.
 */
package com.obdaro.android.mln.session.google.measurement;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.google.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.google.TrackerConfig;
import com.obdaro.android.mln.session.google.analytics.TrackerGroup;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Sends Google Analytics hits over the Measurement Protocol, one per tracker of the same
 * {"trackers": [...]} setting GoogleAnalyticsRecorder reads. A tracker's sampling rate picks
 * clients by their id, so a client is always in or always out.
 */
public class GoogleMeasurementRecorder extends BaseEventRecorder {
    private static final String COLLECT_URL = "https://www.google-analytics.com/collect";

    private final List<String> trackerIds = new ArrayList<>();
    private final String clientId;
    private final boolean isAdmin;
    private OkHttpClient client;
    private String appName;
    private String appVersion;

    public GoogleMeasurementRecorder(String settings, String clientId, boolean isAdmin) {
        this.clientId = clientId;
        this.isAdmin = isAdmin;
        // Gson returns null for null input; then no trackers are kept and every send posts
        // nothing.
        TrackerGroup group = DataUtils.gson().fromJson(settings, TrackerGroup.class);
        if (group != null) {
            for (TrackerConfig config : group.getTrackers()) {
                if (!Strings.isNullOrEmpty(config.getTrackerId())
                        && Math.abs(clientId.hashCode() % 10000) < config.getSamplingRate() * 100) {
                    trackerIds.add(config.getTrackerId());
                }
            }
        }
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        // Builds a new client on each call, replacing any earlier one.
        this.client = MobileLocalNews.getInstance(context).buildHttpClient().build();
        this.appName = appName;
        this.appVersion = appVersion;
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        attach(context, appName, appVersion);
        // A session start is sent as a screen view with sc=start, which tells Google Analytics to
        // begin a new session.
        send("screenview", "sc", "start");
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof GoogleAnalyticsEvent) {
            GoogleAnalyticsEvent gaEvent = (GoogleAnalyticsEvent) event;
            // An absent event value is sent as ev=0.
            send("event", "ec", gaEvent.getEventCategory(), "ea", gaEvent.getEventAction(),
                    "el", gaEvent.getEventLabel(), "ev", String.valueOf(gaEvent.getEventValue().or(0L)));
        }
        // Not an else-if: an event of both kinds sends an event hit and a screen-view hit.
        if (event instanceof GoogleAnalyticsScreen) {
            GoogleAnalyticsScreen screen = (GoogleAnalyticsScreen) event;
            String name = screen.getScreenName();
            // Admins get the admin screen name when the event supplies one, otherwise the normal
            // name.
            if (isAdmin) {
                name = screen.getScreenNameForAdmin().or(name);
            }
            send("screenview", "cd", name);
        }
    }

    /**
     * Hits before attach or startSession are dropped.
     */
    private void send(String hitType, String... params) {
        // client is set only by attach, which startSession also calls.
        if (client == null) {
            return;
        }
        for (String trackerId : trackerIds) {
            // Each hit carries protocol version 1, the tracker, client id, hit type and app name
            // and version. aip=1 asks Google Analytics to anonymize the sender's IP address.
            FormBody.Builder body = new FormBody.Builder()
                    .add("v", "1")
                    .add("tid", trackerId)
                    .add("cid", clientId)
                    .add("t", hitType)
                    .add("an", appName)
                    .add("av", appVersion)
                    .add("aip", "1");
            // params alternate key and value, e.g. ("ec", "Push", "ea", "App Open") adds ec=Push
            // and ea=App Open.
            for (int i = 0; i < params.length; i += 2) {
                body.add(params[i], params[i + 1]);
            }
            Request request = new Request.Builder().url(COLLECT_URL).post(body.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed hit is logged and not retried.
                    Timber.w(e, "Measurement hit to %s failed", trackerId);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response frees its connection; the body is never read.
                    response.close();
                }
            });
        }
    }
}
