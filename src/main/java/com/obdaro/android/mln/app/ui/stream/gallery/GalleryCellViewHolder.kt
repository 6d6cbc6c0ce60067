/*
 * Builds its item view in code rather than inflating a layout: a full-width ImageView 240dp tall,
 * cropped to fill the frame. The 4dp of bottom padding separates consecutive pictures.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.squareup.picasso.Picasso

/** A picture across the stream. */
class GalleryCellViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(ImageView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(240))
    scaleType = ImageView.ScaleType.CENTER_CROP
    setPadding(0, 0, 0, context.dp(4))
}) {

    fun show(url: String, onClick: View.OnClickListener) {
        // Loading into the same ImageView again makes Picasso drop that view's earlier request, so
        // a recycled cell does not end up with the previous picture.
        Picasso.get().load(url).into(itemView as ImageView)
        itemView.setOnClickListener(onClick)
    }

    companion object {
        /**
         * JvmField exposes FACTORY as a plain static field to Java callers.
         */
        @JvmField
        val FACTORY = StreamAdapter.ViewHolderFactory<GalleryCellViewHolder> { GalleryCellViewHolder(it) }
    }
}
