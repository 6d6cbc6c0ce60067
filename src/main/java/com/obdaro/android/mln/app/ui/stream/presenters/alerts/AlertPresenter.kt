package com.obdaro.android.mln.app.ui.stream.presenters.alerts

import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** What an alert cell does with a tap on it or on its dismiss control. */
interface AlertPresenter : StreamAdapter.Presenter<AppAlertView> {
    /**
     * This handles a tap on the alert.
     */
    fun launchAlert()

    /**
     * This handles a tap on the dismiss control.
     */
    fun dismissAlert()
}
