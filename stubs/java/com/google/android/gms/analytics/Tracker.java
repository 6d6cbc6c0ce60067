// Stand-in for Google Analytics v4's Tracker: keeps its values (Measurement Protocol keys) and adds
// them to each hit it keeps; samples and sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
  private final Map<String, String> values = new HashMap<>();
  private final List<Map<String, String>> hits;

  Tracker(String trackingId, List<Map<String, String>> hits) {
    this.hits = hits;
    values.put("&tid", trackingId);
  }

  /**
   * The rate is only stored; unlike Google Analytics, no hit is dropped by sampling.
   */
  public void setSampleRate(double sampleRate) {
    values.put("&sf", Double.toString(sampleRate));
  }

  public void setAppName(String appName) {
    values.put("&an", appName);
  }

  public void setAppVersion(String appVersion) {
    values.put("&av", appVersion);
  }

  public void enableAdvertisingIdCollection(boolean enabled) {
    values.put("&ate", enabled ? "1" : "0");
  }

  public void setAnonymizeIp(boolean anonymize) {
    values.put("&aip", anonymize ? "1" : "0");
  }

  public void setClientId(String clientId) {
    values.put("&cid", clientId);
  }

  /** Sticky: every later hit of this tracker carries it. */
  public void setScreenName(String screenName) {
    values.put("&cd", screenName);
  }

  public void send(Map<String, String> params) {
    Map<String, String> hit = new HashMap<>(values);
    hit.putAll(params);
    hits.add(hit);
  }
}
