package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import java.util.Arrays;

import rx.functions.Func1;

public class Subcategories {

    /** True for a subcategory of any of the types. */
    public static Func1<Subcategory, Boolean> getTypeFilter(SubcategoryType... types) {
        // Wraps the array on each call. With no types given, nothing passes.
        return subcategory -> Arrays.asList(types).contains(subcategory.getSubcategoryType());
    }
}
