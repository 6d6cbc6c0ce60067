/*
 * Holds a Guava function mapping a category to its subcategory list, for use in collection
 * transforms.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

import java.util.List;

public class Categories {

    public static final Function<Category, List<Subcategory>> TO_SUBCATS = Category::getSubcategories;
}
