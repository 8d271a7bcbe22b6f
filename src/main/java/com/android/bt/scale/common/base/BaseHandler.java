/*
 * A Handler that holds its owner only through a WeakReference; getSolid returns null once the
 * owner has been garbage collected.
 */
package com.android.bt.scale.common.base;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class BaseHandler<T> extends Handler {
    private WeakReference<T> weakReference;

    public BaseHandler(T activity) {
        weakReference = new WeakReference<>(activity);
    }

    protected T getSolid() {
        return weakReference.get();
    }
}
