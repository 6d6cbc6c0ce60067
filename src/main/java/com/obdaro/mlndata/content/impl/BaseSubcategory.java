/*
 * Immutable subcategory built once from its raw data record and a parent category. The constructor
 * derives the push channel, the feed paths, a device bitmask, the type and the metered flag. The
 * getters only return these stored values, and path queries are delegated to the
 * FeedPathContainer. supportsDevice reads the bitmask that convertDevicesToMask produced.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public class BaseSubcategory extends BaseContentStructureElement implements Subcategory {

    private final PushInfo pushInfo;
    private final FeedPathContainer pathContainer;
    private final int supportedDevices;
    private final SubcategoryType type;
    private final boolean metered;
    private final Category parent;
    private final String defaultImage;
    private final int itemCount;
    private final boolean enableAds;

    public BaseSubcategory(Category parent, SubcategoryData subcatData) {
        super(subcatData);
        // A push channel exists only when the data names an audience id; otherwise getPushInfo
        // returns null and the path container receives null too.
        if (subcatData.getPushAudienceId() != null) {
            this.pushInfo = new PushInfo(subcatData.getPushAudienceId(), ChannelType.TOPIC, subcatData.getName());
        } else {
            this.pushInfo = null;
        }
        final ImmutableList<String> paths;
        // A single non-empty path wins; otherwise the merge paths are used, so an empty path with
        // merge paths [a, b] gives [a, b]. ImmutableList.copyOf rejects null elements.
        if (Strings.isNullOrEmpty(subcatData.getPath())) {
            paths = ImmutableList.copyOf(subcatData.getMergePaths());
        } else {
            paths = ImmutableList.of(subcatData.getPath());
        }
        // Built after pushInfo is assigned because the container takes it as an argument.
        this.pathContainer = new FeedPathContainer(pushInfo, paths);
        // For example devices [android, ipad] give 0x2 | 0x4 = 6.
        this.supportedDevices = convertDevicesToMask(subcatData.getDevices());
        this.type = SubcategoryType.getType(subcatData.getType());
        this.metered = StringUtils.testIntegerTruth(subcatData.getMetered());
        this.parent = parent;
        this.defaultImage = subcatData.getDefaultImage();
        this.itemCount = subcatData.getItemCount();
        this.enableAds = subcatData.getEnableAds();
    }

    @Override
    public int getSupportedDevices() {
        return supportedDevices;
    }

    @Override
    public SubcategoryType getSubcategoryType() {
        return type;
    }

    @Override
    public boolean isMetered() {
        return metered;
    }

    @Override
    public Category getParent() {
        return parent;
    }

    @Override
    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    public String getDefaultImage() {
        return defaultImage;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public boolean isAdEnabled() {
        return enableAds;
    }

    /**
     * Only three device names are recognised; any other name, including null, gives false. With
     * mask 6, "ipad" tests 6 & 4 = 4 and is supported, while "iphone" tests 6 & 1 = 0 and is not.
     */
    @Override
    public boolean supportsDevice(String device) {
        boolean supported;
        if ("android".equals(device)) {
            supported = (supportedDevices & 0x2) != 0;
        } else if ("iphone".equals(device)) {
            supported = (supportedDevices & 0x1) != 0;
        } else if ("ipad".equals(device)) {
            supported = (supportedDevices & 0x4) != 0;
        } else {
            supported = false;
        }

        return supported;
    }

    @Override
    public String toString() {
        return super.toStringHelper(this)
                .add("paths", getPaths())
                .add("pathHash", getHashCodeForSet())
                .add("supportedDevices", getSupportedDevices())
                .add("type", getSubcategoryType())
                .add("metered", isMetered())
                .add("pushInfo", getPushInfo())
                .toString();
    }

    @Override
    public Set<String> getPaths() {
        return pathContainer.getPaths();
    }

    @Override
    public String getHashCodeForSet() {
        return pathContainer.getHashCodeForSet();
    }

    /**
     * Each recognised name sets its own bit: iphone 0x1, android 0x2, ipad 0x4, ott 0x8. Unknown
     * names and repeats add nothing, and an empty list gives 0, which supportsDevice treats as
     * supported nowhere.
     */
    public static int convertDevicesToMask(List<String> devices) {
        int devicesMask = 0;
        if (!devices.isEmpty()) {
            if (devices.contains("iphone")) {
                devicesMask |= 0x1;
            }

            if (devices.contains("android")) {
                devicesMask |= 0x2;
            }

            if (devices.contains("ipad")) {
                devicesMask |= 0x4;
            }

            if (devices.contains("ott")) {
                devicesMask |= 0x8;
            }
        }

        return devicesMask;
    }
}
