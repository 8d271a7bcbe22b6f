/*
 * Shows one RecyclerView row per CustomerDataInfo, with the name, a trade count and two money
 * amounts. It uses the same create-and-bind flow as a RecyclerView adapter, inflating
 * item_customer_order. Each amount is divided by 100 through DoubleOperation.div at two decimals.
 * ScaleUtil.getTwoValidDecimal then formats it with the "#.##" pattern behind a "¥" sign. Row taps
 * go to the OnItemClickListener set through setOnItemClickListener.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.CustomerDataInfo;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;

import java.util.List;

/**
 * RecyclerViewAdapter
 *
 */
public class CustomerOrderAdapter extends RecyclerView.Adapter<CustomerOrderAdapter.MViewHolder> {

    /**
     * The row handler calls this directly, so it must be set before any row is tapped.
     */
    private OnItemClickListener mOnItemClickListener;

    private List<CustomerDataInfo> datalist;

    public CustomerOrderAdapter(List<CustomerDataInfo> list, Context mContext) {
        // Keeps the caller's list, not a copy. A null list gives zero rows.
        this.datalist = list;
    }


    @Override
    public int getItemCount() {
        if (datalist != null) {
            return datalist.size();
        }
        return 0;
    }

    @Override
    public void onViewDetachedFromWindow(MViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clears any animation left on the row root when the row leaves the window, so a recycled
        // holder starts still.
        holder.rellay.clearAnimation();
    }

    @Override
    public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_order, parent, false);
        MViewHolder holder = new MViewHolder(inflate);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MViewHolder holder, final int position) {
        //数据源为null，则不展示。
        if (datalist != null && datalist.size() > 0) {
            CustomerDataInfo info = datalist.get(position);
            // The opening amount alone is divided by 100: for example, openMoney 12345 becomes
            // 123.45 before it is formatted.
            holder.text_open_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(info.getOpenMoney(), 100.0, 2), "#.##"));
            // The total adds money to openMoney before dividing. For example, openMoney 1000 plus
            // money 250 gives 1250, and 1250 / 100 = 12.5.
            holder.text_all_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(info.getOpenMoney() + info.getMoney(), 100.0, 2), "#.##"));
            holder.text_name.setText(info.getName());
            // The count from getTimes() is shown between fixed prefix and suffix text.
            holder.text_number.setText("成交" + info.getTimes() + "笔");

            holder.rellay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position that was bound to this row.
                    mOnItemClickListener.onItemClickListener(position);
                }
            });
        }
    }


    //设置监听
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * A single callback that receives the tapped row's position.
     */
    public interface OnItemClickListener {
        void onItemClickListener(int position);

    }

    //创建ViewHolder继承RecyclerView.ViewHolder
    public class MViewHolder extends RecyclerView.ViewHolder {

        private TextView text_number;
        private TextView text_all_money;
        private TextView text_open_money;
        private TextView text_name;
        private RelativeLayout rellay;

        /**
         * Looks up the row's views once, so each bind only sets their values.
         */
        public MViewHolder(View contentView) {
            super(contentView);
            text_name = contentView.findViewById(R.id.text_name);
            text_number = contentView.findViewById(R.id.text_number);
            text_open_money = contentView.findViewById(R.id.text_open_money);
            text_all_money = contentView.findViewById(R.id.text_all_money);
            rellay = contentView.findViewById(R.id.rellay);

        }
    }

}
