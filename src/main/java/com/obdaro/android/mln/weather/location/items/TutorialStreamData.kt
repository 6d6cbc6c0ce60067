package com.obdaro.android.mln.weather.location.items

import com.newscycle.android.mln.streams.adapter.StreamData

/** A tutorial card of the location screen. */
class TutorialStreamData(val tutorial: Int) : StreamData() {
    /**
     * These are the values of tutorial. Any value other than INFORM_ALERTS is shown as the
     * location request.
     */
    companion object {
        /** Weather alerts come for the locations added. */
        const val INFORM_ALERTS = 0
        /** Asks for the location permission. */
        const val REQUEST_LOCATION = 1
    }
}
