/*
 * Handles the broadcast built by clearPushIntent: it drops the dismissed title, or every title of
 * the type when none was sent, from the unread list in shared preferences, then clears the type's
 * summary notification once that list is empty.
 */
package com.obdaro.android.mln.app.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.push.MLNPushNotification

/** Told when a push notification is dismissed: its title is no longer unread. */
class MLNReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_CLEAR_PUSH) return
        // An intent without a type is ignored; a name that is not a PushType makes valueOf throw.
        val type = PushType.valueOf(intent.getStringExtra(EXTRA_PUSH_TYPE) ?: return)
        val title = intent.getStringExtra(EXTRA_TITLE)
        val prefs = MobileLocalNews.getSharedPreferences(context)
        // Without a title the type's single notification went, and with it every unread title.
        if (title == null) {
            Persistence.clearUnreadPushTitles(prefs, type)
        } else {
            Persistence.removeUnreadPushTitle(prefs, type, title)
        }
        // Checked after either branch, so the summary stays while any title of the type is still
        // unread.
        if (Persistence.getUnreadPushTitles(prefs, type).isEmpty()) {
            MLNPushNotification.clearSummary(context, type)
        }
    }

    companion object {
        private const val ACTION_CLEAR_PUSH = "com.obdaro.android.mln.CLEAR_PUSH"
        private const val EXTRA_PUSH_TYPE = "MLNReceiver.PUSH_TYPE"
        private const val EXTRA_TITLE = "MLNReceiver.TITLE"

        /**
         * A null title is put in as is, which the receiver reads as clearing every title of the
         * type.
         */
        @JvmStatic
        fun clearPushIntent(context: Context, pushType: PushType, title: String?): Intent =
                Intent(context, MLNReceiver::class.java)
                        .setAction(ACTION_CLEAR_PUSH)
                        .putExtra(EXTRA_PUSH_TYPE, pushType.name)
                        .putExtra(EXTRA_TITLE, title)
    }
}
