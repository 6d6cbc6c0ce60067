package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData

/** A horizontal row of items, shown through the given extensions (e.g. push topic cards). */
class ScrollableData(val extensions: List<StreamAdapter.Extension<*, *, *>>, val items: List<StreamData>) : StreamData()
