/*
 * Drives one VideoPlayback from a list of VideoData built from the loaded articles.
 * updateRefreshableData rebuilds that list and picks a start video when the current one is no
 * longer in it. play records currentId and passes the URL to the player, and step moves by index
 * through the list. The start point survives recreation through startId and startAt:
 * onSaveInstanceState and onDestroyView write them, and onCreate reads them back. The player
 * exists only between onCreateView and onDestroyView, so every use goes through a safe call.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder.ComscoreVideoData
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.FullscreeningFragment
import com.obdaro.android.mln.video.VideoPlayback
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/**
 * A video subcategory: a player over the list of its videos, which starts at the video the URI
 * names (else the first); a tap on a cell plays it, with a pre-roll. The player's previous and next
 * go through the hosting PlayerActivity. While the page shows in landscape the player is full
 * screen, and Back returns to the list.
 */
class VideoStreamFragment : RefreshableSubcategoryBaseFragment(), FullscreeningFragment {
    private var playback: VideoPlayback? = null
    /**
     * Holds only articles that have a VIDEO media item, in article order, and is replaced on each
     * refresh.
     */
    private var videos: List<VideoData> = emptyList()
    /** The video given to the player of this view, null before one is. */
    private var currentId: String? = null
    /**
     * The video to start at when none is current: taken from saved state, else from the URI's
     * article filter.
     */
    private var startId: String? = null
    /**
     * Start position in ms, used only when the start video found is the one startId names.
     */
    private var startAt = 0L

    override val subcatType: SubcategoryType get() = SubcategoryType.VIDEO

    override fun getLoggingTag(): String = "VideoStreamFragment"

    override fun getRefreshableViewLayoutId(): Int = R.layout.stream_list

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state wins over the arguments, so after recreation the last video played comes
        // back rather than the one the URI named.
        startId = savedInstanceState?.getString(STATE_ID) ?: requireArguments().getString(EXTRA_ARTICLE)
        startAt = savedInstanceState?.getLong(STATE_POSITION) ?: 0
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = inflater.inflate(R.layout.video_player, container, false) as ConstraintLayout
        // With a PlayerActivity host, the host routes the step; the fragment steps on its own only
        // when the host is not a PlayerActivity.
        frame.findViewById<View>(R.id.previous).setOnClickListener { host()?.previous() ?: previous() }
        frame.findViewById<View>(R.id.next).setOnClickListener { host()?.next() ?: next() }
        playback = VideoPlayback(inflater.context, frame)
        val list = super.onCreateView(inflater, container, savedInstanceState)
        // The player frame keeps its own height, and the list takes all the remaining space
        // through weight 1.
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(frame)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun setupRefreshableView(refreshable: RecyclerView) {
        refreshable.layoutManager = LinearLayoutManager(refreshable.context)
        refreshable.adapter = StreamAdapter(StreamExtensionBuilder().videoCell().createExtensions())
    }

    override fun updateRefreshableData(contentItems: List<Article>) {
        // Each VideoData's onPlay plays from position 0 with playWhenReady true, so a tap on a
        // cell always starts over and gets a pre-roll.
        videos = contentItems.mapNotNull { article ->
            article.media.firstOrNull { it.type == MediaItem.MediaType.VIDEO }
                    ?.let { media -> VideoData(article, media.url) { play(it, true, 0) } }
        }
        (refreshableView.adapter as StreamAdapter).setData(videos)
        // A refresh keeps the current video if it is still listed. Otherwise, with new list [b, c]
        // and startId "c", it plays c at startAt; with startId "x", it plays b from 0.
        if (videos.none { it.videoId == currentId }) {
            // An empty list returns without playing anything.
            val start = videos.firstOrNull { it.videoId == startId } ?: videos.firstOrNull() ?: return
            // Autoplay needs the fragment to be resumed, so a refresh that arrives while paused
            // only loads the video.
            play(start, getAutoPlay() && isResumed, if (start.videoId == startId) startAt else 0)
        }
    }

    /** A video played from its start gets a pre-roll first. */
    private fun play(video: VideoData, playWhenReady: Boolean, positionMs: Long) {
        currentId = video.videoId
        // Targeting is built only for a start at 0 with a known subcategory; a resume mid-video
        // passes null.
        val targeting = subcategory?.takeIf { positionMs == 0L }
                ?.let { AdTargeting.fromSubcategory(it, MobileLocalNews.getDetectedLocation()) }
        playback?.play(video.url, video.imageUrl, ComscoreVideoData.fromVideoData(video), targeting, playWhenReady, positionMs)
    }

    fun previous() = step(-1)

    fun next() = step(1)

    private fun step(by: Int) {
        // When currentId is not in the list, indexOfFirst gives -1, so next plays index 0 and
        // previous finds nothing. getOrNull stops at either end without wrapping: with three
        // videos and the current one at index 2, next asks for index 3 and does nothing.
        videos.getOrNull(videos.indexOfFirst { it.videoId == currentId } + by)?.let { play(it, true, 0) }
    }

    fun returnToStream(id: String) {
        // Full screen is left even when the id is unknown; the list scrolls only for an id that is
        // found.
        playback?.setFullscreen(requireActivity(), false)
        val index = videos.indexOfFirst { it.videoId == id }
        if (index >= 0) refreshableView.scrollToPosition(index)
    }

    /** Autoplay when asked for at creation, else as the user's setting says. */
    fun getAutoPlay(): Boolean = requireArguments().getBoolean(EXTRA_AUTOPLAY) || ExoUtils.getAutoPlay(requireContext())

    override fun backPressed(): Boolean {
        // Back is consumed only in full screen; otherwise false lets the activity handle it.
        if (playback?.isFullscreen != true) return false
        val id = currentId.orEmpty()
        // Routed through a PlayerActivity host when there is one, like previous and next.
        host()?.returnToStream(id) ?: returnToStream(id)
        return true
    }

    private fun host() = activity as? PlayerActivity

    override fun onResume() {
        super.onResume()
        playback?.onShown(requireActivity(), getAutoPlay())
    }

    override fun onPause() {
        playback?.onHidden(requireActivity())
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // With no current video the pending start is saved, so a restore that happens before any
        // data arrives still starts where it was asked to.
        outState.putString(STATE_ID, currentId ?: startId)
        // Without a player this saves startAt, which onDestroyView set from the player it
        // released.
        outState.putLong(STATE_POSITION, playback?.player?.currentPosition ?: startAt)
    }

    override fun onDestroyView() {
        // The position is read before release, so the next view resumes the same spot.
        playback?.let { startAt = it.player.currentPosition; it.release() }
        playback = null
        startId = currentId ?: startId
        // Clearing currentId makes the next refresh treat the video as not current and start it
        // again from startId and startAt.
        currentId = null
        super.onDestroyView()
    }

    companion object {
        private const val EXTRA_AUTOPLAY = "VideoStreamFragment.EXTRA_AUTOPLAY"
        private const val EXTRA_ARTICLE = "VideoStreamFragment.EXTRA_ARTICLE"
        private const val STATE_ID = "VideoStreamFragment.STATE_ID"
        private const val STATE_POSITION = "VideoStreamFragment.STATE_POSITION"

        @JvmStatic
        fun newInstance(uri: MlnUri, autoPlay: Boolean): VideoStreamFragment = VideoStreamFragment().apply {
            arguments = SubcategoryBaseFragment.createArguments(uri).apply {
                putBoolean(EXTRA_AUTOPLAY, autoPlay)
                // The URI's article filter names the start video; when it is null, the first video
                // is used.
                putString(EXTRA_ARTICLE, uri.articleFilter)
            }
        }
    }
}
