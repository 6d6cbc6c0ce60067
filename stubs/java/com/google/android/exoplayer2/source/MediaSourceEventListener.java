// Stand-in for ExoPlayer 2.x's MediaSourceEventListener: a type only, as no loading happens.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {}
