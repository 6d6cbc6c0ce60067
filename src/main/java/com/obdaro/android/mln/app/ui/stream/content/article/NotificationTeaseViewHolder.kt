/*
 * Implements the notification presenter's View over cell_notification_tease. It sets the title
 * text, writes the relative age through bindOrHide, and sets a tap that opens the item's URI
 * through MlnUriIntents.forUri. The icon's visibility is fixed at construction from the isFcm flag
 * passed by the Factory, so every holder from one factory shows or hides it alike.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.kotlin.extensions.bindOrHide
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.R
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnUri
import org.threeten.bp.Instant

/** The alert icon shows only when the device gets FCM pushes. */
class NotificationTeaseViewHolder(itemView: View, isFcm: Boolean?) : RecyclerView.ViewHolder(itemView), NotificationTeasePresenter.View {

    private val title: TextView = itemView.findViewById(R.id.notification_tease_title)
    private val time: TextView = itemView.findViewById(R.id.notification_tease_time)

    init {
        // A null isFcm is treated as false and hides the icon.
        itemView.findViewById<View>(R.id.notification_tease_icon).visibility = if (isFcm == true) View.VISIBLE else View.GONE
    }

    override fun setTitle(title: String?) {
        this.title.text = title
    }

    override fun setPublished(published: Instant?) {
        // The age is formatted relative to the current time when the value is bound, so it does
        // not change while the cell stays on screen.
        time.bindOrHide(published) { view, instant -> view.text = DateUtils.getRelativeTimeSpanString(instant.toEpochMilli()) }
    }

    override fun setUri(uri: MlnUri) {
        // The listener is replaced at each bind so a recycled holder opens the newly bound URI.
        itemView.setOnClickListener { it.context.startActivity(MlnUriIntents.forUri(it.context, uri)) }
    }

    class Factory(private val isFcm: Boolean?) : StreamAdapter.ViewHolderFactory<NotificationTeaseViewHolder> {
        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
                NotificationTeaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_notification_tease, parent, false), isFcm)
    }
}
