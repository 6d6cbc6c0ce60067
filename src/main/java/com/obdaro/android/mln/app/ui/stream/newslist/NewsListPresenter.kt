/*
 * When its cell is attached, shows the subcategory's name and requests its content. The request
 * takes at most MAX_HEADLINES articles and gathers them into one list, which is delivered to the
 * view on the main thread. The subscription is kept so that detach, or a new attach, cancels a
 * pending load. Load errors are only logged, and the rows stay as they were.
 */
package com.obdaro.android.mln.app.ui.stream.newslist

import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.mlndata.content.ContentRetriever
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/** Loads the list's headlines while its cell is shown. */
class NewsListPresenter(private val data: NewsListData, private val content: ContentRetriever) :
        StreamAdapter.Presenter<NewsListViewHolder> {
    private var request: Subscription? = null

    override fun attachView(view: NewsListViewHolder) {
        // Cancels a load from an earlier attach, so it cannot later write stale rows into this
        // view.
        detach()
        view.setTitle(data.subcategory.name)
        // take then toList emits once, after six articles or when the content ends. For example,
        // three available articles give a list of three, and none give an empty list that clears
        // the rows.
        request = content.getContent(data.subcategory)
                .take(MAX_HEADLINES)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.setArticles(data.subcategory, it) }, { Timber.w(it, "News list not loaded") })
    }

    override fun detach() {
        // Called by the adapter and by attachView, so a view that has been let go gets no late
        // rows.
        request?.unsubscribe()
    }

    override fun getViewType() = NewsListViewHolder::class.java

    /** Takes the lists whose wide flag is the factory's. */
    class Factory(private val content: ContentRetriever, private val wide: Boolean) :
            StreamAdapter.PresenterFactory<NewsListData, NewsListViewHolder, NewsListPresenter> {
        override fun createPresenter(data: NewsListData) = NewsListPresenter(data, content)

        /**
         * One wide factory and one narrow factory split the lists between them by this flag.
         */
        override fun canCreate(data: NewsListData) = data.wide == wide
    }

    companion object {
        /**
         * The list shows at most this many headlines.
         */
        private const val MAX_HEADLINES = 6
    }
}
