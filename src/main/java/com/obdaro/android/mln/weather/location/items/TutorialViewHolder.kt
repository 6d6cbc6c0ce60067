/*
 * Binds a tutorial card: it sets the message and button text from the string resources the
 * presenter picks, and a button tap hands the card's data to the acceptor the holder was built
 * with. The Factory inflates the card layout and gives every holder it makes that same acceptor.
 */
package com.obdaro.android.mln.weather.location.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamRouter

/** A tutorial card; its button tells the acceptor. */
class TutorialViewHolder(view: View, private val acceptor: StreamRouter.Acceptor)
    : RecyclerView.ViewHolder(view), TutorialPresenter.View {
    private val message: TextView = view.findViewById(R.id.tutorial_message)
    private val action: Button = view.findViewById(R.id.tutorial_action)

    override fun showTutorial(data: TutorialStreamData, message: Int, action: Int) {
        this.message.setText(message)
        this.action.setText(action)
        // The click listener is replaced on each bind, so a recycled holder reports the card it
        // shows now, not one it showed before.
        this.action.setOnClickListener { acceptor.accept(data) }
    }

    class Factory(private val acceptor: StreamRouter.Acceptor) : StreamAdapter.ViewHolderFactory<TutorialPresenter.View> {
        override fun createViewHolder(parent: ViewGroup) = TutorialViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.tutorial_cell, parent, false), acceptor)
    }
}
