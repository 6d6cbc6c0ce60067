/*
 * Keeps subscriptions in a LinkedHashMap keyed by channel id, so insertion order is display order
 * and a repeated id replaces the earlier entry without moving it. Every read and write of the map
 * holds the manager's lock. In the Mutable subclass, the owner's callback runs only after that
 * lock is released, so the callback can read the map back through toMap.
 */
package com.obdaro.mlndata.channels;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;

/** The channels of one kind the user tracks, in display order, with their push subscriptions. */
public class ChannelManager<T extends ContentChannel> {

    public static class UserSubscription {

        public final ContentChannel channel;
        private final boolean subscribed;

        public UserSubscription(ContentChannel channel, boolean subscribed) {
            this.channel = channel;
            this.subscribed = subscribed;
        }

        public boolean isSubscribed() {
            return subscribed;
        }
    }

    /** A manager whose changes are reported to its owner. */
    public static class Mutable<T extends ContentChannel> extends ChannelManager<T> {

        private final Action0 onChange;

        public Mutable(List<UserSubscription> subscriptions, Action0 onChange) {
            super(subscriptions);
            this.onChange = onChange;
        }

        /** Tracks the channel if it is new and sets its subscription. */
        public void setSubscribed(T channel, boolean subscribed) {
            synchronized (this) {
                // A new id goes last, while a known id keeps its position and only its
                // subscription changes. onChange fires even when the flag is unchanged.
                this.subscriptions.put(channel.getId(), new UserSubscription(channel, subscribed));
            }
            onChange.call();
        }

        public void removeChannel(String channelId) {
            boolean removed;
            synchronized (this) {
                removed = this.subscriptions.remove(channelId) != null;
            }
            // Removing an id that is not tracked changes nothing and does not notify the owner.
            if (removed) {
                onChange.call();
            }
        }
    }

    protected final Map<String, UserSubscription> subscriptions = new LinkedHashMap<>();

    /**
     * If two subscriptions share a channel id, the later one wins but stays in the earlier one's
     * position.
     */
    protected ChannelManager(List<UserSubscription> subscriptions) {
        for (UserSubscription subscription : subscriptions) {
            this.subscriptions.put(subscription.channel.getId(), subscription);
        }
    }

    /** Null when the channel is not tracked. */
    public synchronized UserSubscription getSubscription(String channelId) {
        return subscriptions.get(channelId);
    }

    public synchronized List<UserSubscription> getAllSubscriptions() {
        // Copies the values under the lock, so callers can iterate while other threads change the
        // map.
        return ImmutableList.copyOf(subscriptions.values());
    }

    public boolean isTrackingChannel(String channelId) {
        return getSubscription(channelId) != null;
    }

    public boolean isSubscribed(String channelId) {
        UserSubscription subscription = getSubscription(channelId);
        // An untracked id counts as unsubscribed.
        return subscription != null && subscription.subscribed;
    }

    /** Channel id to subscription, in display order. */
    public synchronized Map<String, Boolean> toMap() {
        // Builds a new map on each call, so a caller may keep it after the manager changes.
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (UserSubscription subscription : subscriptions.values()) {
            map.put(subscription.channel.getId(), subscription.subscribed);
        }
        return map;
    }
}
