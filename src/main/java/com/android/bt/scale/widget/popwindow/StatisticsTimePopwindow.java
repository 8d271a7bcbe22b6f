/*
 * A full-width popup offering day, month, year and custom time options. All four options send
 * their clicks to one listener supplied by the caller.
 */
package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.bt.rc.R;

/**
 * 产品统计时间TypePopupWindown
 */
public class StatisticsTimePopwindow extends PopupWindow {

    public StatisticsTimePopwindow(Activity context, View.OnClickListener mOnClickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_statistic_time, null);

        TextView tv_day = mMenuView.findViewById(R.id.tv_day);
        TextView tv_month = mMenuView.findViewById(R.id.tv_month);
        TextView tv_year = mMenuView.findViewById(R.id.tv_year);
        TextView tv_other = mMenuView.findViewById(R.id.tv_other);

        // The caller tells the options apart by view id. The popup has no dismiss of its own, so
        // the listener must close it.
        tv_day.setOnClickListener(mOnClickListener);
        tv_month.setOnClickListener(mOnClickListener);
        tv_year.setOnClickListener(mOnClickListener);
        tv_other.setOnClickListener(mOnClickListener);

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }
}
