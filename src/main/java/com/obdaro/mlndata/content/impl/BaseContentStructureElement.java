/*
 * Copies the id, name and image URL that categories and subcategories share out of their JSON
 * data, and bases equality and hash code on the id alone. Subclasses start their toString from the
 * helper, which already adds id and name.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.ElementData;
import com.google.common.base.MoreObjects;

/** A category or subcategory: equal to another of its class with the same id. */
public abstract class BaseContentStructureElement {

    private final String id;
    private final String name;
    private final String imageUrl;

    protected BaseContentStructureElement(ElementData data) {
        this.id = data.getId();
        this.name = data.getName();
        this.imageUrl = data.getImageUrl();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    protected MoreObjects.ToStringHelper toStringHelper(Object self) {
        return MoreObjects.toStringHelper(self).add("id", id).add("name", name);
    }

    @Override
    public boolean equals(Object o) {
        // Two elements with null ids are equal, and an instance of one subclass never equals
        // another class's instance with the same id.
        return o != null && o.getClass() == getClass()
                && com.google.common.base.Objects.equal(id, ((BaseContentStructureElement) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
