// Stand-in for Google Analytics v4's GoogleAnalytics: hands out trackers and keeps the hits they send,
// oldest first; dispatches nothing.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private final Context context;
  private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

  private GoogleAnalytics(Context context) {
    this.context = context;
  }

  /** One instance per application, so a new application (each Robolectric test) starts with no hits. */
  public static synchronized GoogleAnalytics getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (instance == null || instance.context != appContext) {
      instance = new GoogleAnalytics(appContext);
    }
    return instance;
  }

  /**
   * This is ignored here; hits are only kept, never dispatched as Google Analytics does.
   */
  public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {}

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId, hits);
  }

  public List<Map<String, String>> getHits() {
    return hits;
  }
}
