/*
 * Immutable value object that carries the reader's display choices and the app's identity and
 * capability flags into the article template. Each field is set once in the constructor and is
 * marked @Expose for Gson.
 */
package com.obdaro.android.mln.articles.web;

import com.google.gson.annotations.Expose;

/** The template's `application` object. */
class ArticleTemplateAppSettings {
    @Expose private final String color;
    @Expose private final boolean inverted;
    /**
     * An index rather than a size in points, and its range is not checked here.
     */
    @Expose private final int fontSizeIndex;
    @Expose private final boolean supportsNativeAudio;
    @Expose private final boolean verboseLogging;
    @Expose private final String appId;
    @Expose private final String appName;
    @Expose private final String appVersion;

    ArticleTemplateAppSettings(String color, boolean inverted, int fontSizeIndex,
                               boolean supportsNativeAudio, boolean verboseLogging,
                               String appId, String appName, String appVersion) {
        this.color = color;
        this.inverted = inverted;
        this.fontSizeIndex = fontSizeIndex;
        this.supportsNativeAudio = supportsNativeAudio;
        this.verboseLogging = verboseLogging;
        this.appId = appId;
        this.appName = appName;
        this.appVersion = appVersion;
    }
}
