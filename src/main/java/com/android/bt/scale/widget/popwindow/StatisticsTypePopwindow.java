/*
 * A full-width popup offering goods, worker and custom statistics types. All three options send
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
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;

/**
 * 产品统计TypePopupWindown
 */
public class StatisticsTypePopwindow extends PopupWindow {

    public StatisticsTypePopwindow(Activity context, View.OnClickListener mOnClickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_statistic_type, null);

        TextView tv_good = mMenuView.findViewById(R.id.tv_good);
        TextView tv_worker = mMenuView.findViewById(R.id.tv_worker);
        TextView tv_custom = mMenuView.findViewById(R.id.tv_custom);
        View line_view = mMenuView.findViewById(R.id.view);

        UserInfo userInfo = (UserInfo) SPHelper.getObject(context, "userInfo");
        // The divider and the custom option are always shown, whatever the stored user info holds.
        line_view.setVisibility(View.VISIBLE);
        tv_custom.setVisibility(View.VISIBLE);

        // The caller tells the options apart by view id and must dismiss the popup itself.
        tv_good.setOnClickListener(mOnClickListener);
        tv_worker.setOnClickListener(mOnClickListener);
        tv_custom.setOnClickListener(mOnClickListener);

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }
}
