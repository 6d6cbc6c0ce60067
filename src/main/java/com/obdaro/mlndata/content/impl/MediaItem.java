package com.obdaro.mlndata.content.impl;

/** A picture, video or audio clip of an article. */
public class MediaItem {

    public enum MediaType {
        IMAGE,
        VIDEO,
        AUDIO
    }

    /**
     * Null if the JSON type is absent or is none of these constants.
     */
    private MediaType type;
    private String url;

    public MediaType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
