/*
 * Sets up Sentry error reporting for the app and turns uncaught crashes into detailed Sentry
 * events. configureSentry starts the Sentry client and builds one tag map, which it applies to
 * both the shared context and the stored client. It wraps the given thread's crash handler only
 * once, tracked by threadId, and plants SenTree in Timber only once. On a crash,
 * NewscycleCrashHandler fills an EventBuilder with the message, the exception chain, a transaction
 * name and fingerprints taken from stack frames in the app's own packages, plus push and weather
 * channel extras once loading is complete. It then captures the event and hands the crash on to
 * the previous handler.
 */
package com.obdaro.android.mln.session.sentry

import android.content.Context
import android.os.Build

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.google.common.base.Predicate

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.User
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.SentryException

import java.util.ArrayDeque
import java.util.regex.Pattern

import rx.exceptions.CompositeException

import timber.log.Timber

class SentryManager {

    companion object {
        /**
         * Set by the first configureSentry call and never cleared, so later calls install no
         * further handler, even when they pass another thread.
         */
        private var threadId: Long? = null
        @JvmField
        val DOAPP_REGEX = Pattern.compile("com.obdaro.*")
        @JvmField
        val NCS_REGEX = Pattern.compile("com.newscycle.*")
        private val versionRegex = Regex("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")

        @JvmStatic
        fun configureSentry(context: Context, dsn: String, thread: Thread) {
            Sentry.init(dsn, AndroidSentryClientFactory(context))

            // Keeps the first three dot-separated parts, so "a.b.c.d" becomes "a.b.c". The result
            // serves both as the MajorRelease tag and as the environment.
            val mappedVersion = "v4.35.5.2".split(".")
                .take(3)
                .joinToString(".")
            val appId = MobileLocalNews.getAppId()
            val tags = with(mutableMapOf<String, String>()) {
                put("AppId", BuildConfig.APP_ID)
                put("AppName", "Example Gazette")
                put("BuildDate", "June 23 2021")
                put("BuildNumber", 4908027.toString())
                put("DeviceBrand", Build.BRAND)
                put("DeviceType", Build.DISPLAY)
                put("AndroidApi", Build.VERSION.SDK_INT.toString())
                put("MajorRelease", mappedVersion)
                // DebugAppId is added only when the app id reported at runtime differs from the
                // one fixed at build time.
                if (BuildConfig.APP_ID != appId) put("DebugAppId", appId!!)
                this
            }

            Sentry.getContext().apply {
                // Existing tags are cleared first, so a repeated call leaves only the current map
                // on the context.
                clearTags()

                tags.forEach { addTag(it.key, it.value) }
                setUser(User(null, null, null, null))
            }

            // The crash handler later reads release and environment back from this stored client,
            // so configureSentry has to run before any crash is reported.
            Sentry.getStoredClient().apply {
                release = "v4.35.5.2"
                dist = "1"
                environment = mappedVersion
                setTags(tags)
            }

            // install crash handler on the given thread, once
            if (threadId == null) {
                threadId = thread.id
                // The previous handler, possibly null, is kept inside the wrapper so that it still
                // runs after the Sentry event is sent.
                thread.uncaughtExceptionHandler.also {
                    thread.uncaughtExceptionHandler = NewscycleCrashHandler(it)
                }
            }

            // Planted once, so a later call does not forward every log entry again.
            if (Timber.forest().none { it is SenTree }) Timber.plant(SenTree())

        }

        @JvmStatic
        fun addBreadcrumb(crumble: Breadcrumb) {
            Sentry.getContext().recordBreadcrumb(crumble)
        }

        @JvmStatic
        private fun setChannelExtras(
            eventBuilder: EventBuilder,
            wxModule: WeatherModule,
            pushModule: PushModule
        ) {
            // The cast throws if the module holds another state type. The only caller checks that
            // loading is complete before calling.
            val weatherState = wxModule.state as CurrentWeatherState

            // The channel resolved from location is used if present, otherwise the default
            // channel.
            val detectedChannel =
                weatherState.resolvedLocationChannel.orNull() ?: weatherState.defaultChannel

            // A channel the user activated takes precedence over the detected one for
            // SelectedChannelId.
            val channelId =
                (weatherState.userActivatedChannelId.orNull() ?: detectedChannel.id)

            val pushManager = pushModule.pushManager

            eventBuilder.withExtra("PushEnabled", pushManager.isPushEnabled)

            // Every weather subscription is listed, subscribed or not, each as a line such as
            // "Name (7) channelPush:true, userPush:false".
            val weatherChannelsSubscribed = pushManager.weatherManager
                .allSubscriptions
                .map { subscription ->
                    subscription.channel.run {
                        val pushEnabled = isPushEnabled
                        val userPush = subscription.isSubscribed
                        return@run "$name ($id) channelPush:$pushEnabled, userPush:$userPush"
                    }
                }

            val pushEnableValue = detectedChannel.isPushEnabled
            eventBuilder.withExtra(
                "DetectedChannel",
                detectedChannel.name + " (" + detectedChannel.id + ") channelPush:" + pushEnableValue
            )
            eventBuilder.withExtra("SelectedChannelId", channelId)
            if (weatherChannelsSubscribed.isNotEmpty()) {
                eventBuilder.withExtra("WeatherChannels", weatherChannelsSubscribed)
            }

            // Only subscribed topics are kept, so every TopicChannels entry shows userPush:true.
            val subscriptions = pushManager.topicManager
                .allSubscriptions
                .filter { it.isSubscribed }
            val extraChannels = subscriptions.map { chan ->
                val channel = chan.channel
                val userPush = chan.isSubscribed
                if (userPush) {
                    return@map channel.name + " (" + channel.id + ") userPush:" + userPush
                } else {
                    return@map null
                }
            }.filterNotNull()

            if (extraChannels.isNotEmpty()) {
                eventBuilder.withExtra(
                    "TopicChannels",
                    extraChannels
                )
            }
        }

        @JvmStatic
        private fun setThrowableData(eventBuilder: EventBuilder, throwable: Throwable) {
            eventBuilder.withMessage(throwable.message)
            getTransactionName(throwable)?.also { eventBuilder.withTransaction(it) }


            // The queue from SentryException is copied in reversed order into a new deque, and
            // that deque becomes the event's exception interface.
            val exceptionQueue = SentryException.extractExceptionQueue(throwable)
            val orderedList = ArrayDeque<SentryException>()
            orderedList.addAll(exceptionQueue.reversed())
            eventBuilder.withSentryInterface(ExceptionInterface(orderedList))

            getFingerprints(throwable)?.also { fingerprints ->
                eventBuilder.withFingerprint(fingerprints)
            }

            // Heap details are attached only to out-of-memory errors, and only when DebugUtils
            // returns some.
            if (throwable is OutOfMemoryError) {
                DebugUtils.getHeapDebugInfo()?.also { heapDebugInfo ->
                    eventBuilder.withExtra("Heap Info", heapDebugInfo)
                }
            }
        }

        @JvmStatic
        private fun getTransactionName(throwable: Throwable): String? {
            return when (throwable) {
                is CompositeException -> {
                    // Each inner exception is checked in order, and the last one with a non-empty
                    // top culprit supplies the name. If none has a culprit, the name stays null.
                    var name: String? = null
                    throwable.exceptions
                        .forEach { t ->
                            val nextName = getCulprits(t).firstOrNull()
                            if (nextName.orEmpty().isNotEmpty()) {
                                name = nextName
                            }
                        }

                    name
                }
                else -> {
                    // For any other throwable, the first matching frame found while walking the
                    // throwable and then its causes is used.
                    getCulprits(throwable).firstOrNull()
                }
            }
        }

        @JvmStatic
        private fun getCulprits(throwable: Throwable?): List<String> {
            val list = mutableListOf<String>()
            val predicate = CulpritPredicate()

            var throwableNode = throwable
            // Walks the cause chain outermost first, checking each frame in stack order. Matches
            // from every level are kept, including repeats.
            while (throwableNode != null) {
                throwableNode.stackTrace?.forEach { element ->
                    // filter elements of the stacktrace
                    if (predicate.apply(element.className)) {
                        list.add("${element.className}.${element.methodName} (${element.fileName}:${element.lineNumber})")
                    }
                }
                throwableNode = throwableNode.cause
            }
            return list
        }

        @JvmStatic
        private fun getFingerprints(throwable: Throwable): List<String>? {
            val list = mutableListOf<String>()

            // Each inner exception is fingerprinted with its own class name, e.g. "IOException
            // from com.obdaro.X.run (X.kt:12)".
            if (throwable is CompositeException) {
                for (throwableNode in throwable.exceptions) {
                    val culprits = getCulprits(throwableNode)
                    list.addAll(culprits.map { culprit ->
                        "${throwableNode.javaClass.simpleName} from $culprit"
                    })
                }
            } else {
                list.addAll(getCulprits(throwable).map { culprit ->
                    "${throwable.javaClass.simpleName} from $culprit"
                })
            }

            // If no frame matched, the first frame of the outer throwable is used instead, without
            // a line number. An empty stack leaves the list empty, the method returns null and no
            // fingerprint is set.
            if (list.isEmpty()) {
                throwable.stackTrace.getOrNull(0)?.also { element ->
                    list.add("${throwable.javaClass.simpleName} : ${element.className}.${element.methodName} (${element.fileName})")
                }
            }

            return if (list.isEmpty()) null else list
        }

        @JvmStatic
        fun isValidVersion(minVersion: String?, appVersion: String?): Boolean {
            // no minimum version means any version is accepted
            if (minVersion == null) return true

            if (appVersion != null) {
                val minVersionNumber = versionRegex.find(minVersion)?.value
                val versionNumber = versionRegex.find(appVersion)?.value
                if (minVersionNumber != null && versionNumber != null) {
                    return versionNumber.split(".").map { it.toInt() }.zip(minVersionNumber.split(".").map { it.toInt() })
                        .firstOrNull { it.first != it.second }?.let { it.first > it.second } ?: true
                }
            }

            // Reached when appVersion is null or when either string lacks a four-part number.
            return false
        }
    }

    private class CulpritPredicate : Predicate<String> {

        override fun apply(s: String?): Boolean {
            return DOAPP_REGEX.matcher(s).matches() || NCS_REGEX.matcher(s).matches()
        }
    }

    private class NewscycleCrashHandler(
        val defaultHandler: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {

            val eventBuilder = EventBuilder().apply {
                withLevel(Event.Level.FATAL)
            }

            setThrowableData(eventBuilder, throwable)

            // Channel extras are added only after the app reports that loading is complete.
            if (MobileLocalNews.isLoadingComplete()) {
                setChannelExtras(
                    eventBuilder,
                    MobileLocalNews.getWeatherModule(),
                    MobileLocalNews.getPushModule()
                )
            }

            val client = Sentry.getStoredClient()
            // Builder helpers registered on the stored client are applied to this hand-built
            // event, and then its release and environment are copied from that client.
            client.runBuilderHelpers(eventBuilder)

            eventBuilder.apply {
                withRelease(client.release)
                withEnvironment(client.environment)
            }
            Sentry.capture(eventBuilder.build())

            // The wrapped handler runs last, after capture, so the thread's earlier crash
            // behaviour still follows.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
