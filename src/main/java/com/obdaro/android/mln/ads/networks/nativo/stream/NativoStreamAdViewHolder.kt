/*
 * Makes full-span, padded holders for Nativo ads; the static factory's flag decides for every
 * holder it makes whether the background is gray.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

class NativoStreamAdViewHolder(parent: ViewGroup, gray: Boolean) : AdCellViewHolder(parent, true, gray) {
    companion object {
        @JvmStatic
        fun factory(shouldGray: Boolean) = StreamAdapter.ViewHolderFactory<NativoStreamAdViewHolder> { NativoStreamAdViewHolder(it, shouldGray) }
    }
}
