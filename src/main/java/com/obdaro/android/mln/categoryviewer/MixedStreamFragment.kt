/*
 * Fills a refreshable RecyclerView with a subcategory's articles through a StreamAdapter. Each
 * data update replaces the adapter's items and cancels any pending stream ad request. For a known
 * subcategory it then starts a new request, whose fill is inserted at a fixed position on the main
 * thread. Subclasses change the cells through extensions and the item mapping through
 * toStreamData.
 */
package com.obdaro.android.mln.categoryviewer

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions
import timber.log.Timber

/**
 * A subcategory's articles as teases, newest first, the first one large; a multi-slideshow shows
 * gallery teases. A tap opens the article (or gallery). An ad-enabled subcategory's stream shows
 * the category stream placement's fill among them.
 */
open class MixedStreamFragment : RefreshableSubcategoryBaseFragment() {
    /**
     * Starts unsubscribed, so the first unsubscribe call in updateRefreshableData or onDestroyView
     * has no effect.
     */
    private var streamAd: Subscription = Subscriptions.unsubscribed()

    override val subcatType: SubcategoryType
        get() = subcategory?.subcategoryType ?: SubcategoryType.ARTICLE

    override fun getLoggingTag(): String = javaClass.simpleName

    override fun getRefreshableViewLayoutId(): Int = R.layout.stream_list

    override fun setupRefreshableView(refreshable: RecyclerView) {
        refreshable.layoutManager = LinearLayoutManager(refreshable.context)
        // The adapter is built once here; later loads only change its data.
        refreshable.adapter = StreamAdapter(extensions().streamAds(false).createExtensions())
    }

    protected open fun extensions(): StreamExtensionBuilder = StreamExtensionBuilder().articleCells().imageTeaseCells()

    override fun updateRefreshableData(contentItems: List<Article>) {
        val adapter = refreshableView.adapter as StreamAdapter
        adapter.setData(toStreamData(contentItems))
        // Cancelling before the new request keeps a late response for an earlier load from adding
        // a second ad to the new data.
        streamAd.unsubscribe()
        val subcategory = subcategory ?: return
        // Only AdResponse.Stream responses reach the adapter. A failed request is logged and
        // leaves the list unchanged.
        streamAd = MobileLocalNews.getAdModule().manager.request(ContextId.CATEGORY, PlacementId.STREAM,
                AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation()))
                .ofType(AdResponse.Stream::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adapter.addData(STREAM_AD_POSITION, it.streamData) }, { Timber.w(it, "Stream ad request failed") })
    }

    override fun onDestroyView() {
        // Cancels the request so that no ad is added once the view and its adapter are gone.
        streamAd.unsubscribe()
        super.onDestroyView()
    }

    /**
     * The article's uri combines this page's category and subcategory ids with the article id.
     */
    protected fun articleUri(article: Article) = MlnUri(categoryId, subcategoryId, article.id)

    /**
     * Only index 0 gets the large form. For five articles, the first is large and the other four
     * are small, in either cell kind.
     */
    protected open fun toStreamData(articles: List<Article>): List<StreamData> = articles.mapIndexed { i, article ->
        if (subcatType == SubcategoryType.MULTI_SLIDESHOW) {
            GalleryTeaseStreamData(article, articleUri(article),
                    if (i == 0) GalleryTeaseStreamData.DisplayFormat.LARGE else GalleryTeaseStreamData.DisplayFormat.SMALL)
        } else {
            ArticleStreamData(article, articleUri(article), i == 0)
        }
    }

    companion object {
        /** The stream ad's place: after the first three items. */
        private const val STREAM_AD_POSITION = 3

        @JvmStatic
        fun newInstance(uri: MlnUri): Fragment =
                MixedStreamFragment().apply { arguments = SubcategoryBaseFragment.createArguments(uri) }
    }
}
