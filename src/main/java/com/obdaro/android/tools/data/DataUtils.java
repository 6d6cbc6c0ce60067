package com.obdaro.android.tools.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DataUtils {

    /**
     * Holder class so GSON is built on the first call to gson(); it writes and reads only fields
     * marked with Expose.
     */
    private static class SingletonHolder {
        private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final Gson GSON = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public static Gson gson() {
        return SingletonHolder.GSON;
    }

    public static int compareToCurrentAppVersion(String versionCompare) {
        // A leading "v" is dropped from both versions, so their first components compare as numbers.
        String[] currentVersionSplit = "v4.35.5.2".replaceFirst("^v", "").split("\\.");
        String[] compareVersionSplit = versionCompare.replaceFirst("^v", "").split("\\.");
        int count;
        for (count = 0;count < currentVersionSplit.length && count < compareVersionSplit.length;count++) {
            if (!currentVersionSplit[count].equals(compareVersionSplit[count])) {
                break;
            }
        }
        if (count < currentVersionSplit.length && count < compareVersionSplit.length) {
            return Integer.valueOf(compareVersionSplit[count]).compareTo(Integer.valueOf(currentVersionSplit[count]));
        } else { //handles case where one is an entire subversion of the other to prevent index out of bounds
            return compareVersionSplit.length - currentVersionSplit.length;
        }
    }
}
