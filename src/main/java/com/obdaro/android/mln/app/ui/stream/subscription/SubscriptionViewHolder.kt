/*
 * Adapts a CompoundButton to SubscriptionPresenter.View: the name becomes the button's text, the
 * subscribed flag becomes its checked state, and the presenter's callback is wrapped as a
 * checked-change listener. The factory builds a plain full-width switch that serves as both the
 * item view and the toggle.
 */
package com.obdaro.android.mln.app.ui.stream.subscription

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** A switch labelled with the channel's name; without FCM push it cannot be changed. */
open class SubscriptionViewHolder(itemView: View, private val toggle: CompoundButton, isFcm: Boolean?) :
        RecyclerView.ViewHolder(itemView), SubscriptionPresenter.View {

    init {
        // A null isFcm counts as false, so the switch stays disabled unless isFcm is exactly true.
        toggle.isEnabled = isFcm == true
    }

    override fun setName(name: String) {
        toggle.text = name
    }

    override fun setSubscribed(subscribed: Boolean) {
        toggle.isChecked = subscribed
    }

    override fun setOnSubscribedChanged(listener: ((Boolean) -> Unit)?) {
        // A null listener removes the current one; SubscriptionPresenter relies on this before it
        // sets the checked state.
        toggle.setOnCheckedChangeListener(listener?.let { CompoundButton.OnCheckedChangeListener { _, checked -> it(checked) } })
    }

    class Factory(private val isFcm: Boolean?) : StreamAdapter.ViewHolderFactory<SubscriptionViewHolder> {
        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val toggle = SwitchCompat(parent.context)
            val padding = parent.context.dp(16)
            toggle.setPadding(padding, padding, padding, padding)
            toggle.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return SubscriptionViewHolder(toggle, toggle, isFcm)
        }
    }
}
