/*
 * Loads an app's settings and structure together, keeps the categories that BaseCategory leaves
 * with any subcategory, and serves feeds as Rx article streams. A feed read stores its merged,
 * deduplicated, sorted list under the provider's set hash, which CACHE_FIRST reads then replay;
 * puts arrive on io threads, so the map is concurrent.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import org.threeten.bp.Instant;
import rx.Observable;

/**
 * One app's settings, structure and feeds from the backend, under {base}/content/{appId}/:
 * settings.json, structure.json and feeds/{path}.json. Feeds read from the source are cached by
 * their path set.
 */
public class ContentWarden implements SettingRetriever, ContentRetriever {

    public enum CachePolicy {
        /** The cached articles if the paths were read before, else the source's. */
        CACHE_FIRST,
        /**
         * Always reads the source, and the fresh list still replaces the cached one.
         */
        SOURCE_ONLY
    }

    private final OkNetwork network;
    private final HttpUrl appUrl;
    private final Map<String, String> settings;
    private final List<Category> categories;
    /**
     * Keyed by the provider's set hash, so providers reporting the same hash share an entry;
     * nothing here removes entries.
     */
    private final Map<String, List<Article>> cache = new ConcurrentHashMap<>();

    public ContentWarden(OkNetwork network, HttpUrl appUrl, Map<String, String> settings, CategoryData[] structure,
                         boolean showHidden) {
        this.network = network;
        this.appUrl = appUrl;
        this.settings = settings;
        ImmutableList.Builder<Category> builder = ImmutableList.builder();
        for (CategoryData data : structure) {
            Category category = new BaseCategory(data, showHidden);
            // Checked after BaseCategory's filter, so with showHidden false a category whose
            // subcategories are all non-Android is left out.
            if (!category.getSubcategories().isEmpty()) {
                builder.add(category);
            }
        }
        this.categories = builder.build();
    }

    /**
     * Emits the app's content once both settings and structure are read, or the failure. Hidden
     * content is what is not for Android; categories left without subcategories are dropped.
     */
    public static Observable<ContentWarden> load(OkNetwork network, String baseUrl, String appId, boolean showHidden) {
        HttpUrl appUrl = HttpUrl.get(baseUrl).newBuilder().addPathSegment("content").addPathSegment(appId).build();
        // zip needs one item from each read, so an error or empty result from either fails the
        // whole load.
        return Observable.zip(
                read(network, appUrl, "settings.json", JsonObject.class).map(ContentWarden::toSettings),
                read(network, appUrl, "structure.json", CategoryData[].class),
                (settings, structure) -> new ContentWarden(network, appUrl, settings, structure, showHidden));
    }

    private static <T> Observable<T> read(OkNetwork network, HttpUrl appUrl, String file, Class<T> type) {
        String url = appUrl.newBuilder().addPathSegment(file).build().toString();
        // responseAsType completes empty on a non-2xx status or null body; switchIfEmpty turns
        // that into an IOException naming the URL.
        return network.getUrl(url).compose(OkUtil.responseAsType(type))
                .switchIfEmpty(Observable.error(new IOException("Nothing found at " + url)));
    }

    /** String values as they are, any other JSON value as its JSON text. */
    private static Map<String, String> toSettings(JsonObject json) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            // JSON nulls are skipped so the key reads as absent: {"a":"x","b":2,"c":[1],"d":null}
            // gives a=x, b=2, c=[1].
            if (!value.isJsonNull()) {
                builder.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return builder.build();
    }

    @Override
    public Optional<String> getSettingForKey(String key) {
        return Optional.fromNullable(settings.get(key));
    }

    @Override
    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider) {
        return getContent(provider, CachePolicy.CACHE_FIRST);
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider, CachePolicy policy) {
        // The cache is checked when getContent is called, not on subscription, so an Observable
        // already returned never sees a list cached later.
        List<Article> cached = cache.get(provider.getHashCodeForSet());
        if (policy == CachePolicy.CACHE_FIRST && cached != null) {
            return Observable.from(cached);
        }
        return readSource(provider).flatMapIterable(articles -> articles);
    }

    @Override
    public Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current) {
        // Emits the fresh feed only if it is non-empty and either current is empty or its latest
        // publish time is after current's; the fresh list is cached even when filtered out.
        Instant known = latest(current);
        return readSource(provider)
                .filter(articles -> {
                    Instant latest = latest(articles);
                    return latest != null && (known == null || latest.isAfter(known));
                })
                .flatMapIterable(articles -> articles);
    }

    private static Instant latest(List<Article> articles) {
        // Takes the published time of the least article in Article's natural order, the order
        // toSortedList also uses; null marks an empty list.
        return articles.isEmpty() ? null : Collections.min(articles).getPublished();
    }

    /** Every path's feed, merged newest first without repeats, then cached. */
    private Observable<List<Article>> readSource(FeedPathProvider provider) {
        // Paths are fetched one after another; addPathSegments splits on slashes, so "news/top"
        // reads feeds/news/top.json. A non-2xx feed adds nothing, a network error fails the read,
        // and distinct keeps an id's first occurrence.
        return Observable.from(provider.getPaths())
                .concatMap(path -> network.getUrl(appUrl.newBuilder().addPathSegment("feeds")
                                .addPathSegments(path + ".json").build().toString())
                        .compose(OkUtil.responseAsType(JsonArray.class)))
                .flatMapIterable(feed -> feed)
                .map(Article::fromJson)
                .distinct(Article::getId)
                .toSortedList()
                .doOnNext(articles -> cache.put(provider.getHashCodeForSet(), articles));
    }
}
