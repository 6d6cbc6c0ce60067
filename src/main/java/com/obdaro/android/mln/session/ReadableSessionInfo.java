/*
 * Read-only view of one session's id, times, place, closed flag and predecessor.
 */
package com.obdaro.android.mln.session;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

public interface ReadableSessionInfo {
    String getSessionId();

    ZonedDateTime getStartDate();

    ZonedDateTime getEndDate();

    Duration getDuration();

    ReadableSessionInfo getLastSession();

    double getLatitude();

    double getLongitude();

    boolean isClosed();
}
