/*
 * Makes full-span, padded holders for Ad Manager stream ads; the factory's flag decides for every
 * holder it makes whether the background is gray.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

class DfpStreamAdViewHolder(parent: ViewGroup, gray: Boolean) : AdCellViewHolder(parent, true, gray) {
    companion object {
        @JvmStatic
        fun factory(shouldGray: Boolean) = StreamAdapter.ViewHolderFactory<DfpStreamAdViewHolder> { DfpStreamAdViewHolder(it, shouldGray) }
    }
}
