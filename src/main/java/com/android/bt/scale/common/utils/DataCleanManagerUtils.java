/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * the external cache directory too. getTotalCacheSize sums both trees with the recursive
 * getFolderSize and turns the byte count into a KB, MB or GB string through getFormatSize.
 * clearAllCache walks the same two roots with deleteDir, which removes everything beneath each
 * root but leaves the root itself.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小统计和清除：应用内部缓存目录和外部存储上的缓存目录
 */
public class DataCleanManagerUtils {

    /**
     * 缓存总大小，例如"0.0KB"、"1.25MB"
     */
    public static String getTotalCacheSize(Context context) {
        long cacheSize = getFolderSize(context.getCacheDir());
        // The external cache counts only while storage is mounted; getExternalCacheDir can still
        // return null, which getFolderSize treats as size 0.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    /**
     * 清除所有缓存，缓存目录本身保留
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    private static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles returns null on an I/O error or for a non-directory, and that directory is
        // then left as it is.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are emptied first because File.delete removes a directory only when it
                // is empty; a failed delete is ignored and the loop goes on.
                deleteDir(file);
            }
            file.delete();
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static String getFormatSize(double size) {
        // Example: 1310720 bytes is 1280 KB, which is not under 1024, so it becomes 1.25 MB and
        // prints "1.25MB"; 512 bytes prints "0.5KB".
        double kiloByte = size / 1024;
        if (kiloByte < 1024) {
            return new BigDecimal(Double.toString(kiloByte)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1024) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double gigaByte = megaByte / 1024;
        return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }
}
