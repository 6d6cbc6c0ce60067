package com.obdaro.android.mln.app.ui.stream.content.article

import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.mlndata.content.uri.MlnUri
import org.threeten.bp.Instant

/** An article in the alerts list: its title and age; a tap opens it. */
class NotificationTeasePresenter(private val data: ArticleStreamData) : StreamAdapter.Presenter<NotificationTeasePresenter.View> {

    /**
     * This is the view contract. getViewType returns this interface rather than a holder class.
     */
    interface View {
        fun setTitle(title: String?)

        fun setPublished(published: Instant?)

        fun setUri(uri: MlnUri)
    }

    override fun attachView(view: View) {
        view.setTitle(data.article.title)
        view.setPublished(data.article.published)
        view.setUri(data.uri)
    }

    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    /** Snappable articles are shown this way only where partial snapping is supported. */
    class Factory(private val supportsPartialSnap: Boolean?) : StreamAdapter.PresenterFactory<ArticleStreamData, View, NotificationTeasePresenter> {
        override fun createPresenter(data: ArticleStreamData) = NotificationTeasePresenter(data)

        /**
         * A null support flag counts as unsupported, so then only non-snappable articles are
         * taken.
         */
        override fun canCreate(data: ArticleStreamData) = supportsPartialSnap == true || !data.isSnappable
    }
}
