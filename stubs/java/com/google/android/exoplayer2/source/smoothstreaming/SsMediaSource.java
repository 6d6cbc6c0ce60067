// Stand-in for ExoPlayer 2.x's SsMediaSource: a SmoothStreaming stream; loads nothing.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource implements MediaSource {
  private SsMediaSource() {}

  public static final class Factory {
    /**
     * Both factories are ignored, unlike ExoPlayer, which loads through them.
     */
    public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {}

    public SsMediaSource createMediaSource(Uri uri) {
      return new SsMediaSource();
    }
  }
}
