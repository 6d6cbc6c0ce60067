package com.obdaro.mlndata.content.util;

public class StringUtils {

    /** True for an integer other than 0; false for 0, null or anything else. */
    public static boolean testIntegerTruth(String value) {
        try {
            // Trims first, so " 1 " is true. "1.0" and values beyond int range are false.
            return value != null && Integer.parseInt(value.trim()) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
