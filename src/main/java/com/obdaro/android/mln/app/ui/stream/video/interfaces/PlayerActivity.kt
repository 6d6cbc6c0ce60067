package com.obdaro.android.mln.app.ui.stream.video.interfaces

/** A screen hosting a video list's player: the player's controls go through it to the list shown. */
interface PlayerActivity {
    fun previous()

    fun next()

    /** Leaves full screen for the list, at the video with the id. */
    fun returnToStream(id: String)

    /**
     * Whether videos start playing without a tap.
     */
    fun getAutoPlay(): Boolean
}
