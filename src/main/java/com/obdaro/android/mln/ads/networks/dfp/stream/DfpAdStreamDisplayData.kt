package com.obdaro.android.mln.ads.networks.dfp.stream

import android.content.Context
import android.view.View
import com.obdaro.android.mln.ads.networks.AdCellData

/** A Google Ad Manager display (banner) ad across a stream. */
class DfpAdStreamDisplayData(render: (Context) -> View) : AdCellData(true, render)
