package com.obdaro.android.mln.video

import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * The video the URI names, playing at once; the manifest keeps it landscape, so the player is full
 * screen. Leaving full screen (Back) leaves the screen.
 */
class FullscreenVideoViewerActivity : VideoStreamActivity() {

    /**
     * Leaving full screen ends this screen instead of going back to a stream page.
     */
    override fun returnToStream(id: String) = finish()

    companion object {
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                VideoStreamActivity.newIntent(context, uri, true).setClass(context, FullscreenVideoViewerActivity::class.java)
    }
}
