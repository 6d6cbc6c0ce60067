/*
 * Holds the live tile from the alerts feed and wraps its raw fields: the times go through
 * AppAlerts.time, the optional images become Optional, and the target becomes an MLN URI.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;

import org.threeten.bp.ZonedDateTime;

/** The app's home-screen tile, shown between its start and end. */
public class LiveTileAlert {

    private String title;
    private String target;
    private String displayStart;
    private String displayEnd;
    private String backgroundImage;
    private String icon;

    public String getTitle() {
        return title;
    }

    /** The content a tap opens, or null. */
    public MlnUri getTargetUri() {
        // A target that does not parse gives null, not an exception, so callers must check before
        // opening it.
        return MlnUris.tryParseUri(target).orNull();
    }

    public Optional<ZonedDateTime> getStartDisplay() {
        return AppAlerts.time(displayStart);
    }

    public Optional<ZonedDateTime> getEndDisplay() {
        return AppAlerts.time(displayEnd);
    }

    public Optional<String> getBackgroundImageUri() {
        return Optional.fromNullable(backgroundImage);
    }

    public Optional<String> getIconUri() {
        return Optional.fromNullable(icon);
    }
}
