// Stand-in for ExoPlayer 2.x's ProgressiveMediaSource: a plain media file; reads an MP4's duration from
// its movie header (moov/mvhd), other formats' durations are unknown.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ProgressiveMediaSource implements MediaSource {
  private static final int MOOV = 0x6d6f6f76;
  private static final int MVHD = 0x6d766864;

  private final DataSource.Factory dataSourceFactory;
  private final Uri uri;

  private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
    this.dataSourceFactory = dataSourceFactory;
    this.uri = uri;
  }

  @Override
  public Info read() throws IOException {
    // Unlike the library, which streams the media, this stub loads the whole file into one array
    // before parsing.
    ByteBuffer data = ByteBuffer.wrap(dataSourceFactory.read(uri));
    return new Info(durationMs(data, 0, data.limit()), 0, C.TIME_UNSET);
  }

  /** Walks the boxes in [from, to), into moov, to the mvhd's duration over its timescale. */
  private static long durationMs(ByteBuffer data, int from, int to) {
    for (int at = from; at + 8 <= to; ) {
      int size = data.getInt(at);
      // Size 1 (a 64-bit size) and size 0 (to end of file) both stop the walk here, whereas the
      // library's Mp4Extractor reads both.
      if (size < 8 || at + size > to) {
        break;
      }
      if (data.getInt(at + 4) == MOOV) {
        return durationMs(data, at + 8, at + size);
      }
      if (data.getInt(at + 4) == MVHD && size >= 32) {
        boolean version1 = data.get(at + 8) == 1;
        long timescale = data.getInt(at + (version1 ? 28 : 20)) & 0xffffffffL;
        long duration = version1 ? data.getLong(at + 32) : data.getInt(at + 24) & 0xffffffffL;
        return timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
      }
      at += size;
    }
    return C.TIME_UNSET;
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public ProgressiveMediaSource createMediaSource(Uri uri) {
      return new ProgressiveMediaSource(dataSourceFactory, uri);
    }
  }
}
