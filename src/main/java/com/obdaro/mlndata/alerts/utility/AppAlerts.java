package com.obdaro.mlndata.alerts.utility;

import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Optional;

import okhttp3.HttpUrl;
import org.threeten.bp.ZonedDateTime;

/**
 * Helpers for live tile alerts and the alert feed URL setting.
 */
public class AppAlerts {

    /** Started (or no start) and not yet ended (or no end); an end equal to now has ended. */
    public static boolean shouldShowAlert(LiveTileAlert alert, ZonedDateTime now) {
        ZonedDateTime start = alert.getStartDisplay().orNull();
        ZonedDateTime end = alert.getEndDisplay().orNull();
        return (start == null || !start.isAfter(now)) && (end == null || end.isAfter(now));
    }

    /** An ISO-8601 time of an alert feed. */
    public static Optional<ZonedDateTime> time(String iso) {
        // Text without a zone or offset, or otherwise malformed, throws DateTimeParseException
        // rather than giving absent.
        return iso == null ? Optional.absent() : Optional.of(ZonedDateTime.parse(iso));
    }

    /** The app's alert feeds (the ALERTS_URL setting), or null when it has none. */
    public static HttpUrl alertsUrl(SettingRetriever settings) {
        // HttpUrl.parse returns null instead of throwing for text that is not an http or https
        // URL.
        return HttpUrl.parse(settings.getSettingForKey("ALERTS_URL").or(""));
    }
}
