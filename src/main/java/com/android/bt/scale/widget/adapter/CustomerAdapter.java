/*
 * Shows one RecyclerView row per CustomerInfo, with the name, the address and a formatted phone
 * number. onCreateViewHolder inflates item_customer, and MViewHolder looks up the row's views
 * once. onBindViewHolder fills those views and wires two click targets to the single
 * OnItemClickListener. That listener has to be set through setOnItemClickListener before any row
 * is tapped. The adapter reads the caller's list directly, so changes made to it show only after
 * the adapter is notified.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.utils.ScaleUtil;

import java.util.List;

/**
 * RecyclerViewAdapter
 *
 */
public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.MViewHolder> {

    /**
     * The click handlers call this listener directly, so it must be set through
     * setOnItemClickListener before any row is tapped.
     */
    private OnItemClickListener mOnItemClickListener;

    private List<CustomerInfo> datalist;

    public CustomerAdapter(List<CustomerInfo> list, Context mContext) {
        // Keeps the caller's list itself, not a copy. A null list makes getItemCount report zero
        // rows.
        this.datalist = list;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (datalist != null) {
            return datalist.size();
        }
        return 0;
    }

    @Override
    public void onViewDetachedFromWindow(MViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still running on the row root as it leaves the window, so a recycled
        // holder does not come back mid-animation.
        holder.rellay.clearAnimation();
    }

    @Override
    public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer, parent, false);
        MViewHolder holder = new MViewHolder(inflate);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MViewHolder holder, final int position) {
        //数据源为null，则不展示。
        if (datalist != null && datalist.size() > 0) {
            // position comes from RecyclerView and lies in 0..size-1, because getItemCount
            // reported the same list's size.
            CustomerInfo info = datalist.get(position);
            // A null name clears the text, so a recycled holder does not keep the earlier
            // row's name.
            if (info.getName() != null) {
                holder.text_name.setText(info.getName());
            } else {
                holder.text_name.setText("");
            }
            // A missing or empty address, as ScaleUtil.isStringEmpty judges it, shows a fixed
            // placeholder text; the phone number below follows the same rule.
            if (!ScaleUtil.isStringEmpty(info.getAddress())) {
                holder.text_address.setText(info.getAddress());
            } else {
                holder.text_address.setText("未填写");
            }
            if (!ScaleUtil.isStringEmpty(info.getPhoneNumber())) {
                // Only a non-empty number goes through ScaleUtil.formatPhoneNo, so the placeholder
                // text is never formatted.
                holder.text_phone.setText(ScaleUtil.formatPhoneNo(info.getPhoneNumber()));
            } else {
                holder.text_phone.setText("未填写");
            }
            // Both handlers hold the position given at bind time: a tap on imag1 reports it as an
            // edit, and a tap on rellay reports it as an item click.
            holder.imag1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onEditClickListener(position);
                }
            });
            holder.rellay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClickListener(position);
                }
            });
        }
    }


    //设置监听
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Replaces any earlier listener; this one listener serves every row.
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Each callback receives the position that was bound to the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClickListener(int position);

        void onEditClickListener(int position);
    }

    //创建ViewHolder继承RecyclerView.ViewHolder
    public class MViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout imag1;
        private TextView text_name;
        private TextView text_address;
        private TextView text_phone;
        private RelativeLayout rellay;

        /**
         * Looks up the views once per holder, so binding does not search the view tree again.
         */
        public MViewHolder(View contentView) {
            super(contentView);
            text_name = contentView.findViewById(R.id.text_name);
            text_address = contentView.findViewById(R.id.text_address);
            text_phone = contentView.findViewById(R.id.text_phone);
            rellay = contentView.findViewById(R.id.rellay);
            imag1 = contentView.findViewById(R.id.imag1);

        }
    }

}
