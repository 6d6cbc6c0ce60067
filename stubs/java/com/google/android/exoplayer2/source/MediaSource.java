// Stand-in for ExoPlayer 2.x's MediaSource: names media to play; read() loads what the player needs to
// know of it (by default nothing is known); listeners hear nothing.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public interface MediaSource {
  /**
   * The listener is dropped here; ExoPlayer's sources report load events to it.
   */
  default void addEventListener(Handler handler, MediaSourceEventListener eventListener) {}

  /** Blocking: the media's duration and text track groups, and its pre-roll's duration (C.TIME_UNSET: none). */
  default Info read() throws IOException {
    return new Info(C.TIME_UNSET, 0, C.TIME_UNSET);
  }

  final class Info {
    public final long durationMs;
    public final int textGroups;
    public final long adDurationMs;

    public Info(long durationMs, int textGroups, long adDurationMs) {
      this.durationMs = durationMs;
      this.textGroups = textGroups;
      this.adDurationMs = adDurationMs;
    }
  }
}
