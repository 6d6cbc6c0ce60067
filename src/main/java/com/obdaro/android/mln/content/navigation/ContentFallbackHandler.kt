package com.obdaro.android.mln.content.navigation

import android.content.Intent

/** Carries the web address to show instead when the content an intent opens cannot be shown. */
object ContentFallbackHandler {
    const val EXTRA_FALLBACK_URL = "ContentFallbackHandler.EXTRA_FALLBACK_URL"

    /**
     * Returns the same intent, so calls can be chained. A null url is stored as a null extra.
     */
    @JvmStatic
    fun addFallback(intent: Intent, fallbackUrl: String?): Intent = intent.putExtra(EXTRA_FALLBACK_URL, fallbackUrl)
}
