package com.obdaro.android.tools.data;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class CacheUtils {

    /** The named folder in the app's cache directory, made if missing. */
    public static File getInternalCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // The result is not checked; an existing folder is returned as it is.
        dir.mkdirs();
        return dir;
    }

    /** Deletes everything in the named cache folder. */
    public static void clearCacheDir(Context context, String name) throws IOException {
        // Empties the folder but keeps it. A file that cannot be deleted ends in IOException.
        FileUtils.cleanDirectory(getInternalCacheDir(context, name));
    }
}
