/*
 * Backs an AdapterView with one row per StatisticGoodData, showing an image, name, sub text, times
 * and money. Every row is disabled through isEnabled, so the rows take no selection or click.
 * getView inflates item_data_new on every call and fills a ViewHolder tagged onto the row. It
 * loads the image through PicassoImageViewUtil. Money is divided by 100 at two decimals and shown
 * after "¥".
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.StatisticGoodData;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.List;

public class DataAdapter extends BaseAdapter {

    private List<StatisticGoodData> datalist;
    /**
     * Used both to inflate rows and to load images.
     */
    private Context context;

    /**
     * The list is not copied. getCount calls size() on it directly, so it must not be null.
     */
    public DataAdapter(List<StatisticGoodData> list, Context context) {
        this.datalist = list;
        this.context = context;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returns false for every position, so the AdapterView treats no row as clickable or
        // selectable.
        return false;
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        return datalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StatisticGoodData data = datalist.get(position);
        // Each row is inflated anew; convertView is not reused
        View view = View.inflate(context, R.layout.item_data_new,
                null);
        ViewHolder holder = new ViewHolder();
        holder.img_good = (ImageView) view
                .findViewById(R.id.img_good);
        holder.tv_goodname = (TextView) view
                .findViewById(R.id.tv_goodname);
        holder.tv_weight = (TextView) view
                .findViewById(R.id.tv_weight);
        holder.tv_money = (TextView) view.findViewById(R.id.tv_money);
        holder.tv_times = (TextView) view.findViewById(R.id.tv_times);
        view.setTag(holder);

        // Starts loading the image from getImgUrl into this row's ImageView.
        PicassoImageViewUtil.showGoodImage(context, data.getImgUrl(), holder.img_good);
        holder.tv_goodname.setText(data.getName());
        holder.tv_weight.setText(data.getSubText());
        holder.tv_times.setText(data.getTimes());
        // Money is divided by 100 before formatting: for example, 980 becomes 9.8, which is then
        // formatted with "#.##".
        holder.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(data.getMoney(), 100.0, 2), "#.##"));

        return view;
    }

    /**
     * Holds the five views of one row.
     */
    private class ViewHolder {
        private ImageView img_good;
        private TextView tv_goodname;
        private TextView tv_weight;
        private TextView tv_money;
        private TextView tv_times;//成交多笔
    }


}
