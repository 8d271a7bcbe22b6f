/*
 * Binds a list of strings to grid cells, giving the cell whose position equals index the accent
 * background with white text and every other cell a white background with normal text. Both
 * branches set background and text colour, so a reused cell never keeps the look of its previous
 * position. Taps on a cell's text go, with that cell's position, to an optional listener.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.bt.rc.R;

import java.util.List;

/**
 * Grid of good names to filter by. The cell at the chosen index is highlighted; it starts at 0.
 */
public class OrderGoodAdapter extends BaseAdapter {

    private Context context;
    private List<String> mList;
    /**
     * A value outside 0 to size-1, such as -1, highlights no cell.
     */
    private int index;
    /**
     * May stay null, in which case taps on cells do nothing.
     */
    private OnItemClickListener mOnItemClickListener;

    public OrderGoodAdapter(Context context, List<String> list) {
        this.context = context;
        mList = list;
    }

    /**
     * Which cell is highlighted. Call notifyDataSetChanged to show it.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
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
        TextView text_name;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_order_good, null);
        }
        // Looked up on every bind, as no holder is kept in the tag.
        text_name = convertView.findViewById(R.id.text_name);
        text_name.setText(mList.get(position));
        if (position == index) {
            text_name.setBackgroundResource(R.color.colorAccent);
            text_name.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            text_name.setBackgroundResource(R.color.white);
            text_name.setTextColor(context.getResources().getColor(R.color.text));
        }
        // Set again on each bind so a reused cell reports its current position, not the one it was
        // first built for.
        text_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClickListener(position);
                }
            }
        });
        return convertView;
    }

    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }
}
