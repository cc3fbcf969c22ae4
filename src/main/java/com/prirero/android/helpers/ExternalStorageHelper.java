package com.prirero.android.helpers;

import android.os.Environment;
import android.os.StatFs;

/**
 * State and free space of the external storage
 */
public class ExternalStorageHelper {

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space on the external storage, in megabytes
     */
    public static long availableSpaceOnExternalStorage() {
        // Integer division rounds down: 1,572,864 bytes (1.5 MB) gives 1.
        return getFreeMemory() / (1024 * 1024);
    }

    /**
     * Free space on the external storage, in bytes
     */
    public static long getFreeMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Only the space available to the app is counted.
        return stat.getAvailableBytes();
    }
}
