/*
 * Holds a push channel as three values fixed at construction: an audience id, a channel type and a
 * name; toString prints all three through Guava's MoreObjects helper.
 */
package com.obdaro.mlndata.content.data;

import com.obdaro.mlndata.content.ChannelType;
import com.google.common.base.MoreObjects;

/** The push channel a subcategory's content is sent on. */
public class PushInfo {

    private final String audienceId;
    private final ChannelType type;
    private final String name;

    /**
     * No argument is checked, so any of the three may be null, and toString then prints it as
     * null.
     */
    public PushInfo(String audienceId, ChannelType type, String name) {
        this.audienceId = audienceId;
        this.type = type;
        this.name = name;
    }

    public String getAudienceId() {
        return audienceId;
    }

    public ChannelType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("audienceId", audienceId).add("type", type)
                .add("name", name).toString();
    }
}
