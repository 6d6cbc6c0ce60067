package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamData

/** A picture of a gallery: its URL, the gallery's URI and its place among the gallery's pictures. */
class GalleryImageData(val url: String, val uri: MlnUri, val index: Int) : StreamData()
