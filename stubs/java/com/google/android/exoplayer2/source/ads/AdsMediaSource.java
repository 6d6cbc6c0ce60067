// Stand-in for ExoPlayer 2.x's AdsMediaSource: content wrapped with ads; reads the
// content and the pre-roll's duration.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public final class AdsMediaSource implements MediaSource {
  private final MediaSource contentMediaSource;
  private final AdsLoader adsLoader;

  public interface MediaSourceFactory {
    MediaSource createMediaSource(Uri uri);

    int[] getSupportedTypes();
  }

  public AdsMediaSource(
      MediaSource contentMediaSource,
      MediaSourceFactory adMediaSourceFactory,
      AdsLoader adsLoader,
      AdsLoader.AdViewProvider adViewProvider) {
    // adMediaSourceFactory and adViewProvider are ignored: no ad media is loaded or shown.
    this.contentMediaSource = contentMediaSource;
    this.adsLoader = adsLoader;
  }

  @Override
  public Info read() throws IOException {
    Info content = contentMediaSource.read();
    return new Info(content.durationMs, content.textGroups, adsLoader.readAdDurationMs());
  }
}
