package com.obdaro.android.mln.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import org.threeten.bp.Instant

/**
 * The launcher. A launch, a deep link (an mln:// URI as the intent's data) or a notification tap
 * (an intent from IntentBuilder) goes through the loading screen when the app is not loaded yet,
 * then opens its screen with the screens above it on the back stack.
 */
class RouterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created router is still waiting for the loading screen's result.
        if (savedInstanceState != null) return
        // Resume defaults to true, so only an intent that sets it false forces a reload.
        var reload = !intent.getBooleanExtra(EXTRA_RESUME_APP, true)
        // A test-build push clears an app id other than the build's and reloads the app.
        if (intent.getBooleanExtra(EXTRA_RESET_APP_ID, false) && MobileLocalNews.getAppId() != BuildConfig.APP_ID) {
            MobileLocalNews.getInstance(this).setAppId(null)
            reload = true
        }
        if (reload || !MobileLocalNews.isLoadingComplete()) {
            // route() runs only after the loading screen returns OK; any other result finishes the
            // router.
            startActivityForResult(AppLoadingActivity.newIntent(this), RC_LOADING)
        } else {
            route()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_LOADING && resultCode == RESULT_OK) route() else finish()
    }

    private fun route() {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val pushId = intent.getStringExtra(EXTRA_PUSH_ID)
        // A push is opened once: the same intent again (e.g. from recents) opens the front page.
        val freshPush = pushId != null && pushId != Persistence.getLastLaunchCode(prefs)
        // A stale or missing push id ignores the stored stack and builds one from the intent's
        // URI, or null when it has none.
        val stack = intent.getParcelableArrayExtra(EXTRA_STACK)?.takeIf { freshPush }?.map { it as Intent }
                ?: MlnUriIntents.navStack(this, null, MlnUris.tryParseUri(intent.dataString).orNull())
        if (freshPush) {
            Persistence.setLastLaunchCode(prefs, pushId)
            // A missing timestamp records the epoch (0 ms).
            Persistence.setLastPushOpened(prefs, Instant.ofEpochMilli(intent.getLongExtra(EXTRA_TIMESTAMP, 0)))
            val type = PushType.valueOf(intent.getStringExtra(EXTRA_PUSH_TYPE)!!)
            // Opening a group notification marks every title of its type read; a single one, only
            // its own.
            if (intent.getBooleanExtra(EXTRA_FROM_GROUP, false)) {
                Persistence.clearUnreadPushTitles(prefs, type)
            } else {
                Persistence.removeUnreadPushTitle(prefs, type, intent.getStringExtra(EXTRA_TITLE))
            }
            // The screen the push opens records the push app-open event when it is created.
            stack.last().putExtra(EXTRA_LAUNCH_REASON, getLaunchReason(intent))
            MLNSession.recordNextLaunchReason()
        }
        // The router has no screen of its own and closes after handing off the stack.
        MlnUriIntents.launchIntents(this, stack)
        finish()
    }

    /** Builds the intent a notification opens. */
    class IntentBuilder(private val timestamp: Instant) {
        private var uri: MlnUri? = null
        private var clickAction: ClickAction? = null
        private var title: String? = null
        private var pushType: PushType? = null
        private var launchReason: String? = null
        private var pushId: String? = null
        private var resetAppId = false
        private var fromGroup = false
        private var resume = true

        fun setUri(uri: MlnUri, title: String, pushAudience: String?, pushType: PushType, crossSubscribeId: String?, clickAction: ClickAction?) {
            this.uri = uri
            this.title = title
            this.pushType = pushType
            this.clickAction = clickAction
            // E.g. NEWS, audience "all" and title "Storm" give "NEWS:all:Storm"; the
            // cross-subscribe id wins over the audience, and with neither the middle is empty.
            launchReason = "${pushType.name}:${crossSubscribeId ?: pushAudience ?: ""}:$title"
        }

        fun setPushId(uri: MlnUri, pushId: Long) {
            // The URI's text, '#', then the id; compared with the last launch code so a push opens
            // its screen once.
            this.pushId = "$uri#$pushId"
        }

        /** In a test build a push opens in the build's app, whichever app the tester chose. */
        fun resetAppId(testMode: Boolean) {
            resetAppId = testMode
        }

        fun setOpenFromGroupPush(fromGroup: Boolean) {
            this.fromGroup = fromGroup
        }

        /** False reloads the app before the push's screen opens. */
        fun resumeApp(resume: Boolean) {
            this.resume = resume
        }

        /**
         * The nav stack is built now, when the notification is made, not when it is tapped.
         */
        fun createIntent(context: Context): Intent = Intent(context, RouterActivity::class.java)
                .putExtra(EXTRA_STACK, MlnUriIntents.navStack(context, clickAction, uri).toTypedArray())
                .putExtra(EXTRA_TIMESTAMP, timestamp.toEpochMilli())
                .putExtra(EXTRA_PUSH_ID, pushId)
                .putExtra(EXTRA_PUSH_TYPE, pushType?.name)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_LAUNCH_REASON, launchReason)
                .putExtra(EXTRA_RESET_APP_ID, resetAppId)
                .putExtra(EXTRA_FROM_GROUP, fromGroup)
                .putExtra(EXTRA_RESUME_APP, resume)
    }

    companion object {
        private const val RC_LOADING = 1
        private const val EXTRA_STACK = "RouterActivity.STACK"
        private const val EXTRA_TIMESTAMP = "RouterActivity.TIMESTAMP"
        private const val EXTRA_PUSH_ID = "RouterActivity.PUSH_ID"
        private const val EXTRA_PUSH_TYPE = "RouterActivity.PUSH_TYPE"
        private const val EXTRA_TITLE = "RouterActivity.TITLE"
        private const val EXTRA_LAUNCH_REASON = "RouterActivity.LAUNCH_REASON"
        private const val EXTRA_RESET_APP_ID = "RouterActivity.RESET_APP_ID"
        private const val EXTRA_FROM_GROUP = "RouterActivity.FROM_GROUP"
        private const val EXTRA_RESUME_APP = "RouterActivity.RESUME_APP"

        /** Why the app was opened (a push), or null. */
        @JvmStatic
        fun getLaunchReason(intent: Intent?): String? = intent?.getStringExtra(EXTRA_LAUNCH_REASON)
    }
}
