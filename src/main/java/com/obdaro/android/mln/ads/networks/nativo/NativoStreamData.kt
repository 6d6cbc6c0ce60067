package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.view.View
import com.obdaro.android.mln.ads.networks.AdCellData

/** A Nativo sponsored-content ad across a stream. */
class NativoStreamData(render: (Context) -> View) : AdCellData(true, render)
