package com.obdaro.ads.config

/**
 * A configuration entry that was skipped (key is its path, e.g. "frontPage/stream"), or with
 * ERROR_CONFIG the whole configuration.
 */
data class ParseIssue(
    val reason: Reason,
    val phase: Phase,
    val key: String? = null,
    val throwable: Throwable
) {
    /**
     * BAD_ENTRY skips one entry; ERROR_CONFIG covers the whole configuration.
     */
    enum class Reason { ERROR_CONFIG, BAD_ENTRY }

    /**
     * After Init, the phases follow the order the sections are parsed in.
     */
    enum class Phase { Init, HeaderNetworks, AdNetworks, Placements }
}
