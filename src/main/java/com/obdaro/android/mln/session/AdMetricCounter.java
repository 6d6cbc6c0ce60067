/*
 * Exposes how many banner ad rotations a session has counted.
 */
package com.obdaro.android.mln.session;

public interface AdMetricCounter {
    int getBannerAdRotations();
}
