// Stand-in for ExoPlayer 2.x's DashMediaSource: a DASH stream; loads nothing.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource implements MediaSource {
  private DashMediaSource() {}

  public static final class Factory {
    /**
     * Both factories are ignored, unlike ExoPlayer, which loads through them.
     */
    public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {}

    public DashMediaSource createMediaSource(Uri uri) {
      return new DashMediaSource();
    }
  }
}
