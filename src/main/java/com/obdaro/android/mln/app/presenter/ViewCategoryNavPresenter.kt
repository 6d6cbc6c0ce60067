package com.obdaro.android.mln.app.presenter

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * Resolves the category viewer's target URI to a category and subcategory each time a view
 * attaches: the named subcategory, the category's first one when none is named, or for a jump URI
 * the first subcategory of its type. What cannot be found is reported instead.
 */
class ViewCategoryNavPresenter {
    interface CategoryView {
        fun configureForCategory(category: Category, subcategoryToShow: Subcategory)
        fun onCategoryNotFound(missingUri: MlnUri)
        fun onSubcategoryNotFound(missingUri: MlnUri)
    }

    private var targetUri: MlnUri? = null
    private var view: CategoryView? = null

    fun setNavigation(uri: MlnUri) {
        targetUri = uri
    }

    /** Remembers the page shown, so a later attach returns to it. */
    fun updateTargetUri(uri: MlnUri) {
        targetUri = uri
    }

    fun attachView(view: CategoryView) {
        this.view = view
        // Without a target the view is kept but not configured.
        val uri = targetUri ?: return
        // Resolved on every attach, so changes to the category list are picked up.
        val categories = MobileLocalNews.getContentRetriever().categories
        val matches: (Subcategory) -> Boolean = if (uri is MlnJumpUri) {
            { it.subcategoryType == uri.type }
        } else {
            { uri.subcategoryFilter == null || it.id == uri.subcategoryFilter }
        }
        // For a jump URI the category filter is ignored; the category is the first holding a
        // subcategory of that type.
        val category = if (uri is MlnJumpUri) categories.firstOrNull { it.subcategories.any(matches) }
        else categories.firstOrNull { it.id == uri.categoryFilter }
        val subcategory = category?.subcategories?.firstOrNull(matches)
        // A missing category is reported before a missing subcategory; for a jump URI, a found
        // category always has a match.
        when {
            category == null -> view.onCategoryNotFound(uri)
            subcategory == null -> view.onSubcategoryNotFound(uri)
            else -> view.configureForCategory(category, subcategory)
        }
    }

    fun detachView() {
        view = null
    }
}
