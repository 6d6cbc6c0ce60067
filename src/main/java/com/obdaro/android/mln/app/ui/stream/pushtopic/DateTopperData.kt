package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.newscycle.android.mln.streams.adapter.StreamData
import org.threeten.bp.LocalDate

/** A header for the items of one day. */
class DateTopperData(val date: LocalDate) : StreamData()
