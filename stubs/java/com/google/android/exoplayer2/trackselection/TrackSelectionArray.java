// Stand-in for ExoPlayer 2.x's TrackSelectionArray: a type only, as nothing is decoded.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {}
