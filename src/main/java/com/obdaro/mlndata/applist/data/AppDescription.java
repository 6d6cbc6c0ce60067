package com.obdaro.mlndata.applist.data;

/** An app a tester may switch to: {"id": "2136", "name": "...", "iconUrl": "..."}. */
public class AppDescription {

    /**
     * Set only by deserialization; no constructor or setter writes these fields.
     */
    private String id;
    private String name;
    private String iconUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Null when the app has no icon. */
    public String getIconUrl() {
        return iconUrl;
    }
}
