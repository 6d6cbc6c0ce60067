/*
 * Converts between the stored lists of accepted subscriptions and the ordered id-to-flag maps that
 * the push code works with.
 */
package com.obdaro.mlndata.channels.users;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A channel's subscription as the push backend last accepted it. */
public class UserChannel {

    private String channelId;
    private boolean userSubscribed;

    public UserChannel(String channelId, boolean userSubscribed) {
        this.channelId = channelId;
        this.userSubscribed = userSubscribed;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isUserSubscribed() {
        return userSubscribed;
    }

    public static Map<String, Boolean> toMap(List<UserChannel> channels) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        // A null list, as an empty repository returns, gives an empty map. With duplicate ids, the
        // first position and the last flag are kept.
        if (channels != null) {
            for (UserChannel channel : channels) {
                map.put(channel.channelId, channel.userSubscribed);
            }
        }
        return map;
    }

    public static List<UserChannel> fromMap(Map<String, Boolean> map) {
        // Keeps the map's iteration order.
        List<UserChannel> channels = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            channels.add(new UserChannel(entry.getKey(), entry.getValue()));
        }
        return channels;
    }
}
