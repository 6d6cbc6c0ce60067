package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.ContentWarden;

import java.util.List;

import rx.Observable;

/** The app's categories and the articles of their feeds. */
public interface ContentRetriever {

    /**
     * Iteration order here is the content order that topic channels keep.
     */
    List<Category> getCategories();

    Observable<Article> getContent(FeedPathProvider provider);

    Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy);

    /** The provider's articles from the source if it has one newer than every current one, else empty. */
    Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current);
}
