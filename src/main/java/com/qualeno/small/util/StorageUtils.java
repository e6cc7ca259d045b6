/*
 * Reports whether primary external storage is mounted with read and write access.
 */
package com.qualeno.small.util;

import android.os.Environment;

/**
 * 存储工具
 */

public class StorageUtils {

    /**
     * SD 是否可用
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
