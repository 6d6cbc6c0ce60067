/*
 * Plays a live stream subcategory on its page. onCreateView reads the stream url, image and name
 * from the arguments, hides the player frame's previous and next controls, and starts a
 * VideoPlayback with Comscore data. It also passes ad targeting when the subcategory is found
 * among the content retriever's categories. The player follows the page's lifecycle: onResume
 * shows it with the user's autoplay setting, onPause hides it, and onDestroyView releases it.
 */
package com.obdaro.android.mln.categoryviewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder.ComscoreVideoData
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.FullscreeningFragment
import com.obdaro.android.mln.video.VideoPlayback
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.data.PushInfo
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * A live stream subcategory: its stream in a player over the default image until it plays, after a
 * pre-roll, with its name below. While the page shows in landscape the player is full screen.
 */
class LiveVideoFragment : SubcategoryBaseFragment(), FullscreeningFragment {
    private var playback: VideoPlayback? = null

    override val subcatType: SubcategoryType get() = SubcategoryType.LIVE_VIDEO_STREAM

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // A missing url becomes the empty string rather than null.
        val url = args.getString(EXTRA_URL).orEmpty()
        val name = args.getString(EXTRA_NAME)
        val frame = inflater.inflate(R.layout.video_player, container, false) as ConstraintLayout
        frame.findViewById<View>(R.id.previous).visibility = View.GONE
        frame.findViewById<View>(R.id.next).visibility = View.GONE
        // Looks up the subcategory by both ids; if either is not found, the player gets null ad
        // targeting.
        val subcategory = MobileLocalNews.getContentRetriever().categories.firstOrNull { it.id == categoryId }
                ?.subcategories?.firstOrNull { it.id == subcategoryId }
        // A new playback is made each time the view is created; onDestroyView has already released
        // the previous one.
        playback = VideoPlayback(inflater.context, frame).apply {
            play(url, args.getString(EXTRA_IMAGE), ComscoreVideoData.fromMediaEntry(MediaEntry(subcategoryId, name, url)),
                    subcategory?.let { AdTargeting.fromSubcategory(it, MobileLocalNews.getDetectedLocation()) }, false)
        }
        // The name sits below the player frame in a vertical layout. Its padding is in pixels.
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(frame)
            addView(TextView(context).apply {
                text = name
                textSize = 18f
                setPadding(32, 32, 32, 32)
            })
        }
    }

    override fun backPressed(): Boolean {
        // Back is consumed only while the player is full screen: it leaves full screen and returns
        // true. Otherwise it returns false, leaving back to the host.
        val playback = playback?.takeIf { it.isFullscreen } ?: return false
        playback.setFullscreen(requireActivity(), false)
        return true
    }

    override fun onResume() {
        super.onResume()
        playback?.onShown(requireActivity(), ExoUtils.getAutoPlay(requireContext()))
    }

    override fun onPause() {
        playback?.onHidden(requireActivity())
        super.onPause()
    }

    override fun onDestroyView() {
        playback?.release()
        // Cleared so that a backPressed after the view is gone returns false instead of touching a
        // released player.
        playback = null
        super.onDestroyView()
    }

    companion object {
        private const val EXTRA_URL = "LiveVideoFragment.EXTRA_URL"
        private const val EXTRA_IMAGE = "LiveVideoFragment.EXTRA_IMAGE"
        private const val EXTRA_NAME = "LiveVideoFragment.EXTRA_NAME"

        /** The push topic is not used: the page offers no subscription. */
        @JvmStatic
        fun newInstance(uri: MlnUri, streamUrl: String, defaultImage: String?, pushInfo: PushInfo?, name: String?): Fragment =
                LiveVideoFragment().apply {
                    // The base arguments carry the MlnUri from which categoryId and subcategoryId
                    // are read.
                    arguments = SubcategoryBaseFragment.createArguments(uri).apply {
                        putString(EXTRA_URL, streamUrl)
                        putString(EXTRA_IMAGE, defaultImage)
                        putString(EXTRA_NAME, name)
                    }
                }
    }
}
