package com.obdaro.android.mln.session.comscore

import com.obdaro.android.mln.session.events.Event

/**
 * Content or an ad started playing, with the comScore labels of what plays.
 */
data class ComscoreVideoStartEvent(
    val type: ComscoreEventRecorder.ComscoreContentType,
    val data: Map<String, String>
) : Event
