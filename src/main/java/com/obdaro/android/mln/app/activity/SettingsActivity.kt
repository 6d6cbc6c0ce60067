/*
 * Shows one of two settings screens in a single activity, chosen by the SettingType carried in the
 * launch intent: the user settings fragment for APP and the tester's advanced settings for
 * TEST_APP. The companion builds those intents, and onCreate reads the same extra key back, so the
 * type reaches the screen only through that intent. The presenter is built from the application's
 * modules the first time it is read. The settings fragment calls back here to open the system
 * notification settings.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.obdaro.android.mln.app.fragment.SettingsFragment
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.tester.AdvancedSettingsFragment

/** Hosts the user settings (APP) or the tester's advanced settings (TEST_APP). */
class SettingsActivity : MLNBaseActivity(), SettingsFragment.Callbacks {

    enum class SettingType { APP, TEST_APP }

    override val settingsPresenter: SettingsPresenter by lazy {
        SettingsPresenter(MobileLocalNews.getSettingRetriever(), MobileLocalNews.getPushModule(),
                MobileLocalNews.getWeatherModule(), MobileLocalNews.getComplianceModule(),
                MLNSession.getExistingInstance(this).inDebugMode())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the base setup has already marked this screen as expiring or finishing, nothing is
        // built.
        if (isExpiring || isFinishing) return
        // A missing or other extra compares unequal to TEST_APP. An intent without the type, or
        // one from getLaunchIntent, therefore shows the user settings.
        val testApp = intent.getSerializableExtra(EXTRA_TYPE) == SettingType.TEST_APP
        title = if (testApp) "Developer settings" else "Settings"
        // After recreation the fragment manager restores the fragment it already holds. Adding one
        // only on a fresh start keeps a single copy in the content view.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content,
                            if (testApp) AdvancedSettingsFragment() else SettingsFragment.newInstance(),
                            SettingsFragment.TAG)
                    .commit()
        }
    }

    override fun openNotificationSettings() {
        // The per-app notification settings screen exists from Android O onward. On older versions
        // this callback does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
    }

    companion object {
        private const val EXTRA_TYPE = "SettingsActivity.TYPE"

        fun getLaunchIntent(context: Context): Intent = settingsIntent(context, SettingType.APP)

        fun settingsIntent(context: Context, type: SettingType): Intent =
                Intent(context, SettingsActivity::class.java).putExtra(EXTRA_TYPE, type)
    }
}
