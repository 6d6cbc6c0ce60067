package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.data.Repository;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannel;

import java.util.List;
import java.util.Map;

import rx.Observable;

/** The subscriptions of channels the user picked, kept by id and looked up again on load. */
public class ChannelManagerBuilder {

    public static class Config<T extends ContentChannel> {

        final Repository<List<UserChannel>> channelRepo;
        final ChannelIdLookup<T> lookup;

        public Config(Repository<List<UserChannel>> channelRepo, ChannelIdLookup<T> lookup) {
            this.channelRepo = channelRepo;
            this.lookup = lookup;
        }
    }

    /** The pending channels if any, else the accepted ones; a channel the lookup no longer finds is dropped. */
    static Observable<List<UserSubscription>> load(Config<?> config, Map<String, Boolean> pending) {
        // An empty pending map still counts as pending: it means no channels, not a fallback to
        // the accepted ones.
        Map<String, Boolean> channels = pending != null ? pending : UserChannel.toMap(config.channelRepo.get());
        // concatMap keeps the stored order and looks up one channel at a time. Any lookup error
        // fails the whole load.
        return Observable.from(channels.entrySet())
                .concatMap(entry -> config.lookup.lookupChannelById(entry.getKey()).take(1)
                        .map(channel -> new UserSubscription(channel, entry.getValue())))
                .toList();
    }
}
