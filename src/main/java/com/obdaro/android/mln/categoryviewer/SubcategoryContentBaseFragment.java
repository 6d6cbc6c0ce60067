/*
 * Base fragment for a subcategory's article list: it resolves its Category and Subcategory from
 * current content, fetches articles through rx, filters and sorts them, and keeps the latest list
 * in contentArticles. At most one update subscription is live; each new request cancels the
 * previous one, and onDestroy cancels the last. Results arrive on the main thread through
 * ContentSubscriber, which swaps in an immutable copy and calls the subclass hooks
 * onContentUpdated, onContentUpdateError and onContentUpdateComplete. Subclasses implement those
 * hooks and may call requestSubcategoryUpdate to refresh.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.FeedPathProviders;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {
    private Category category;
    private Subcategory subcategory;
    /**
     * Starts empty and is replaced only by ContentSubscriber.onNext on the main thread; it also
     * serves as the fallback emitted when a fetch yields no articles.
     */
    private List<Article> contentArticles = Collections.emptyList();
    /**
     * The most recent update subscription, kept so that a newer request or onDestroy can cancel
     * it.
     */
    private Subscription updateSubscription = null;

    protected abstract String getLoggingTag();

    protected Category getCategory() {
        return category;
    }

    protected Subcategory getSubcategory() {
        return subcategory;
    }

    /**
     * Returns an immutable list, so callers cannot change the fragment's stored articles.
     */
    protected List<Article> getContentArticles() {
        return ImmutableList.copyOf(contentArticles);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ContentRetriever contentRetriever =
                MobileLocalNews.getContentRetriever();

        // Be sure our key fields are not null
        if (null == subcategory || null == category) {
            // Looks up the subcategory by the ids from getCategoryId and getSubcategoryId across
            // all categories. If nothing matches, both fields stay null and no articles are
            // requested.
            final Optional<Subcategory> subInNewData =
                    FluentIterable.from(contentRetriever.getCategories())
                            .transformAndConcat(ContentUtils.getSubcategoryItr(
                                    getCategoryId(), getSubcategoryId()))
                            .first();
            if (subInNewData.isPresent()) {
                subcategory = subInNewData.get();
                category = subcategory.getParent();
            }
        }

        if (null != subcategory) {
            Timber.i("Requesting Articles with subcategory = %s", subcategory);

            // Wrapped by FeedPathProviders.augment, the same wrapping requestSubcategoryUpdate
            // uses.
            Observable<Article> articleRx = contentRetriever.getContent(
                    FeedPathProviders.augment(subcategory));

            // The cutoff is taken once per request, so every article in a batch is judged against
            // the same instant.
            final ZonedDateTime now = ZonedDateTime.now();
            // If the fetch emits no articles, the held list is re-emitted instead. toSortedList
            // then emits one sorted list; here it may be empty, and an empty list replaces the
            // held one.
            subscribeUpdates(articleRx.switchIfEmpty(
                    Observable.from(contentArticles))
                    .filter(Articles.filterDisplayEndingBefore(now))
                    .toSortedList()
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
            updateSubscription = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void requestSubcategoryUpdate() {
        final ContentRetriever contentRetriever =
                MobileLocalNews.getContentRetriever();

        final FeedPathProvider pathProvider =
                FeedPathProviders.augment(subcategory);

        final Observable<Article> contentObservable;
        // With nothing held, only the source is asked; otherwise content is requested only if it
        // is newer than the held articles.
        if (contentArticles.isEmpty()) {
            contentObservable = contentRetriever.getContent(
                    pathProvider, ContentWarden.CachePolicy.SOURCE_ONLY);
        } else {
            contentObservable = contentRetriever.getContentIfNewer(
                    pathProvider, contentArticles);
        }
        final ZonedDateTime now = ZonedDateTime.now();
        // Unlike onCreate, an empty sorted list is dropped here, so a refresh that yields nothing
        // keeps the current articles and only reports completion.
        subscribeUpdates(
                contentObservable.switchIfEmpty(Observable.from(contentArticles))
                        .filter(Articles.filterDisplayEndingBefore(now))
                        .toSortedList()
                        .filter(list -> !list.isEmpty())
        );
    }

    private void subscribeUpdates(Observable<List<Article>> contentObservable) {
        // unsubscribe from previous actions
        if (null != updateSubscription) {
            updateSubscription.unsubscribe();
        }

        // Ensure we're listening on the main thread, update the content
        // and fire onContentUpdateComplete and onContentUpdateError
        // accordingly
        this.updateSubscription = contentObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ContentSubscriber());
    }

    /**
     * Runs after every update that completes without error; contentBecomesVisible is called only
     * while the fragment is visible to the user.
     */
    public void onContentUpdateComplete() {
        if(isVisibleToUser()){
            contentBecomesVisible();
        }
    }

    public abstract void onContentUpdateError();

    public abstract void onContentUpdated();

    private class ContentSubscriber implements Observer<List<Article>> {
        @Override
        public void onCompleted() {
            Timber.i("Content update complete");
            onContentUpdateComplete();
        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e, "Failed to update content");
            onContentUpdateError();
        }

        @Override
        public void onNext(final List<Article> stories) {
            Timber.i("New Content found with %s articles",
                    stories.size());
            // The copy is stored before the subclass hook runs, so getContentArticles called
            // inside onContentUpdated already sees the new articles.
            contentArticles = ImmutableList.copyOf(stories);
            onContentUpdated();
        }
    }
}
