package com.obdaro.android.mln.app.fragment.pushsettings.text

import com.newscycle.android.mln.streams.adapter.StreamData

/** A line of plain text in a stream. */
class TextData(val text: String) : StreamData()
