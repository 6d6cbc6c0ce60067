/*
 * Inflates cell_news_list, makes the cell span every column of a staggered grid, and gives its
 * GridLayout two columns when wide and one otherwise. setArticles rebuilds the rows at every call,
 * one TextView per article. A tap on a row opens the article by a URI made from the subcategory's
 * parent id, the subcategory's id and the article's id.
 */
package com.obdaro.android.mln.app.ui.stream.newslist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.R
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri

/** A full-width list of headlines, in two columns when wide; a tap opens the article. */
class NewsListViewHolder(parent: ViewGroup, wide: Boolean) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_news_list, parent, false)) {
    private val title: TextView = itemView.findViewById(R.id.news_list_title)
    private val items: GridLayout = itemView.findViewById(R.id.news_list_items)

    init {
        // Copies the inflated params into staggered-grid params. isFullSpan has effect only when
        // the RecyclerView uses a StaggeredGridLayoutManager.
        itemView.layoutParams = StaggeredGridLayoutManager.LayoutParams(itemView.layoutParams).apply { isFullSpan = true }
        items.columnCount = if (wide) 2 else 1
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    fun setArticles(subcategory: Subcategory, articles: List<Article>) {
        // Cleared first so that a reload or a recycled holder does not append to the old rows.
        items.removeAllViews()
        for (article in articles) {
            val row = TextView(itemView.context)
            row.text = article.title
            // 8dp of padding on the top, right and bottom, and none on the left.
            row.setPadding(0, row.context.dp(8), row.context.dp(8), row.context.dp(8))
            row.setOnClickListener {
                it.context.startActivity(MlnUriIntents.forArticle(it.context, MlnUri(subcategory.parent.id, subcategory.id, article.id)))
            }
            // A width of 0 with a column weight of 1 makes the columns share the width equally.
            // UNDEFINED lets the grid place rows in order, so with two columns articles 1 and 2
            // fill the first row and articles 3 and 4 the second.
            items.addView(row, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 })
        }
    }

    class Factory(private val wide: Boolean) : StreamAdapter.ViewHolderFactory<NewsListViewHolder> {
        override fun createViewHolder(parent: ViewGroup) = NewsListViewHolder(parent, wide)
    }
}
