/*
 * Supplies one page per subcategory of a single category to a SubcategoryViewPager. Each page's
 * fragment is created through SubcategoryFragmentFactory and cached weakly by position, so a
 * fragment that is still alive is reused. Before each update, startUpdate checks the pages beside
 * the current one and lowers the requested offscreen page limit from 1 to 0 when either neighbor
 * is a web view or traffic page. The adapter holds only a weak reference to the Context, so it
 * cannot create fragments once that context has been collected.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import java.lang.ref.WeakReference;
import java.util.List;

public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {
    private List<Subcategory> mSubcategories;
    private String mCatId;
    /**
     * Keyed by page position. Weak references let fragments the manager has released be garbage
     * collected, after which getItem builds a new one.
     */
    private SparseArray<WeakReference<Fragment>> existingFragments =
            new SparseArray<>();
    private WeakReference<Context> wContext;

    public SubcategoryPagerAdapter(Context context, FragmentManager fm,
                                   String catId, List<Subcategory> subCategories) {
        // With this behavior only the current page's fragment reaches the resumed state; the other
        // pages are capped at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mSubcategories = subCategories;
        mCatId = catId;
        wContext = new WeakReference<>(context);
    }

    @Override
    public int getCount() {
        return mSubcategories.size();
    }

    @Override
    public Fragment getItem(int position) {
        final WeakReference<Fragment> ref = existingFragments.get(position);
        Fragment fragment = null;
        if (ref != null) {
            fragment = ref.get();
        }

        final Context context = wContext.get();
        // Returns null when the cached fragment is gone and the context has already been
        // collected.
        if (fragment == null && context != null) {
            Subcategory subcategory = mSubcategories.get(position);
            fragment = SubcategoryFragmentFactory.createSubcategoryView(
                    context, mCatId, subcategory);
            existingFragments.put(position, new WeakReference<>(fragment));
        }
        return fragment;
    }

    public Subcategory getSubcategory(int pos) {
        return mSubcategories.get(pos);
    }

    public SubcategoryType getSubcategoryType(int pos) {
        return mSubcategories.get(pos).getSubcategoryType();
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return getSubcategory(pos).getName();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container has to be a SubcategoryViewPager; any other ViewGroup throws
        // ClassCastException here.
        final SubcategoryViewPager pager = (SubcategoryViewPager) container;
        final int currentItem = pager.getCurrentItem();
        final int catCount = mSubcategories.size();
        // Clamped to the list bounds, so at the first or last page the matching neighbor equals
        // the current item and is skipped; with no pages the next one falls below it.
        final int nextPos = Math.min(currentItem + 1, catCount - 1);
        final int prevPos = Math.max(currentItem - 1, 0);
        // Stays true unless a checked neighbor is WEB_VIEW or TRAFFIC; for example, at index 2 of
        // 5 pages, indexes 1 and 3 are checked.
        boolean dynamicOffscreenPageLimit = true;

        if (nextPos > currentItem) {
            SubcategoryType subcategoryType = getSubcategoryType(nextPos);
            if (subcategoryType.equals(SubcategoryType.WEB_VIEW)
                    || subcategoryType.equals(SubcategoryType.TRAFFIC)) {
                dynamicOffscreenPageLimit = false;
            }
        }
        if (prevPos != currentItem) {
            SubcategoryType subcategoryType = getSubcategoryType(prevPos);
            if (subcategoryType.equals(SubcategoryType.WEB_VIEW)
                    || subcategoryType.equals(SubcategoryType.TRAFFIC)) {
                dynamicOffscreenPageLimit = false;
            }
        }
        // Asks for one page on each side normally, and for 0 when a web view or traffic page is
        // adjacent.
        pager.setOffscreenPageLimit(dynamicOffscreenPageLimit ? 1 : 0);
    }
}
