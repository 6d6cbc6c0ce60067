/*
 * Hosts one VideoStreamFragment in the content frame and forwards Back and the PlayerActivity
 * calls to it. The URI and the autoplay flag go in as intent extras through newIntent and become
 * the fragment's arguments. The fragment is looked up by container id on each call, so every
 * forward does nothing while no fragment is attached.
 */
package com.obdaro.android.mln.app.ui.stream.video.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.mlndata.content.uri.MlnUri

/** A video subcategory's player and list on a screen of their own, starting at the video the URI names. */
open class VideoStreamActivity : MLNBaseActivity(), PlayerActivity {
    private val fragment get() = supportFragmentManager.findFragmentById(android.R.id.content) as? VideoStreamFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding one here
        // would stack a second. Nothing is added while isExpiring is set either.
        if (isExpiring || savedInstanceState != null) return
        supportFragmentManager.beginTransaction().add(android.R.id.content, VideoStreamFragment.newInstance(
                intent.getSerializableExtra(EXTRA_URI) as MlnUri, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))).commit()
    }

    override fun onBackPressed() {
        // The fragment sees Back first, which it uses to leave full screen; the activity closes
        // only when the fragment returns false or is absent.
        if (fragment?.backPressed() != true) super.onBackPressed()
    }

    override fun previous() {
        fragment?.previous()
    }

    override fun next() {
        fragment?.next()
    }

    override fun returnToStream(id: String) {
        fragment?.returnToStream(id)
    }

    override fun getAutoPlay(): Boolean = fragment?.getAutoPlay() ?: false

    companion object {
        private const val EXTRA_URI = "VideoStreamActivity.EXTRA_URI"
        private const val EXTRA_AUTOPLAY = "VideoStreamActivity.EXTRA_AUTOPLAY"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, autoPlay: Boolean): Intent =
                Intent(context, VideoStreamActivity::class.java).putExtra(EXTRA_URI, uri).putExtra(EXTRA_AUTOPLAY, autoPlay)
    }
}
