// Stand-in for ExoPlayer 2.x's ExoPlayerFactory: makes the stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class ExoPlayerFactory {
  private ExoPlayerFactory() {}

  /** drmSessionManager: the app passes null (no protected content). */
  public static SimpleExoPlayer newSimpleInstance(
      Context context,
      DefaultRenderersFactory renderersFactory,
      DefaultTrackSelector trackSelector,
      DefaultLoadControl loadControl,
      Object drmSessionManager,
      DefaultBandwidthMeter bandwidthMeter) {
    // Only the track selector is used; ExoPlayer uses every argument.
    return new SimpleExoPlayer(trackSelector);
  }
}
