/*
 * A stream cell holding a button's label and the action its click runs.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import com.newscycle.android.mln.streams.adapter.StreamData

class ButtonData(val text: String, val onClick: () -> Unit) : StreamData()
