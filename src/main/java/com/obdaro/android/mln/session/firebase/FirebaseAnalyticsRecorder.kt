/*
 * Turns app session events and activity lifecycle calls into Firebase Analytics screen names,
 * events and user properties. Setup runs from both attach and startSession, and it stores the
 * FirebaseAnalytics instance and app name that every later call needs. Lifecycle callbacks track
 * the current activity, which is used only when setting screen names. onEvent maps each known
 * FirebaseEvents type to an event name, and logEvent then builds a Bundle that always carries the
 * app name. Events that arrive before setup are dropped without notice, and unknown event types
 * are only logged.
 */
package com.obdaro.android.mln.session.firebase

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.session.ReadableSessionInfo
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.google.firebase.analytics.FirebaseAnalytics
import com.newscycle.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

/**
 * Every override calls the BaseEventRecorder version first, and then does its own Firebase work.
 */
class FirebaseAnalyticsRecorder : BaseEventRecorder() {

    companion object {
        private const val APP_NAME = "app_name"
        private const val APP_ID = "app_id"
        private const val OPEN_TO = "open_to"
        private const val PAYWALL = "paywall"
        private const val PAYWALL_STATUS = "paywall_status"
        private const val LEAVE_GROUP = "leave_group"
        private const val SCROLL_CONTENT = "scroll_content"
        private const val SCROLL_DISTANCE = "scroll_distance"
    }

    private var currentActivity: Activity? by WeakRef()
    /**
     * Both fields stay null until setup runs, and logEvent and logScreen return early while either
     * one they read is null.
     */
    private var firebase: FirebaseAnalytics? = null
    private var appName: String? = null

    override fun attach(context: Context, appName: String, appVersion: String) {
        super.attach(context, appName, appVersion)
        setup(context, appName, appVersion)
    }

    override fun startSession(context: Context, appName: String, appVersion: String, info: ReadableSessionInfo) {
        super.startSession(context, appName, appVersion, info)
        setup(context, appName, appVersion)
    }

    /**
     * This runs again on each new session, so the user properties and timeout are set again each
     * time; 10 * 60 * 1000 is 600000 ms.
     */
    private fun setup(context: Context, appName: String, appVersion: String) {
        Timber.d("Initialized firebase for $appName($appVersion)")
        val firebase = FirebaseAnalytics.getInstance(context)
        firebase.setUserProperty(APP_NAME, appName)
        firebase.setUserProperty(APP_ID, BuildConfig.APP_ID)
        firebase.setSessionTimeoutDuration(10 * 60 * 1000) // Set session length to 10 minutes
        this.firebase = firebase
        this.appName = appName
    }

    override fun onActivityCreated(activity: Activity) {
        super.onActivityCreated(activity)
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // An activity that returns to the front is tracked again, as the one above it may be
        // destroyed after this.
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
        // This clears the field only when the destroyed activity is the tracked one, so destroying
        // a background activity keeps screen names working for the activity in front.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    override fun onEvent(event: Event) {
        super.onEvent(event)

        // Screen is handled apart from the when below, so a Screen event does not stop the type
        // checks that follow.
        if (event is FirebaseEvents.Screen) {
            logScreen(event.screenName)
        }

        when (event) {
            is FirebaseEvents.AppOpen -> logEvent(FirebaseAnalytics.Event.APP_OPEN) { bundle ->
                bundle.string(OPEN_TO, event.openToName)
            }
            is FirebaseEvents.Paywall -> logEvent(PAYWALL) { bundle ->
                bundle.string(PAYWALL_STATUS, event.paywallStatus)
            }
            is FirebaseEvents.ChangeGroup -> {
                // Joining uses Firebase's standard join_group event; leaving has no standard
                // event, so the custom leave_group name is used.
                val name = if (event.isJoining) FirebaseAnalytics.Event.JOIN_GROUP else LEAVE_GROUP
                logEvent(name) { bundle ->
                    bundle.string(FirebaseAnalytics.Param.GROUP_ID, event.group)
                }
            }
            is FirebaseEvents.Share -> logEvent(FirebaseAnalytics.Event.SHARE) { bundle ->
                bundle.string(FirebaseAnalytics.Param.ITEM_ID, event.shareId)
                // The content type and method are fixed values and do not come from the event.
                bundle.string(FirebaseAnalytics.Param.CONTENT_TYPE, "news")
                bundle.string(FirebaseAnalytics.Param.METHOD, "android")
            }
            is FirebaseEvents.ViewContent -> logEvent(FirebaseAnalytics.Event.VIEW_ITEM) { bundle ->
                bundle.string(FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                bundle.string(FirebaseAnalytics.Param.ITEM_NAME, event.contentName)
                bundle.string(FirebaseAnalytics.Param.ITEM_CATEGORY, event.contentCategory)
                // The enum constant's name is lowercased in the default locale; a constant
                // ARTICLE, for example, is sent as "article".
                bundle.string(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.toLowerCase())
            }
            is FirebaseEvents.SelectContent -> logEvent(FirebaseAnalytics.Event.SELECT_CONTENT) { bundle ->
                bundle.string(FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                bundle.string(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.toLowerCase())
            }
            is FirebaseEvents.ScrollContent -> logEvent(SCROLL_CONTENT) { bundle ->
                bundle.string(FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                bundle.string(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.toLowerCase())
                // The distance is stored as a long with putLong, so the string length cut does not
                // apply to it.
                bundle.putLong(SCROLL_DISTANCE, event.distance)
            }
            else -> Timber.v("Ignoring unknown event %s", event::class.java.simpleName)
        }
    }

    private fun logScreen(screenName: String) {
        // Screen names are only sent while an activity is alive. A Screen event that arrives
        // before onActivityCreated, or after the tracked activity is destroyed and before another
        // one is created or resumed, is silently dropped.
        val activity = currentActivity ?: return
        val firebase = firebase ?: return
        // A name of 99 characters or fewer is used as it is. A longer name keeps its end instead:
        // for a 150-character name, substring(50, 149) keeps indices 50 to 148, which is 99
        // characters.
        val name = if (screenName.length < 100) {
            screenName
        } else {
            screenName.substring(screenName.length - 100, screenName.length - 1)
        }
        Timber.v("Setting screen name to %s", name)
        firebase.setCurrentScreen(activity, name, null)
    }

    private fun logEvent(event: String, params: (Bundle) -> Unit) {
        val firebase = firebase ?: return
        // Without an app name nothing is logged, because every event bundle carries it.
        val appName = appName ?: return
        Timber.v("Logging event $event")
        val bundle = Bundle()
        // The app name goes in first, so a params block that wrote the app_name key would replace
        // it.
        bundle.putString(APP_NAME, appName)
        params(bundle)
        firebase.logEvent(event, bundle)
    }

    // Values of 100 characters or more are cut to their first 99 characters
    private fun Bundle.string(key: String, value: String) {
        putString(key, if (value.length < 100) {
            value
        } else {
            value.subSequence(0, 99).toString()
        })
    }
}
