package com.obdaro.android.mln.ads.networks.dfp.stream

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

/** A display ad across a stream; in the home-screen form it sits flush between the tiles, unpadded. */
class DfpStreamDisplayAdViewHolder(parent: ViewGroup, gray: Boolean, homeScreenForm: Boolean) :
        AdCellViewHolder(parent, true, gray, !homeScreenForm) {
    companion object {
        @JvmStatic
        fun factory(shouldGray: Boolean, homeScreenForm: Boolean) = StreamAdapter.ViewHolderFactory<DfpStreamDisplayAdViewHolder> {
            // homeScreenForm is inverted into padded: true drops the 8 dp padding.
            DfpStreamDisplayAdViewHolder(it, shouldGray, homeScreenForm)
        }
    }
}
