package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamData

/** The header over a gallery's pictures: the gallery's article and URI. */
class GalleryHeaderCellData(val article: Article, val uri: MlnUri) : StreamData()
