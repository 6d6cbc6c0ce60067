package com.obdaro.android.mln.session.comscore

import com.obdaro.android.mln.session.events.Event

/**
 * Whatever was playing stopped, paused or ended.
 */
data object ComscoreVideoStopEvent : Event
