package com.obdaro.android.tools.data;

import android.location.Location;

public class LocationUtils {

    /** A copy of the location with latitude and longitude rounded to the given decimal places. */
    public static Location fuzLocationToPrecision(Location location, int decimals) {
        double scale = Math.pow(10, decimals);
        Location fuzzed = new Location(location);
        // For example, with decimals 2, 40.71278 scales to 4071.278, rounds to 4071 and gives
        // 40.71. Other fields are copied unchanged.
        fuzzed.setLatitude(Math.round(location.getLatitude() * scale) / scale);
        fuzzed.setLongitude(Math.round(location.getLongitude() * scale) / scale);
        return fuzzed;
    }
}
