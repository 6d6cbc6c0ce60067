package com.obdaro.ads.config

/**
 * The networks to try for one placement, in order.
 */
data class PlacementConfig(val networks: List<AdNetworkConfig>) {
    companion object {
        /**
         * A placement with no networks; requesting it completes with no ad.
         */
        @JvmField val NONE = PlacementConfig(emptyList())
    }
}
