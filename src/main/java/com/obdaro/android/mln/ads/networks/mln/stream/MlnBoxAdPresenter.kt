/*
 * Presents house-ad Box cells; the single shared factory takes them all, since every house-ad cell
 * is full span.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.AdCellPresenter

class MlnBoxAdPresenter(data: MlnStreamData.Box) : AdCellPresenter<MlnStreamData.Box>(data) {
    object FACTORY : AdCellPresenter.Factory<MlnStreamData.Box, MlnBoxAdPresenter>(true, ::MlnBoxAdPresenter)
}
