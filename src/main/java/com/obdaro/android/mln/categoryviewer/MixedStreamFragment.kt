package com.obdaro.android.mln.categoryviewer

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData

/**
 * A subcategory's articles as teases, newest first, the first one large; a multi-slideshow shows
 * gallery teases. A tap opens the article (or gallery).
 */
open class MixedStreamFragment : RefreshableSubcategoryBaseFragment() {
    override val subcatType: SubcategoryType
        get() = subcategory?.subcategoryType ?: SubcategoryType.ARTICLE

    override fun getLoggingTag(): String = javaClass.simpleName

    override fun getRefreshableViewLayoutId(): Int = R.layout.stream_list

    override fun setupRefreshableView(refreshable: RecyclerView) {
        refreshable.layoutManager = LinearLayoutManager(refreshable.context)
        refreshable.adapter = StreamAdapter(extensions().createExtensions())
    }

    protected open fun extensions(): StreamExtensionBuilder = StreamExtensionBuilder().articleCells().imageTeaseCells()

    override fun updateRefreshableData(contentItems: List<Article>) {
        (refreshableView.adapter as StreamAdapter).setData(toStreamData(contentItems))
    }

    protected fun articleUri(article: Article) = MlnUri(categoryId, subcategoryId, article.id)

    protected open fun toStreamData(articles: List<Article>): List<StreamData> = articles.mapIndexed { i, article ->
        if (subcatType == SubcategoryType.MULTI_SLIDESHOW) {
            GalleryTeaseStreamData(article, articleUri(article),
                    if (i == 0) GalleryTeaseStreamData.DisplayFormat.LARGE else GalleryTeaseStreamData.DisplayFormat.SMALL)
        } else {
            ArticleStreamData(article, articleUri(article), i == 0)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(uri: MlnUri): Fragment =
                MixedStreamFragment().apply { arguments = SubcategoryBaseFragment.createArguments(uri) }
    }
}
