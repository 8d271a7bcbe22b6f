/*
 * Declares a check on a target tab title, plus a callback for when a change is intercepted.
 */
package com.android.bt.scale.widget.tab;

public interface TabChangeInterceptor {

    boolean canTab(String targetTitle);

    void onTabIntercepted(String targetTitle);

}
