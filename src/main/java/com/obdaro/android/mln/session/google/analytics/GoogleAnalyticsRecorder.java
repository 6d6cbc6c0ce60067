/*
 * Parses a JSON tracker configuration into a TrackerGroup and forwards analytics events and screen
 * views to it. If parsing yields nothing or no tracker has a non-empty id, the group is swapped
 * for a shared empty group that ignores every call. attach and startSession both go through setup,
 * which fetches the GoogleAnalytics instance on first use and then has the group build its
 * trackers. Only startSession asks the trackers to send a new-session hit. onEvent drops
 * everything until one of those two calls has built at least one tracker.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.google.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.google.TrackerConfig;
import com.obdaro.android.tools.data.DataUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;

import timber.log.Timber;

public class GoogleAnalyticsRecorder extends BaseEventRecorder {
  private static final boolean DEBUG = false;
  private String clientId;

  private GoogleAnalytics mGAInstance;
  private TrackerGroup mTrackerGroup;
  private boolean mIsAdmin;

  /**
   * Any parse failure is rethrown unchecked, so a malformed settings string fails construction. If
   * even one config has a non-empty tracker id, the whole group is kept, including configs whose
   * ids are empty.
   */
  public GoogleAnalyticsRecorder(String settings, String clientId, boolean isAdmin) {
    this.mIsAdmin = isAdmin;
    this.clientId = clientId;
    try {
      this.mTrackerGroup = DataUtils.gson().fromJson(settings, TrackerGroup.class);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    if (mTrackerGroup != null) {
      final List<TrackerConfig> trackers = mTrackerGroup.getTrackers();
      if (trackers != null && trackers.size() > 0) {
        int validCount = 0;
        for (int i = 0; i < trackers.size(); i++) {
          if (!Strings.isNullOrEmpty(trackers.get(i).getTrackerId())) {
            validCount++;
          }
        }
        // Example: two configs with ids null and "" leave validCount at 0, so the parsed group is
        // discarded.
        if (validCount == 0) {
          Timber.d(" Found no valid trackers, preventing group start");
          mTrackerGroup = null;
        }
      }
    }
    // After this point mTrackerGroup is never null, so the other methods call it without checks.
    if (mTrackerGroup == null) {
      Timber.d("Did not find any Google Analytics trackers.");
      mTrackerGroup = TrackerGroup.EMPTY_GROUP;
    }
  }

  @Override
  public void attach(Context context, String appName, String appVersion) {
    setup(context, appName, appVersion, false);
  }

  @Override
  public void onEvent(Event event) {
    // isEmpty reflects built trackers, not configs, so events that arrive before attach or
    // startSession are dropped.
    if (mTrackerGroup.isEmpty()) {
      return;
    }

    if (event instanceof GoogleAnalyticsEvent) {
      GoogleAnalyticsEvent gaEvent = (GoogleAnalyticsEvent) event;
      String category = gaEvent.getEventCategory();
      String eventAction = gaEvent.getEventAction();
      String label = gaEvent.getEventLabel();
      Optional<Long> value = gaEvent.getEventValue();
      // A missing event value is sent as 0, because TrackerGroup unboxes the Long it receives.
      mTrackerGroup.trackEvent(category, eventAction, label, value.or(0L));
    }

    if (event instanceof GoogleAnalyticsScreen) {
      GoogleAnalyticsScreen view = (GoogleAnalyticsScreen) event;
      String screenName = view.getScreenName();
      // Admins get the admin-specific screen name when the event supplies one, otherwise the
      // normal name.
      if (mIsAdmin) {
        screenName = view.getScreenNameForAdmin().or(screenName);
      }
      mTrackerGroup.trackView(screenName);
    }
  }

  /**
   * The GoogleAnalytics instance is created once, with a local dispatch period of 60 seconds.
   * Every call, however, rebuilds the group's trackers with the given app name, version and client
   * id.
   */
  private void setup(Context context, String appName, String appVersion, boolean send) {
    context = context.getApplicationContext();
    if (mGAInstance == null) {
      mGAInstance = GoogleAnalytics.getInstance(context);
      mGAInstance.setLocalDispatchPeriod(60);
    }
    mTrackerGroup.setupTrackers(mGAInstance, appName, appVersion, clientId, send);
  }

  @Override
  public void startSession(
      Context context, String appName, String appVersion, ReadableSessionInfo lastSession) {
    // Passing true makes each tracker send a new-session screen view when it is rebuilt.
    setup(context, appName, appVersion, true);
  }
}
