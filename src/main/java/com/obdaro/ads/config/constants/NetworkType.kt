package com.obdaro.ads.config.constants

/**
 * Identifies which SDK we are working with
 */
enum class NetworkType {
    /**
     * valueOf expects these exact upper-case names; no other spelling is accepted.
     */
    DFP,
    MLN,
    FACEBOOK,
    VAST,
    NATIVO,
    TABOOLA
}
