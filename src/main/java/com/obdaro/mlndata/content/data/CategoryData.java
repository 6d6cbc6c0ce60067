/*
 * A category's entry in the structure JSON with its subcategories, an empty list when the entry
 * names none.
 */
package com.obdaro.mlndata.content.data;

import java.util.Collections;
import java.util.List;

public class CategoryData extends ElementData {

    private List<SubcategoryData> subcategories = Collections.emptyList();

    public List<SubcategoryData> getSubcategories() {
        return subcategories;
    }
}
