package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.mediation.mln.HouseAd
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.mln.ads.networks.AdCellData

/** A house ad in a stream: a box on the home screen, a feed cell in the other streams. */
sealed class MlnStreamData(val ad: HouseAd, val network: MlnAdNetwork) : AdCellData(true, { network.createView(it, ad) }) {
    // Reports to the house server's impression URL; the presenter calls it once per cell.
    override fun onImpression() = network.impression(ad)

    class Box(ad: HouseAd, network: MlnAdNetwork) : MlnStreamData(ad, network)

    class Feed(ad: HouseAd, network: MlnAdNetwork) : MlnStreamData(ad, network)
}
