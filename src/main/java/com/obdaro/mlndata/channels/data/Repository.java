package com.obdaro.mlndata.channels.data;

/** One persisted value, kept by the app (per content app id). */
public interface Repository<T> {

    /** Null when nothing was stored. */
    T get();

    /**
     * Replaces the one stored value.
     */
    void put(T value);
}
