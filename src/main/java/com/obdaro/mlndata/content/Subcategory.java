package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;

public interface Subcategory extends FeedPathProvider {

    String getId();

    String getName();

    String getImageUrl();

    /** Bit mask of the devices it shows on: iphone 1, android 2, ipad 4, ott 8. */
    int getSupportedDevices();

    boolean supportsDevice(String device);

    SubcategoryType getSubcategoryType();

    boolean isMetered();

    Category getParent();

    /** The push topic of the subcategory, or null. */
    PushInfo getPushInfo();

    String getDefaultImage();

    int getItemCount();

    boolean isAdEnabled();
}
