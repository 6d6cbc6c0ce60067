/*
 * Pairs a push channel with feed paths copied into a sorted immutable set, and derives a key for
 * that set: the hex Java hash code of the paths joined by newlines.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Collection;
import java.util.Set;

public class FeedPathContainer implements FeedPathProvider {

    private final PushInfo pushInfo;
    private final Set<String> paths;
    private final String hash;

    public FeedPathContainer(PushInfo pushInfo, Collection<String> paths) {
        this.pushInfo = pushInfo;
        this.paths = ImmutableSortedSet.copyOf(paths);
        // Sorting first makes the key ignore input order and duplicates: ["b","a","a"] and
        // ["a","b"] both hash the string "a\nb".
        this.hash = Integer.toHexString(Joiner.on('\n').join(this.paths).hashCode());
    }

    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    public Set<String> getPaths() {
        return paths;
    }

    @Override
    public String getHashCodeForSet() {
        return hash;
    }
}
