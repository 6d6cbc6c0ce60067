// Stand-in for ExoPlayer 2.x's TrackGroupArray: how many track groups a renderer was given.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
  public static final TrackGroupArray EMPTY = new TrackGroupArray(0);

  public final int length;

  /**
   * Only a count here; ExoPlayer's array holds the TrackGroups themselves.
   */
  public TrackGroupArray(int length) {
    this.length = length;
  }

  public boolean isEmpty() {
    return length == 0;
  }
}
