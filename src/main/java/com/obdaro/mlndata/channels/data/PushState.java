package com.obdaro.mlndata.channels.data;

import java.util.Map;

/**
 * The push switch and, until the push backend accepts them, the wanted subscriptions (channel id to
 * subscribed) of every tracked topic and weather channel.
 */
public class PushState {

    /**
     * Stays true when nothing was stored or the stored JSON lacks it. Null maps mean nothing is
     * pending.
     */
    public boolean pushEnabled = true;
    public Map<String, Boolean> pendingTopics;
    public Map<String, Boolean> pendingWeather;

    public PushState() {
    }

    public PushState(boolean pushEnabled, Map<String, Boolean> pendingTopics, Map<String, Boolean> pendingWeather) {
        this.pushEnabled = pushEnabled;
        this.pendingTopics = pendingTopics;
        this.pendingWeather = pendingWeather;
    }
}
