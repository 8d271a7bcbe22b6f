/*
 * Converts dp to the nearest whole pixel by screen density: 10dp at density 2.75 gives 28px.
 */
package com.android.bt.scale.widget.uitls;

import android.content.Context;

/**
 * 尺寸换算工具类
 */
public class DisplayUtil {

    /**
     * dp转换为px
     */
    public static int dip2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
