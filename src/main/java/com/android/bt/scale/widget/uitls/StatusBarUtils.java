/*
 * Sets the activity's status bar to a colour resource on Android 5.0 and above; older versions are
 * left unchanged.
 */
package com.android.bt.scale.widget.uitls;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * 状态栏工具类
 */
public class StatusBarUtils {

    /**
     * 设置状态栏颜色
     *
     * @param activity 界面
     * @param colorId  颜色资源id，例如R.color.status_bar
     */
    public static void compat(Activity activity, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // A translucent status bar must be cleared and system bar backgrounds enabled, or
            // setStatusBarColor shows no colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
        }
    }
}
