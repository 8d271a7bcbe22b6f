/*
 * Holds its own list of DefGoosBean goods, filled through setData, and shows each one as an image
 * and a name. setData empties the internal list, copies in the given items and calls
 * notifyDataSetChanged, so the view redraws from the new contents. getDataList returns that same
 * internal list, so changes made through it show only after a later notification. Taps on a row's
 * root go to the IGoodValueClickListener given to the constructor.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.DefGoosBean;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.ArrayList;
import java.util.List;

public class GoodValueAdapter extends BaseAdapter {

    public static final String TAG = "DeviceListAdapter";

    private IGoodValueClickListener mListener;
    private Context mContext;
    /**
     * Starts empty and is only cleared and refilled by setData, never replaced. The reference
     * handed out by getDataList is therefore always the list the adapter reads.
     */
    private List<DefGoosBean> deviceList = new ArrayList<>();

    public GoodValueAdapter(Context context, IGoodValueClickListener listener) {
        this.mContext = context;
        mListener = listener;
    }

    @Override
    public int getCount() {
        if (deviceList != null) {
            return deviceList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (deviceList != null) {
            return deviceList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null or empty list just clears the rows: for example, setData(null) leaves zero rows and
     * still notifies the view.
     */
    public void setData(List<DefGoosBean> list) {
        deviceList.clear();
        if (list != null && !list.isEmpty()) {
            deviceList.addAll(list);
        }
        // Notifies after the contents change, so the AdapterView asks for its rows again.
        this.notifyDataSetChanged();
    }

    public List<DefGoosBean> getDataList() {
        return deviceList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DefGoosBean device = deviceList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflates item_def_good only when there is no view to recycle, and caches its views
            // in the tag.
            convertView = View.inflate(mContext, R.layout.item_def_good, null);
            holder = new ViewHolder();
            holder.img_good = (ImageView) convertView.findViewById(R.id.img_good);
            holder.text_name = (TextView) convertView.findViewById(R.id.text_name);
            holder.root = (LinearLayout) convertView.findViewById(R.id.root);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text_name.setText(device.getName());
        // Starts a new image load from getUrl on every bind, so a recycled row shows the current
        // item's image.
        PicassoImageViewUtil.showGoodImage(mContext, device.getUrl(), holder.img_good);
        // A final copy of position for the anonymous handler. The handler reports the position
        // that was bound.
        final int finalPosition = position;
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(finalPosition);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView img_good;
        TextView text_name;
        LinearLayout root;
    }

    /**
     * Receives the position of the tapped goods row.
     */
    public interface IGoodValueClickListener {
        void onItemClick(int position);
    }
}
