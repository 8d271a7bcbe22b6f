/*
 * Defines a grid adapter that can move an item from one position to another and hide the item at a
 * given position.
 */
package com.android.bt.scale.widget.adapter;

public abstract interface DeviceGridBaseAdapter {
    void reorderItems(int originalPosition, int newPosition);

    void setHideItem(int hidePosition);

}
