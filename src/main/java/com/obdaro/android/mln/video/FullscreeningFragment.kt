package com.obdaro.android.mln.video

/** A page that can show its video full screen; its screen lets it rotate. */
interface FullscreeningFragment {
    /** Handles Back, e.g. by leaving full screen; true when it did. */
    fun backPressed(): Boolean
}
