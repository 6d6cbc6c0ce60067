package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamData

/** An article in a stream with the URI that opens it; a snappable one is shown large. */
class ArticleStreamData(val article: Article, val uri: MlnUri, val isSnappable: Boolean) : StreamData() {
    /** The type of the article's first media item; null when it has none. */
    val mediaType: MediaItem.MediaType? get() = article.media.firstOrNull()?.type
}
