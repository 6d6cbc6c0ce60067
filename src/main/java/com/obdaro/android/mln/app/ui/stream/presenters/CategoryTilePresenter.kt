/*
 * Passes a category tile's category and gray flag to CategoryViewHolder.show. The Factory takes
 * only tiles whose gray flag equals its own, so a gray factory and a plain factory split the tiles
 * between them.
 */
package com.obdaro.android.mln.app.ui.stream.presenters

import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData
import com.obdaro.android.mln.app.ui.stream.viewholders.CategoryViewHolder

class CategoryTilePresenter(private val data: CategoryTileData) : StreamAdapter.Presenter<CategoryViewHolder> {

    override fun attachView(view: CategoryViewHolder) = view.show(data.category, data.shouldGray)

    /**
     * Nothing to release, since the values are pushed once at attach.
     */
    override fun detach() {}

    override fun getViewType() = CategoryViewHolder::class.java

    /** Takes the tiles whose gray flag is the factory's. */
    class Factory(private val shouldGray: Boolean) :
            StreamAdapter.PresenterFactory<CategoryTileData, CategoryViewHolder, CategoryTilePresenter> {
        override fun createPresenter(data: CategoryTileData) = CategoryTilePresenter(data)

        override fun canCreate(data: CategoryTileData) = data.shouldGray == shouldGray
    }
}
