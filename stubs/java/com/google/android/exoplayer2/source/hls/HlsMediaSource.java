// Stand-in for ExoPlayer 2.x's HlsMediaSource: an HLS stream; reads its playlist: a master playlist's
// subtitle renditions are its text track groups, and the duration is the sum of the segments of the
// (first variant's) media playlist.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {
  private final DataSource.Factory dataSourceFactory;
  private final Uri uri;

  private HlsMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
    this.dataSourceFactory = dataSourceFactory;
    this.uri = uri;
  }

  @Override
  public Info read() throws IOException {
    int textGroups = 0;
    double seconds = 0;
    boolean variantNext = false;
    // Unlike ExoPlayer, which loads playlists asynchronously once the player prepares, this stub
    // reads one synchronously when called and follows only the first variant after an
    // #EXT-X-STREAM-INF.
    for (String line : new String(dataSourceFactory.read(uri), StandardCharsets.UTF_8).split("\\R")) {
      if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
        textGroups++;
      } else if (line.startsWith("#EXT-X-STREAM-INF")) {
        variantNext = true;
      } else if (line.startsWith("#EXTINF:")) {
        seconds += Double.parseDouble(line.substring(8).split(",")[0]);
      } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
        Uri variant = Uri.parse(URI.create(uri.toString()).resolve(line.trim()).toString());
        return new Info(new HlsMediaSource(dataSourceFactory, variant).read().durationMs, textGroups, C.TIME_UNSET);
      }
    }
    return new Info(Math.round(seconds * 1000), textGroups, C.TIME_UNSET);
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public HlsMediaSource createMediaSource(Uri uri) {
      return new HlsMediaSource(dataSourceFactory, uri);
    }
  }
}
