/*
 * Receives Firebase data messages, builds a PushMessage from the "message" and "attrs" entries and
 * decides whether to notify. The decision runs under a lock through parseMessage, which applies
 * ordered checks where the first match wins. A failed check becomes an Ignore with a logged
 * reason, and a user who is not interested also gets a deferred unregister queued. A message that
 * passes every check goes to createNotification, which updates shared preferences (last sound
 * time, last handled uuid, unread titles) and returns a Notify. publishNotification turns that
 * Notify into a system notification and forwards it to the push module.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.tools.data.DataUtils
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.users.UserChannel
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.newscycle.android.mln.kotlin.extensions.isChannelEnabled
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import timber.log.Timber

class NcmFirebaseListenerService : FirebaseMessagingService() {

    /**
     * Serializes parseMessage within this service instance, so the read-then-write steps on shared
     * preferences in createNotification never interleave.
     */
    private val lock = Any()

    /**
     * Both managers are lazy, so applicationContext is first read when a message arrives rather
     * than during construction.
     */
    private val notificationManagerCompat : NotificationManagerCompat by lazy { NotificationManagerCompat.from(applicationContext) }

    private val notificationManager : NotificationManager by lazy {
        applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val message = remoteMessage.data[MESSAGE]
        val attrs = remoteMessage.data[ATTRIBUTES]
        Timber.d("pushMessage = %s", message)
        Timber.d("pushAttributes = %s", attrs)
        // Both entries must be non-blank. A parse exception is logged and also yields null, which
        // parseMessage turns into an Ignore.
        val pushMessage : PushMessage? = if(!message.isNullOrBlank() && !attrs.isNullOrBlank()) {
            try{
                PushMessage(message, attrs)
            } catch(e : Exception) {
                Timber.w(e, "Could not parse push message")
                null
            }
        } else {
            Timber.w("Push Message content or attributes were null")
            null
        }
        // Only the decision and its preference updates run under the lock; publishing the
        // notification happens outside it.
        val action = synchronized(lock) { parseMessage(pushMessage) }
        when(action) {
            is PushAction.Ignore -> Timber.i("Ignoring push message : %s", action.reason)
            is PushAction.Notify -> publishNotification(action)
        }
    }

    /**
     * Notification channels are registered before any check, even for a null message; the weather
     * flag is true only when the type is WEATHER.
     */
    private fun parseMessage(message: PushMessage?) : PushAction {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val appId = message?.attributes?.appId
        val type = message?.attributes?.type
        PushModule.addNotificationChannels(applicationContext, type == PushType.WEATHER)
        return when {
            message == null -> {
                Timber.e("invalid PushMessage")
                PushAction.Ignore("Invalid PushMessage")
            }
            // On API 26 and above, the alert channel id is checked for every push type, not a
            // per-type channel.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !notificationManager.isChannelEnabled(baseContext.getString(R.string.alert_notification_channel_id)) ->
                PushAction.Ignore("User has this channel turned off in the system.")
            // A message with no appId passes this check; only an explicit appId other than
            // BuildConfig.APP_ID is rejected.
            appId != null && message.attributes.appId != BuildConfig.APP_ID ->
                PushAction.Ignore("Message is not for this app.")
            message.content.title.isNullOrBlank() ->
                PushAction.Ignore("Message is missing title")
            message.attributes.type == PushType.WEATHER && message.attributes.channelId.isNullOrBlank() ->
                PushAction.Ignore("Weather Push is missing channel id")
            // When the user is not interested, the push is dropped and an unregister is queued
            // instead of a notification; news is unregistered by audience id, as it is matched.
            !isUserInterested(this, BuildConfig.APP_ID, message) ->
                unregisterPush(prefs, if (message.attributes.type == PushType.NEWS) message.attributes.audienceInfo?.audienceId else message.attributes.channelId)
            // This version check follows the interest check, so an unsubscribed user is
            // unregistered even when the version would have been rejected anyway.
            !shouldDisplay(message.attributes.minVersion, message.attributes.maxVersion) ->
                PushAction.Ignore("Message version is not supported")
            else ->
                createNotification(prefs, message)
        }

    }

    /**
     * Returns false when push is disabled or the type is OTHER. A NEWS push with no audience id,
     * or with the main topic, is always of interest. Otherwise pending choices, when present,
     * decide; failing that, the stored channel list decides, and an id found in neither gives
     * false.
     */
    private fun isUserInterested(context: Context, appId: String, message: PushMessage) : Boolean {
        val repos = ChannelRepos(appId)
        val stateRepo = repos.stateRepo(context)
        if (!PushManager.isPushEnabled(stateRepo)) {
            Timber.e("Push is disabled. Returning user not interested.")
            return false
        }

        var pendingMap : Map<String, Boolean>? = null
        val hasPending = PushManager.hasPending(stateRepo)
        val alertType = message.attributes.type
        val jsonRepo = when(alertType) {
            PushType.NEWS -> {
                // For example, a NEWS push whose audienceInfo is null returns true here, before
                // pending data or repos are read.
                if(message.attributes.audienceInfo?.audienceId == null || PushManager.isMainTopic(message.attributes.audienceInfo.audienceId)) {
                    Timber.d("Topic is \"${message.attributes.audienceInfo?.audienceId}\". Returning user interested in push.")
                    return true
                }
                if(hasPending) {
                    Timber.d("PushState has pending data.")
                    pendingMap = PushManager.getPendingTopics(stateRepo)
                }
                repos.userTopicRepo(context)
            }
            PushType.WEATHER -> {
                if(hasPending) {
                    Timber.d("PushState has pending data.")
                    pendingMap = PushManager.getPendingWeather(stateRepo)
                }
                repos.weatherRepo(context)
            }
            PushType.OTHER -> {
                Timber.e("PushType.OTHER found. Returning user not interested.")
                return false
            }
        }

        val channelId : String? = if(alertType == PushType.NEWS) {
            // audienceInfo and its audienceId are non-null on this path, because the NEWS branch
            // returned early when either was null.
            message.attributes.audienceInfo!!.audienceId
        } else {
            message.attributes.channelId
        }

        // Once a pending map is loaded it is final: an id missing from it gives false, without
        // falling back to the stored list.
        if(pendingMap != null) {
            val result = pendingMap[channelId] == true
            Timber.d("Getting push interest from pending. Returning $result for $channelId.")
            return result
        }

        // The first channel whose id matches decides; a null list is treated like a list without a
        // match.
        val jsonList : List<UserChannel>? = jsonRepo.get()
        jsonList?.forEach { channel:UserChannel ->
            if(channel.channelId == channelId) {
                Timber.d("Found channel in channelList. Returning user push interest: ${channel.isUserSubscribed}")
                return channel.isUserSubscribed
            }
        }

        Timber.e("Unable to find channel:$channelId. Pending:$hasPending PushType:${message.attributes.type.key}. Returning user not interested.")
        return false
    }

    private fun shouldDisplay(minVersion: String?, maxVersion: String?) : Boolean {
        // The range is compared only when both bounds are present, so a message with one bound or
        // none is always displayed.
        if(!(minVersion.isNullOrBlank() || maxVersion.isNullOrBlank())){
            val minCompare : Int= DataUtils.compareToCurrentAppVersion(minVersion)
            val maxCompare : Int= DataUtils.compareToCurrentAppVersion(maxVersion)

            //Returns false if the app version is outside the message's version range
            if (minCompare > 0 || maxCompare < 0) {
                return false
            }
        }
        return true
    }

    /**
     * A null id takes the clearUnregisterOldGCMToken path instead of queuing a per-channel
     * deferred unregister. Either way the push is ignored.
     */
    private fun unregisterPush(prefs: SharedPreferences, channelId: String?): PushAction.Ignore {
        if(channelId == null) {
            Persistence.clearUnregisterOldGCMToken(prefs)
        } else {
            Persistence.requestDeferredUnregister(prefs, channelId)
        }
        return PushAction.Ignore("User not interested in push, requesting deferred unregister")
    }


    private fun createNotification(prefs: SharedPreferences, message: PushMessage) : PushAction {
        val now = Clock.systemDefaultZone().instant()
        val lastPushTime = Persistence.getLastPushSound(prefs)
        // Sound needs a non-blank sound attribute and at least 30 s since the last noisy push. For
        // example, a last sound at 12:00:00 and now at 12:00:20 gives 20000 ms, which is under
        // 30000, so the push is silent and does not vibrate.
        val hasSound = !message.attributes.sound.isNullOrBlank() && Duration.between(lastPushTime, now).toMillis() >= LAST_PUSH_SOUND_MIN_DELAY_MS
        val sound = hasSound && prefs.getBoolean(PushUtils.SETTING_SOUND, true)
        val vibrate = hasSound && prefs.getBoolean(PushUtils.SETTING_VIBRATE, true)
        // Only noisy pushes reset the timer, so silent ones do not extend the quiet window.
        if(sound || vibrate) {
            Persistence.setLastPushSound(prefs, now)
        }
        // A repeat of the last handled uuid is treated as an update and does not append its title
        // to the unread titles a second time.
        val isUpdate = Persistence.getLastHandledPushUuid(prefs) == message.uuid
        Persistence.setLastHandledPushUuid(prefs, message.uuid)
        if (!isUpdate) Persistence.setUnreadPushTitles(prefs, message.attributes.type, Persistence.getUnreadPushTitles(prefs, message.attributes.type) + message.content.title)
        return PushAction.Notify(message, isUpdate, sound, vibrate)
    }

    private fun publishNotification(action: PushAction.Notify) {
        val notification = MLNPushNotification(action.message)
        notification.isUpdate = action.isUpdate
        notification.isNoisy = action.sound
        notification.isVibrating = action.vibrate
        notification.notify(this, notificationManagerCompat, notificationManager)
        // Forwards to the push module only after app loading has finished; otherwise only the
        // system notification is shown.
        if(MobileLocalNews.isLoadingComplete()) MobileLocalNews.getPushModule().onNewAlert(action.message)
    }

    /**
     * The outcome of parseMessage: Notify carries the flags that publishNotification copies onto
     * the notification, and Ignore carries only a reason that is logged.
     */
    sealed class PushAction {
        data class Notify(val message: PushMessage, val isUpdate: Boolean, val sound : Boolean, val vibrate : Boolean) : PushAction()
        data class Ignore(val reason: String) : PushAction()
    }

    companion object {
        private const val MESSAGE = "message"
        private const val ATTRIBUTES = "attrs"
        /**
         * Minimum gap in milliseconds (30 s) between two pushes that play sound or vibrate.
         */
        private const val LAST_PUSH_SOUND_MIN_DELAY_MS = 30000

    }

}
