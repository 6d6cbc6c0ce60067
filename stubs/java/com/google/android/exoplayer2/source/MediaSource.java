// Stand-in for ExoPlayer 2.x's MediaSource: names media to play; nothing loads, so listeners hear nothing.
package com.google.android.exoplayer2.source;

import android.os.Handler;

public interface MediaSource {
  default void addEventListener(Handler handler, MediaSourceEventListener eventListener) {}
}
