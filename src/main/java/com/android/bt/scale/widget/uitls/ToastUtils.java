/*
 * Shows toast messages through one shared Toast, reused across calls so that a new message
 * replaces the text of the current one instead of queueing another. The isShow flag gates the
 * three showTextToast methods, while showToast ignores it and instead posts a delayed Runnable on
 * a static Handler to cancel the toast after a set time. The first call to create the toast fixes
 * its duration; later calls only change text, and showToast also centers it for every later
 * caller.
 */
package com.android.bt.scale.widget.uitls;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.android.bt.rc.application.ScaleApplication;

public class ToastUtils {
    private static Toast toast = null;
    private static boolean isShow = true;
    /**
     * Created when the class is first used, this Handler binds to that thread's Looper, so
     * showToast's delayed cancel runs there.
     */
    private static Handler mHandler = new Handler();
    private static Runnable r = new Runnable() {
        public void run() {
            toast.cancel();
        }
    };

    public static void showTextToast(Context context, String msg) {
        if (!isShow)
            return;
        if (toast == null) {
            // The Toast is made only once; later calls only change the text, so this first call
            // fixes its duration.
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showTextToast(String msg) {
        if (!isShow)
            return;
        if (toast == null) {
            toast = Toast.makeText(ScaleApplication.getInstance(), msg,
                    Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showTextToast(String msg, int time) {
        if (!isShow)
            return;
        if (toast == null) {
            // time takes effect only if this call creates the shared toast; otherwise the earlier
            // duration stays.
            toast = Toast
                    .makeText(ScaleApplication.getInstance(), msg, time);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showToast(String text, int duration) {
        // Removing the pending cancel first means rapid calls restart the timer, and the toast is
        // hidden duration ms after the last call.
        mHandler.removeCallbacks(r);
        if (toast != null) {
            toast.setText(text);
        } else {
            toast = Toast.makeText(ScaleApplication.getInstance(), text,
                    Toast.LENGTH_LONG);
        }
        mHandler.postDelayed(r, duration);
        // The gravity stays on the shared toast, so later showTextToast calls also appear
        // centered.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
