/*
 * Presents Audience Network cells; each factory takes only cells whose full-span flag equals its
 * own, tiles or across.
 */
package com.obdaro.android.mln.ads.networks.facebook

import com.obdaro.android.mln.ads.networks.AdCellPresenter

class FacebookStreamAdPresenter(data: FacebookStreamData) : AdCellPresenter<FacebookStreamData>(data) {
    class Factory(fullSpan: Boolean) :
            AdCellPresenter.Factory<FacebookStreamData, FacebookStreamAdPresenter>(fullSpan, ::FacebookStreamAdPresenter)
}
