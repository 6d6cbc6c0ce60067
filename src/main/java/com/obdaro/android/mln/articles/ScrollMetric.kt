/*
 * The instance registers itself during construction, so each instance counts from creation until
 * clear. Between sends, depth only grows: it holds the highest item count, up to the last visible
 * item, seen so far. sendMetric both reports that depth and sets it back to zero.
 */
package com.obdaro.android.mln.articles

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.google.GoogleAnalyticsEvent
import com.obdaro.mlndata.content.Subcategory
import com.google.common.base.Optional

/**
 * Follows how many items of a subcategory's list were shown; sendMetric records that depth for the
 * content being replaced and starts counting again.
 */
class ScrollMetric(private val subcategory: Subcategory, private val list: RecyclerView) : RecyclerView.OnScrollListener() {
    private var depth = 0

    init {
        list.addOnScrollListener(this)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Lists with any other layout manager are ignored, so their depth stays 0 and nothing is
        // sent.
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Positions start at 0, so a last visible index of 9 gives depth 10. An empty list reports
        // -1, which gives 0 and never lowers the maximum.
        depth = maxOf(depth, manager.findLastVisibleItemPosition() + 1)
    }

    fun sendMetric() {
        // A depth of 0 means nothing was counted, and no event is recorded.
        if (depth > 0) {
            MLNSession.getExistingInstance(list.context).recordEvent(ScrollDepthEvent(subcategory.name, depth.toLong()))
        }
        depth = 0
    }

    fun clear() {
        list.removeOnScrollListener(this)
        depth = 0
    }

    private data class ScrollDepthEvent(val subcategoryName: String, val depth: Long) : GoogleAnalyticsEvent {
        override val eventCategory get() = "Scroll Depth"
        override val eventAction get() = subcategoryName
        override val eventLabel get() = depth.toString()
        override val eventValue: Optional<Long> get() = Optional.of(depth)
    }
}
