// Stand-in for ExoPlayer 2.x's ProgressiveMediaSource: a plain media file; loads nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource implements MediaSource {
  private ProgressiveMediaSource() {}

  public static final class Factory {
    public Factory(DataSource.Factory dataSourceFactory) {}

    public ProgressiveMediaSource createMediaSource(Uri uri) {
      return new ProgressiveMediaSource();
    }
  }
}
