/*
 * Each call launches at most one prompt, choosing it from the compliance module's in-memory flag
 * and two persisted markers. A prompt's markers are set before it is launched, so the next call
 * moves on to the next prompt or does nothing.
 */
package com.obdaro.android.mln.application

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import com.obdaro.android.mln.settings.ccpa.CcpaActivity

/** The prompts a user sees once on the home screen, one per visit: the CCPA notice, then the location permission. */
object UserPopups {
    private const val RC_LOCATION_PERMISSION = 71

    @JvmStatic
    fun launchUserPopups(activity: Activity) {
        val prefs = MobileLocalNews.getSharedPreferences(activity)
        val compliance = MobileLocalNews.getComplianceModule()
        // The module is null until loading sets it; in that case only the location permission is
        // considered.
        if (compliance != null && compliance.showCcpaNotice) {
            compliance.showCcpaNotice = false
            Persistence.setHasShownCcpa(prefs, true)
            activity.startActivity(CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.CONTROLS, false))
        } else if (!Persistence.getLocationPermissionRequested(prefs)) {
            Persistence.setLocationPermissionRequested(prefs)
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    RC_LOCATION_PERMISSION)
        }
    }
}
