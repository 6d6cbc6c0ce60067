// Stand-in for comScore 5.x's Analytics: keeps its configuration and the calls made, oldest first;
// sends nothing.
package com.comscore;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Analytics {
  private static final Configuration configuration = new Configuration();
  private static final List<String> calls = new CopyOnWriteArrayList<>();

  private Analytics() {}

  public static Configuration getConfiguration() {
    return configuration;
  }

  /**
   * "start", "notifyEnterForeground", "notifyExitForeground", and the streaming calls
   * ("playVideoContentPart 112 {labels}", "playVideoAdvertisement 211 {labels}", "stop").
   */
  public static List<String> getCalls() {
    return calls;
  }

  public static void start(Context context) {
    calls.add("start");
  }

  public static void notifyEnterForeground() {
    calls.add("notifyEnterForeground");
  }

  public static void notifyExitForeground() {
    calls.add("notifyExitForeground");
  }
}
