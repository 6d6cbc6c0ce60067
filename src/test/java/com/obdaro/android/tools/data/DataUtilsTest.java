/*
 * Checks DataUtils.compareToCurrentAppVersion on version strings that are equal to, older than,
 * newer than, a prefix of, or an extension of the app's version.
 */
package com.obdaro.android.tools.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataUtilsTest {

    // A positive result means the given version is newer than the app's (v4.35.5.2).
    @Test
    public void comparesVersionsAgainstTheApp() {
        assertEquals(0, DataUtils.compareToCurrentAppVersion("v4.35.5.2"));
        assertTrue(DataUtils.compareToCurrentAppVersion("v4.30") < 0);
        assertTrue(DataUtils.compareToCurrentAppVersion("v4.40.1") > 0);
        assertTrue(DataUtils.compareToCurrentAppVersion("v4.35.6") > 0);
    }

    @Test
    public void prefixVersionsCompareByLength() {
        // A version that matches the app's leading parts but has fewer of them sorts as older, and
        // one with extra parts sorts as newer.
        assertTrue(DataUtils.compareToCurrentAppVersion("v4.35") < 0);
        assertTrue(DataUtils.compareToCurrentAppVersion("v4.35.5.2.1") > 0);
    }
}
