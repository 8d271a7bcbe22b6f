package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.bt.rc.R;

/**
 * Bottom sheet to get a picture: take a photo (rel_take_phone) or pick one from the album
 * (rel_phone). Both go to the caller's listener, which tells them apart by view id and closes the
 * window when it is done; only cancel closes it here.
 */
public class AddPhotoPopupWindow extends PopupWindow {

    public AddPhotoPopupWindow(Activity context, View.OnClickListener mOnClickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_add_photo, null);
        RelativeLayout rel_take_phone = mMenuView.findViewById(R.id.rel_take_phone);
        RelativeLayout rel_phone = mMenuView.findViewById(R.id.rel_phone);
        RelativeLayout cancel_ll = mMenuView.findViewById(R.id.cancel_ll);
        rel_take_phone.setOnClickListener(mOnClickListener);
        rel_phone.setOnClickListener(mOnClickListener);
        cancel_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.mypopwindow_anim_style2);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }
}
