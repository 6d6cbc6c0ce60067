package com.obdaro.ads.config.constants

/**
 * Header bidding SDKs; valueOf expects the exact upper-case names.
 */
enum class HeaderNetworkType {
    /**
     * Matched exactly against each header network's type field; renaming it drops entries using
     * the old name.
     */
    A9
}
