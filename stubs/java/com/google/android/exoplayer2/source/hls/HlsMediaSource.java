// Stand-in for ExoPlayer 2.x's HlsMediaSource: an HLS stream; loads nothing.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource implements MediaSource {
  private HlsMediaSource() {}

  public static final class Factory {
    public Factory(DataSource.Factory dataSourceFactory) {}

    public HlsMediaSource createMediaSource(Uri uri) {
      return new HlsMediaSource();
    }
  }
}
