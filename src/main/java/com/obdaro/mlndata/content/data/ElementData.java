package com.obdaro.mlndata.content.data;

/** What categories and subcategories share in the structure JSON. */
public class ElementData {

    /**
     * Set only by Gson from the structure JSON keys of the same names. There are no setters.
     */
    private String id;
    private String name;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
