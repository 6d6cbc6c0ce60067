/*
 * Shows one gallery's pictures in a horizontal RecyclerView built in code, where a PagerSnapHelper
 * makes each swipe settle on one full-screen page. It finds the subcategory named by the URI's
 * category and subcategory filters, loads its content, and takes the first article whose id equals
 * the URI's article filter. It then fills the pager with that article's image URLs and scrolls to
 * the given index. A missing subcategory or a load error finishes the activity, and the load is
 * unsubscribed in onDestroy.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.FeedPathProviders
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.squareup.picasso.Picasso
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/** The pictures of the gallery the URI names, one a screen, swiped sideways, starting at the given one. */
class ImageViewerActivity : MLNBaseActivity() {
    /**
     * Held so that onDestroy can stop a pending load from touching a destroyed activity.
     */
    private var loading: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExpiring) return
        // The extra must be present, as newIntent always puts it, or the cast throws.
        val uri = intent.getSerializableExtra(EXTRA_URI) as MlnUri
        val pages = RecyclerView(this)
        pages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        pages.setBackgroundColor(Color.BLACK)
        // Makes a fling stop on exactly one picture, so the list behaves like a pager.
        PagerSnapHelper().attachToRecyclerView(pages)
        setContentView(pages)
        val content = MobileLocalNews.getContentRetriever()
        // Null when either the category or the subcategory is absent from the loaded categories.
        val subcategory = content.categories.firstOrNull { it.id == uri.categoryFilter }
                ?.subcategories?.firstOrNull { it.id == uri.subcategoryFilter }
        if (subcategory == null) {
            // Returning after finish() keeps the subscription below from starting for a missing
            // subcategory.
            finish()
            return
        }
        // In RxJava 1, first with a predicate emits an error if the content ends without a match.
        // An article missing from the feed therefore reaches the error handler, which finishes the
        // activity.
        loading = content.getContent(FeedPathProviders.augment(subcategory))
                .first { it.id == uri.articleFilter }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ article ->
                    title = article.title
                    // Filtered to images only, in the same order the stream fragment uses for its
                    // indices.
                    pages.adapter = Pictures(article.media.filter { it.type == MediaItem.MediaType.IMAGE }.map { it.url })
                    // A missing index extra starts at the first picture.
                    pages.scrollToPosition(intent.getIntExtra(EXTRA_INDEX, 0))
                }, {
                    Timber.w(it, "No gallery %s", uri)
                    finish()
                })
    }

    override fun onDestroy() {
        loading?.unsubscribe()
        super.onDestroy()
    }

    /**
     * One page per URL. The adapter needs no view type, since every page is the same ImageView.
     */
    private class Pictures(private val urls: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = urls.size

        /**
         * Each page matches the RecyclerView in both directions, so exactly one picture fills the
         * screen.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Picasso cancels an earlier request for the same view, so a recycled page shows only
            // its new picture.
            Picasso.get().load(urls[position]).into(holder.itemView as ImageView)
        }
    }

    companion object {
        private const val EXTRA_URI = "ImageViewerActivity.EXTRA_URI"
        private const val EXTRA_INDEX = "ImageViewerActivity.EXTRA_INDEX"

        /**
         * With the default index of 0, the viewer opens at the first picture.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, index: Int = 0): Intent =
                Intent(context, ImageViewerActivity::class.java).putExtra(EXTRA_URI, uri).putExtra(EXTRA_INDEX, index)
    }
}
