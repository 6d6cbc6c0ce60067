package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;

/** What a tap on pushed or alerted content opens: {"screenType": "...", "contentUri": "mln://..."}. */
public class ClickAction {

    public enum ScreenType {
        IMAGE_VIEWER,
        IMAGE_GALLERY,
        VIDEO_VIEWER,
        VIDEO_GALLERY,
        ARTICLE_VIEWER,
        SUBCATEGORY_VIEWER
    }

    /**
     * Null when the JSON screenType is missing or names none of the constants.
     */
    private ScreenType screenType;
    private String contentUri;

    public ScreenType getScreenType() {
        return screenType;
    }

    /** The content opened, or null when the URI is not an MLN URI. */
    public MlnUri getContentUri() {
        // Parsed again on every call, so each call returns a new object.
        return MlnUris.tryParseUri(contentUri).orNull();
    }
}
