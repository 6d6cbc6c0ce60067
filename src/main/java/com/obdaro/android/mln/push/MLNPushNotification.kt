/*
 * Turns one incoming push message into Android system notifications: notify picks a path by OS
 * level. On Android O and newer it posts a child and a group summary on a per-type channel, on N
 * it posts a child plus summary from one shared builder, and below N it posts one notification per
 * type. The caller sets isNoisy, isVibrating and isUpdate before calling notify, because they are
 * read only while the builders are set up. Every path attaches a tap PendingIntent that opens
 * RouterActivity and a delete PendingIntent that broadcasts to MLNReceiver. Remote images are
 * fetched synchronously through Picasso.
 */
package com.obdaro.android.mln.push

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.MLNReceiver
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.newscycle.android.mln.views.picasso.RoundedSquareTransform
import com.squareup.picasso.Picasso
import timber.log.Timber

class MLNPushNotification(val message: PushMessage) {

    /**
     * Adds sound in applySoundOptions. On O and newer, a quiet push also makes the child defer
     * alerting to its summary.
     */
    var isNoisy: Boolean = false

    var isVibrating: Boolean = false

    /**
     * Below N, a true value removes the sound so a replaced notification does not ring again.
     */
    var isUpdate: Boolean = false

    var unreadTitles: List<String>? = null

    val clickAction: ClickAction? = message.attributes.clickAction

    val pushType: PushType = message.attributes.type

    val crossSubscription: PushMessage.CrossSubscription? = message.attributes.crossSubscription

    val title: String = message.content.title

    val pushAudience: String? = crossSubscription?.crossSubscribeName
            ?: message.attributes.audienceInfo?.audienceName

    /**
     * The click action's own URI wins over the message url. If the url does not parse, this is
     * null and the tap intent carries no URI.
     */
    val contentUri: MlnUri? = (clickAction?.contentUri ?: MlnUris.tryParseUri(message.attributes.url).orNull())

    val imageUrl: String? = message.content.imageUrl

    //fixme to use a reasonable default here //perhaps use our reserved app id?
    val channelId = crossSubscription?.crossSubscribeId
            ?: message.attributes.channelId
            ?: message.attributes.audienceInfo?.audienceId
            ?: PushManager.MAIN_TOPIC

    /**
     * Builds the base builder and applies sound and vibration before branching. On O and newer,
     * notifyChannel ignores that builder, so there sound and vibration come from channel-level
     * settings instead.
     */
    fun notify(context: Context, managerCompat: NotificationManagerCompat, manager: NotificationManager) {

        Timber.i("Creating notification with title=%s and unread = %s", title, unreadTitles)

        val baseBuilder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(this.contentTitle)
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))

        val sndVibBuilder = applySoundOptions(baseBuilder, context)

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> notifyChannel(context, manager)
            SUPPORT_GROUP_NOTIFICATIONS -> notifyGroup(context, managerCompat, sndVibBuilder)
            else -> notifySingle(context, managerCompat, sndVibBuilder)
        }
    }

    /**
     * Posts on a fixed per-type channel resource rather than the message-derived channelId.
     * Weather goes to its own channel and every other type goes to the alert channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun notifyChannel(context: Context, manager: NotificationManager) {
        val pushChannelId = when (pushType) {
            PushType.WEATHER -> context.getString(R.string.wx_notification_channel_id)
            else -> context.getString(R.string.alert_notification_channel_id)
        }

        val bigText = createBigTextStyle()

        // The sort key is built so newer pushes sort first. For example, a time of 1000 gives
        // 9223372036854774807 and a time of 2000 gives 9223372036854773807. Both keys have the
        // same number of digits, so comparing them as strings matches comparing them as numbers,
        // and the later push comes first.
        val rightNow = MobileLocalNews.getClock().instant().toEpochMilli()
        val sortKey = (Long.MAX_VALUE - rightNow).toString()

        // Both ids come from the message uuid, so each message gets its own notification and
        // request codes, and a repeated uuid replaces the earlier one.
        val pushNotificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deleteNotificationId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        val pushBuilder = NotificationCompat.Builder(context, pushChannelId)
                .setStyle(bigText)
                .setOnlyAlertOnce(true)
                .setContentTitle(this.contentTitle)
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setSmallIcon(this.pushType.icon)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
                .setWhen(rightNow)
                .setSortKey(sortKey)
                .setGroup(this.pushType.name)
                .setGroupSummary(false)

                .setContentIntent(createUriIntent(context, pushNotificationId, contentUri, this.crossSubscription?.crossSubscribeId, this.clickAction))
                .setDeleteIntent(createRemoveIntent(context, deleteNotificationId, title))


        // If no image is given or it fails to load, the notification is shown without a large
        // icon.
        setLargeIcon(pushBuilder, imageUrl)

        val audienceName = message.attributes.let {
            it.crossSubscription?.crossSubscribeName ?: it.audienceInfo?.audienceName
        }

        // The audience name replaces the null content title, so the notification header shows who
        // it was sent to.
        if (audienceName != null) {
            pushBuilder.setContentTitle(audienceName)
        }

        // For a quiet push, only the summary may alert. Since the summary alerts only for
        // children, the whole group stays silent.
        if (!isNoisy) pushBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        val push = pushBuilder.build()

        // The summary id depends only on the type name, so all pushes of one type share a single
        // summary that is replaced each time.
        val stackNotificationId = NotificationIds.GROUP_STACK_NOTIFICATION.getId(this.pushType.name.hashCode())
        val stackDeleteNotificationId = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId(this.pushType.name.hashCode())

        val stack = NotificationCompat.Builder(context, pushChannelId)
                .setStyle(bigText)
                .setSmallIcon(this.pushType.stackIcon)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
                .setWhen(rightNow)
                .setSortKey(sortKey)
                .setGroup(this.pushType.name)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(createUriIntent(context, stackNotificationId, MlnJumpUri(SubcategoryType.PUSH), null, null))
                .setDeleteIntent(createRemoveIntent(context, stackDeleteNotificationId, title))
                .build()

        // The summary is posted before the child, so the group already has its summary when the
        // child arrives.
        manager.notify(stackNotificationId, stack) //stack
        manager.notify(pushNotificationId, push) //push
    }

    /**
     * Fills in the builder passed to it, builds the child, and then changes the same builder into
     * the summary. The build order therefore matters: the child must be built before the summary
     * setters run.
     */
    private fun notifyGroup(context: Context, manager: NotificationManagerCompat, builder: NotificationCompat.Builder) {

        val bigText = createBigTextStyle()

        val rightNow = MobileLocalNews.getClock().instant().toEpochMilli()
        val sortKey = (Long.MAX_VALUE - rightNow).toString()
        val notificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deleteNotificationId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        builder.setStyle(bigText)
                .setOnlyAlertOnce(true)
                .setSmallIcon(this.pushType.icon)
                .setWhen(rightNow)
                .setSortKey(sortKey)
                .setGroupSummary(false)
                .setGroup(this.pushType.name)

                .setContentIntent(createUriIntent(context, notificationId, this.contentUri, this.crossSubscription?.crossSubscribeId, this.clickAction))
                .setDeleteIntent(createRemoveIntent(context, deleteNotificationId, title))
                .setColor(ContextCompat.getColor(context, R.color.color_tint))

        setLargeIcon(builder, imageUrl)

        val audienceName = message.attributes.let {
            it.crossSubscription?.crossSubscribeName ?: it.audienceInfo?.audienceName
        }

        // Unlike notifyChannel, an empty audience name is skipped here too, so the title is not
        // replaced with an empty string.
        if (!audienceName.isNullOrEmpty()) {
            builder.setContentTitle(audienceName)
        }

        val push = builder.build()

        val attrs = message.attributes
        val summaryNotificationId = NotificationIds.GROUP_STACK_NOTIFICATION.getId("${attrs.appId}.${this.pushType.name}.SUMMARY".hashCode())
        val stackDeleteNotificationId = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId("${attrs.appId}.${this.pushType.name}.SUMMARY".hashCode())

        // Sound and vibration are cleared on the summary so that only the child alerts.
        val summary = builder
                .setSmallIcon(this.pushType.stackIcon)
                .setSound(null)
                .setVibrate(null)
                .setGroupSummary(true)
                .setContentIntent(createUriIntent(context, summaryNotificationId, MlnJumpUri(SubcategoryType.PUSH), null, null))
                .setDeleteIntent(createRemoveIntent(context, stackDeleteNotificationId, title))
                .build()

        // Posted under the type's fixed id, which is the id clearSummary cancels.
        manager.notify(this.pushType.notificationId, summary)
        manager.notify(notificationId, push)
    }

    @Suppress("DEPRECATION")
    private fun notifySingle(context: Context, manager: NotificationManagerCompat, builder: NotificationCompat.Builder) {
        // Each type keeps one notification that each new push replaces.
        val notificationId = this.pushType.notificationId
        val crossSubscriptionId = this.crossSubscription?.crossSubscribeId

        builder
                .setStyle(createBigTextStyle())
                .setSmallIcon(this.pushType.icon)

        setLargeIcon(builder, imageUrl)

        if (this.isUpdate) {
            builder.setSound(null)
        }

        val uriIntent = createUriIntent(context, notificationId, contentUri, crossSubscriptionId, clickAction)
        // The delete request code comes from the type ordinal, so each type keeps one delete
        // intent that is replaced with every push.
        val removeIntent = createRemoveIntent(context, NotificationIds.MLN_DELETE_NOTIFICATION.getId(this.pushType.ordinal))

        manager.notify(notificationId, builder.setContentIntent(uriIntent).setDeleteIntent(removeIntent).build())
    }

    /**
     * Changes the builder in place and returns it, so the result and the argument are the same
     * object.
     */
    private fun applySoundOptions(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        if (isNoisy) {
            // Can certain alert types have different sounds, or is it the same for all?
            val soundUri = if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                // Builds an android.resource URI from the package name and raw resource id, which
                // points at the sound bundled with the app.
                Uri.parse(String.format("android.resource://%s/%s", context.packageName, R.raw.custom_push))
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            builder.setSound(soundUri)
        }

        if (isVibrating) {
            // Standard Android vibration pattern in milliseconds: wait 0, vibrate 500, pause 200,
            // vibrate 500.
            builder.setVibrate(longArrayOf(0, 500, 200, 500))
        }

        return builder
    }

    private fun setLargeIcon(builder: NotificationCompat.Builder, url: String?): NotificationCompat.Builder {
        if (null != url) {
            builder.let {
                resolveImage(url, true)?.let(it::setLargeIcon)
            }
        }

        return builder
    }

    @SuppressLint("StringFormatInvalid")
    private fun inboxStyle(builder: NotificationCompat.Builder, context: Context, titles: List<String>): NotificationCompat.Builder {
        val titleResId = when (pushType) {
            PushType.WEATHER -> R.plurals.push_notification_weather_title
            PushType.NEWS -> R.plurals.push_notification_news_title
            PushType.OTHER -> R.plurals.push_notification_other_title
        }

        val count = titles.count() + 1
        val summaryText = context.resources.getQuantityString(titleResId, count, count)

        val inboxStyle = NotificationCompat.InboxStyle()
                .setSummaryText(summaryText)
                .addLine(title)

        for (unreadTitle in titles) {
            inboxStyle.addLine(unreadTitle)
        }

        inboxStyle.addLine(context.getString(R.string.inbox_notification_action_line))

        builder
                .setContentText(summaryText)
                .setStyle(inboxStyle)

        return builder
    }

    private fun createBigPictureStyle(imageUrl: String?): NotificationCompat.BigPictureStyle? {
        return imageUrl?.let { url ->
            this.resolveImage(url, false)?.let { image ->
                NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(contentTitle)
                        .setSummaryText(title)
                        .bigLargeIcon(null)
                        .bigPicture(image)
            }
        }
    }

    /**
     * Sets a big-text style with the full title, so long titles are not cut to one line when
     * expanded.
     */
    private fun createBigTextStyle(): NotificationCompat.BigTextStyle {

        return NotificationCompat.BigTextStyle()
                .setBigContentTitle(this.contentTitle)
                .bigText(title)
    }

    /**
     * Picasso's get() loads synchronously and may not be called on the main thread, so notify must
     * run off the main thread. The thread name is logged to help check this.
     */
    private fun resolveImage(url: String, iconify: Boolean): Bitmap? {
        Timber.d("Resolving image on thread " + Thread.currentThread().name)

        return try {
            Picasso.get()
                    .load(url)
                    .apply {
                        // Icon mode center-crops the image to a fixed square size and rounds it.
                        // Otherwise the bitmap is returned at its loaded size.
                        if (iconify) {
                            this.config(Bitmap.Config.ARGB_8888)
                            this.centerCrop()
                            this.resize(192, 192)
                            this.transform(this@MLNPushNotification.roundedSquareTransform)
                        }
                    }
                    .get()
        } catch (cause: Exception) {
            Timber.e(cause, "Failed to get remote image %s", url)
            null
        }
    }

    /**
     * The request code must differ between notifications, otherwise their PendingIntents would
     * collide. FLAG_CANCEL_CURRENT replaces any earlier intent that has the same code.
     */
    private fun createUriIntent(context: Context, requestCode: Int, uri: MlnUri?, crossSubId: String?, clickAction: ClickAction?): PendingIntent {
        val builder = RouterActivity.IntentBuilder(MobileLocalNews.getClock().instant())

        // With no URI, the router intent is still created, just without target, push id or app id
        // data.
        if (null != uri) {
            builder.setUri(uri, this.title, this.pushAudience, this.pushType, crossSubId, clickAction)
            builder.setPushId(uri, MobileLocalNews.getClock().instant().toEpochMilli())
            builder.resetAppId(BuildConfig.TEST_MODE)
        }

        // This is true only for the summary intents, which pass a MlnJumpUri to the push
        // subcategory.
        builder.setOpenFromGroupPush(uri is MlnJumpUri)

        // A cross-subscription tap sets resumeApp to false on the router intent.
        if (crossSubId != null) {
            builder.resumeApp(false)
        }

        return PendingIntent.getActivity(context, requestCode, builder.createIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun createRemoveIntent(context: Context, requestCode: Int, title: String? = null): PendingIntent {
        return PendingIntent.getBroadcast(context, requestCode, MLNReceiver.clearPushIntent(context, pushType, title), PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Returns null on N and newer, where the header comes from the app or audience name, and a
     * fixed app name before N.
     */
    private val contentTitle
        get() = if (SUPPORT_GROUP_NOTIFICATIONS) null else "Hometown Herald"

    private val roundedSquareTransform: RoundedSquareTransform by lazy {
        createRoundedSquareTransform()
    }

    companion object {
        private val SUPPORT_GROUP_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        /**
         * Cancels the fixed per-type id that notifyGroup and notifySingle post under. Before N it
         * does nothing.
         */
        @JvmStatic
        fun clearSummary(context: Context, pushType: PushType) {
            if (SUPPORT_GROUP_NOTIFICATIONS) {
                NotificationManagerCompat.from(context).cancel(pushType.notificationId)
            }
        }
    }
}
