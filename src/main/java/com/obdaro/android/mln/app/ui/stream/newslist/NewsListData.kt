package com.obdaro.android.mln.app.ui.stream.newslist

import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.content.Subcategory

/** The latest headlines of a subcategory, in one column or, when wide, two. */
class NewsListData(val subcategory: Subcategory, val wide: Boolean) : StreamData()
