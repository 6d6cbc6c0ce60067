/*
 * Works out which parts of the settings screen to show or hide and pushes those choices onto a
 * SettingsView. Values taken from settings and modules at construction stay fixed for the
 * presenter's lifetime. attachView must run first and does the full setup. After that, the setters
 * reach the view only while it is attached and still reachable; after detachView they do nothing.
 * setWeatherUnits writes into the weather state object it shares with the weather module, so a
 * unit change persists even with no view attached.
 */
package com.obdaro.android.mln.app.presenter

import android.os.Build
import com.obdaro.android.mln.app.injection.ComplianceModule
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Strings
import com.newscycle.android.mln.kotlin.extensions.WeakRef

class SettingsPresenter(settings: SettingRetriever,
                        private val pushModule: PushModule,
                        private val weatherModule: WeatherModule,
                        private val complianceModule: ComplianceModule,
                        private var inDebugMode: Boolean) {


    /**
     * Read once at construction, so the weather preference stays shown or hidden even if content
     * arrives later.
     */
    private val isWeatherPresent: Boolean = weatherModule.isWeatherContentPresent
    /**
     * The state is read once here, so later unit changes write to this same object.
     */
    private var weatherState: CurrentWeatherState = weatherModule.state
    /**
     * Held weakly so the presenter does not keep the screen alive. It becomes null after
     * detachView or after collection, which turns every later view call into a no-op.
     */
    private var viewRef: SettingsView? by WeakRef<SettingsView>(null)
    private val canCustomize = PushModule.canCustomizeAlerts(pushModule, weatherModule)
    private val shouldHideContactSupport = Strings.isNullOrEmpty(
            settings.getSettingForKey("SUPPORT_EMAIL").orNull())
    /**
     * The setting text is parsed as a boolean and defaults to false when the key is absent.
     */
    private val shouldHideDoAppBranding = settings.getSettingForKey("HIDE_DOAPP_BRANDING",
            RxDataUtils.STRING_AS_BOOLEAN).or(false)

    /**
     * True only when the app supports push and the push manager currently reports push as enabled.
     */
    private fun shouldEnablePushOptions() :Boolean = pushModule.doesAppSupportPush() && pushModule.pushManager.isPushEnabled

    fun setPushEnabled(shouldEnable: Boolean) {
        viewRef?.setPushEnabled(shouldEnable)
        // The options state comes from the push manager rather than from shouldEnable. For
        // example, setPushEnabled(true) before the manager is enabled leaves the options disabled.
        viewRef?.setPushOptionsEnabled(shouldEnablePushOptions())
    }

    fun attachView(view: SettingsPresenter.SettingsView) {
        viewRef = view
        // Push preferences are shown only when a push token exists and either push or weather
        // alerts are allowed; otherwise the whole preference is hidden.
        if (pushModule.fcmPushToken.isPresent
                && (pushModule.canPush || weatherModule.isWeatherAlertsEnabled)) {
            val pushEnabled = pushModule.pushManager.isPushEnabled
            view.setPushEnabled(pushEnabled)
            view.setPushOptionsEnabled(pushEnabled)

            // On API 26 and above, sound/vibrate and the push switch are hidden; below that, the
            // push settings entry is hidden instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // These settings have been replaced by the default notification channel on android 8
                view.hideSoundVibrate()
                view.hidePushSwitch()
            } else {
                view.hidePushSettings()
            }
            if (!canCustomize) {
                view.hideTopics()
            }
        } else {
            view.hidePushPreference()
        }
        if (!isWeatherPresent) {
            view.hideWeatherPreference()
        }

        // Units come from the shared state, so the screen shows whatever an earlier
        // setWeatherUnits call stored.
        val temperatureUnit = weatherState.temperatureUnit
        view.updateSelectedUnits(temperatureUnit)
        view.hideDoAppBranding(shouldHideDoAppBranding)

        view.setDebugMode(inDebugMode)

        view.configureCcpa(complianceModule.ccpaConfig)
    }

    fun detachView() {
        viewRef = null
    }

    fun setWeatherUnits(units: WeatherService.Units) {
        // The state is written before the view is touched, so the choice is kept even when no view
        // is attached.
        weatherState.temperatureUnit = units
        viewRef?.updateSelectedUnits(units)
    }

    fun setAutoPlay(autoPlayValue: String) {
        viewRef?.updateAutoPlay(autoPlayValue)
    }

    fun setDebugMode(shouldEnableDebug: Boolean) {
        // The view is notified only on an actual change; repeating the current value makes no
        // call.
        if(inDebugMode != shouldEnableDebug) {
            inDebugMode = shouldEnableDebug
            viewRef?.setDebugMode(inDebugMode)
        }
    }

    interface SettingsView {
        fun setPushEnabled(shouldEnable: Boolean)
        fun hidePushPreference()
        fun hidePushSwitch()
        fun hideWeatherPreference()
        fun updateAutoPlay(autoPlayValue: String)
        fun updateSelectedUnits(units: WeatherService.Units)
        fun setPushOptionsEnabled(shouldEnable: Boolean)
        fun hideTopics()
        fun hideSoundVibrate()
        fun hidePushSettings()
        fun hideDoAppBranding(shouldHide: Boolean)
        fun setDebugMode(shouldShow :Boolean)
        fun configureCcpa(config: CcpaConfiguration)
    }

}
