package com.obdaro.android.mln.ads.mediation

import android.content.Context
import android.view.View
import com.newscycle.android.mln.streams.adapter.StreamData

/** A network's fill, in the form its placement shows. Views are made for the screen that shows them. */
sealed class AdResponse {
    /** A cell in a stream. */
    class Stream(val streamData: StreamData) : AdResponse()

    /** A banner or box for the screen's ad container; rotated after rotationDelay seconds (0: never). */
    class Banner(val rotationDelay: Int = 0, val createView: (Context) -> View) : AdResponse()

    /** Shown over the front page once, after the app has opened. */
    class AppOpen(val createView: (Context) -> View) : AdResponse()

    /** A video ad before the content: the VAST tag URL for the player. */
    class Preroll(val adTagUrl: String) : AdResponse()
}
