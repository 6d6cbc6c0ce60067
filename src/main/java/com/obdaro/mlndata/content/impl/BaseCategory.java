package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseCategory extends BaseContentStructureElement implements Category {

    private final List<Subcategory> subcategories;

    /** Keeps the subcategories that show on the given device. */
    public BaseCategory(CategoryData data, String device) {
        super(data);
        ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
        for (SubcategoryData subcategoryData : data.getSubcategories()) {
            BaseSubcategory subcategory = new BaseSubcategory(this, subcategoryData);
            if (subcategory.supportsDevice(device)) {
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
        return toStringHelper(this).add("subcategories", subcategories.size()).toString();
    }
}
