// Stand-in for ExoPlayer 2.x's DefaultHttpDataSourceFactory: GETs a resource with the user agent and
// timeouts given; an HTTP error status is an IOException.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
  private final String userAgent;
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;

  /**
   * The meter and redirect flag are ignored, so an http/https switch is never followed even where
   * ExoPlayer would allow it.
   */
  public DefaultHttpDataSourceFactory(
      String userAgent,
      DefaultBandwidthMeter listener,
      int connectTimeoutMillis,
      int readTimeoutMillis,
      boolean allowCrossProtocolRedirects) {
    this.userAgent = userAgent;
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
  }

  @Override
  public byte[] read(Uri uri) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
    connection.setRequestProperty("User-Agent", userAgent);
    connection.setConnectTimeout(connectTimeoutMillis);
    connection.setReadTimeout(readTimeoutMillis);
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    } finally {
      connection.disconnect();
    }
  }
}
