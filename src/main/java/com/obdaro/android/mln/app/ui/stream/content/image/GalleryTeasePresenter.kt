/*
 * Reuses the whole article tease binding and changes only the destination of a tap, which goes to
 * the gallery through the overridden intent(). Its Factory takes gallery items whose display
 * format equals its own. One factory per format therefore pairs with the GalleryTeaseViewHolder
 * factory of the same format.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeasePresenter
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** A gallery tease; a tap opens the gallery. */
class GalleryTeasePresenter(data: GalleryTeaseStreamData) : ArticleTeasePresenter(data.article, data.uri) {

    /**
     * Called by the inherited tap listener at tap time, using the uri property the parent
     * constructor received.
     */
    override fun intent(context: Context): Intent = MlnUriIntents.forGallery(context, uri)

    class Factory(private val format: GalleryTeaseStreamData.DisplayFormat) :
            StreamAdapter.PresenterFactory<GalleryTeaseStreamData, ArticleTeaseViewHolder, GalleryTeasePresenter> {
        override fun createPresenter(data: GalleryTeaseStreamData) = GalleryTeasePresenter(data)

        // With one factory per DisplayFormat, each item matches exactly one of them.
        override fun canCreate(data: GalleryTeaseStreamData) = data.format == format
    }
}
