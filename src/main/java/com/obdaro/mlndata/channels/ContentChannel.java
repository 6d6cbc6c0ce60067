package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.content.uri.MlnUri;

/** A push channel: a content topic or a weather channel. */
public class ContentChannel {

    private String id;
    private String name;
    private boolean pushEnabled;
    /**
     * Transient, so Gson neither reads nor writes it; channels parsed from JSON have null here.
     */
    private transient MlnUri contentUri;

    /**
     * For deserialization; fields missing from the JSON stay null or false.
     */
    protected ContentChannel() {
    }

    public ContentChannel(String id, String name, boolean pushEnabled, MlnUri contentUri) {
        this.id = id;
        this.name = name;
        this.pushEnabled = pushEnabled;
        this.contentUri = contentUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Whether the channel sends pushes at all. */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /** The content the channel's pushes come from, or null. */
    public MlnUri contentUri() {
        return contentUri;
    }
}
