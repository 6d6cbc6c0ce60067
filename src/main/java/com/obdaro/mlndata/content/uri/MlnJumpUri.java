package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.SubcategoryType;

/** The first subcategory of a type, wherever it is: mln://jump/{TYPE}. It names no level itself. */
public class MlnJumpUri extends MlnUri {

    private final SubcategoryType type;

    public MlnJumpUri(SubcategoryType type) {
        // Sets no category, subcategory or article filter. The type alone picks the target.
        super(null, null, null);
        this.type = type;
    }

    public SubcategoryType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Uses the enum constant's name, unescaped. A null type throws here.
        return SCHEME + "://jump/" + type.name();
    }
}
