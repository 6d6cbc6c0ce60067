/*
 * Immutable holder of a video's id, title and URL exactly as passed in; nothing is checked or
 * derived.
 */
package com.obdaro.mlndata.content.impl;

/** A video as a player plays it. */
public class MediaEntry {

    private final String videoId;
    private final String title;
    private final String url;

    public MediaEntry(String videoId, String title, String url) {
        this.videoId = videoId;
        this.title = title;
        this.url = url;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
