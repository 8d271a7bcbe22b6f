/*
 * List adapter for TextViewBean rows. Each row has a checkbox set from isCheck, a title, and an
 * edit area visible only when isEdit is true. A checkbox tap reports the position and the new
 * checked state, and an edit tap reports the position, to one IEditClickListener. The adapter
 * never writes back to the beans, so a rebound row shows the bean's stored isCheck unless the
 * listener's owner updates it. isEnabled is false for every row, so only these inner controls
 * respond to touch.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.TextViewBean;

import java.util.List;

public class TagRuleAdapter extends BaseAdapter {
	
	private List<TextViewBean> mDataList ;
	
	private Context mContext;
	
	public TagRuleAdapter(Context mContext, List<TextViewBean> mDataList){
		this.mContext = mContext;
		this.mDataList = mDataList;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		if(mDataList != null){
			return mDataList.size();			
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if(mDataList != null){
			return mDataList.get(position);			
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		TextViewBean bean = mDataList.get(position);
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.printf_tag_item_listview, null);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
			holder.text_title = (TextView)convertView.findViewById(R.id.text_title);
			holder.lay_edit = (LinearLayout)convertView.findViewById(R.id.lay_edit);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		if(bean.isEdit()){
			holder.lay_edit.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE instead of GONE keeps the edit area's space, so titles line up whether or
			// not a row is editable.
			holder.lay_edit.setVisibility(View.INVISIBLE);
		}
		
		// Reset from the bean on every bind, since a recycled checkbox keeps the state of the row
		// it last showed.
		holder.checkbox.setChecked(bean.isCheck());
		holder.text_title.setText(bean.getText());
		
		holder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					// CheckBox toggles before calling its click listener, so isChecked here is the
					// new state.
					mListener.onCheck(position, holder.checkbox.isChecked());
				}
			}
		});
		
		holder.lay_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onEdit(position);					
				}
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder{
		private CheckBox checkbox; 
		private TextView text_title;
		private LinearLayout lay_edit;
	}
	
	public void setEditClickListener(IEditClickListener listener){
		mListener = listener;
	}
	
	private IEditClickListener mListener;
	
	public static interface  IEditClickListener{
		public void onEdit(int postion);
		public void onCheck(int postion,boolean isChecked);
	}


	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
