package com.obdaro.mlndata.content;

import java.util.Set;

/** The feed paths whose articles make one stream. */
public interface FeedPathProvider {

    /**
     * A set: order and duplicate paths carry no meaning.
     */
    Set<String> getPaths();

    /** The same for every provider of the same paths. */
    String getHashCodeForSet();
}
