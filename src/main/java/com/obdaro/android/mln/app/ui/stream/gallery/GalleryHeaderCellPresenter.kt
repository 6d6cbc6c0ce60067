/*
 * Fills the picture-less tease with the gallery article's title and relative age. A tap starts the
 * intent that MlnUriIntents.forGallery builds for the gallery's URI. The Factory takes every
 * header item.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.text.format.DateUtils
import android.view.View
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** Shows a gallery's title and age; a tap opens the gallery alone. */
class GalleryHeaderCellPresenter(private val data: GalleryHeaderCellData) : StreamAdapter.Presenter<GalleryHeaderCellViewHolder> {

    override fun attachView(view: GalleryHeaderCellViewHolder) {
        // The image URL is always null here because the header holder hides its picture frame. A
        // null published time leaves the age empty.
        view.show(data.article.title, data.article.published?.let { DateUtils.getRelativeTimeSpanString(it.toEpochMilli()) },
                null, View.OnClickListener { it.context.startActivity(MlnUriIntents.forGallery(it.context, data.uri)) })
    }

    /**
     * Nothing to release: nothing is loaded asynchronously.
     */
    override fun detach() {}

    override fun getViewType(): Class<GalleryHeaderCellViewHolder> = GalleryHeaderCellViewHolder::class.java

    class Factory : StreamAdapter.PresenterFactory<GalleryHeaderCellData, GalleryHeaderCellViewHolder, GalleryHeaderCellPresenter> {
        override fun createPresenter(data: GalleryHeaderCellData) = GalleryHeaderCellPresenter(data)

        override fun canCreate(data: GalleryHeaderCellData) = true
    }
}
