/*
 * Makes the holder for house-ad boxes: across the stream, padded top and bottom, never gray, from
 * one shared factory object.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

class MlnBoxAdViewHolder(parent: ViewGroup) : AdCellViewHolder(parent, true, false) {
    object FACTORY : StreamAdapter.ViewHolderFactory<MlnBoxAdViewHolder> {
        override fun createViewHolder(parent: ViewGroup) = MlnBoxAdViewHolder(parent)
    }
}
