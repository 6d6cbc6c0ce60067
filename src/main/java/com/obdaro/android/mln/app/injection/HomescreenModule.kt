/*
 * Builds the home screen module during app loading from the FRONT_PAGE_STYLE setting. An absent
 * setting leaves the style null. As with the compliance loader, the work runs on subscription, and
 * the result's applier installs the module on the loading activity.
 */
package com.obdaro.android.mln.app.injection

import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.mlndata.content.SettingRetriever
import rx.Observable

/** What the home screen is built with: its front-page style (setting FRONT_PAGE_STYLE). */
class HomescreenModule(val frontPageStyle: String?) {

    object Loader {
        @JvmStatic
        fun load(settings: SettingRetriever): Observable<LoadingResult> = Observable.fromCallable {
            val module = HomescreenModule(settings.getSettingForKey("FRONT_PAGE_STYLE").orNull())
            LoadingResult(HomescreenModule::class.java.simpleName, AppLoadingActivity.getElapsedMs(), object : LoadingResult.Applier {
                override fun applyLoadingResult(activity: AppLoadingActivity) {
                    activity.applyHomescreenModule(module)
                }
            })
        }
    }
}
