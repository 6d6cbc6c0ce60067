/*
 * Holds one alert from the content alerts feed. The getters fill in defaults for absent values:
 * ARTICLE type, NORMAL style, and an absent background image. The end time is parsed through
 * AppAlerts.time.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.google.common.base.Optional;

import org.threeten.bp.ZonedDateTime;

/** A banner over a stream announcing content; a tap runs its click action. */
public class ContentAlert {

    private String id;
    private String title;
    private Article.Type type;
    private Article.Style style;
    private String backgroundImage;
    private String displayEnd;
    private ClickAction clickAction;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Article.Type getType() {
        return type == null ? Article.Type.ARTICLE : type;
    }

    public Article.Style getStyle() {
        return style == null ? Article.Style.NORMAL : style;
    }

    public Optional<String> getBackgroundImageUri() {
        return Optional.fromNullable(backgroundImage);
    }

    public Optional<ZonedDateTime> getEndAlertDisplay() {
        return AppAlerts.time(displayEnd);
    }

    public ClickAction getClickAction() {
        // Unlike the other getters, this has no default and returns null when the alert has no
        // click action.
        return clickAction;
    }
}
