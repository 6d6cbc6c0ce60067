package com.obdaro.android.mln.app.ui.stream.data

import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.alerts.LiveTileAlert

/** The slot of the app's live tile; keeps the tile last shown. */
class LiveTileStreamData : StreamData() {
    /**
     * This is null until a tile has been shown here.
     */
    var alert: LiveTileAlert? = null
}
