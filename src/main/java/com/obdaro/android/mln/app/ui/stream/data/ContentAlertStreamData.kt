package com.obdaro.android.mln.app.ui.stream.data

import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.alerts.ContentAlert
import com.obdaro.mlndata.content.uri.MlnUri

/** A slot for the alerts of some content; keeps the alert last shown. */
class ContentAlertStreamData(val contentUri: MlnUri?) : StreamData() {
    /**
     * This is null until an alert has been shown here.
     */
    var alert: ContentAlert? = null
}
