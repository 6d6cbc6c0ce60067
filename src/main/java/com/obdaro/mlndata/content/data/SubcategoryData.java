/*
 * A subcategory's entry in the structure JSON: its type, feed path and merge paths, target
 * devices, push audience id and display options such as the default image, item count and ads
 * switch.
 */
package com.obdaro.mlndata.content.data;

import java.util.Collections;
import java.util.List;

public class SubcategoryData extends ElementData {

    private String type;
    private String path;
    /**
     * The lists start empty and metered starts as "0", so an entry lacking those keys still yields
     * non-null values.
     */
    private List<String> mergePaths = Collections.emptyList();
    private List<String> devices = Collections.emptyList();
    private String pushAudienceId;
    private String metered = "0";
    private String defaultImage;
    private int itemCount;
    private boolean enableAds;

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public List<String> getMergePaths() {
        return mergePaths;
    }

    public List<String> getDevices() {
        return devices;
    }

    public String getPushAudienceId() {
        return pushAudienceId;
    }

    public String getMetered() {
        return metered;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public int getItemCount() {
        return itemCount;
    }

    public boolean getEnableAds() {
        return enableAds;
    }
}
