/*
 * One header bidder's settings from the ad configuration, keyed by id.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.HeaderNetworkType

data class HeaderNetworkConfig(
    val id: String,
    val type: HeaderNetworkType,
    val appKey: String,
    val slotUuid: String
)
