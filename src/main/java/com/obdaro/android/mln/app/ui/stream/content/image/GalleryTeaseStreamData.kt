package com.obdaro.android.mln.app.ui.stream.content.image

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamData

/** A gallery article in a stream with the URI that opens it, in a large or small tease. */
class GalleryTeaseStreamData(val article: Article, val uri: MlnUri, val format: DisplayFormat) : StreamData() {
    /**
     * LARGE stacks a 200dp picture over the text, and SMALL puts it beside the text.
     */
    enum class DisplayFormat { LARGE, SMALL }
}
