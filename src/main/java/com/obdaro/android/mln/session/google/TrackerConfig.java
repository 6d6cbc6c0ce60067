package com.obdaro.android.mln.session.google;

import com.google.gson.annotations.Expose;

/**
 * One entry of a Google Analytics setting's "trackers" list:
 * {"trackerId": "UA-1234-1", "samplingRate": 100.0}; the rate is a percentage, 100 when absent.
 */
public class TrackerConfig {
    @Expose
    private String trackerId;
    /**
     * Gson uses the implicit no-arg constructor, so this default survives a missing key.
     */
    @Expose
    private double samplingRate = 100d;

    public String getTrackerId() {
        return trackerId;
    }

    public double getSamplingRate() {
        return samplingRate;
    }
}
