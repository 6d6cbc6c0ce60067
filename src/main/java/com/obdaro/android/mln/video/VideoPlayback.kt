/*
 * Wraps one ExoPlayer from ExoUtils and an optional frame view. play first calls stop to clear the
 * previous item, then shows the poster. It waits for both the media type lookup and the first
 * pre-roll tag, or none, and then prepare builds the source, attaches the comScore listener and
 * seeks, all on the main thread. stop cancels any pending load and undoes what prepare attached;
 * release also releases the player. setFullscreen moves the frame into the window's decor view and
 * remembers its old parent, index and params so it can put it back. isFullscreen is derived from
 * that remembered parent.
 */
package com.obdaro.android.mln.video

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.squareup.picasso.Picasso
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions
import timber.log.Timber

/**
 * One player: plays a URL whose media type is resolved over the network, after a pre-roll when a
 * targeting gets one, with comScore metrics. With a player frame (layout video_player) it shows the
 * video there over a poster, offers captions when the media has text, toggles play on a tap and
 * can take the frame full screen; without one it only plays (audio).
 */
class VideoPlayback(private val context: Context, private val frame: ConstraintLayout?) {
    private val meter = DefaultBandwidthMeter()
    private val bits = ExoUtils.buildPlayerBits(context, meter)
    val player: SimpleExoPlayer get() = bits.player
    private val poster: ImageView? = frame?.findViewById(R.id.poster)
    private val captions: View? = frame?.findViewById(R.id.captions)
    /**
     * Exists only when there is a frame. play requests no pre-roll while this is null, so the !!
     * in prepare is reached only when it is set.
     */
    private val adViews = frame?.let {
        val overlay = it.findViewById<FrameLayout>(R.id.ad_overlay)
        ExoUtils.AdViewBits(overlay, R.id.ad_overlay, it, R.id.player_frame, it.indexOfChild(overlay), it)
    }
    private var source: ExoUtils.MediaSourceObject? = null
    private var metrics: Player.EventListener? = null
    /**
     * Starts unsubscribed so that stop can unsubscribe it safely before any play.
     */
    private var loading: Subscription = Subscriptions.unsubscribed()
    /**
     * Non-null only while full screen; with homeIndex and homeParams it records where the frame
     * came from so it can be restored to the same slot.
     */
    private var home: ViewGroup? = null
    private var homeIndex = 0
    private var homeParams: ViewGroup.LayoutParams? = null

    val isFullscreen: Boolean get() = home != null

    init {
        frame?.findViewById<PlayerView>(R.id.player_view)?.setPlayer(player)
        // A tap anywhere on the frame flips playWhenReady, pausing or resuming playback.
        frame?.setOnClickListener { player.playWhenReady = !player.playWhenReady }
        captions?.setOnClickListener {
            val index = ExoUtils.findClosedCaptionsIndex(player, bits.trackSelector)
            // The button's selected state flips only when a caption track exists and ExoUtils
            // reports the change took effect, so the button keeps matching the track selector.
            if (index != C.INDEX_UNSET && ExoUtils.enableTextTrack(bits.trackSelector, index, !it.isSelected)) {
                it.isSelected = !it.isSelected
            }
        }
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // The poster hides only once playback is both requested and ready, so it stays up
                // while paused before the first play.
                if (playWhenReady && playbackState == Player.STATE_READY) poster?.visibility = View.GONE
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                // Rechecked on every track change, so the captions button appears only while a
                // closed-caption track is found.
                captions?.visibility = if (ExoUtils.findClosedCaptionsIndex(player, bits.trackSelector) == C.INDEX_UNSET)
                    View.GONE else View.VISIBLE
            }
        })
    }

    /** Plays url from positionMs, after a pre-roll for targeting if a network fills one; a null video records no metrics. */
    fun play(url: String, posterUrl: String?, video: ComscoreEventRecorder.ComscoreVideoData?, targeting: AdTargeting?,
             playWhenReady: Boolean, positionMs: Long = 0) {
        stop()
        poster?.visibility = View.VISIBLE
        poster?.setImageDrawable(null)
        if (!posterUrl.isNullOrEmpty()) poster?.let { Picasso.get().load(posterUrl).into(it) }
        player.playWhenReady = playWhenReady
        // Without targeting, without a frame, or without an ad module, this becomes an empty
        // stream. Of the ad responses, only Preroll counts, mapped to its tag URL.
        val preroll: Observable<String?> = targeting?.takeIf { adViews != null }
                ?.let { MobileLocalNews.getAdModule()?.manager?.request(ContextId.MEDIA, PlacementId.PREROLL, it) }
                ?.ofType(AdResponse.Preroll::class.java)?.map<String?> { it.adTagUrl }
                ?: Observable.empty()
        // firstOrDefault(null) turns an empty pre-roll stream into a single null, so zip emits
        // once the type resolves. A failure in either stream is logged and nothing plays.
        loading = Observable.zip(ExoUtils.resolveMediaType(url).toObservable(), preroll.firstOrDefault(null)) { type, tag -> type to tag }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (type, tag) -> prepare(url, type, tag, video, positionMs) }, { Timber.e(it, "Unable to play %s", url) })
    }

    /**
     * When ExoUtils yields no media source, this returns before storing it, and the player stays
     * unprepared.
     */
    private fun prepare(url: String, type: Int, adTag: String?, video: ComscoreEventRecorder.ComscoreVideoData?, positionMs: Long) {
        val ads = adTag?.let { ExoUtils.AdBuilder(Uri.parse(it), adViews!!, null, null) }
        val source = ExoUtils.getMediaSourceObject(context, url, type, meter, ads)
        val media = source.mediaSource ?: return
        this.source = source
        source.setPlayer(player)
        // Kept in metrics so stop can remove it; a null video adds no listener.
        metrics = video?.let { ComscoreEventRecorder.ComscoreEventListener(context, player, it) }?.also { player.addListener(it) }
        player.prepare(media)
        // Seeks after prepare so playback starts at positionMs, for example 30000 for 30 s in.
        player.seekTo(positionMs)
    }

    fun stop() {
        // Cancels a pending load first, so a late zip result cannot call prepare after stop or a
        // newer play.
        loading.unsubscribe()
        player.stop()
        metrics?.let { player.removeListener(it) }
        metrics = null
        // Detaches the source from the player before releasing it.
        source?.run { setPlayer(null); release() }
        source = null
    }

    fun release() {
        stop()
        player.release()
    }

    /** The page shows: full screen in landscape, playing when autoPlay. */
    fun onShown(activity: Activity, autoPlay: Boolean) {
        // Full screen exactly when the device is currently in landscape.
        setFullscreen(activity, activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        player.playWhenReady = autoPlay
    }

    fun onHidden(activity: Activity) {
        setFullscreen(activity, false)
        player.playWhenReady = false
    }

    /** Moves the frame over the whole window, immersive, or back where it was. */
    fun setFullscreen(activity: Activity, fullscreen: Boolean) {
        val frame = frame ?: return
        // Returning early when already in the requested state keeps home from being overwritten
        // with the decor view on a second call.
        if (fullscreen == isFullscreen) return
        val decor = activity.window.decorView as ViewGroup
        if (fullscreen) {
            val home = frame.parent as ViewGroup
            // Index and params are captured before removal, because removeView takes the frame out
            // of its parent.
            homeIndex = home.indexOfChild(frame)
            homeParams = frame.layoutParams
            home.removeView(frame)
            this.home = home
            decor.addView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            decor.removeView(frame)
            // Puts the frame back at its old index with its old params, then clears the immersive
            // flags.
            home?.addView(frame, homeIndex, homeParams)
            home = null
            decor.systemUiVisibility = 0
        }
    }
}
