/*
 * Presents Ad Manager box cells; each factory takes only cells whose full-span flag equals its
 * own.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import com.obdaro.android.mln.ads.networks.AdCellPresenter

class DfpBoxAdPresenter(data: DfpAdStreamData) : AdCellPresenter<DfpAdStreamData>(data) {
    class Factory(fullSpan: Boolean) : AdCellPresenter.Factory<DfpAdStreamData, DfpBoxAdPresenter>(fullSpan, ::DfpBoxAdPresenter)
}
