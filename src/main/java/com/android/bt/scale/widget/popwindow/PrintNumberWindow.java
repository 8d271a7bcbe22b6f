/*
 * A bottom popup offering three label print actions. Each tap calls the matching method on the
 * listener given to the constructor and then closes the popup.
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
 * 标签列表item操作
 */
public class PrintNumberWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Set once in the constructor and called without a null check, so a listener is required.
     */
    private IWindowOnClickListener mListener;

    public PrintNumberWindow(Activity context, IWindowOnClickListener listener) {
        mListener = listener;
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_print_number, null);

        TextView text_other = mMenuView.findViewById(R.id.text_other);
        TextView text_space = mMenuView.findViewById(R.id.text_space);
        TextView text_divie = mMenuView.findViewById(R.id.text_divie);

        text_other.setOnClickListener(this);
        text_space.setOnClickListener(this);
        text_divie.setOnClickListener(this);

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // A transparent background, so only the layout is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by view id. The callback runs before dismiss, and an id that matches
        // none of the three does nothing.
        int id = v.getId();
        if (id == R.id.text_other) {
            mListener.onOther();
            dismiss();
        } else if (id == R.id.text_space) {
            mListener.onSpace();
            dismiss();
        } else if (id == R.id.text_divie) {
            mListener.onDivie();
            dismiss();
        }
    }

    public interface IWindowOnClickListener {

        void onOther();

        void onSpace();

        void onDivie();
    }
}
