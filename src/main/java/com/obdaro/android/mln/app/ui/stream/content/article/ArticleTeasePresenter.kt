/*
 * Binds one article into an ArticleTeaseViewHolder: its title, its relative age, the URL of its
 * first image media and a tap listener. The listener builds its intent through intent() only when
 * tapped, so a subclass that overrides intent() changes just where the tap goes. The nested
 * Factory takes a data item only when both its snappable flag and its media type equal the
 * factory's own. Several factories with different pairs can therefore share one adapter, and each
 * takes its own kind of item.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.View
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** Shows an article's title, age and picture in a tease; a tap opens the article. */
open class ArticleTeasePresenter(private val article: Article, protected val uri: MlnUri) :
        StreamAdapter.Presenter<ArticleTeaseViewHolder> {

    override fun attachView(view: ArticleTeaseViewHolder) {
        // A null published time passes a null age. An article with no IMAGE media passes a null
        // URL, and the holder then loads no picture.
        view.show(article.title,
                article.published?.let { DateUtils.getRelativeTimeSpanString(it.toEpochMilli()) },
                article.media.firstOrNull { it.type == MediaItem.MediaType.IMAGE }?.url,
                View.OnClickListener { it.context.startActivity(intent(it.context)) })
    }

    /**
     * Nothing to release: every value is pushed once in attachView and nothing is loaded
     * asynchronously here.
     */
    override fun detach() {}

    override fun getViewType(): Class<ArticleTeaseViewHolder> = ArticleTeaseViewHolder::class.java

    /**
     * Open and protected so that subclasses change only the tap's destination, and can read uri
     * while doing so.
     */
    protected open fun intent(context: Context): Intent = MlnUriIntents.forArticle(context, uri)

    /** Takes the articles whose snappability and first media type are the given ones. */
    class Factory(private val isSnappable: Boolean, private val mediaType: MediaItem.MediaType?) :
            StreamAdapter.PresenterFactory<ArticleStreamData, ArticleTeaseViewHolder, ArticleTeasePresenter> {
        override fun createPresenter(data: ArticleStreamData) = ArticleTeasePresenter(data.article, data.uri)

        // A factory built with a null media type matches only items whose media type is also null.
        override fun canCreate(data: ArticleStreamData) = data.isSnappable == isSnappable && data.mediaType == mediaType
    }
}
