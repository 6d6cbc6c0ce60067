/*
 * Shows a stream button as a plain Button created in code, with no layout file. The factory builds
 * the view and its holder. setButton then sets the label and replaces the click listener, so a
 * recycled holder runs only the newest action.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter

class ButtonViewHolder(private val button: Button) : RecyclerView.ViewHolder(button), ButtonPresenter.View {

    override fun setButton(text: String, onClick: () -> Unit) {
        button.text = text
        button.setOnClickListener { onClick() }
    }

    class Factory : StreamAdapter.ViewHolderFactory<ButtonViewHolder> {
        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val button = Button(parent.context)
            // MATCH_PARENT fills the row's width, with margins of dp(16) at the sides and dp(8)
            // above and below.
            button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(parent.context.dp(16), parent.context.dp(8), parent.context.dp(16), parent.context.dp(8)) }
            return ButtonViewHolder(button)
        }
    }
}
