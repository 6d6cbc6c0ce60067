/*
 * A refreshable subcategory screen for slideshow content. Its base class passes loaded articles to
 * updateRefreshableData. That method flattens each kept article into an optional header item
 * followed by one GalleryImageData per image media, and replaces the adapter's data with the
 * result. Every item of an article shares one URI built from the fragment's categoryId,
 * subcategoryId and the article's id. newInstance stores the headers flag and the URI's article
 * filter next to the base arguments, and both are read back at every refresh.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData

/**
 * A slideshow subcategory's galleries as their pictures, each gallery under a header when
 * showHeaders; a URI naming an article keeps just that gallery. A tap opens a picture full screen.
 */
class GalleryStreamFragment : RefreshableSubcategoryBaseFragment() {

    override val subcatType: SubcategoryType get() = SubcategoryType.SLIDESHOW

    override fun getLoggingTag(): String = "GalleryStreamFragment"

    override fun getRefreshableViewLayoutId(): Int = R.layout.stream_list

    override fun setupRefreshableView(refreshable: RecyclerView) {
        refreshable.layoutManager = LinearLayoutManager(refreshable.context)
        // The adapter's extensions register the header and image cells, which are the only item
        // types updateRefreshableData produces.
        refreshable.adapter = StreamAdapter(StreamExtensionBuilder().headerCell().imageCell().createExtensions())
    }

    /**
     * The list is rebuilt from scratch at every refresh rather than merged with the previous data.
     */
    override fun updateRefreshableData(contentItems: List<Article>) {
        val args = requireArguments()
        // Null when the URI had no article filter, and then every article is kept.
        val articleId = args.getString(EXTRA_ARTICLE)
        val data = mutableListOf<StreamData>()
        for (article in contentItems) {
            // For example, with articleId a2 and articles a1, a2, a3, only a2's items are added.
            if (articleId != null && article.id != articleId) continue
            val uri = MlnUri(categoryId, subcategoryId, article.id)
            // The header, when shown, goes directly before its own pictures.
            if (args.getBoolean(EXTRA_HEADERS)) data.add(GalleryHeaderCellData(article, uri))
            // The index counts images only. With media IMAGE, VIDEO, IMAGE the pictures get
            // indices 0 and 1, which match the positions in the viewer's image list.
            article.media.filter { it.type == MediaItem.MediaType.IMAGE }
                    .forEachIndexed { i, image -> data.add(GalleryImageData(image.url, uri, i)) }
        }
        (refreshableView.adapter as StreamAdapter).setData(data)
    }

    companion object {
        private const val EXTRA_HEADERS = "GalleryStreamFragment.EXTRA_HEADERS"
        private const val EXTRA_ARTICLE = "GalleryStreamFragment.EXTRA_ARTICLE"

        @JvmStatic
        fun newInstance(uri: MlnUri, showHeaders: Boolean): GalleryStreamFragment = GalleryStreamFragment().apply {
            arguments = SubcategoryBaseFragment.createArguments(uri).apply {
                putBoolean(EXTRA_HEADERS, showHeaders)
                // The article filter is stored even when null, so that getString returns null
                // later and every article is shown.
                putString(EXTRA_ARTICLE, uri.articleFilter)
            }
        }
    }
}
