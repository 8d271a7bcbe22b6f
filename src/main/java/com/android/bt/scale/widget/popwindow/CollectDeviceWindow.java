/*
 * Shows a full-width popup that lists saved devices. A row tap is reported by its position to an
 * optional listener, and the popup then closes. setData copies the given devices into the list the
 * adapter was built on and refreshes the view.
 */
package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.widget.adapter.CollectDeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CollectDeviceWindow extends PopupWindow implements CollectDeviceListAdapter.IListItemClickListener {

    private OnDeviceItemClickListener mOnDeviceItemClickListener;

    public CollectDeviceWindow(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.window_collect_device, null);

        ListView listChart = (ListView) view.findViewById(R.id.listview_device);
        // mlist is non-null here even though it is declared below, because field initializers run
        // before the constructor body. The adapter keeps this instance, so setData refills it in
        // place.
        collectDeviceListAdapter = new CollectDeviceListAdapter(mlist, context);
        collectDeviceListAdapter.setListItemClickListener(this);
        listChart.setAdapter(collectDeviceListAdapter);
        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height wraps the list content, and the transparent background below adds no dimming.
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }

    @Override
    public void onListItemClick(int position) {
        // The listener is optional; the popup dismisses after a tap whether or not one is set.
        if (mOnDeviceItemClickListener != null) {
            mOnDeviceItemClickListener.onDeviceItemClickListener(position);
        }
        dismiss();
    }

    public void setItemClickListener(OnDeviceItemClickListener onItemClickListener) {
        this.mOnDeviceItemClickListener = onItemClickListener;
    }

    public interface OnDeviceItemClickListener {
        void onDeviceItemClickListener(int position);
    }

    private List<OrmliteDevices> mlist = new ArrayList<>();

    /**
     * Null or empty input clears the list. Positions passed to the listener index the list as it
     * was last set here.
     */
    public void setData(List<OrmliteDevices> list) {
        mlist.clear();
        if (list != null && !list.isEmpty()) {
            mlist.addAll(list);
        }
        collectDeviceListAdapter.notifyDataSetChanged();
    }

    private CollectDeviceListAdapter collectDeviceListAdapter;
}
