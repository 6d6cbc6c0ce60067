/*
 * Inflates cell_article_tease and shapes it once, in the constructor. When showImage is false the
 * image's parent frame is hidden. When large is true the root turns vertical and the frame gets
 * full width and a height of 200dp. When badge is nonzero, that drawable is set on the badge view.
 * show() then refills the text, the picture and the tap listener at every bind, because the holder
 * is recycled between items.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.mlndata.content.impl.MediaItem
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.squareup.picasso.Picasso

/** A tease: a picture (badged for video or audio) beside the title and age, or above them when large. */
open class ArticleTeaseViewHolder(parent: ViewGroup, large: Boolean, showImage: Boolean, @DrawableRes badge: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_article_tease, parent, false)) {
    private val image: ImageView = itemView.findViewById(R.id.tease_image)
    private val title: TextView = itemView.findViewById(R.id.tease_title)
    private val time: TextView = itemView.findViewById(R.id.tease_time)

    init {
        // Visibility is set on the image's parent rather than the image itself, so the whole frame
        // collapses and leaves no empty gap.
        val frame = image.parent as View
        frame.visibility = if (showImage) View.VISIBLE else View.GONE
        // The layout's root must be a LinearLayout, or the cast below throws. The new layout
        // params give the picture frame the full width above the text.
        if (large) {
            (itemView as LinearLayout).orientation = LinearLayout.VERTICAL
            frame.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, parent.context.dp(200))
        }
        // A badge of 0 means none, and the badge view keeps whatever the layout gives it.
        if (badge != 0) itemView.findViewById<ImageView>(R.id.tease_badge).setImageResource(badge)
    }

    fun show(title: String?, time: CharSequence?, imageUrl: String?, onClick: View.OnClickListener) {
        this.title.text = title
        this.time.text = time
        // Cleared first so a recycled cell never shows the previous item's picture, either while
        // loading or when the new URL is null.
        image.setImageDrawable(null)
        if (imageUrl != null) Picasso.get().load(imageUrl).into(image)
        // The listener is replaced at each bind so that a recycled cell opens the new item.
        itemView.setOnClickListener(onClick)
    }

    class Factory(private val isSnappable: Boolean, private val mediaType: MediaItem.MediaType?) :
            StreamAdapter.ViewHolderFactory<ArticleTeaseViewHolder> {
        /**
         * Maps the presenter factory's pair onto the cell: snappable gives a large cell, and a
         * non-null media type shows the picture. For example, VIDEO and snappable gives a large
         * cell with a play badge, while null and not snappable gives a small cell with no picture
         * and no badge.
         */
        override fun createViewHolder(parent: ViewGroup) = ArticleTeaseViewHolder(parent, isSnappable, mediaType != null,
                when (mediaType) {
                    MediaItem.MediaType.VIDEO -> android.R.drawable.ic_media_play
                    MediaItem.MediaType.AUDIO -> android.R.drawable.ic_lock_silent_mode_off
                    else -> 0
                })
    }
}
