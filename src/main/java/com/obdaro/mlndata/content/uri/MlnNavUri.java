package com.obdaro.mlndata.content.uri;

/** A category or one of its subcategories. */
public class MlnNavUri extends MlnUri {

    public MlnNavUri(String categoryId, String subcategoryId) {
        // Never names an article. A null subcategoryId means the whole category.
        super(categoryId, subcategoryId, null);
    }
}
