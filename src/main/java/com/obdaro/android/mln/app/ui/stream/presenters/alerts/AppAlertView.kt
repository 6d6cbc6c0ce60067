package com.obdaro.android.mln.app.ui.stream.presenters.alerts

import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnUri

/** An alert cell: a title over a background image, an icon and, with a severity, a dismiss control. */
interface AppAlertView {
    enum class Icon { NEWS, WEATHER, DEFAULT }

    enum class Severity { LOW, MEDIUM, HIGH }

    /** The presenter told of taps. */
    fun setPresenter(presenter: AlertPresenter)

    fun launchClickAction(action: ClickAction?)

    fun launchUri(uri: MlnUri)

    fun setAlertTitle(title: String?)

    /**
     * The value is an image address as a string, not an MlnUri.
     */
    fun setBackground(uri: String?)

    /** Null for none: no severity colour and nothing to dismiss. */
    fun setSeverity(severity: Severity?)

    /**
     * Use this for a built-in icon, or the overload below for an icon loaded from a URI.
     */
    fun setIcon(icon: Icon)

    fun setIcon(iconUri: String)
}
