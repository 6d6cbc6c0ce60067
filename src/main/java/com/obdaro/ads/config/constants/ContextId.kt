package com.obdaro.ads.config.constants

/**
 * Ad-specific context in which an ad is being requested.
 */
enum class ContextId {
    APP_OPEN,
    FRONT_PAGE,
    CATEGORY,
    ARTICLE,
    MEDIA;

    /**
     * Names are matched case-sensitively in camelCase and differ from the enum constant names;
     * null or any unknown name returns null.
     */
    companion object {
        /**
         * Parse a context id name to convert to ContextId. Returns null
         * if no match is found.
         */
        @JvmStatic fun parse(name: String?): ContextId? = when (name) {
            "appOpen" -> ContextId.APP_OPEN
            "frontPage" -> ContextId.FRONT_PAGE
            "category" -> ContextId.CATEGORY
            "article" -> ContextId.ARTICLE
            "media" -> ContextId.MEDIA
            else -> null
        }
    }
}
