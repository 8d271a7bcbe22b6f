package com.android.bt.rc.application;

import android.app.Application;

import com.android.bt.scale.common.utils.SdcardUtils;

/**
 * The process-wide Context. It is created before any other class of the app runs, so static
 * initialisers (SdcardUtils) and helpers without a Context of their own (ToastUtils, SyncGoodData)
 * can use getInstance().
 */
public class ScaleApplication extends Application {
    private static ScaleApplication instance;

    /**
     * State of the privacy agreement check box on the login screen; kept for the life of the
     * process so the box stays ticked when the login screen is opened again.
     */
    public static boolean isChecked = false;

    public static ScaleApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The app's folders (exports, pictures, logs); the screens that need storage permission
        // make them again once it is granted.
        SdcardUtils.init();
    }
}
