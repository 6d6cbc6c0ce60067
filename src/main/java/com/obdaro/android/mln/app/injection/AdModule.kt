/*
 * Holds the ad configuration, the ad manager and the latest app-open and front-page ads, which are
 * written only through AdUpdater.apply. The app-open ad is handed out once, while the front-page
 * ad stays readable.
 */
package com.obdaro.android.mln.app.injection

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdResponse

class AdModule(val config: AdConfiguration, val manager : AdManager) {

    private var appOpenNativeAd: AdResponse.AppOpen? = null

    var frontPageNativeAd: AdResponse.Stream? = null
        private set

    /**
     * A second call returns null until an updater stores a new app-open ad.
     */
    fun consumeAppOpen(): AdResponse.AppOpen? = appOpenNativeAd.also { appOpenNativeAd = null }

    sealed class AdUpdater {
        fun apply(adModule: AdModule) {
            when (this) {
                is AppOpen -> adModule.appOpenNativeAd = ad
                is FrontPage -> adModule.frontPageNativeAd = ad
                else -> {
                }
            }
        }

        class FrontPage(val ad: AdResponse.Stream) : AdUpdater()
        class AppOpen(val ad: AdResponse.AppOpen) : AdUpdater()
        /**
         * EMPTY falls to the else branch, so applying it changes nothing.
         */
        object EMPTY : AdUpdater()
    }
}
