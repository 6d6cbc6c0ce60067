package com.obdaro.android.mln.session.google

import com.obdaro.android.mln.session.events.Event
import com.google.common.base.Optional

/**
 * An event sent to Google Analytics as a screen view.
 */
interface GoogleAnalyticsScreen : Event {
    /**
     * Admin trackers fall back to this name when screenNameForAdmin is absent.
     */
    val screenName: String

    /** The name admin trackers use instead, when it differs. */
    val screenNameForAdmin: Optional<String> get() = Optional.absent()
}
