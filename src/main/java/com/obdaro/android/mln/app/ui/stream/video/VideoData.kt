package com.obdaro.android.mln.app.ui.stream.video

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.newscycle.android.mln.streams.adapter.StreamData

/** A video of a list: its article and media URL; onPlay plays it in the list's player. */
class VideoData(val article: Article, val url: String, val onPlay: (VideoData) -> Unit) : StreamData() {
    /**
     * May be null. Comparisons by id then treat all id-less videos as the same video.
     */
    val videoId: String? get() = article.id
    val videoTitle: String? get() = article.title

    /** The article's first picture, the video's poster. */
    val imageUrl: String? get() = article.media.firstOrNull { it.type == MediaItem.MediaType.IMAGE }?.url
}
