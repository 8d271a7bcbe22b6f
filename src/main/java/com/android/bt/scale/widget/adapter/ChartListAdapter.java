package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.PieChartListBean;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;

import java.util.List;

/**
 * Key of a pie chart: one row per bean with the colour of its slice, its name, its share and its
 * amount. Row i has the colour of slice i; rows past the chart's colours have no slice and get no
 * colour.
 */
public class ChartListAdapter extends BaseAdapter {

    private List<PieChartListBean> mList;
    private Context context;

    public ChartListAdapter(List<PieChartListBean> list, Context context) {
        mList = list;
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_chart_list, null);
            vh = new ViewHolder();
            vh.view_color = convertView.findViewById(R.id.view_color);
            vh.tv_name = convertView.findViewById(R.id.tv_name);
            vh.tv_percent = convertView.findViewById(R.id.tv_percent);
            vh.tv_money = convertView.findViewById(R.id.tv_money);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        PieChartListBean bean = mList.get(position);
        if (position < ScaleConstants.COLORS.length) {
            vh.view_color.setVisibility(View.VISIBLE);
            vh.view_color.setBackgroundColor(ScaleConstants.COLORS[position]);
        } else {
            vh.view_color.setVisibility(View.INVISIBLE);
        }
        vh.tv_name.setText(bean.getName());
        // The percent is stored without its sign, e.g. "25" for a quarter.
        vh.tv_percent.setText(bean.getPercent() == null ? "" : bean.getPercent() + "%");
        vh.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.0, 2), "#.##"));
        return convertView;
    }

    private class ViewHolder {
        View view_color;
        TextView tv_name;
        TextView tv_percent;
        TextView tv_money;
    }
}
