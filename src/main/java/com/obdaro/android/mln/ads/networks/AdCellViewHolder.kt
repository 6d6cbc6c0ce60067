package com.obdaro.android.mln.ads.networks

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.newscycle.android.mln.kotlin.extensions.dp
import com.obdaro.android.mln.R

/** An ad cell: the ad's view centred, across the stream or as a grid tile, on a gray or plain background. */
open class AdCellViewHolder(parent: ViewGroup, fullSpan: Boolean, gray: Boolean, padded: Boolean = true) :
        RecyclerView.ViewHolder(LinearLayout(parent.context)) {
    init {
        (itemView as LinearLayout).gravity = Gravity.CENTER_HORIZONTAL
        // Staggered-grid params, so a full-span ad crosses every column and a tile takes one.
        itemView.layoutParams = StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { isFullSpan = fullSpan }
        if (gray) itemView.setBackgroundResource(R.color.ad_cell_gray)
        // 8 dp above and below; the home-screen display form passes false to sit flush.
        if (padded) parent.context.dp(8).let { itemView.setPadding(0, it, 0, it) }
    }

    /** Shows the ad view in place of the last one. */
    fun show(ad: View) {
        (ad.parent as? ViewGroup)?.removeView(ad)
        (itemView as ViewGroup).run {
            // Only the new ad remains. addView throws for a child that still has a parent, hence
            // the removal above.
            removeAllViews()
            addView(ad)
        }
    }
}
