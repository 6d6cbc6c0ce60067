/*
 * Deserializes a feed element with the shared Gson and keeps the element's JSON text. It parses
 * the publish and display-end times once into Instants, which the getters and compareTo use. Type
 * and style fall back to ARTICLE and NORMAL when the JSON leaves them out.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.impl.Shareable;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;

/** An article of a feed. The natural order is newest first. */
public class Article implements Comparable<Article>, Shareable {

    public enum Type {
        ARTICLE,
        WEATHER
    }

    public enum Style {
        NORMAL,
        IMPORTANT,
        WARNING
    }

    private String id;
    private String title;
    private Type type;
    private Style style;
    private String published;
    private String displayEnd;
    private String link;
    private List<MediaItem> media = Collections.emptyList();

    /**
     * transient, so Gson neither fills nor writes these derived fields.
     */
    private transient String rawJson;
    private transient Instant publishedAt;
    private transient Instant displayEndAt;

    /** The article a feed element describes; its JSON is kept for the article template. */
    public static Article fromJson(JsonElement json) {
        Article article = OkUtil.gson().fromJson(json, Article.class);
        article.rawJson = json.toString();
        article.publishedAt = parseTime(article.published);
        article.displayEndAt = parseTime(article.displayEnd);
        return article;
    }

    private static Instant parseTime(String time) {
        // The string must include a UTC offset for OffsetDateTime.parse; a malformed time makes
        // fromJson throw.
        return time == null ? null : OffsetDateTime.parse(time).toInstant();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type == null ? Type.ARTICLE : type;
    }

    public Style getStyle() {
        return style == null ? Style.NORMAL : style;
    }

    /** Null when the feed gives no time. */
    public Instant getPublished() {
        return publishedAt;
    }

    /** When the article stops showing; null when it never expires. */
    public Instant getDisplayEnd() {
        return displayEndAt;
    }

    public List<MediaItem> getMedia() {
        return media;
    }

    public String getRawJson() {
        return rawJson;
    }

    @Override
    public Share getShare() {
        return new Share(link, title);
    }

    @Override
    public int compareTo(Article other) {
        // Other's time comes first, so newer articles sort first, and nullsFirst on that reversed
        // pair puts undated articles last. Ties are broken by id ascending, with null ids last.
        // Example: a 10:00 article sorts before a 9:00 one.
        return ComparisonChain.start()
                .compare(other.publishedAt, publishedAt, Ordering.natural().nullsFirst())
                .compare(id, other.id, Ordering.natural().nullsLast())
                .result();
    }
}
