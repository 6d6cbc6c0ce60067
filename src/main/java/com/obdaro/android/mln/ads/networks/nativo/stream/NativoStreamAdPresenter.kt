/*
 * Presents Nativo cells through one static factory for full-span cells, which takes them all
 * because every Nativo cell is made full span.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import com.obdaro.android.mln.ads.networks.AdCellPresenter
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData

class NativoStreamAdPresenter(data: NativoStreamData) : AdCellPresenter<NativoStreamData>(data) {
    companion object {
        @JvmField
        val FACTORY = AdCellPresenter.Factory<NativoStreamData, NativoStreamAdPresenter>(true, ::NativoStreamAdPresenter)
    }
}
