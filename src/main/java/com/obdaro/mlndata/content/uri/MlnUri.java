package com.obdaro.mlndata.content.uri;

import com.google.common.net.UrlEscapers;

import java.io.Serializable;

/**
 * Names app content: mln://content/{categoryId}[/{subcategoryId}[/{articleId}]]. A filter is null
 * when the URI does not name that level.
 */
public class MlnUri implements Serializable {

    public static final String SCHEME = "mln";

    private final String categoryFilter;
    private final String subcategoryFilter;
    private final String articleFilter;

    public MlnUri(String categoryId, String subcategoryId, String articleId) {
        this.categoryFilter = categoryId;
        this.subcategoryFilter = subcategoryId;
        this.articleFilter = articleId;
    }

    public String getCategoryFilter() {
        return categoryFilter;
    }

    public String getSubcategoryFilter() {
        return subcategoryFilter;
    }

    public String getArticleFilter() {
        return articleFilter;
    }

    @Override
    public String toString() {
        StringBuilder uri = new StringBuilder(SCHEME + "://content");
        for (String id : new String[]{categoryFilter, subcategoryFilter, articleFilter}) {
            if (id == null) {
                break;
            }
            // Each id is escaped as one path segment, so an id "a/b" is written as "a%2Fb" and
            // stays a single level.
            uri.append('/').append(UrlEscapers.urlPathSegmentEscaper().escape(id));
        }
        return uri.toString();
    }
}
