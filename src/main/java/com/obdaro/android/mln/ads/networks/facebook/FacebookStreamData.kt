package com.obdaro.android.mln.ads.networks.facebook

import android.content.Context
import android.view.View
import com.obdaro.android.mln.ads.networks.AdCellData

/** A Facebook Audience Network native ad in a stream: a grid tile or across the stream. */
class FacebookStreamData(fullSpan: Boolean, render: (Context) -> View) : AdCellData(fullSpan, render)
