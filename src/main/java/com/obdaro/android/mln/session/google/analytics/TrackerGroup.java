/*
 * Holds the tracker configs read by Gson from the "trackers" key and turns them into live
 * GoogleAnalytics Tracker objects. setupTrackers builds a fresh, immutable tracker list and swaps
 * it in whole. trackEvent and trackView then send one hit per tracker in that list. The tracker
 * list and the stored GoogleAnalytics reference are only read or replaced while holding lock, so a
 * send never sees a half-built list. EMPTY_GROUP overrides every operation with a no-op and
 * reports itself as empty.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.obdaro.android.mln.session.google.TrackerConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class TrackerGroup {
  @Expose
  @SerializedName("trackers")
  private List<TrackerConfig> mConfigs = Collections.emptyList();

  /**
   * Guards mGATrackers and mGAnalytics, which setupTrackers replaces while other threads may be
   * sending hits.
   */
  private final Object lock = new Object();
  private List<Tracker> mGATrackers = Collections.emptyList();
  /**
   * Held weakly so the group does not keep the analytics instance alive on its own.
   */
  private WeakReference<GoogleAnalytics> mGAnalytics = new WeakReference<>(null);

  public List<TrackerConfig> getTrackers() {
    return mConfigs;
  }

  /**
   * A single shared instance whose overrides make every call a no-op and isEmpty always true,
   * whatever its inherited fields hold.
   */
  static TrackerGroup EMPTY_GROUP = new TrackerGroup() {
    @Override
    public boolean isEmpty() {
      return true;
    }

    @Override
    public void setApp(String appName, String appVersion) {

    }

    @Override
    public void setupTrackers(
        final GoogleAnalytics analytics,
        final String appName,
        final String appVersion,
        final String clientId,
        final boolean isNewSession) {

    }

    @Override
    public void trackEvent(final String category, final String action, final String label, final Long value) {

    }

    @Override
    public void trackView(final String screenName) {

    }
  };

  /**
   * Stays true until setupTrackers has built at least one tracker, even when configs are present.
   */
  public boolean isEmpty() {
    synchronized (lock) {
      return mGATrackers.isEmpty();
    }
  }

  /**
   * Changes name and version on the already-built trackers without rebuilding them.
   */
  public void setApp(String appName, String appVersion) {
    synchronized (lock) {
      for (Tracker tracker : mGATrackers) {
        tracker.setAppName(appName);
        tracker.setAppVersion(appVersion);
      }
    }
  }

  /**
   * Stores an immutable copy. Guava's copyOf throws NullPointerException on a null list or null
   * elements.
   */
  public void setTrackers(List<TrackerConfig> trackers) {
    mConfigs = ImmutableList.copyOf(trackers);
  }

  /**
   * Each call creates new trackers for every config and replaces the previous list. Example: with
   * two configs and isNewSession true, two trackers are built and each sends one new-session
   * screen view, so two hits go out. Each tracker has advertising-id collection off, IP
   * anonymization on and the shared client id set.
   */
  public void setupTrackers(
      GoogleAnalytics googleAnalytics,
      String appName,
      String appVersion,
      String clientId,
      boolean isNewSession) {
    Timber.d("Setup Trackers Called!");
    // A null instance fails here, before the lock is taken.
    Preconditions.checkNotNull(googleAnalytics);
    synchronized (lock) {
      final GoogleAnalytics gaInstance = mGAnalytics.get();
      // equals against an empty reference is false, so the first call always stores the instance.
      if (!googleAnalytics.equals(gaInstance)) {
        mGAnalytics = new WeakReference<>(googleAnalytics);
      }
      ImmutableList.Builder<Tracker> builder = ImmutableList.builder();
      for (TrackerConfig config : mConfigs) {
        final Tracker tracker = googleAnalytics.newTracker(config.getTrackerId());
        tracker.setSampleRate(config.getSamplingRate());
        tracker.setAppName(appName);
        tracker.setAppVersion(appVersion);
        tracker.enableAdvertisingIdCollection(false);
        tracker.setAnonymizeIp(true);
        tracker.setClientId(clientId);
        builder.add(tracker);
        if (isNewSession) {
          tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
          Timber.d(
              "[Re]Starting new session for %s on tracker %s for %s/%s",
              clientId,
              config.getTrackerId(),
              appName,
              appVersion
          );
        } else {
          Timber.d("Restoring %s on tracker %s for %s/%s",
                   clientId,
                   config.getTrackerId(),
                   appName,
                   appVersion);
        }
      }
      // The list is published only after every tracker is built, so readers holding the lock see
      // either the old list or the complete new one.
      mGATrackers = builder.build();
    }
  }

  /**
   * value must not be null, since EventBuilder.setValue takes a primitive long and unboxing null
   * throws.
   */
  public void trackEvent(
      String category,
      String eventAction,
      String label,
      Long value) {
    synchronized (lock) {
      for (Tracker t : mGATrackers) {
        t.send(new HitBuilders.EventBuilder()
                   .setCategory(category)
                   .setAction(eventAction)
                   .setLabel(label)
                   .setValue(value)
                   .build());
      }
    }
  }

  public void trackView(String screen) {
    synchronized (lock) {
      for (Tracker t : mGATrackers) {
        // The screen name is stored on the tracker, so it also applies to that tracker's later
        // hits until the next trackView.
        t.setScreenName(screen);
        t.send(new HitBuilders.ScreenViewBuilder().build());
      }
    }
  }

  public void close() {
  }
}
