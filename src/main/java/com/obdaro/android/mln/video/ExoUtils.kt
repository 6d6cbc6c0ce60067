/*
 * Sets up ExoPlayer playback: it reads the autoplay preference, builds a player with an adaptive
 * track selector, turns caption text tracks on or off, finds a URL's stream type over the network,
 * and builds content media sources, optionally wrapped with IMA ads. The type int from
 * resolveMediaType goes through getMediaSourceObject to buildMediaSource, which picks a DASH, HLS,
 * SmoothStreaming or progressive source. When an AdBuilder is given, the content source is wrapped
 * in an AdsMediaSource. Its ads loader is private to the returned MediaSourceObject, so setPlayer
 * and release there are the only way to reach it. AdViewBits moves the ad overlay between
 * constraint layouts.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.data.NetworkUtils
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.newscycle.android.mln.kotlin.extensions.allChildren

import kotlin.jvm.JvmStatic

import rx.Single
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

object ExoUtils {
    @JvmStatic
    fun getAutoPlay(context: Context): Boolean {
        val sharedPreferences = MobileLocalNews.getSharedPreferences(context)
        val key = context.getString(R.string.cnt_autoplay)
        // The preference is stored as a string; when it is unset this is null, which falls through
        // to false.
        val autoPlay = sharedPreferences.getString(key, null)
        // Only the wifi-only setting depends on the current network, so two calls can return
        // different values if connectivity changes between them.
        return when {
            autoPlay == context.getString(R.string.enabled_value) -> true
            autoPlay == context.getString(R.string.wifi_only_value) -> NetworkUtils.onWifi(context)
            else -> false
        }
    }

    @JvmStatic
    fun buildPlayerBits(context: Context, bandwidthMeter: DefaultBandwidthMeter): PlayerBits {
        // Adaptive selection lets the selector switch bitrate using the bandwidth meter's
        // estimate.
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)

        // With extension renderers off, only the built-in decoders are used.
        val rendererFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)


        // The null argument means no DRM session manager is supplied. The meter passed here should
        // be the same one given to the data source factories, so measured downloads feed track
        // selection.
        val player = ExoPlayerFactory.newSimpleInstance(
            context,
            rendererFactory,
            trackSelector,
            DefaultLoadControl(),
            null,
            bandwidthMeter
        )

        // The track selector is returned with the player because findClosedCaptionsIndex and
        // enableTextTrack need this same instance.
        return ExoUtils.PlayerBits(player, trackSelector)
    }

    @JvmStatic
    private fun buildDataSourceFactory(
        context: Context,
        bandwidthMeter: DefaultBandwidthMeter?
    ): DataSource.Factory {
        // The HTTP layer uses fixed 8000 ms connect and read timeouts, and true allows redirects
        // between http and https. A null meter means transfers are not measured.
        return DefaultDataSourceFactory(
            context,
            bandwidthMeter,
            DefaultHttpDataSourceFactory("Example Newsroom", bandwidthMeter, 8000, 8000, true)
        )
    }

    @JvmStatic
    fun findClosedCaptionsIndex(player: ExoPlayer, trackSelector: DefaultTrackSelector): Int {
        // Mapped track info is null until the player has mapped tracks, so calling this before
        // preparation returns C.INDEX_UNSET.
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            val rendererCount = mappedTrackInfo.rendererCount
            var rendererIndex = 0
            while (rendererIndex < rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                // Renderers with no tracks are skipped even if they are text renderers. For
                // example, with video at 0, audio at 1 and text at 2, all holding tracks, the
                // result is 2.
                if (trackGroups.isEmpty) {
                    rendererIndex++
                    continue
                }

                val rendererType = player.getRendererType(rendererIndex)
                if (rendererType == C.TRACK_TYPE_TEXT) {
                    return rendererIndex
                }
                rendererIndex++
            }
        }
        return C.INDEX_UNSET
    }

    @JvmStatic
    fun enableTextTrack(trackSelector: DefaultTrackSelector, rendererIndex: Int, shouldEnable: Boolean): Boolean {
        // Enabling needs mapped track info and returns false without it. Disabling clears this
        // renderer's overrides and always returns true.
        return if (shouldEnable) {
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                val activeOverride =
                    trackSelector.parameters.getSelectionOverride(
                        rendererIndex, trackGroups
                    )
                // An existing override is kept. Otherwise group 0, track 0 is chosen, which
                // assumes the renderer has at least one group.
                val override = activeOverride ?: DefaultTrackSelector.SelectionOverride(0, 0)

                val parametersBuilder =
                    trackSelector.buildUponParameters()
                // The renderer flag is cleared so an earlier disable does not suppress the chosen
                // track.
                parametersBuilder.setRendererDisabled(rendererIndex, false)
                parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, override)
                trackSelector.setParameters(parametersBuilder)
                true
            } else {
                false
            }
        } else {
            val parametersBuilder = trackSelector.buildUponParameters()
            parametersBuilder.clearSelectionOverrides(rendererIndex)
            trackSelector.setParameters(parametersBuilder)
            true
        }
    }

    @JvmStatic
    fun resolveMediaType(url: String): Single<Int> {
        val networkService = MobileLocalNews.getNetworkService()
        return try {
            // The request is retried up to three more times on error. The type comes from the
            // final request URL after redirects, so a link ending in .m3u8 yields C.TYPE_HLS.
            networkService.getUrl(url)
                .retry(3)
                // infer the media type from the final (possibly redirected) url
                .map { response -> Util.inferContentType(response.request().url().toString()) }
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
        } catch (ex: Exception) {
            // Only exceptions thrown while building the chain land here. Failures during the
            // request reach subscribers as errors. The -1 fallback matches no C.TYPE value, so
            // buildMediaSource logs it and returns null.
            Timber.e(ex, "Unable to resolve url:$url")
            Single.just(-1)
        }

    }

    @JvmStatic
    fun getMediaSourceObject(
        context: Context,
        videoUrl: String,
        type: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adBuilder: AdBuilder? = null
    ): MediaSourceObject {
        val videoUri = Uri.parse(videoUrl)
        // This is null for an unsupported type. In that case no ad source is built and mediaSource
        // is null.
        val contentSource = buildMediaSource(context, videoUri, type, bandwidthMeter)

        // Ads are added only when a builder is given and the content source exists.
        val imaAdMediaBits: AdMediaBits? =
            if (adBuilder == null || contentSource == null) null
            else buildAdMediaBits(
                context,
                contentSource,
                adBuilder.vastUri,
                adBuilder.adViewProvider,
                bandwidthMeter,
                adBuilder.adsEventListener,
                adBuilder.adSourceListener
            )

        return MediaSourceObject(contentSource, imaAdMediaBits?.adsMediaSource, imaAdMediaBits?.imaAdsLoader)
    }

    @JvmStatic
    private fun buildMediaSource(
        context: Context,
        uri: Uri,
        sourceType: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null
    ): MediaSource? {
        // Chunk downloads use the metered factory. DASH and SmoothStreaming manifests use an
        // unmetered one, so manifest fetches do not affect the bandwidth estimate.
        val dataSourceFactory =
            buildDataSourceFactory(context, bandwidthMeter)
        return when (sourceType) {
            C.TYPE_DASH -> {
                DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(dataSourceFactory),
                    buildDataSourceFactory(context, null)
                ).createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            }
            C.TYPE_SS -> {
                SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(dataSourceFactory),
                    buildDataSourceFactory(context, null)
                ).createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            }
            else -> {
                Timber.e("Unsupported media type: $sourceType for url:$uri")
                null
            }
        }
    }

    @JvmStatic
    private fun buildAdMediaBits(
        context: Context,
        content: MediaSource,
        vastUri: Uri,
        adViewProvider: AdsLoader.AdViewProvider,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adEventListener: AdEvent.AdEventListener? = null,
        adSourceListener: MediaSourceEventListener? = null
    ): AdMediaBits {
        val imaAdsLoaderBuilder: ImaAdsLoader.Builder = ImaAdsLoader.Builder(context)
        if (adEventListener != null) {
            imaAdsLoaderBuilder.setAdEventListener(adEventListener)
        }
        // The loader requests ads from the VAST tag URI.
        val imaAdsLoader = imaAdsLoaderBuilder.buildForAdTag(vastUri)

        val adsMediaSource = buildAdsMediaSource(
            context,
            content,
            imaAdsLoader,
            adViewProvider,
            bandwidthMeter
        )
        // Listener callbacks are posted on the main looper.
        adSourceListener?.let { adsMediaSource.addEventListener(Handler(Looper.getMainLooper()), adSourceListener) }

        return AdMediaBits(imaAdsLoader, adsMediaSource)
    }

    @JvmStatic
    private fun buildAdsMediaSource(
        context: Context,
        content: MediaSource,
        adsLoader: ImaAdsLoader,
        adViewProvider: AdsLoader.AdViewProvider,
        bandwidthMeter: DefaultBandwidthMeter? = null
    ): AdsMediaSource {
        // AdsMediaSource calls this factory to build playable sources for ad media URIs. The type
        // is inferred from each URI rather than resolved over the network.
        val adMediaSourceFactory = object : AdsMediaSource.MediaSourceFactory {
            override fun createMediaSource(uri: Uri): MediaSource {
                val contentType = Util.inferContentType(uri)
                return ExoUtils.buildMediaSource(
                    context,
                    uri,
                    contentType,
                    bandwidthMeter
                ) ?: throw IllegalStateException("Unable to build mediaSource for adMediaSourceFactory")
            }

            // These four types are the ones buildMediaSource handles.
            override fun getSupportedTypes(): IntArray {
                return intArrayOf(C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER)
            }
        }
        return AdsMediaSource(content, adMediaSourceFactory, adsLoader, adViewProvider)
    }

    private data class AdMediaBits(val imaAdsLoader: ImaAdsLoader, val adsMediaSource: AdsMediaSource)

    /**
     * Exposes a FrameLayout to IMA as the ad container and remembers its current parent so it can
     * be moved. overlayId must be the overlay's view id for the constraints to attach to it.
     */
    class AdViewBits(
        private val overlay: FrameLayout,
        private val overlayId: Int,
        private val homeParent: ConstraintLayout,
        private val homeParentId: Int,
        private val homeIndex: Int,
        private var currentParent: ViewGroup
    ) : AdsLoader.AdViewProvider {

        fun setNewParent(newParentId: Int, newParent: ConstraintLayout, placementIndex: Int) {
            // A view can have only one parent, so it is removed before being added elsewhere.
            // Otherwise addView throws.
            currentParent.removeView(overlay)

            newParent.addView(overlay, placementIndex)
            // Constraints are built after the add so the cloned set includes the overlay.
            getConstraints(newParentId, newParent).applyTo(newParent)

            // This is updated last so the next move removes the overlay from the right parent.
            this.currentParent = newParent
        }

        fun returnToHomeParent() {
            currentParent.removeView(overlay)

            // homeIndex restores the overlay's original position among the home parent's children.
            homeParent.addView(overlay, homeIndex)
            getConstraints(homeParentId, homeParent).applyTo(homeParent)

            this.currentParent = homeParent
        }

        // pins the overlay to all four edges of the given view
        private fun getConstraints(parentId: Int, parent: ConstraintLayout) =
                ConstraintSet().apply {
                    clone(parent)
                    connect(overlayId, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
                    connect(overlayId, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
                    connect(overlayId, ConstraintSet.START, parentId, ConstraintSet.START)
                    connect(overlayId, ConstraintSet.END, parentId, ConstraintSet.END)
                }

        /**
         * This drops any views placed inside the overlay. The overlay itself stays attached.
         */
        fun clearOverlay() = overlay.removeAllViews()

        fun setOverlayVisibility(visibility: Int) {
            when (visibility) {
                // Any value other than these three throws IllegalStateException through error().
                View.VISIBLE, View.INVISIBLE, View.GONE -> overlay.visibility = visibility
                else -> error("attempting to set ad overlay view visibility to unknown:$visibility")
            }
        }

        override fun getAdViewGroup(): ViewGroup = overlay

        override fun getAdOverlayViews(): Array<View> {
            // Whatever allChildren returns for the overlay is reported to the ads loader as its
            // overlay views.
            return overlay.allChildren()
        }

        override fun toString(): String =
            "adOverlay(${overlay.hashCode()} -> home:${homeParent.hashCode()} current:${currentParent.hashCode()})"
    }

    /**
     * Holds the content source, the optional ad-wrapped source and the ads loader that the ad
     * source depends on.
     */
    class MediaSourceObject(
            val contentSource: MediaSource?,
            private val adSource: AdsMediaSource?,
            private val adsLoader: ImaAdsLoader?
    ) {
        fun hasAdSource() = adSource != null

        /**
         * The ad source wraps the content, so playing it plays the content plus ads. Without ads
         * this is the bare content, which may be null.
         */
        val mediaSource: MediaSource?
            get() = adSource ?: contentSource

        fun release() {
            // With no ads this does nothing.
            adsLoader?.release()
        }

        fun setPlayer(player: ExoPlayer?) {
            // Passing null detaches the loader from the player.
            adsLoader?.setPlayer(player)
        }
    }

    /**
     * Pairs the player with the selector it was built with.
     */
    data class PlayerBits(val player: SimpleExoPlayer, val trackSelector: DefaultTrackSelector)

    /**
     * Inputs for ad wrapping. Both listeners are optional and are attached only when non-null.
     */
    data class AdBuilder(
            val vastUri: Uri,
            val adViewProvider: AdsLoader.AdViewProvider,
            val adsEventListener: AdEvent.AdEventListener?,
            val adSourceListener: MediaSourceEventListener?
    )
}
