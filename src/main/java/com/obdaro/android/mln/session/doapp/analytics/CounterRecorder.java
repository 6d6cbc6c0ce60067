package com.obdaro.android.mln.session.doapp.analytics;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.SubcategoryViewEvent;

/**
 * Counts the session's views: every subcategory view, and a category each time the viewed
 * subcategory is in another category than the one before. No event counts articles or banner
 * rotations, so those stay 0.
 */
public class CounterRecorder extends BaseEventRecorder implements MLNMetricCounter, AdMetricCounter {
    private int subcategoriesVisited;
    private int categoriesVisited;
    private String lastCategoryId;

    /**
     * synchronized together with the getters, so counts read on another thread include every
     * finished event.
     */
    @Override
    public synchronized void onEvent(Event event) {
        if (event instanceof SubcategoryViewEvent) {
            subcategoriesVisited++;
            String categoryId = ((SubcategoryViewEvent) event).getCategory().getId();
            // The first view always counts a category, since lastCategoryId starts null. Views in
            // categories A, A, B, A give 4 subcategories and 3 categories.
            if (!categoryId.equals(lastCategoryId)) {
                categoriesVisited++;
                lastCategoryId = categoryId;
            }
        }
    }

    @Override
    public int getArticlesViewed() {
        return 0;
    }

    @Override
    public int getBannerAdRotations() {
        return 0;
    }

    @Override
    public synchronized int getCategoriesVisited() {
        return categoriesVisited;
    }

    @Override
    public synchronized int getSubcategoriesVisited() {
        return subcategoriesVisited;
    }
}
