package com.obdaro.mlndata.channels.lookups;

import rx.Observable;

/** Finds a channel by its id. */
public interface ChannelIdLookup<T> {

    /** The channel, or empty when there is none with that id. */
    Observable<T> lookupChannelById(String channelId);
}
