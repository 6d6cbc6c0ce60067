/*
 * Implements AppAlertView over the cell_app_alert layout. An AlertPresenter arrives through
 * setPresenter, and the click handlers, wired once at construction, call into it. The presenter in
 * turn drives the setters and the launch methods, which start activities built by MlnUriIntents.
 * Until a presenter is set, taps do nothing.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AlertPresenter
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnUri
import com.squareup.picasso.Picasso

/** A full-width alert cell; a tap launches the alert, the dismiss control (shown with a severity) dismisses it. */
class AppAlertViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_app_alert, parent, false)), AppAlertView {
    private val title: TextView = itemView.findViewById(R.id.alert_title)
    private val background: ImageView = itemView.findViewById(R.id.alert_background)
    private val icon: ImageView = itemView.findViewById(R.id.alert_icon)
    private val dismiss: View = itemView.findViewById(R.id.alert_dismiss)
    /**
     * Replaced on each bind. The click listeners read it at tap time, so a recycled cell calls the
     * presenter of its current item.
     */
    private var presenter: AlertPresenter? = null

    init {
        // Copies the inflated layout params into staggered-grid params, so the alert spans every
        // column when the list uses StaggeredGridLayoutManager.
        itemView.layoutParams = StaggeredGridLayoutManager.LayoutParams(itemView.layoutParams).apply { isFullSpan = true }
        itemView.setOnClickListener { presenter?.launchAlert() }
        dismiss.setOnClickListener { presenter?.dismissAlert() }
    }

    override fun setPresenter(presenter: AlertPresenter) {
        this.presenter = presenter
    }

    override fun launchClickAction(action: ClickAction?) {
        val context = itemView.context
        // A null action, or one without a content URI, starts nothing.
        action?.contentUri?.let { context.startActivity(MlnUriIntents.forScreen(context, action.screenType, it, null)) }
    }

    override fun launchUri(uri: MlnUri) = itemView.context.startActivity(MlnUriIntents.forUri(itemView.context, uri))

    override fun setAlertTitle(title: String?) {
        this.title.text = title
    }

    /**
     * Picasso's fit waits until the view is measured, then center-crops the image to fill it.
     */
    override fun setBackground(uri: String?) = Picasso.get().load(uri).fit().centerCrop().into(background)

    override fun setSeverity(severity: AppAlertView.Severity?) {
        val color = when (severity) {
            AppAlertView.Severity.LOW -> R.color.alert_severity_low
            AppAlertView.Severity.MEDIUM -> R.color.alert_severity_medium
            AppAlertView.Severity.HIGH -> R.color.alert_severity_high
            // With no severity the cell takes the app's tint color.
            null -> R.color.color_tint
        }
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, color))
        // Live tiles come without a severity and can't be dismissed.
        dismiss.visibility = if (severity == null) View.GONE else View.VISIBLE
    }

    /**
     * The when must cover every Icon constant, so adding a new kind will not compile until it is
     * mapped here.
     */
    override fun setIcon(icon: AppAlertView.Icon) = this.icon.setImageResource(when (icon) {
        AppAlertView.Icon.NEWS -> android.R.drawable.ic_dialog_info
        AppAlertView.Icon.WEATHER -> android.R.drawable.ic_dialog_alert
        AppAlertView.Icon.DEFAULT -> android.R.drawable.ic_popup_reminder
    })

    /**
     * Loads a remote icon into the same view, replacing any drawable that the other overload set.
     */
    override fun setIcon(iconUri: String) = Picasso.get().load(iconUri).into(icon)

    companion object {
        // @JvmField exposes FACTORY to Java callers as a plain static field.
        @JvmField
        val FACTORY = StreamAdapter.ViewHolderFactory<AppAlertViewHolder> { AppAlertViewHolder(it) }
    }
}
