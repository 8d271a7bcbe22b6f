package com.android.bt.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.bt.rc.R;

/**
 * Busy dialog: a spinner over an optional message. Back and outside touches do not close it; the
 * screen that showed it dismisses it.
 */
public class LoadingDialog extends Dialog {

    private CircularBar circle;
    private TextView tv_msg;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        setContentView(v);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        circle = v.findViewById(R.id.circle);
        tv_msg = v.findViewById(R.id.tv_msg);
    }

    /**
     * A null or empty message hides the text. It may be changed while the dialog shows.
     */
    public void setMessage(String message) {
        if (message == null || message.length() == 0) {
            tv_msg.setVisibility(View.GONE);
        } else {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(message);
        }
    }

    @Override
    public void show() {
        super.show();
        circle.startAnimation();
    }

    @Override
    public void dismiss() {
        circle.stopAnimation();
        super.dismiss();
    }
}
