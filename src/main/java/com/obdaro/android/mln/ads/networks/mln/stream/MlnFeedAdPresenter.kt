/*
 * Presents house-ad Feed cells; the shared factory takes every one, since all house-ad cells are
 * full span.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.AdCellPresenter

class MlnFeedAdPresenter(data: MlnStreamData.Feed) : AdCellPresenter<MlnStreamData.Feed>(data) {
    object FACTORY : AdCellPresenter.Factory<MlnStreamData.Feed, MlnFeedAdPresenter>(true, ::MlnFeedAdPresenter)
}
