/*
 * Builds the compliance module while the app loads. The CCPA configuration is parsed from a
 * setting, and the notice is marked to show only when that configuration is live and the user has
 * not seen it. The work runs when the returned Observable is subscribed. The result reaches the
 * loading activity through an applier that installs the module.
 */
package com.obdaro.android.mln.app.injection

import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.util.OkUtil
import rx.Observable

/**
 * Privacy compliance: the CCPA configuration (setting CCPA_CONFIG, JSON; absent means not live) and
 * whether its notice is still to be shown to this user.
 */
class ComplianceModule(val ccpaConfig: CcpaConfiguration, var showCcpaNotice: Boolean) {

    object Loader {
        @JvmStatic
        fun load(settings: SettingRetriever, hasShownCcpa: Boolean): Observable<LoadingResult> = Observable.fromCallable {
            // A missing setting parses as an empty JSON object, so a configuration is still built,
            // with no fields set from JSON.
            val config = OkUtil.gson().fromJson(settings.getSetting("CCPA_CONFIG") ?: "{}", CcpaConfiguration::class.java)
            // For example, live and not yet shown gives true; live and already shown, or not live,
            // gives false.
            val module = ComplianceModule(config, config.isLive && !hasShownCcpa)
            LoadingResult(ComplianceModule::class.java.simpleName, AppLoadingActivity.getElapsedMs(), object : LoadingResult.Applier {
                override fun applyLoadingResult(activity: AppLoadingActivity) {
                    activity.applyComplianceModule(module)
                }
            })
        }
    }
}
