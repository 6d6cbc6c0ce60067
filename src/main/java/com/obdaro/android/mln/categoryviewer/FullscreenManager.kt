package com.obdaro.android.mln.categoryviewer

import android.app.Activity
import android.content.pm.ActivityInfo
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * Keeps the viewer's orientation lock and autoplay on the subcategory shown: a locked page stays
 * portrait, another follows the sensor. Autoplay needs a started screen, the page's permission and
 * the user's autoplay setting.
 */
class FullscreenManager(activity: Activity) : FullscreenManagerService {
    private var activity: Activity? = activity
    private var subcategoryId: String? = null
    /**
     * Until reset is called, the screen stays locked to portrait and nothing autoplays.
     */
    private var lockOrientation = true
    private var autoPlay = false
    private var started = false

    fun reset(subcategoryId: String, lockOrientation: Boolean, autoPlay: Boolean) {
        this.subcategoryId = subcategoryId
        this.lockOrientation = lockOrientation
        this.autoPlay = autoPlay
        // The lock applies at once. restart applies it again when the screen starts.
        applyOrientation()
    }

    fun restart() {
        started = true
        applyOrientation()
    }

    fun stop() {
        // Stopping blocks autoplay but leaves the orientation as it is.
        started = false
    }

    fun clear() {
        // After clear, orientation calls do nothing and canAutoPlay always returns false.
        activity = null
        subcategoryId = null
    }

    override fun canAutoPlay(subcategoryId: String): Boolean {
        val activity = activity ?: return false
        val enabled = activity.getString(R.string.enabled_value)
        // An unset autoplay preference counts as enabled. The id must equal the one last given to
        // reset.
        return started && autoPlay && subcategoryId == this.subcategoryId &&
                MobileLocalNews.getSharedPreferences(activity).getString(activity.getString(R.string.cnt_autoplay), enabled) == enabled
    }

    private fun applyOrientation() {
        activity?.requestedOrientation = if (lockOrientation) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
}
