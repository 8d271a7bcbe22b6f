/*
 * Shows a list of goods in a RecyclerView, each row with name, number, picture and a unit price
 * built from the stored price over 100.0 plus a unit suffix picked by the unit code. The adapter
 * runs in two modes chosen by setShowCheckBox. In normal mode a row tap goes to the listener's
 * onItemClickListener and an edit icon shows. In check mode a row tap toggles the row's checkbox
 * and reports the new state through onCheckBoxListener. The list is held by reference, and the
 * click handler calls the listener directly, so it has to be set before rows are tapped.
 */
package com.android.bt.scale.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.ArrayList;

public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.MViewHolder> {
    private ArrayList<OrmliteGood> mDataList;
    private OnItemClickListener mOnItemClickListener;
    private Context context;

    /**
     * When true, rows show a checkbox instead of the edit icon and taps toggle selection; it is
     * read both at bind time and at each tap.
     */
    private boolean isCheckBoxShow;

    public GoodsAdapter(Context context, ArrayList<OrmliteGood> paymentItems) {
        this.mDataList = paymentItems;
        this.context = context;

    }

    @Override
    public int getItemCount() {
        return this.mDataList != null ? this.mDataList.size() : 0;
    }


    @Override
    public void onViewDetachedFromWindow(MViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any view animation on the row when it leaves the window, so a recycled holder is
        // not reused mid-animation.
        holder.rellay.clearAnimation();
    }

    /**
     * 加载布局
     */
    @NonNull
    @Override
    public MViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_good, parent, false);
        MViewHolder mViewHolder = new MViewHolder(inflate);
        return mViewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MViewHolder holder, final int position) {
        if (null != mDataList && mDataList.size() > 0) {
            OrmliteGood item = mDataList.get(position);
            String strCost = "";
            // Unit codes 1 to 5 each pick a suffix, and the price is the stored value over 100.0
            // formatted with "#.##", e.g. a stored 1250 with code 2 reads ¥12.5/斤; any other code
            // leaves the price text empty.
            switch (item.getGoodUnit()) {
                case 1://千克
                    strCost = "¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getGoodPrices(), 100.0, 2), "#.##") + "/千克";
                    break;
                case 2://斤
                    strCost = "¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getGoodPrices(), 100.0, 2), "#.##") + "/斤";
                    break;
                case 3://两
                    strCost = "¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getGoodPrices(), 100.0, 2), "#.##") + "/两";
                    break;
                case 4://克
                    strCost = "¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getGoodPrices(), 100.0, 2), "#.##") + "/克";
                    break;
                case 5:
                    strCost = "¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(item.getGoodPrices(), 100.0, 2), "#.##") + "/件";
                    break;
            }
            holder.tv_goodname.setText(item.getGoodName());
            holder.tv_goodprice.setText(strCost);
            holder.tv_serial.setText(String.valueOf(item.getGoodNumber()));

            PicassoImageViewUtil.showGoodImage(context, item.getGoodPictureUrl(), holder.img_good);


            // The handler reads isCheckBoxShow when tapped, not when bound, so a mode change
            // affects taps even before rows are rebound.
            holder.rellay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!isCheckBoxShow) {
                        mOnItemClickListener.onItemClickListener(position);
                    } else {
                        // The checkbox is toggled first so onCheckBoxListener receives the new
                        // state; item.isCheck() is not changed here, so the listener has to store
                        // it for the next bind to show it.
                        holder.ckbox_good.setChecked(!holder.ckbox_good.isChecked());
                        mOnItemClickListener.onCheckBoxListener(position, holder.ckbox_good.isChecked());
                    }
                }
            });


            // In check mode the checkbox is restored from the item because holders are recycled;
            // the edit icon goes INVISIBLE and keeps its space, while the checkbox goes GONE in
            // normal mode and frees its space.
            if (!isCheckBoxShow) {
                holder.ckbox_good.setVisibility(View.GONE);
                holder.btn_edit.setVisibility(View.VISIBLE);
            } else {
                holder.ckbox_good.setVisibility(View.VISIBLE);
                holder.ckbox_good.setChecked(item.isCheck());
                holder.btn_edit.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Holds the row views, looked up once per inflated item_good layout.
     */
    public class MViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_goodprice;
        private TextView tv_goodname;
        private TextView tv_serial;
        private ImageView img_good;
        private CheckBox ckbox_good;
        private RelativeLayout rellay;
        private ImageView btn_edit;

        /**
         * 初始化layout
         */
        public MViewHolder(View itemView) {
            super(itemView);
            tv_serial = itemView.findViewById(R.id.tv_serial);
            tv_goodname = itemView.findViewById(R.id.tv_goodname);
            tv_goodprice = itemView.findViewById(R.id.tv_goodprice);
            img_good = itemView.findViewById(R.id.img_good);
            ckbox_good = itemView.findViewById(R.id.ckbox_good);
            rellay = itemView.findViewById(R.id.rellay);
            btn_edit = itemView.findViewById(R.id.btn_edit);

        }
    }

    /**
     * 点击事件接口
     */
    public interface OnItemClickListener {
        void onItemClickListener(int position);

        void onCheckBoxListener(int position, boolean isCheck);
    }

    /**
     * 设置点击事件
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Only stores the flag; rows already bound keep their look until they are rebound, e.g. after
     * notifyDataSetChanged.
     */
    public void setShowCheckBox(boolean isCheckBoxShow) {
        this.isCheckBoxShow = isCheckBoxShow;
    }
}
