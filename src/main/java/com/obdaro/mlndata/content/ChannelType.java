/*
 * The channel kinds a subcategory's push info can declare.
 */
package com.obdaro.mlndata.content;

public enum ChannelType {
    TOPIC,
    WEATHER
}
