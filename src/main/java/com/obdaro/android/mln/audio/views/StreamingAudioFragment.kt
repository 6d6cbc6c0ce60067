/*
 * Shows an audio entry either as a page or as a small dash, chosen by the dash flag in its
 * arguments. On the page, Listen replaces the activity's audio frame with a new dash built from
 * the same entry. The dash creates a VideoPlayback of the stream in onCreate and releases it in
 * onDestroy, so playback follows the fragment's lifetime rather than its view's. The dash's Stop
 * button removes it from its fragment manager, which ends the playback.
 */
package com.obdaro.android.mln.audio.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.video.VideoPlayback
import com.squareup.picasso.Picasso

/**
 * An audio stream. As a page it shows the stream and a Listen button, which puts the dash (this
 * fragment, small) in the screen's audio frame; the dash plays the stream, so it goes on while the
 * user moves between pages, until its Stop button takes it out.
 */
class StreamingAudioFragment : Fragment() {
    /**
     * Read from the arguments on every access, so arguments without an entry make it throw.
     */
    private val entry get() = requireArguments().getSerializable(EXTRA_ENTRY) as PlayableAudioEntry
    private val isDash get() = requireArguments().getBoolean(EXTRA_DASH)
    private var playback: VideoPlayback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the dash plays. Playback starts here rather than in onCreateView, so recreating the
        // dash's view does not restart or stop the stream.
        if (isDash) playback = VideoPlayback(requireContext(), null).apply { play(entry.streamUrl, null, null, null, true) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reads the arguments once into a local instead of going through the getter for each use.
        val entry = entry
        val view = inflater.inflate(R.layout.streaming_audio, container, false)
        view.findViewById<TextView>(R.id.audio_title).text = entry.title
        view.findViewById<TextView>(R.id.audio_label).text = entry.label
        val image = view.findViewById<ImageView>(R.id.audio_image)
        // The dash never shows the image, and a page with a null or empty image url hides it
        // instead of loading one.
        if (isDash || entry.imageUrl.isNullOrEmpty()) image.visibility = View.GONE
        else Picasso.get().load(entry.imageUrl).into(image)
        view.findViewById<Button>(R.id.audio_button).apply {
            setText(if (isDash) R.string.audio_stop else R.string.audio_listen)
            setOnClickListener {
                if (isDash) parentFragmentManager.beginTransaction().remove(this@StreamingAudioFragment).commit()
                else listen()
            }
        }
        return view
    }

    private fun listen() {
        // If the host activity exposes no audio frame, Listen does nothing.
        val frameId = (activity as? InteractionWatchingActivity)?.audioFrameId ?: return
        // replace takes out any dash already in the frame, and that dash's onDestroy then releases
        // its playback before this new one plays.
        requireActivity().supportFragmentManager.beginTransaction().replace(frameId, create(entry, true)).commit()
    }

    override fun onDestroy() {
        playback?.release()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ENTRY = "StreamingAudioFragment.EXTRA_ENTRY"
        private const val EXTRA_DASH = "StreamingAudioFragment.EXTRA_DASH"

        private fun create(entry: PlayableAudioEntry, dash: Boolean) = StreamingAudioFragment().apply {
            arguments = Bundle().apply {
                putSerializable(EXTRA_ENTRY, entry)
                putBoolean(EXTRA_DASH, dash)
            }
        }

        /** The page of the entry's stream. */
        @JvmStatic
        fun newInstance(entry: PlayableAudioEntry): Fragment = create(entry, false)
    }
}
