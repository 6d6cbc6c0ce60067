// Stand-in for ExoPlayer 2.x's DefaultHttpDataSourceFactory: opens no connection.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
  public DefaultHttpDataSourceFactory(
      String userAgent,
      DefaultBandwidthMeter listener,
      int connectTimeoutMillis,
      int readTimeoutMillis,
      boolean allowCrossProtocolRedirects) {}
}
