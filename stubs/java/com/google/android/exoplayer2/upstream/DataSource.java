// Stand-in for ExoPlayer 2.x's DataSource: only its Factory is named, as nothing is read.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
  interface Factory {}
}
