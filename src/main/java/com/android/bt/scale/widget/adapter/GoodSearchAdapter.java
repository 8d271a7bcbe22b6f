/*
 * Lists DefGoosBean items as search results, each with an image and a name. Rows are reused
 * through a ViewHolder tagged on convertView. The list and the IGoodSearchClickListener both come
 * in through the constructor. A tap on a row's root layout reports that row's position to the
 * listener. A null list yields zero rows.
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

import java.util.List;

public class GoodSearchAdapter extends BaseAdapter {

    private IGoodSearchClickListener mListener;
    private Context context;
    private List<DefGoosBean> deviceList;

    public GoodSearchAdapter(List<DefGoosBean> list, Context context, IGoodSearchClickListener listener) {
        // Keeps the caller's list, not a copy. Changes made to it show after notifyDataSetChanged.
        this.deviceList = list;
        this.context = context;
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
        // Returns null when no list was given.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DefGoosBean device = deviceList.get(position);
        ViewHolder holder;
        // Inflates item_def_search_good only when there is no view to recycle. Otherwise it takes
        // the cached holder back from the view's tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_def_search_good, null);
            holder = new ViewHolder();

            holder.img_good = (ImageView) convertView.findViewById(R.id.img_good);
            holder.text_name = (TextView) convertView.findViewById(R.id.text_name);
            holder.root = (LinearLayout) convertView.findViewById(R.id.root);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text_name.setText(device.getName());
        // Starts a new image load for this item on every bind, so a recycled row requests the
        // current item's image.
        PicassoImageViewUtil.showGoodImage(context, device.getUrl(), holder.img_good);

        // The handler is replaced on each bind. Capturing position inside the anonymous class
        // works because it is never reassigned, which makes it effectively final.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(position);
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
     * Receives the position of the tapped row.
     */
    public interface IGoodSearchClickListener {
        void onItemClick(int position);
    }
}
