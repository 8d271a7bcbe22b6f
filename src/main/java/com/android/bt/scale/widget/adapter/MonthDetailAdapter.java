/*
 * Shows per-period sales totals in a RecyclerView, each row holding offline, online and combined
 * amounts plus a badge marking the highest or lowest entry. Every bind fills two groups of views
 * from the same TotalSunBean. One is a detail group with the split amounts, and the other is a
 * "_now" group with only time, total and badge. Both groups follow the same flag rules. Amounts
 * are stored values over 100.0, formatted with "#.##".
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.TotalSunBean;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;

import java.util.List;

public class MonthDetailAdapter extends RecyclerView.Adapter<MonthDetailAdapter.MViewHolder> {
    public static final String TAG = "PerTodayDetailAdapter";
    private List<TotalSunBean> datalist;

    public MonthDetailAdapter(List<TotalSunBean> paymentItems, Context mActivity) {
        datalist = paymentItems;
    }

    @Override
    public int getItemCount() {
        // size() is called on the list directly, so the list passed to the constructor must be
        // non-null.
        return datalist.size();
    }


    @Override
    public void onViewDetachedFromWindow(MViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any view animation on the row as it leaves the window, so a recycled holder does
        // not come back mid-animation.
        holder.rellay.clearAnimation();
    }

    @NonNull
    @Override
    public MViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_per_month, parent, false);
        MViewHolder mViewHolder = new MViewHolder(inflate);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MViewHolder holder, final int position) {
        if (null != datalist && datalist.size() > 0) {
            TotalSunBean item = datalist.get(position);
            holder.tv_time.setText(item.getTime());
            holder.tv_offline.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getOffline(), 100.0, 2), "#.##"));
            holder.tv_online.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getOnline(), 100.0, 2), "#.##"));
            // The total adds offline and online before scaling, e.g. 1200 + 350 = 1550, which over
            // 100.0 shows as ¥15.5.
            holder.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getOffline() + item.getOnline(), 100.0, 2), "#.##"));
            // Flag 0 hides the badge, 1 shows a white "最高" on back_oranger3 and 2 shows a white
            // "最低" on back_oranger4. Other non-zero values make the badge visible without setting
            // its text or background, so it keeps whatever the recycled view last held.
            if (item.getFlag() != 0) {
                holder.tv_flag.setVisibility(View.VISIBLE);
                if (item.getFlag() == 1) {
                    holder.tv_flag.setBackgroundResource(R.drawable.back_oranger3);
                    holder.tv_flag.setText("最高");
                    holder.tv_flag.setTextColor(Color.rgb(255, 255, 255));
                } else if (item.getFlag() == 2) {
                    holder.tv_flag.setBackgroundResource(R.drawable.back_oranger4);
                    holder.tv_flag.setText("最低");
                    holder.tv_flag.setTextColor(Color.rgb(255, 255, 255));
                }
            } else {
                holder.tv_flag.setVisibility(View.GONE);
            }

            // The second group repeats the time, total and badge rules, so both parts of the row
            // agree.
            holder.tv_time_now.setText(item.getTime());
            holder.tv_money_now.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getOffline() + item.getOnline(), 100.0, 2), "#.##"));
            if (item.getFlag() != 0) {
                holder.tv_flag_now.setVisibility(View.VISIBLE);
                if (item.getFlag() == 1) {
                    holder.tv_flag_now.setBackgroundResource(R.drawable.back_oranger3);
                    holder.tv_flag_now.setText("最高");
                    holder.tv_flag_now.setTextColor(Color.rgb(255, 255, 255));
                } else if (item.getFlag() == 2) {
                    holder.tv_flag_now.setBackgroundResource(R.drawable.back_oranger4);
                    holder.tv_flag_now.setText("最低");
                    holder.tv_flag_now.setTextColor(Color.rgb(255, 255, 255));
                }
            } else {
                holder.tv_flag_now.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up both view groups from item_per_month once per inflated row.
     */
    public class MViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_time;
        private TextView tv_offline;
        private TextView tv_online;
        private TextView tv_money;
        private TextView tv_flag;
        /**
         * Only touched by onViewDetachedFromWindow, which clears its animation.
         */
        private LinearLayout rellay;

        private TextView tv_time_now;
        private TextView tv_money_now;
        private TextView tv_flag_now;

        public MViewHolder(View itemView) {
            super(itemView);
            tv_offline = itemView.findViewById(R.id.tv_offline);
            tv_online = itemView.findViewById(R.id.tv_online);
            tv_money = itemView.findViewById(R.id.tv_money);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_flag = itemView.findViewById(R.id.tv_flag);
            rellay = itemView.findViewById(R.id.rellay);

            tv_time_now = itemView.findViewById(R.id.tv_time_now);
            tv_money_now = itemView.findViewById(R.id.tv_money_now);
            tv_flag_now = itemView.findViewById(R.id.tv_flag_now);

        }
    }

    /**
     * 点击事件接口
     */
    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }
}
