/*
 * A tile for one category, built from cell_category_tile. show fills in the name, the background
 * and the image, and makes the whole tile open the category, so it has to be called on every bind
 * to replace a recycled tile's click target.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.R
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.squareup.picasso.Picasso

class CategoryViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_category_tile, parent, false)) {
    private val name: TextView = itemView.findViewById(R.id.category_name)
    private val image: ImageView = itemView.findViewById(R.id.category_image)

    /** Shows the category; a tap opens it. */
    fun show(category: Category, gray: Boolean) {
        name.text = category.name
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, if (gray) R.color.tile_gray else R.color.tile_plain))
        // An empty URL becomes null, for which Picasso shows only the placeholder; Picasso rejects
        // an empty path.
        Picasso.get().load(category.imageUrl?.takeIf { it.isNotEmpty() }).placeholder(R.drawable.image_placeholder).into(image)
        itemView.setOnClickListener {
            // The intent uses a nav URI built from just the category id.
            it.context.startActivity(MlnUriIntents.forCategory(it.context, MlnNavUri(category.id, null)))
        }
    }

    companion object {
        @JvmField
        val FACTORY = StreamAdapter.ViewHolderFactory<CategoryViewHolder> { CategoryViewHolder(it) }
    }
}
