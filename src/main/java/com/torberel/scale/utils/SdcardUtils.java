/*
 * Checks that external storage is mounted and creates the app's directories from the static path
 * fields, which must be assigned before init runs. The top directory is created before the storage
 * permission check, and the excel, cache and user directories only after it passes. init returns
 * false when storage is not mounted or permission is missing. Otherwise it returns true, even if a
 * mkdirs call fails, because such failures are only logged. Any path field that is empty is
 * skipped.
 */
package com.torberel.scale.utils;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.torberel.scale.utils.rn.ReactNativeUtil;

import java.io.File;

public class SdcardUtils {

    public static final String[] STORAGE_PERMISSION = new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE};

    private static final String TAG = "SdcardUtils";

    public static String SOC_TOP_DIR;//最顶层文件夹

    public static String SOC_EXCEL_DIR;//excel目录文件夹

    public static String SOC_CACHE_DIR;//cache目录文件夹

    public static String SOC_USER_DIR;//user目录文件夹

    public static String DEF_GOOD_DIR;

    public static boolean init(Context context) {
        if (isExistSdcard()) {

            // An empty SOC_TOP_DIR skips this step without failing init.
            if (!ScaleUtil.isStringEmpty(SOC_TOP_DIR)) {
                File top = new File(SOC_TOP_DIR);
                if (!top.exists()) {
                    // mkdirs also creates missing parent directories; a false result here does not
                    // stop init.
                    if (!top.mkdirs()) {
                        LogUtils.e(TAG, "创建目录SOC_TOP_DIR ：" + top.getAbsolutePath() + "失败");
                    }
                }
            }

            // Runs only after the top directory step, so that directory can exist even when init
            // returns false here.
            if(!ReactNativeUtil.checkPermission(context, STORAGE_PERMISSION)){
                LogUtils.e(TAG, "还没有存储申请权限");
                return false;
            }

            if (!ScaleUtil.isStringEmpty(SOC_EXCEL_DIR)) {
                File top = new File(SOC_EXCEL_DIR);
                if (!top.exists()) {
                    if (!top.mkdirs()) {
                        LogUtils.e(TAG, "创建目录SOC_EXCEL_DIR ：" + top.getAbsolutePath() + "失败");
                    }
                }
            }

            if (!ScaleUtil.isStringEmpty(SOC_CACHE_DIR)) {
                File top = new File(SOC_CACHE_DIR);
                if (!top.exists()) {
                    if (!top.mkdirs()) {
                        LogUtils.e(TAG, "创建目录SOC_CACHE_DIR ：" + top.getAbsolutePath() + "失败");
                    }
                }
            }

            if (!ScaleUtil.isStringEmpty(SOC_USER_DIR)) {
                File top = new File(SOC_USER_DIR);
                if (!top.exists()) {
                    if (!top.mkdirs()) {
                        LogUtils.e(TAG, "SOC_USER_DIR ：" + top.getAbsolutePath() + "失败");
                    }
                }
            }

        } else {

            return false;
        }

        return true;
    }

    public static boolean isExistSdcard() {

        // Only MEDIA_MOUNTED counts, so storage mounted read-only makes init return false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
