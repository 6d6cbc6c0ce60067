package com.obdaro.android.mln.ads.networks.dfp.stream

import android.content.Context
import android.view.View
import com.obdaro.android.mln.ads.networks.AdCellData

/** A Google Ad Manager box ad in a stream: a grid tile or across the stream. */
class DfpAdStreamData(fullSpan: Boolean, render: (Context) -> View) : AdCellData(fullSpan, render)
