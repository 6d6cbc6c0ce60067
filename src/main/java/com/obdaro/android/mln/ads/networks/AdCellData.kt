package com.obdaro.android.mln.ads.networks

import android.content.Context
import android.view.View
import com.newscycle.android.mln.streams.adapter.StreamData

/** An ad in a stream, as a grid tile or across the stream; its view is made for the screen showing it. */
open class AdCellData(val fullSpan: Boolean, private val render: (Context) -> View) : StreamData() {
    /**
     * Called on every attach, so each bind gets a fresh view.
     */
    fun createView(context: Context): View = render(context)

    /** Called the first time the cell is shown; the networks' SDKs count their own impressions. */
    open fun onImpression() {}
}
