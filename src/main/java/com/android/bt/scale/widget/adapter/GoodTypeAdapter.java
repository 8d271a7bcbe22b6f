/*
 * Shows GoodTypeBean entries as a list of type labels whose look depends on each entry's status.
 * getView reuses rows through a tagged ViewHolder and sets the label. It then picks the background
 * and text color from status values 0 to 3. Taps on a row's root layout report its position to the
 * IGoodTypeClickListener passed to the constructor.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.GoodTypeBean;

import java.util.List;

public class GoodTypeAdapter extends BaseAdapter {

    private IGoodTypeClickListener mListener;
    private Context mContext;
    private List<GoodTypeBean> typeList;

    public GoodTypeAdapter(List<GoodTypeBean> list, Context context, IGoodTypeClickListener listener) {
        // Keeps the caller's list, not a copy. A null list gives zero rows.
        this.typeList = list;
        this.mContext = context;
        mListener = listener;
    }

    @Override
    public int getCount() {
        if (typeList != null) {
            return typeList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (typeList != null) {
            return typeList.get(position);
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

        GoodTypeBean goods = typeList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflates item_def_good_type only when there is no view to recycle, and caches its
            // two views in the tag.
            convertView = View.inflate(mContext, R.layout.item_def_good_type, null);
            holder = new ViewHolder();
            holder.text_type = (TextView) convertView.findViewById(R.id.text_type);
            holder.lay_root = (LinearLayout) convertView.findViewById(R.id.lay_root);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text_type.setText(goods.getType());

        // Status 0 gives a status_bar background with text color. Status 1 gives a transparent
        // background with colorAccent text. Statuses 2 and 3 give the defgood_type_2 and
        // defgood_type_3 drawables with text color. Any other status changes neither, so the row
        // keeps the look of the item it showed before.
        if (goods.getStatus() == 0) {
            holder.lay_root.setBackgroundResource(R.color.status_bar);
            holder.text_type.setTextColor(mContext.getResources().getColor(R.color.text));
        } else if (goods.getStatus() == 1) {
            holder.lay_root.setBackgroundResource(R.color.transparent);
            holder.text_type.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        } else if (goods.getStatus() == 2) {
            holder.lay_root.setBackgroundResource(R.drawable.defgood_type_2);
            holder.text_type.setTextColor(mContext.getResources().getColor(R.color.text));
        } else if (goods.getStatus() == 3) {
            holder.lay_root.setBackgroundResource(R.drawable.defgood_type_3);
            holder.text_type.setTextColor(mContext.getResources().getColor(R.color.text));
        }

        // position is captured as an effectively final value, so each handler reports the row it
        // was bound with.
        holder.lay_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(position);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView text_type;
        LinearLayout lay_root;
    }

    /**
     * Receives the position of the tapped type row.
     */
    public interface IGoodTypeClickListener {
        void onItemClick(int position);
    }
}
