package com.obdaro.android.mln.articles

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.FeedPathContainer

object FeedPathProviders {
    /**
     * The feeds a subcategory's stream shows: its own, or for a push subcategory without feeds,
     * those of every subcategory that has a push topic.
     */
    @JvmStatic
    fun augment(subcategory: Subcategory): FeedPathProvider {
        // A subcategory that has its own feeds keeps them, and any non-push subcategory is
        // returned unchanged even when it has no feeds.
        if (subcategory.paths.isNotEmpty() || subcategory.subcategoryType != SubcategoryType.PUSH) return subcategory
        // The content must already be loaded; duplicate paths across subcategories are kept.
        val pushed = MobileLocalNews.getContentRetriever().categories.flatMap { it.subcategories }
                .filter { it.pushInfo != null }.flatMap { it.paths }
        return FeedPathContainer(subcategory.pushInfo, pushed)
    }
}
