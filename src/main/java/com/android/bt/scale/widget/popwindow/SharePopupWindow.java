/*
 * A share sheet that covers the whole screen. Both share items call the caller's listener, which
 * must tell them apart by view id. The cancel row closes the sheet.
 */
package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.bt.rc.R;

/**
 * 分享PopupWindow
 */
public class SharePopupWindow extends PopupWindow {

    public SharePopupWindow(Activity context, View.OnClickListener mOnClickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.share_qq, null);
        LinearLayout layQQ = mMenuView.findViewById(R.id.lay_qq);
        LinearLayout layWeixin = mMenuView.findViewById(R.id.lay_weixin);
        RelativeLayout cancel_ll = mMenuView.findViewById(R.id.cancel_ll);
        // The sheet does not dismiss itself after a share tap; the caller's listener has to do
        // that.
        layQQ.setOnClickListener(mOnClickListener);
        layWeixin.setOnClickListener(mOnClickListener);
        cancel_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is MATCH_PARENT here, unlike the other popups, so the sheet covers the full
        // screen.
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);

    }


    public interface ICancelListener {
        void onCancel();
    }
}
