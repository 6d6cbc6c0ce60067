/*
 * Presents Ad Manager display cells; these are always full span, so only a factory made with true
 * ever takes them.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import com.obdaro.android.mln.ads.networks.AdCellPresenter

class DfpStreamDisplayAdPresenter(data: DfpAdStreamDisplayData) : AdCellPresenter<DfpAdStreamDisplayData>(data) {
    class Factory(fullSpan: Boolean) :
            AdCellPresenter.Factory<DfpAdStreamDisplayData, DfpStreamDisplayAdPresenter>(fullSpan, ::DfpStreamDisplayAdPresenter)
}
