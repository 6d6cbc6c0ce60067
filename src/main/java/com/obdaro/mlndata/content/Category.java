/*
 * A content category: its id, name, image and list of subcategories.
 */
package com.obdaro.mlndata.content;

import java.util.List;

public interface Category {

    String getId();

    String getName();

    String getImageUrl();

    List<Subcategory> getSubcategories();
}
