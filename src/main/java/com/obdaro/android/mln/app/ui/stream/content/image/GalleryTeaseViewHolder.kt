/*
 * An article tease fixed for galleries: the picture is always shown with the gallery badge, and
 * the large layout is used only for the LARGE format.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.view.ViewGroup
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** The tease cell with a gallery badge, large or small by format. */
class GalleryTeaseViewHolder(parent: ViewGroup, format: GalleryTeaseStreamData.DisplayFormat) : ArticleTeaseViewHolder(
        parent, format == GalleryTeaseStreamData.DisplayFormat.LARGE, true, android.R.drawable.ic_menu_gallery) {

    companion object {
        /**
         * JvmStatic so that Java callers can write GalleryTeaseViewHolder.factory(format). The
         * format is captured in the lambda for every holder this factory makes.
         */
        @JvmStatic
        fun factory(format: GalleryTeaseStreamData.DisplayFormat): StreamAdapter.ViewHolderFactory<GalleryTeaseViewHolder> =
                StreamAdapter.ViewHolderFactory { GalleryTeaseViewHolder(it, format) }
    }
}
