package com.obdaro.android.mln.categoryviewer

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri

/** A page of the category viewer, showing the subcategory the MlnUri in its arguments names. */
abstract class SubcategoryBaseFragment : Fragment() {
    protected abstract val subcatType: SubcategoryType

    /**
     * Read on each access. This throws when the fragment has no arguments or no URI in them.
     */
    private val uri: MlnUri get() = requireArguments().getSerializable(EXTRA_URI) as MlnUri
    val categoryId: String get() = uri.categoryFilter
    val subcategoryId: String get() = uri.subcategoryFilter

    /** The pager resumes only its current page. */
    val isVisibleToUser: Boolean get() = isResumed

    /** Called when the page is shown, and again when its content loads while it is shown. */
    open fun contentBecomesVisible() {}

    override fun onResume() {
        super.onResume()
        (activity as? ViewCategoryActivity)?.setVisibleFragment(this)
        contentBecomesVisible()
    }

    companion object {
        const val TAG = "SubcategoryBaseFragment"
        /**
         * The key is prefixed with TAG, so subclass keys in the same bundle do not clash with it.
         */
        private const val EXTRA_URI = "$TAG.EXTRA_URI"

        @JvmStatic
        fun createArguments(uri: MlnUri): Bundle = Bundle().apply { putSerializable(EXTRA_URI, uri) }
    }
}
