/*
 * Binds a list of OrmliteDevices to reusable rows that show a type icon, the device name and a
 * connection label, and passes row taps to an optional listener. getView inflates a row only when
 * none is given for reuse, keeps its child views in a ViewHolder stored as the row's tag, and on
 * later binds takes that holder back instead of looking the children up again. Every field a row
 * shows is set on each bind, so a reused row never keeps text, icon or colour from the device it
 * showed before.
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
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;

import java.util.List;

/**
 * Bound scales to pick one from: icon by device type, name and whether it is connected now.
 */
public class CollectDeviceListAdapter extends BaseAdapter {

    /**
     * Kept as given, not copied, so the adapter reads the caller's list directly.
     */
    private List<OrmliteDevices> mList;
    private Context context;
    /**
     * May stay null, in which case row taps do nothing.
     */
    private IListItemClickListener mListener;

    public CollectDeviceListAdapter(List<OrmliteDevices> list, Context context) {
        mList = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_collect_device, null);
            vh = new ViewHolder();
            vh.lay_root = convertView.findViewById(R.id.lay_root);
            vh.img_device = convertView.findViewById(R.id.img_device);
            vh.text_name = convertView.findViewById(R.id.text_name);
            vh.text_status = convertView.findViewById(R.id.text_status);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        OrmliteDevices device = mList.get(position);
        vh.text_name.setText(device.getName());
        // Any other type, null included, gets the scale icon, since the literal is the receiver of
        // equals.
        if ("wirelessScale".equals(device.getType())) {
            vh.img_device.setImageResource(R.mipmap.icon_wuxian_list);
        } else {
            vh.img_device.setImageResource(R.mipmap.icon_scale_list);
        }
        // isConnect 1 means the scale is connected now.
        if (device.getIsConnect() == 1) {
            vh.text_status.setText("已连接");
            vh.text_status.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            vh.text_status.setText("未连接");
            vh.text_status.setTextColor(context.getResources().getColor(R.color.text));
        }
        // Rebound on every bind, as rows are reused, so the click reports this row's position.
        vh.lay_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onListItemClick(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Can be set or replaced at any time, even after rows exist, because each row's click handler
     * reads this field only when tapped.
     */
    public void setListItemClickListener(IListItemClickListener listener) {
        mListener = listener;
    }

    public interface IListItemClickListener {
        void onListItemClick(int position);
    }

    private class ViewHolder {
        LinearLayout lay_root;
        ImageView img_device;
        TextView text_name;
        TextView text_status;
    }
}
