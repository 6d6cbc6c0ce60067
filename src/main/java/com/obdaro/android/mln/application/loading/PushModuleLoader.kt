/*
 * Creates the push module during app loading, as a deferred Observable of LoadingResult. create
 * wraps an instance in Observable.defer, so call runs once per subscription. The context is held
 * weakly and must still be reachable when subscribed.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.newscycle.android.mln.kotlin.extensions.WeakRef
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.functions.Func0

class PushModuleLoader(context: Context,
                       private val settings: SettingRetriever,
                       private val warden: ContentWarden) : Func0<Observable<LoadingResult>> {

    /**
     * Becomes null once the context is collected.
     */
    private var context: Context? by WeakRef(context)


    override fun call(): Observable<LoadingResult> {
        // Measured at subscription time, because call runs inside defer.
        val startTime = AppLoadingActivity.getElapsedMs()
        // Thrown inside defer, so the subscriber receives it through onError.
        val context = context ?: throw IllegalStateException("Context must be available to create push manager")
        val network = MobileLocalNews.getNetworkService()
        // In test mode the build's APP_ID replaces the runtime app id.
        val appId = MobileLocalNews.getAppId().let { if (BuildConfig.TEST_MODE) BuildConfig.APP_ID else it }
        return PushModule.create(context, appId, network, settings, warden).map { module ->
            LoadingResult(TAG, startTime, object : LoadingResult.Applier {
                override fun applyLoadingResult(activity: AppLoadingActivity) {
                    activity.applyPushModule(module)
                }
            })
        }
    }


    companion object {
        @JvmField
        val TAG: String = PushModuleLoader::class.java.simpleName

        @JvmStatic
        fun create(context: Context, settings: SettingRetriever, warden:ContentWarden): Observable<LoadingResult> {
            // Defers building the module until subscription.
            return Observable.defer(PushModuleLoader(context, settings, warden))
        }
    }
}
