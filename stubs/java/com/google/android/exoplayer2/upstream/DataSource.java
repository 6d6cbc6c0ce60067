// Stand-in for ExoPlayer 2.x's DataSource: its Factory reads a whole resource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
  interface Factory {
    byte[] read(Uri uri) throws IOException;
  }
}
