/*
 * Builds a full-width TextView in code, sized to fit its text. It has 12dp of padding on the left,
 * top and right and 4dp below, so the header sits close to the items under it.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** A bold header line. */
class DateTopperViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(4))
    /**
     * Keeps the view's current font family and only adds bold.
     */
    setTypeface(typeface, Typeface.BOLD)
}) {
    // The cast holds because the item view is always the TextView made in the constructor.
    fun setText(text: CharSequence) {
        (itemView as TextView).text = text
    }

    class Factory : StreamAdapter.ViewHolderFactory<DateTopperViewHolder> {
        /**
         * Every header cell is built alike, so the factory needs no arguments.
         */
        override fun createViewHolder(parent: ViewGroup) = DateTopperViewHolder(parent)
    }
}
