package com.obdaro.android.mln.app.ui.stream.data

import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.content.Category

/** A home-screen tile opening a category, on a gray or a plain background. */
class CategoryTileData(val category: Category, val shouldGray: Boolean) : StreamData()
