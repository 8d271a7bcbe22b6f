/*
 * Wrap-content popup holding a single delete text; a tap dismisses the popup and then calls the
 * listener given to the constructor, with a focusable window and transparent background.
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
 * Small "删除" bubble shown by a long-pressed order. A tap closes it and tells the listener.
 */
public class OrderDeleteWindow extends PopupWindow {

    /**
     * Set once in the constructor and called without a null check, so a non-null listener is
     * required.
     */
    private IOrderDeleteListener mListener;

    public OrderDeleteWindow(Activity context, IOrderDeleteListener listener) {
        mListener = listener;
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_order_delete, null);
        TextView text_delete = mMenuView.findViewById(R.id.text_delete);
        text_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the listener runs with the bubble already
                // closed.
                dismiss();
                mListener.onDelete();
            }
        });
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }

    public interface IOrderDeleteListener {
        void onDelete();
    }
}
