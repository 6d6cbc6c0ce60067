// Stand-in for comScore 5.x's ReducedRequirementsStreamingAnalytics: adds each call to
// Analytics.getCalls(); measures nothing.
package com.comscore.streaming;

import com.comscore.Analytics;

import java.util.Map;

/**
 * Only records each call in Analytics.getCalls(); the real class sends measurements.
 */
public class ReducedRequirementsStreamingAnalytics {
  public void playVideoContentPart(Map<String, String> labels, int contentType) {
    Analytics.getCalls().add("playVideoContentPart " + contentType + " " + labels);
  }

  public void playVideoAdvertisement(Map<String, String> labels, int adType) {
    Analytics.getCalls().add("playVideoAdvertisement " + adType + " " + labels);
  }

  public void stop() {
    Analytics.getCalls().add("stop");
  }
}
