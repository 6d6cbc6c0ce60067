/*
 * Supplies the cell for a ScrollableData row: a horizontally scrolling RecyclerView, into which
 * ScrollablePresenter puts its kept adapter on each bind.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.streams.adapter.StreamAdapter

class ScrollableViewHolder(private val list: RecyclerView) : RecyclerView.ViewHolder(list), ScrollablePresenter.View {

    override fun setAdapter(adapter: StreamAdapter) {
        // The presenter passes the same StreamAdapter every time, so a rebound row shows its
        // current items rather than a fresh copy of the data.
        list.adapter = adapter
    }

    class Factory : StreamAdapter.ViewHolderFactory<ScrollableViewHolder> {
        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val list = RecyclerView(parent.context)
            list.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
            list.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ScrollableViewHolder(list)
        }
    }
}
