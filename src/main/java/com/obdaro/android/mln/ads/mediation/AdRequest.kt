package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId

/** What a network is asked for; bid holds the header network's keys, if it bid. */
data class AdRequest(
        val contextId: ContextId,
        val placementId: PlacementId,
        val targeting: AdTargeting,
        val bid: Map<String, String> = emptyMap()
)
