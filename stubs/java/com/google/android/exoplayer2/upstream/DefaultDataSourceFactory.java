// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory: reads network URIs through its base factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final DataSource.Factory baseDataSourceFactory;

  public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, DataSource.Factory baseDataSourceFactory) {
    this.baseDataSourceFactory = baseDataSourceFactory;
  }

  @Override
  public byte[] read(Uri uri) throws IOException {
    // Every URI is passed on, while ExoPlayer reads local files and assets itself.
    return baseDataSourceFactory.read(uri);
  }
}
