// Stand-in for ExoPlayer 2.x's AdaptiveTrackSelection: only its Factory is named.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
  private AdaptiveTrackSelection() {}

  public static final class Factory {}
}
