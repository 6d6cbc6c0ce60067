/*
 * Checks SentryManager.isValidVersion, which takes a minimum version (possibly null) and the app's
 * version name with a leading v.
 */
package com.obdaro.android.mln.session.sentry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SentryManagerTest {

    /** SENTRY_MIN_VERSION gates crash reports part by part: 4.35 is newer than 4.4. */
    @Test
    public void minimumVersionIsComparedNumerically() {
        // With no minimum set, every version passes.
        assertTrue(SentryManager.isValidVersion(null, "v4.35.5.2"));
        assertTrue(SentryManager.isValidVersion("4.4.0.0", "v4.35.5.2"));
        assertTrue(SentryManager.isValidVersion("4.35.5.2", "v4.35.5.2"));
        assertFalse(SentryManager.isValidVersion("4.35.10.0", "v4.35.5.2"));
        // A minimum that is not numeric fails the check rather than passing.
        assertFalse(SentryManager.isValidVersion("latest", "v4.35.5.2"));
    }
}
