package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** Keeps the row's own adapter, so items that removed themselves stay gone when the row is bound again. */
class ScrollablePresenter(private val data: ScrollableData) : StreamAdapter.Presenter<ScrollablePresenter.View> {

    interface View {
        fun setAdapter(adapter: StreamAdapter)
    }

    /**
     * Created on first attach only, from the data's items; every later attach hands the same
     * adapter to the new view.
     */
    private val adapter by lazy { StreamAdapter(data.extensions).apply { setData(data.items) } }

    override fun attachView(view: View) = view.setAdapter(adapter)

    /**
     * Nothing is released, so the adapter and any removals made through it outlive the view.
     */
    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    class Factory : StreamAdapter.PresenterFactory<ScrollableData, View, ScrollablePresenter> {
        override fun createPresenter(data: ScrollableData) = ScrollablePresenter(data)

        override fun canCreate(data: ScrollableData) = true
    }
}
