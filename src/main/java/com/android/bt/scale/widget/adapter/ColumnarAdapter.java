/*
 * List adapter that draws one PPColumn bar and a name for each PieChartListBean. Every bar gets
 * the bean's money together with one shared maximum, so all bars use the same scale. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.PieChartListBean;
import com.android.bt.scale.widget.uitls.PPColumn;

import java.util.List;

public class ColumnarAdapter extends BaseAdapter{

	private Context context;
	private List<PieChartListBean> datalist;
	/**
	 * Shared scale for all bars; 0 until setMax is called. The adapter does not refresh itself, so
	 * a new value reaches only rows bound afterwards.
	 */
	private long maxvalue;
	
	public ColumnarAdapter(Context context, List<PieChartListBean> mList) {
		this.context = context;
		datalist = mList;
	}

	public void setMax(final long max){
		this.maxvalue = max;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows, so getItem and getView are never asked for one.
		return datalist == null ? 0 : datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return datalist.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHodler;
		if (view == null) {
			viewHodler = new ViewHolder();
			view = View.inflate(context, R.layout.item, null);

			viewHodler.root = (RelativeLayout) view.findViewById(R.id.root);
			viewHodler.jiuyuan_column = (PPColumn) view.findViewById(R.id.jiuyuan_column);
			viewHodler.tv_name = (TextView)view.findViewById(R.id.tv_name);

			view.setTag(viewHodler);
		} else {
			viewHodler = (ViewHolder) view.getTag();
		}

		PieChartListBean bean = datalist.get(position);
		// The maximum is read at bind time, so a recycled row always gets the current one.
		viewHodler.jiuyuan_column.setData( bean.getMoney(), maxvalue);
		viewHodler.tv_name.setText(bean.getName());

		return view;
	}
	static class ViewHolder {
		private RelativeLayout root;
	    private PPColumn jiuyuan_column;
		private TextView tv_name;
	}
}
