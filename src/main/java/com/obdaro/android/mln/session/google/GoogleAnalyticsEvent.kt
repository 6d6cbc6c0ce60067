package com.obdaro.android.mln.session.google

import com.obdaro.android.mln.session.events.Event
import com.google.common.base.Optional

/**
 * An event sent to Google Analytics as an event hit.
 */
interface GoogleAnalyticsEvent : Event {
    val eventCategory: String
    val eventAction: String
    val eventLabel: String
    /**
     * Absent unless overridden. GoogleMeasurementRecorder then sends 0 as the value.
     */
    val eventValue: Optional<Long> get() = Optional.absent()
}
