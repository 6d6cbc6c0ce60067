/*
 * Builds the card cell for a push channel offered in a horizontal row. It puts a switch with 12 dp
 * padding inside a card and hands both to SubscriptionViewHolder, which binds the name, the
 * checked state and the listener, and enables the switch only when isFcm is true.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionViewHolder

/** A card holding the channel's switch. */
class PushTopicViewHolder(card: CardView, toggle: SwitchCompat, isFcm: Boolean?) : SubscriptionViewHolder(card, toggle, isFcm) {

    class Factory(private val isFcm: Boolean?) : StreamAdapter.ViewHolderFactory<PushTopicViewHolder> {
        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val context = parent.context
            val toggle = SwitchCompat(context)
            toggle.setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
            val card = CardView(context)
            card.addView(toggle)
            // The fixed 180 dp width lets several cards sit side by side in the horizontal row,
            // while the height follows the switch; 8 dp margins keep neighbouring cards apart.
            card.layoutParams = RecyclerView.LayoutParams(context.dp(180), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(context.dp(8), context.dp(8), context.dp(8), context.dp(8)) }
            return PushTopicViewHolder(card, toggle, isFcm)
        }
    }
}
