/*
 * Exposes a session's counts of viewed articles, categories and subcategories.
 */
package com.obdaro.android.mln.session;

public interface MLNMetricCounter {
    int getArticlesViewed();

    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
