/*
 * Builds the ad module during app loading as a one-item Observable of LoadingResult. It pairs the
 * elapsed app start time with an ad configuration. On the main thread it then creates an AdManager
 * with one factory per network type and wraps the resulting AdModule in an applier that hands it
 * to AppLoadingActivity. When no host is configured, or ads are disabled in advanced settings, an
 * error configuration is used so that the stream still emits a result.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.dfp.DfpAdNetwork
import com.obdaro.android.mln.ads.mediation.facebook.FacebookAdNetwork
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.mln.ads.mediation.taboola.TaboolaAdNetwork
import com.obdaro.android.mln.ads.mediation.vast.VastAdNetwork
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.tester.AdvancedSettingsFragment
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.mlndata.content.SettingRetriever
import com.newscycle.android.mln.kotlin.extensions.CheckedWeakRef
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func2
import timber.log.Timber

object AdModuleLoader {


    @JvmStatic
    fun loader(context: Context, settings: SettingRetriever): Observable<LoadingResult> {
        val network = MobileLocalNews.getNetworkService()
        val appId = MobileLocalNews.getAppId()
        // Single.just takes the value now, so the start time is measured when loader() is called,
        // not when the stream is subscribed.
        val appStartTimeSingle = Single.just(AppLoadingActivity.getElapsedMs())
        var host = settings.getSettingForKey("AD_CONFIG_HOST").orNull()
        // A present host is dropped only when the advanced settings say ads are disabled.
        host = if (host != null && AdvancedSettingsFragment.shouldDisableAds(MobileLocalNews.getSharedPreferences(context)))
            null
        else
            host
        // A null host falls back to an error configuration wrapped in Single.just. The failure
        // then travels inside the config rather than as a stream error, and zip still receives a
        // value.
        val configSingle = host?.let {
            AdConfiguration.create(network, it, appId)
        } ?: Single.just(
                AdConfiguration.createErrorConfig(Throwable("Empty ad config (no host found or disabled in dev settings"))
        )
        // Weakly held context passed to the A9 and Facebook factories.
        val contextRef by CheckedWeakRef(context)


        // zip waits for both singles, and an error from either ends the stream.
        return Single.zip(appStartTimeSingle, configSingle, Func2<Long, AdConfiguration, StartAndConfig> { start, config -> StartAndConfig(start, config) })
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    val config = it.config
                    val manager = AdManager.create(config) {
                        headerFactories[HeaderNetworkType.A9] = A9HeaderNetwork.Factory(contextRef)
                        networkFactories[NetworkType.MLN] = MlnAdNetwork.Factory(network)
                        networkFactories[NetworkType.DFP] = DfpAdNetwork.Factory(settings)
                        // The Facebook factory is registered only when Play services are
                        // available; otherwise that network type has no factory.
                        if (PlayServicesUtils.isGooglePlayServicesAvailable(context)) {
                            networkFactories[NetworkType.FACEBOOK] = FacebookAdNetwork.Factory(contextRef)
                        } else {
                            Timber.e("Not initializing facebook")
                        }
                        networkFactories[NetworkType.NATIVO] = NativoAdNetwork.Factory(context)
                        networkFactories[NetworkType.VAST] = VastAdNetwork.Factory()
                        networkFactories[NetworkType.TABOOLA] = TaboolaAdNetwork.FACTORY
                    }

                    val module = AdModule(config, manager)

                    // The result is tagged with this object's simple class name and the start
                    // time. The module is applied only when the activity calls the applier.
                    LoadingResult(AdModuleLoader::class.java.simpleName, it.startMs, object : LoadingResult.Applier {
                        override fun applyLoadingResult(activity: AppLoadingActivity) {
                            activity.applyAdModule(module)
                        }

                    })
                }
                .toObservable()
    }

    /**
     * Carries the zipped start time and config into map.
     */
    internal data class StartAndConfig(val startMs: Long, val config: AdConfiguration)

}
