// Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter: nothing is downloaded, so nothing is measured.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {}
