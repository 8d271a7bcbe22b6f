package com.android.bt.scale.widget;

/**
 * Told when a page requested by a load-more has arrived (or failed), so the list may ask for the
 * next one.
 */
public interface LoadFinishCallBack {

    /**
     * isLoading is the new loading state. Callers pass false once their request is over.
     */
    void loadFinish(boolean isLoading);
}
