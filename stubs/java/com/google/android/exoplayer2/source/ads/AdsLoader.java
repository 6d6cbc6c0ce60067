// Stand-in for ExoPlayer 2.x's AdsLoader and its AdViewProvider.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

public interface AdsLoader {
  /** Stand-in, blocking: the pre-roll's duration, C.TIME_UNSET when there is none. */
  long readAdDurationMs();

  interface AdViewProvider {
    ViewGroup getAdViewGroup();

    View[] getAdOverlayViews();
  }
}
