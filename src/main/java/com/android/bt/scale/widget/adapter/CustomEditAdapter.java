/*
 * RecyclerView adapter for selectable sales records. Each row shows the closing amount (stored in
 * hundredths), the name, the item count, the time (stored in seconds), a payment-type icon and a
 * refund mark for negative amounts. When the stored isBossLogin flag is true, the row also shows
 * the seller's name. Tapping a row flips its checkbox and passes the position and new state to the
 * listener. The record's isCheck is only read at bind time, so the caller must update it for the
 * state to survive rebinding.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;

import java.util.List;

public class CustomEditAdapter extends RecyclerView.Adapter<CustomEditAdapter.MViewHolder> {

    private Context context;
    private List<SalesStatisticData> datalist;

    public CustomEditAdapter(List<SalesStatisticData> datalist, Context context) {
        this.datalist = datalist;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // datalist must be non-null here, even though onBindViewHolder checks it for null.
        return datalist.size();
    }

    @Override
    public void onViewDetachedFromWindow(MViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation on the row container when it leaves the window, so a recycled view
        // does not keep it running.
        holder.rellay.clearAnimation();
    }

    @Override
    public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches the view itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_edit, parent, false);
        return new MViewHolder(convertView);
    }

    public class MViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkbox;
        private TextView tv_name;
        private TextView tv_number;
        private TextView tv_time;
        private TextView tv_person;
        private TextView tv_money;
        private RelativeLayout rellay;
        private ImageView image_back;

        public MViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_number = itemView.findViewById(R.id.tv_number);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_person = itemView.findViewById(R.id.tv_person);
            tv_money = itemView.findViewById(R.id.tv_money);
            rellay = itemView.findViewById(R.id.rellay);
            image_back = itemView.findViewById(R.id.image_back);
        }
    }

    /**
     * Must be set before any row is tapped, since the click handler calls it without a null check.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * 为item设置点击监听器
     *
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * item 点击回调
         *
         * @param position position
         */
        void onItemClickListener(int position, boolean isCheck);
    }

    @Override
    public void onBindViewHolder(final MViewHolder holder, final int position) {
        //绑定数据
        if (datalist != null && datalist.size() > 0) {
            // Empty or null data binds nothing, leaving the holder's previous contents.
            SalesStatisticData orderInfo = datalist.get(position);
            //金额
            holder.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(orderInfo.getCloseMoney(), 100.0, 2), "#.##"));
            //姓名
            holder.tv_name.setText(orderInfo.getName());
            //数量
            holder.tv_number.setText(orderInfo.getSize() + "件");
            //时间
            holder.tv_time.setText(TimeUlit.timeMillisToDateStr(orderInfo.getTime() * 1000L, "yyyy-MM-dd HH:mm:ss"));
            //金额为负时显示标记
            if (orderInfo.getCloseMoney() < 0) {
                holder.image_back.setVisibility(View.VISIBLE);
            } else {
                holder.image_back.setVisibility(View.GONE);
            }

            //0:为现金支付
            if (orderInfo.getPayType() == 0) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.per_xianjing);
                // setCompoundDrawables draws nothing unless the bounds are set, so they take the
                // drawable's minimum size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.tv_time.setCompoundDrawables(drawable, null, null, null);
            } else {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.per_phone);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.tv_time.setCompoundDrawables(drawable, null, null, null);
            }
            // Defaults to true when no value has been stored.
            boolean isBossLogin = (boolean) SPHelper.get(context, "isBossLogin", true);
            if (isBossLogin) {
                holder.tv_person.setVisibility(View.VISIBLE);
                //员工ID 0：为老板
                int employeeId = orderInfo.getEmployeeId();
                // Employee id 0, or an id with no stored name, is shown as 店主.
                if (employeeId != 0) {
                    String employName = SPHelper.getEmployeeName(context, employeeId);
                    if (ScaleUtil.isStringEmpty(employName)) {
                        holder.tv_person.setText("店主");
                    } else {
                        holder.tv_person.setText(employName);
                    }
                } else {
                    holder.tv_person.setText("店主");
                }
            } else {
                holder.tv_person.setVisibility(View.GONE);
            }


            //改变选择框状态
            holder.checkbox.setChecked(orderInfo.isCheck());

            holder.rellay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips only the on-screen checkbox; the listener gets the new state and must
                    // update the record itself.
                    holder.checkbox.setChecked(!holder.checkbox.isChecked());
                    mOnItemClickListener.onItemClickListener(position, holder.checkbox.isChecked());
                }
            });
        }
    }
}
