package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.Collections;

public class ContentUtils {

    /** Maps a category to the subcategory with the ids, or to nothing if it is another category. */
    public static Function<Category, Iterable<Subcategory>> getSubcategoryItr(String categoryId, String subcategoryId) {
        // The filtered view is lazy and runs again on each iteration. A category with a null id
        // throws here.
        return category -> !category.getId().equals(categoryId) ? Collections.emptyList()
                : FluentIterable.from(category.getSubcategories())
                        .filter(subcategory -> subcategory.getId().equals(subcategoryId));
    }
}
