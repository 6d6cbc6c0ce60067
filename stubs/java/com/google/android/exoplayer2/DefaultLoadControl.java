// Stand-in for ExoPlayer 2.x's DefaultLoadControl: nothing is buffered, so it holds nothing.
package com.google.android.exoplayer2;

/**
 * Unlike ExoPlayer's, this implements no LoadControl.
 */
public class DefaultLoadControl {}
