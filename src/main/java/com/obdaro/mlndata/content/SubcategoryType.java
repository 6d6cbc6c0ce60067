package com.obdaro.mlndata.content;

/** The kind of page a subcategory shows; the structure names it as the constant's name. */
public enum SubcategoryType {
    ARTICLE,
    ARTICLE_STREAM,
    ARTICLE_LIST,
    MULTI_SLIDESHOW,
    SLIDESHOW,
    VIDEO,
    LIVE_VIDEO_STREAM,
    AUDIO_STREAM,
    PUSH,
    WEB_VIEW,
    TRAFFIC,
    WEATHER,
    RADAR,
    UGC,
    IMAGE_MAP,
    COLLECTION_LIST,
    BINARY_VIDEO_VOTE,
    UNKNOWN;

    /** The type named, in any case; UNKNOWN for a missing or unknown name. */
    public static SubcategoryType getType(String name) {
        // A null name matches nothing and gives UNKNOWN. Example: "live_video_stream" gives
        // LIVE_VIDEO_STREAM.
        for (SubcategoryType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
