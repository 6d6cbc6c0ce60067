/*
 * Makes full-span, padded holders for Audience Network stream ads; the factory's flag decides for
 * every holder it makes whether the background is gray.
 */
package com.obdaro.android.mln.ads.networks.facebook

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

class FacebookStreamAdViewHolder(parent: ViewGroup, gray: Boolean) : AdCellViewHolder(parent, true, gray) {
    companion object {
        @JvmStatic
        fun factory(shouldGray: Boolean) = StreamAdapter.ViewHolderFactory<FacebookStreamAdViewHolder> { FacebookStreamAdViewHolder(it, shouldGray) }
    }
}
