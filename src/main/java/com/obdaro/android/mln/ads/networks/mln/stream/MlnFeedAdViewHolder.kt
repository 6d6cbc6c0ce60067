/*
 * Makes full-span, padded holders for house-ad feed cells; a Factory is made per gray setting and
 * passes it to every holder it creates.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.view.ViewGroup
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.ads.networks.AdCellViewHolder

class MlnFeedAdViewHolder(parent: ViewGroup, gray: Boolean) : AdCellViewHolder(parent, true, gray) {
    class Factory(private val shouldGray: Boolean) : StreamAdapter.ViewHolderFactory<MlnFeedAdViewHolder> {
        override fun createViewHolder(parent: ViewGroup) = MlnFeedAdViewHolder(parent, shouldGray)
    }
}
