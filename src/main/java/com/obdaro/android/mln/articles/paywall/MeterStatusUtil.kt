/*
 * Picks one of three snackbar states from the meter's limit and count.
 */
package com.obdaro.android.mln.articles.paywall

import android.app.Activity
import com.obdaro.android.mln.R
import com.obdaro.paywall.meter.MeterStatus
import com.newscycle.android.mln.views.utils.FloatingSnackbar

object MeterStatusUtil {

    /** Tells how many free articles are left; an unlimited meter (no paywall) shows nothing. */
    @JvmStatic
    fun show(activity: Activity, snackbar: FloatingSnackbar, status: MeterStatus) {
        val left = status.limit - status.count
        when {
            // Checked first, because with an unlimited limit the count left would be huge and
            // positive. Otherwise, e.g. limit 10 and count 3 leave 7, and the text shows the count
            // left; a count of 10 or more shows the used-up text.
            status.limit == Int.MAX_VALUE -> snackbar.hide()
            left > 0 -> snackbar.show(activity.getString(R.string.paywall_meter_left, left, status.limit))
            else -> snackbar.show(activity.getString(R.string.paywall_meter_used, status.limit))
        }
    }
}
