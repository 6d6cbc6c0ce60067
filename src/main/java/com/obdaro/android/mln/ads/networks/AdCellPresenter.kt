/*
 * Shows ad cells: each attach puts a fresh view from the cell's data into the holder, and the
 * factory takes only cells whose span matches its own.
 */
package com.obdaro.android.mln.ads.networks

import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** Puts the cell's ad view in its holder. */
open class AdCellPresenter<D : AdCellData>(protected val data: D) : StreamAdapter.Presenter<AdCellViewHolder> {
    private var shown = false

    override fun attachView(view: AdCellViewHolder) {
        view.show(data.createView(view.itemView.context))
        // The flag lives in the presenter, so attaching again builds a new view but reports no
        // second impression.
        if (!shown) {
            shown = true
            data.onImpression()
        }
    }

    override fun detach() {}

    override fun getViewType() = AdCellViewHolder::class.java

    /** Takes the cells whose span is the factory's. */
    open class Factory<D : AdCellData, P : AdCellPresenter<D>>(private val fullSpan: Boolean, private val create: (D) -> P) :
            StreamAdapter.PresenterFactory<D, AdCellViewHolder, P> {
        override fun createPresenter(data: D) = create(data)

        override fun canCreate(data: D) = data.fullSpan == fullSpan
    }
}
