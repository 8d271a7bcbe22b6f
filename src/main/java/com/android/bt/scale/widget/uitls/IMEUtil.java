/*
 * Shows or hides the soft keyboard through the system InputMethodManager that each call looks up
 * from the given Context, with no state kept between calls.
 */
package com.android.bt.scale.widget.uitls;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * IME工具类
 */
public class IMEUtil {
    /**
     * 强制开启输入法
     *
     * @param editText 输入框控件
     */
    public static void openIME(EditText editText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        // toggleSoftInput flips the keyboard's current visibility, using SHOW_FORCED when it shows
        // and HIDE_IMPLICIT_ONLY when it hides, right after the showSoftInput request for the
        // field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 关闭输入法
     *
     * @param view 提供 window token 的控件
     */
    public static void closeIME(View view, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the service lookup yields null, the call does nothing and raises no error.
        if (imm != null) {
            // The window token ties the hide request to the view's window, and flags 0 puts no
            // condition on how the keyboard was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
