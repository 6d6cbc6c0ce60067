package com.obdaro.ads.config.constants

/**
 * The ad slot within a context, keyed in the configuration by its camelCase name.
 */
enum class PlacementId {
    BANNER,
    STREAM,
    APP_OPEN,
    PREROLL;

    companion object {
        /**
         * Case-sensitive; any other name, or null, gives null, so the entry is skipped and
         * reported.
         */
        @JvmStatic fun parse(name: String?): PlacementId? = when (name) {
            "banner" -> BANNER
            "stream" -> STREAM
            "appOpen" -> APP_OPEN
            "preroll" -> PREROLL
            else -> null
        }
    }
}
