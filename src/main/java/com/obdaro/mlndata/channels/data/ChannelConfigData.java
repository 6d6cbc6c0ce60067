package com.obdaro.mlndata.channels.data;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/** One entry of the CHANNEL_CONFIG setting, a map of channel kind ("wx") to its hosts. */
public class ChannelConfigData {

    /**
     * Gson type of the whole CHANNEL_CONFIG value, whose entries are this class.
     */
    public static final Type MAP_TYPE = new TypeToken<Map<String, ChannelConfigData>>() {}.getType();

    /**
     * Filled by Gson; missing hosts stay null and pushEnabled stays false.
     */
    private String discoverHost;
    private String idLookupHost;
    private boolean pushEnabled;

    public String getDiscoverHost() {
        return discoverHost;
    }

    public String getIdLookupHost() {
        return idLookupHost;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
