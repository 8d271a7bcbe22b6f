/*
 * Holds the app's storage paths and creates their folders at startup: a hidden folder inside the
 * internal files dir, and a rochi folder with a hidden .cache child on external storage. init
 * returns false without creating anything when external storage is not mounted. A failed mkdirs is
 * only logged, so init still returns true, then sets up LogToFile.
 */
package com.android.bt.scale.common.utils;

import android.os.Environment;

import com.android.bt.rc.application.ScaleApplication;

import java.io.File;

public class SdcardUtils {
    /**
     * Computed when the class first loads, so ScaleApplication's instance must already exist by
     * then.
     */
    public static final String DEF_GOOD_DIR = ScaleApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();

    public static final String SOC_TOP_DIR =ScaleApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath()+"/" + ".com.android.bt.rc";

    public static final String SOC_EXCEL_DIR = Environment.getExternalStorageDirectory() + "/rochi";

    public static final String SOC_CACHE_DIR = SOC_EXCEL_DIR + "/" + ".cache";

    private static final String TAG = "SdcardUtils";

    public static boolean init() {
        if (!isExistSdcard()) {
            return false;
        }

        File t = new File(SOC_TOP_DIR);
        if (!t.exists()) {
            if (!t.mkdirs()) {
                LogUtils.e(TAG, "创建目录SOC_TOP_DIR ：" + t.getAbsolutePath() + "失败");
            }
        }

        t = new File(SOC_EXCEL_DIR);
        if (!t.exists()) {
            if (!t.mkdirs()) {
                LogUtils.e(TAG, "创建目录SOC_EXCEL_DIR ：" + t.getAbsolutePath() + "失败");
            }
        }

        t = new File(SOC_CACHE_DIR);
        if (!t.exists()) {
            if (!t.mkdirs()) {
                LogUtils.e(TAG, "创建目录SOC_CACHE_DIR ：" + t.getAbsolutePath() + "失败");
            }
        }

        // Runs only after the mount check passes, so LogToFile's folder is never created on
        // unmounted storage.
        LogToFile.init();

        return true;
    }

    public static boolean isExistSdcard() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            return true;
        } else {

            return false;
        }
    }
}
