/*
 * Forwards app lifecycle and video playback events to the Comscore analytics SDK.
 * ComscoreEventRecorder configures Analytics only when a client id and a publisher secret are both
 * present. Once configured, it relays activity pause and resume as foreground exit and entry, and
 * turns start and stop events into calls on one streaming tracker. ComscoreEventListener watches a
 * Player, converts its state and track changes into start or stop events, drops repeats, and
 * records them through the existing MLNSession. The companion builds the label maps that start
 * events carry: a full set for content and only the length for ads.
 */
package com.obdaro.android.mln.session.comscore

import android.app.Activity
import android.content.Context

import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.comscore.streaming.ReducedRequirementsStreamingAnalytics
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.ReadableSessionInfo
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.impl.MediaEntry
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.common.base.Strings
import com.newscycle.android.mln.kotlin.extensions.WeakRef

import java.util.LinkedHashMap

import timber.log.Timber

class ComscoreEventRecorder(
    private val mClientId: String,
    private val mPublisherSecret: String
) : BaseEventRecorder() {
    /**
     * One tracker serves every start and stop event handled in onEvent, so events from all videos
     * go through this single instance.
     */
    private val videoRecorder = ReducedRequirementsStreamingAnalytics()
    /**
     * Set only after Analytics.start has run; it gates every lifecycle and event callback below,
     * so nothing reaches an unstarted SDK.
     */
    private var isConfigured = false

    /**
     * Each call with both values set adds another publisher client and calls Analytics.start
     * again; startSession reaches this on every session start.
     */
    override fun attach(context: Context, appName: String, appVersion: String) {
        // Comscore may replace the default crash handler; the previous one is restored afterwards.
        val oldDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        val appContext = context.applicationContext
        // A null or empty value for either field skips setup entirely; the log shows only whether
        // the secret is empty, never its value.
        if (Strings.isNullOrEmpty(mClientId) || Strings.isNullOrEmpty(mPublisherSecret)) {
            Timber.d(
                "Could not start comscore because part of config is invalid. ClientId:%s PubSecret empty:%s",
                mClientId, Strings.isNullOrEmpty(mPublisherSecret)
            )
        } else {

            val publisherConfig = PublisherConfiguration.Builder()
                .publisherId(mClientId)
                .publisherSecret(mPublisherSecret)
                .applicationName(appName)
                .applicationVersion(appVersion)
                .build()
            Analytics.getConfiguration().addClient(publisherConfig)
            Analytics.start(appContext)

            Timber.d("Comscore: configured and attached")
            isConfigured = true
        }

        // This runs whether or not setup happened; when there was no previous handler, whatever
        // handler is in place stays.
        if (oldDefaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(oldDefaultHandler)
        }
    }

    override fun startSession(
        context: Context,
        appName: String,
        appVersion: String,
        info: ReadableSessionInfo
    ) {
        attach(context, appName, appVersion)

        Timber.d("Comscore: notified of app start")
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        // Without a successful attach, the base class still sees the callback but Comscore is not
        // told.
        if (isConfigured) {
            Analytics.notifyExitForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        if (isConfigured) {
            Analytics.notifyEnterForeground()
        }
    }

    override fun onEvent(event: Event) {
        if (isConfigured) {
            // A stop needs no payload. A start chooses content or advertisement playback from the
            // event type and passes the event's label map with the number shown.
            if (event is ComscoreVideoStartEvent) {
                if (event.type === ComscoreContentType.CONTENT) {
                    videoRecorder.playVideoContentPart(event.data, 112)
                } else {
                    videoRecorder.playVideoAdvertisement(event.data, 211)
                }
            } else if (event is ComscoreVideoStopEvent) {
                videoRecorder.stop()
            }
        }
    }

    enum class ComscoreContentType {
        CONTENT, AD
    }

    /**
     * Equality covers both fields. The recorder uses the label maps built from it when it filters
     * out repeated start events.
     */
    data class ComscoreVideoData(
        val videoId: String?,
        val videoTitle: String?
    ) {

        companion object {
            @JvmStatic
            fun fromMediaEntry(mediaEntry: MediaEntry): ComscoreVideoData {
                return ComscoreVideoData(mediaEntry.videoId, mediaEntry.title)
            }

            @JvmStatic
            fun fromVideoData(data: VideoData): ComscoreVideoData {
                return ComscoreVideoData(data.videoId, data.videoTitle)
            }
        }
    }

    /**
     * The context is held weakly. Once it is cleared, every event is dropped with a warning
     * instead of being recorded.
     */
    class ComscoreEventListener(
        context: Context,
        private val player: Player,
        private val comscoreVideoData: ComscoreVideoData
    ) : Player.EventListener {
        private var contextRef: Context? by WeakRef(context)
        private var previousEvent: Event? = null
        /**
         * Because && binds tighter than ||, the second branch fires on STATE_ENDED whatever
         * playWhenReady is. Examples: (true, READY) gives a start, (false, READY) gives a stop,
         * (true, ENDED) gives a stop, and BUFFERING gives nothing.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playWhenReady && playbackState == Player.STATE_READY) {
                recordEvent(player.isPlayingAd, true)
            } else if (!playWhenReady && playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                recordEvent(player.isPlayingAd, false)
            }
        }

        /**
         * Each track change emits a start for whatever is playing now, so a switch between ad and
         * content yields a new start; recordEvent filters out unchanged repeats.
         */
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            recordEvent(player.isPlayingAd, true)
        }

        /**
         * The previous recorded event is compared with the new one so that Comscore sees
         * alternating, non-repeated starts and stops.
         */
        private fun recordEvent(isAd: Boolean, isStart: Boolean) {
            val context = contextRef
            if (context != null) {
                val session = MLNSession.getExistingInstance(context)
                val eventFactory = session.eventFactory
                // While the duration is unknown, no event is produced, not even a stop, and
                // previousEvent is left unchanged.
                val event: Event? = if (player.duration == C.TIME_UNSET) {
                    null
                } else if (!isStart) {
                    eventFactory.createComscoreVideoStopEvent()
                } else {
                    if (isAd) {
                        eventFactory.createComscoreVideoStartEvent(
                            ComscoreContentType.AD,
                            getAdDataMap(player.duration)
                        )
                    } else {
                        eventFactory.createComscoreVideoStartEvent(
                            ComscoreContentType.CONTENT,
                            getVideoDataMap(
                                comscoreVideoData,
                                player.duration,
                                MobileLocalNews.getSettingRetriever()
                            )
                        )
                    }
                }
                var isDuplicateEvent = false
                // Only events of the same class can be repeats. A start following a stop, or a
                // stop following a start, is always recorded.
                if (previousEvent != null && event != null && previousEvent!!.javaClass == event.javaClass) {
                    if (previousEvent is ComscoreVideoStartEvent) {
                        val previousStartEvent = previousEvent as ComscoreVideoStartEvent
                        isDuplicateEvent =
                            previousStartEvent.data == (event as ComscoreVideoStartEvent).data && previousStartEvent.type === event.type
                        // If a start follows a different start, the recursive call records a stop
                        // first, because the previous event is a start, so a stop is not a repeat.
                        // The new start is then recorded. An ad start followed by a content start
                        // therefore becomes ad start, stop, content start.
                        if (!isDuplicateEvent) {
                            recordEvent(false, false)
                        }
                    } else if (previousEvent is ComscoreVideoStopEvent) {
                        // Consecutive stops, such as a pause followed by the end of playback,
                        // collapse into a single stop.
                        isDuplicateEvent = true
                    }
                }
                if (!isDuplicateEvent && event != null) {
                    previousEvent = event
                    session.recordEvent(event)
                }
            } else {
                Timber.w("Comscore: Unable to metric Comscore VOD event because context is null.")
            }
        }

    }

    companion object {
        private const val COMSCORE_EMPTY_STRING = "*null"
        private const val COMSCORE_EMPTY_INT = "0"
        private const val COMSCORE_DEFAULT_GENRE = "News"
        /**
         * Every key is always written in insertion order. Values missing from the video or
         * settings fall back to "*null" for text or "0" for the id. The duration is written as its
         * decimal string, so 95000 becomes "95000".
         */
        @JvmStatic
        fun getVideoDataMap(
            videoData: ComscoreVideoData,
            duration: Long,
            settingsRetriever: SettingRetriever
        ): Map<String, String> {
            var publisherName: String? = getSetting(settingsRetriever, "COMSCORE_VOD_PUBLISHER_NAME")
            var stationName: String? = getSetting(settingsRetriever, "COMSCORE_VOD_STATION_NAME")
            var stationUrl: String? = getSetting(settingsRetriever, "COMSCORE_VOD_STATION_URL")
            // Blank settings are treated like missing ones, so a station name of "  " ends up as
            // "*null" rather than spaces.
            if (publisherName != null && publisherName.isBlank()) {
                publisherName = null
            }
            if (stationName != null && stationName.isBlank()) {
                stationName = null
            }
            if (stationUrl != null && stationUrl.isBlank()) {
                stationUrl = null
            }
            val dataMap: MutableMap<String, String> = LinkedHashMap()
            dataMap["ns_st_ci"] = videoData.videoId ?: COMSCORE_EMPTY_INT
            dataMap["ns_st_cl"] = duration.toString()
            dataMap["ns_st_pu"] = publisherName ?: COMSCORE_EMPTY_STRING
            dataMap["ns_st_pr"] =
                videoData.videoTitle ?: COMSCORE_EMPTY_STRING
            dataMap["ns_st_tpr"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_ep"] =
                videoData.videoTitle ?: COMSCORE_EMPTY_STRING
            dataMap["ns_st_tep"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_sn"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_en"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_ge"] = COMSCORE_DEFAULT_GENRE
            dataMap["ns_st_ia"] = COMSCORE_EMPTY_INT
            dataMap["ns_st_ddt"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_tdt"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_st"] = stationName ?: COMSCORE_EMPTY_STRING
            dataMap["ns_st_c3"] = stationUrl ?: COMSCORE_EMPTY_STRING
            dataMap["ns_st_c4"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_c6"] = COMSCORE_EMPTY_STRING
            dataMap["ns_st_ce"] = COMSCORE_EMPTY_STRING
            return dataMap
        }

        /**
         * Ad starts carry only the length label; no video or station details are added.
         */
        @JvmStatic
        fun getAdDataMap(
            duration: Long
        ): Map<String, String> {
            val dataMap: MutableMap<String, String> = LinkedHashMap()
            dataMap["ns_st_cl"] = duration.toString()
            return dataMap
        }
    }
}
