/*
 * Lets a tester enter credentials, lists the apps those credentials may run in an embedded
 * selection fragment, and starts loading the picked app. Each sign-in builds a new
 * AppSelectionFragment from the current field contents. That fragment calls back through the Host
 * methods for its login interactor and to report the choice. On a choice, the fields are saved to
 * the shared preferences under the two companion keys and the app id is set. Control then passes
 * to the loading screen, with the home screen as the next step, and this activity finishes.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Optional
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.AppSelectionFragment
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.loading.AppLoadingActivity

/**
 * A tester signs in and picks the app to run, which then loads. It needs no loaded app, so it is no
 * MLNBaseActivity. The credentials an app was picked with are kept for next time.
 */
class TesterLoginActivity : AppCompatActivity(), AppSelectionFragment.Host {
    private lateinit var user: EditText
    private lateinit var password: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tester_login)
        user = findViewById(R.id.tester_user)
        password = findViewById(R.id.tester_password)
        val prefs = MobileLocalNews.getSharedPreferences(this)
        if (savedInstanceState == null) {
            // Only a fresh start fills the fields from the saved credentials, so recreation does
            // not overwrite what was typed. A missing key gives null, which leaves the field
            // empty.
            user.setText(getCachedUser(prefs).orNull())
            password.setText(getCachedPassword(prefs).orNull())
        }
        findViewById<View>(R.id.tester_sign_in).setOnClickListener {
            // Each press replaces the list already shown, so signing in again with other
            // credentials asks afresh instead of stacking lists.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.tester_apps, AppSelectionFragment.newFragment(false, user.text.toString(), password.text.toString()))
                    .commit()
        }
    }

    override fun getLoginInteractor(): AppListLoginInteractor = AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService())

    /**
     * No search is shown on this screen, so there is nothing to remove.
     */
    override fun removeSearch() {}

    override fun onAppSelected(appId: String) {
        // The credentials are saved only once an app is picked, so a failed sign-in never replaces
        // the saved pair. apply writes them without blocking.
        MobileLocalNews.getSharedPreferences(this).edit()
                .putString(PREFS_USER, user.text.toString())
                .putString(PREFS_PASSWORD, password.text.toString())
                .apply()
        MobileLocalNews.getInstance(this).setAppId(appId)
        startActivity(AppLoadingActivity.newIntent(this, HomeScreenActivity.newIntent(this)))
        // Finishing takes the login off the back stack, so going back from the loaded app does not
        // return here.
        finish()
    }

    companion object {
        private const val PREFS_USER = "TesterLoginActivity.USER"
        private const val PREFS_PASSWORD = "TesterLoginActivity.PASSWORD"

        @JvmStatic
        fun newIntent(context: Context) = Intent(context, TesterLoginActivity::class.java)

        @JvmStatic
        fun getCachedUser(prefs: SharedPreferences): Optional<String> = Optional.fromNullable(prefs.getString(PREFS_USER, null))

        @JvmStatic
        fun getCachedPassword(prefs: SharedPreferences): Optional<String> = Optional.fromNullable(prefs.getString(PREFS_PASSWORD, null))
    }
}
