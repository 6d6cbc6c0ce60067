/*
 * An ArticleTeaseViewHolder in the small layout with the picture frame hidden and no badge, so
 * only the title and age show. GalleryHeaderCellPresenter fills it through the inherited show().
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.view.ViewGroup
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** A tease without a picture: the gallery's title and age. */
class GalleryHeaderCellViewHolder(parent: ViewGroup) : ArticleTeaseViewHolder(parent, false, false, 0) {

    companion object {
        @JvmField
        val FACTORY = StreamAdapter.ViewHolderFactory<GalleryHeaderCellViewHolder> { GalleryHeaderCellViewHolder(it) }
    }
}
