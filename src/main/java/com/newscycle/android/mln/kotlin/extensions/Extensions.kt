package com.newscycle.android.mln.kotlin.extensions

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.appcompat.content.res.AppCompatResources
import kotlin.math.roundToInt

/** The direct children of this group, in order. */
fun ViewGroup.allChildren(): Array<View> = Array(childCount) { getChildAt(it) }

/** Hides this view when value is null; otherwise shows it and binds the value to it. */
fun <V : View, T : Any> V.bindOrHide(value: T?, bind: (V, T) -> Unit) {
    if (value == null) {
        // GONE rather than INVISIBLE, so a hidden view takes no room in its layout.
        visibility = View.GONE
    } else {
        // Visibility is set before bind runs, so bind can still hide the view itself.
        visibility = View.VISIBLE
        bind(this, value)
    }
}

/** Density-independent pixels in pixels. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/**
 * Throws IllegalStateException when the id yields no drawable, so callers always get a non-null
 * Drawable.
 */
fun Context.findDrawable(@DrawableRes id: Int): Drawable = checkNotNull(AppCompatResources.getDrawable(this, id))

/** Whether the channel exists and the user has not turned it off. */
@RequiresApi(26)
fun NotificationManager.isChannelEnabled(channelId: String): Boolean =
    getNotificationChannel(channelId)?.let { it.importance != NotificationManager.IMPORTANCE_NONE } ?: false
