/*
 * Connects a GalleryImageData to a GalleryCellViewHolder. It loads the picture's URL, and a tap
 * starts ImageViewerActivity with the gallery's URI and this picture's index, so the viewer opens
 * at the picture that was tapped.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.view.View
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** Shows a picture; a tap opens the gallery's pictures full screen at it. */
class GalleryCellPresenter(private val data: GalleryImageData) : StreamAdapter.Presenter<GalleryCellViewHolder> {

    override fun attachView(view: GalleryCellViewHolder) {
        view.show(data.url, View.OnClickListener {
            // The index counts only image media, which is the same filter the viewer applies to
            // build its pages. That is why the viewer lands on the tapped picture.
            it.context.startActivity(ImageViewerActivity.newIntent(it.context, data.uri, data.index))
        })
    }

    override fun detach() {}

    override fun getViewType(): Class<GalleryCellViewHolder> = GalleryCellViewHolder::class.java

    class Factory : StreamAdapter.PresenterFactory<GalleryImageData, GalleryCellViewHolder, GalleryCellPresenter> {
        override fun createPresenter(data: GalleryImageData) = GalleryCellPresenter(data)

        /**
         * Accepts every item, because this is the only presenter for this data type.
         */
        override fun canCreate(data: GalleryImageData) = true
    }
}
