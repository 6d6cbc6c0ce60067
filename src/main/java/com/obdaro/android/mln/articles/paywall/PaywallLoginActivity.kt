/*
 * The paywall comes from the current session and is read in onCreate. showState works out which
 * controls are visible from the signed-in state and the service type; it runs at start, after a
 * successful sign-in and after sign-out. Sign-in calls the service on an I/O thread and returns to
 * the main thread to show the message. The subscription is kept so onDestroy can cancel it.
 */
package com.obdaro.android.mln.articles.paywall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.paywall.Paywall
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.auth.BasicAuthenticationService
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Signs in to the session paywall's service with a username and password and shows the result;
 * a signed-in user can sign out. A service without a sign-in shows no form.
 */
class PaywallLoginActivity : MLNBaseActivity() {

    /**
     * Assigned only after the expiring check, so it stays unset on an activity that finishes
     * early, and showState must not run before it is assigned.
     */
    private lateinit var paywall: Paywall
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class has already redirected to loading, or the activity is finishing, so no
        // views are set up.
        if (isExpiring || isFinishing) return
        setContentView(R.layout.paywall_login)
        setTitle(R.string.paywall_sign_in)
        paywall = MLNSession.getExistingInstance(this).paywall
        val result = findViewById<TextView>(R.id.paywall_result)
        // showState keeps this button visible only for a BasicAuthenticationService, and the cast
        // inside relies on that.
        findViewById<View>(R.id.paywall_sign_in).setOnClickListener { button ->
            val service = paywall.authenticationService as BasicAuthenticationService
            val username = findViewById<EditText>(R.id.paywall_username).text.toString()
            val password = findViewById<EditText>(R.id.paywall_password).text.toString()
            // Disabled until the result arrives, so a second click cannot start a parallel sign-in
            // or replace the subscription.
            button.isEnabled = false
            result.setText(R.string.paywall_signing_in)
            subscription = Observable.fromCallable { service.authorize(username, password) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { authorization ->
                    button.isEnabled = true
                    // The service's message is shown whatever the status; only an authorized
                    // result changes which controls are visible.
                    result.text = authorization.message
                    if (authorization.status == PaywallAuthorization.Status.AUTHORIZED) showState()
                }
        }
        findViewById<View>(R.id.paywall_logout).setOnClickListener {
            paywall.logout()
            result.setText(R.string.paywall_signed_out)
            showState()
        }
        showState()
    }

    /** The form while nobody is signed in and the service has a sign-in; sign-out while signed in. */
    private fun showState() {
        // Signed in shows only sign-out. Signed out with a basic service shows only the form and
        // leaves the result text as it was. Any other service shows neither, along with the
        // no-sign-in text.
        val signedIn = paywall.isActiveUserAuthorized
        val form = !signedIn && paywall.authenticationService is BasicAuthenticationService
        for (id in intArrayOf(R.id.paywall_username, R.id.paywall_password, R.id.paywall_sign_in)) {
            findViewById<View>(id).visibility = if (form) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.paywall_logout).visibility = if (signedIn) View.VISIBLE else View.GONE
        when {
            signedIn -> findViewById<TextView>(R.id.paywall_result).setText(R.string.paywall_signed_in)
            !form -> findViewById<TextView>(R.id.paywall_result).setText(R.string.paywall_no_sign_in)
        }
    }

    override fun onDestroy() {
        // Cancels a pending sign-in, so its callback cannot touch the views after the activity is
        // gone.
        subscription?.unsubscribe()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, PaywallLoginActivity::class.java)
    }
}
