/*
 * Reuses the article tease cell for videos, with the platform's play icon as its badge; the
 * factory builds one cell per parent.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.view.ViewGroup
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** A video's tease with a play badge. */
class VideoViewHolder(parent: ViewGroup) : ArticleTeaseViewHolder(parent, false, true, android.R.drawable.ic_media_play) {

    companion object {
        @JvmStatic
        val FACTORY = StreamAdapter.ViewHolderFactory<VideoViewHolder> { VideoViewHolder(it) }
    }
}
