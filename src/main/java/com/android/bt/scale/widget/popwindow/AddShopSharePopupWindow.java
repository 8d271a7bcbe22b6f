package com.android.bt.scale.widget.popwindow;

import android.widget.PopupWindow;

/**
 * Share window of the shop-worker screens. Those screens only implement its cancel callback (each
 * closes itself in onCancel); none of them opens the window.
 */
public class AddShopSharePopupWindow extends PopupWindow {

    public interface ICancelListener {
        void onCancel();
    }
}
