// Stand-in for ExoPlayer 2.x's DefaultSsChunkSource: only its Factory is named.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
  private DefaultSsChunkSource() {}

  public static final class Factory {
    public Factory(DataSource.Factory dataSourceFactory) {}
  }
}
