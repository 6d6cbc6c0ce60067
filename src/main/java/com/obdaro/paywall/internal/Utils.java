/*
 * Shares one Gson instance across the paywall code instead of creating one per call.
 */
package com.obdaro.paywall.internal;

import com.google.gson.Gson;

public final class Utils {

    private static final Gson GSON = new Gson();

    private Utils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
