package com.obdaro.mlndata.weather.service.data.v1;

/** A weather alert (watch, warning...) for a channel's area. */
public class Alert {

    /**
     * Filled by Gson. Any missing key stays null.
     */
    private String id;
    private String headline;
    private String description;
    private String severity;
    /**
     * Kept as the raw string, so callers parse it themselves.
     */
    private String expires;

    public String getId() {
        return id;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDescription() {
        return description;
    }

    public String getSeverity() {
        return severity;
    }

    /** ISO-8601 end of the alert. */
    public String getExpires() {
        return expires;
    }
}
