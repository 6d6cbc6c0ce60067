/*
 * Builds one of two pages from the extras that newIntent writes. The policy page is a WebView
 * loading the given URL. Otherwise the page shows a summary and a switch bound to the stored CCPA
 * can-track flag. The switch represents the opt-out, so checked means tracking is off, and each
 * toggle writes the inverse back at once. The up arrow appears only when the caller passed
 * fromSettings, and pressing it just finishes the activity.
 */
package com.obdaro.android.mln.settings.ccpa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence

/**
 * CCPA pages: CONTROLS is the "do not sell" opt-out (stored as Persistence's CCPA can-track flag),
 * POLICY shows the privacy policy page. Opened from settings, the action bar offers up.
 */
class CcpaActivity : MLNBaseActivity() {

    enum class CcpaPage { CONTROLS, POLICY }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before reading the intent or building views when the base activity reports it is
        // expiring or finishing.
        if (isExpiring || isFinishing) return
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_FROM_SETTINGS, false))
        // Any page extra other than POLICY, including a missing one, falls through to the controls
        // page.
        if (intent.getSerializableExtra(EXTRA_PAGE) == CcpaPage.POLICY) {
            title = "Privacy Policy"
            // With no URL extra nothing is loaded and the WebView stays blank.
            setContentView(WebView(this).apply { intent.getStringExtra(EXTRA_URL)?.let { loadUrl(it) } })
        } else {
            val ccpaText = MobileLocalNews.getComplianceModule().ccpaConfig.settingsText
            val prefs = MobileLocalNews.getSharedPreferences(this)
            val padding = (16 * resources.displayMetrics.density).toInt()
            title = ccpaText.controlSettingText
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(TextView(context).apply { text = ccpaText.controlSummary })
                addView(Switch(context).apply {
                    text = ccpaText.controlSettingText
                    // Inverted: a stored can-track of true shows the switch unchecked, and
                    // checking it stores false.
                    isChecked = !Persistence.getCcpaCanTrack(prefs, context)
                    setOnCheckedChangeListener { _, optOut -> Persistence.setCcpaCanTrack(prefs, context, !optOut) }
                })
            })
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_PAGE = "CcpaActivity.PAGE"
        private const val EXTRA_FROM_SETTINGS = "CcpaActivity.FROM_SETTINGS"
        private const val EXTRA_URL = "CcpaActivity.URL"

        fun newIntent(context: Context, page: CcpaPage, fromSettings: Boolean, policyUrl: String? = null): Intent =
                Intent(context, CcpaActivity::class.java)
                        .putExtra(EXTRA_PAGE, page)
                        .putExtra(EXTRA_FROM_SETTINGS, fromSettings)
                        .putExtra(EXTRA_URL, policyUrl)
    }
}
