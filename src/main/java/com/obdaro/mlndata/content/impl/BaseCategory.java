/*
 * Builds a category from its JSON data by wrapping each subcategory entry in a BaseSubcategory
 * that is given this category, and keeps the result as an immutable list in JSON order. The
 * showHidden flag decides whether entries without Android support are dropped.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseCategory extends BaseContentStructureElement implements Category {

    private final List<Subcategory> subcategories;

    /** Keeps the subcategories that show on Android, or all of them to show hidden content. */
    public BaseCategory(CategoryData data, boolean showHidden) {
        super(data);
        ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
        for (SubcategoryData subcategoryData : data.getSubcategories()) {
            BaseSubcategory subcategory = new BaseSubcategory(this, subcategoryData);
            // With showHidden every entry is kept; otherwise only those whose BaseSubcategory
            // reports support for "android".
            if (showHidden || subcategory.supportsDevice("android")) {
                builder.add(subcategory);
            }
        }
        subcategories = builder.build();
    }

    @Override
    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    @Override
    public String toString() {
        // Prints only the number of subcategories, after the id and name.
        return toStringHelper(this).add("subcategories", subcategories.size()).toString();
    }
}
