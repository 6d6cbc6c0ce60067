package com.obdaro.android.mln.ads.networks.dfp.stream

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

/** A home-screen box ad, as a tile of the grid or across it. */
class DfpBoxAdViewHolder(parent: ViewGroup, fullSpan: Boolean) : AdCellViewHolder(parent, fullSpan, false) {
    /**
     * The two factories differ only in span; neither holder is gray.
     */
    companion object {
        @JvmField
        val TILE_FACTORY = StreamAdapter.ViewHolderFactory<DfpBoxAdViewHolder> { DfpBoxAdViewHolder(it, false) }

        @JvmField
        val FULL_SPAN_FACTORY = StreamAdapter.ViewHolderFactory<DfpBoxAdViewHolder> { DfpBoxAdViewHolder(it, true) }
    }
}
