/*
 * Grid adapter that shows each OrmliteGood's name and a 200x200 picture loaded from its URL
 * through PicassoImageViewUtil. Taps on an item's container are passed, with the item's position,
 * to an optional IGridViewItemClickListener. Cells are recycled through a ViewHolder stored in the
 * view's tag.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.List;

public class DefGoodAdapter extends BaseAdapter {
	
	private List<OrmliteGood> list;
	private Context context;
	
	public DefGoodAdapter(Context context, List<OrmliteGood> list){
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		
		// A null list shows an empty grid.
		if(list != null){
			return list.size();
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
		if(view == null){
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.gridview_defgood_item, null);
			holder.img_good = (ImageView)view.findViewById(R.id.img_good);
			holder.good_name = (TextView)view.findViewById(R.id.good_name);
			holder.rel  = (RelativeLayout)view.findViewById(R.id.rel);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		
		OrmliteGood good = list.get(position);
		holder.good_name.setText(good.getGoodName());
		// Each bind issues a new image request into the holder's image view, including when the
		// cell is recycled.
		PicassoImageViewUtil.showGoodImage(context, good.getGoodPictureUrl(), holder.img_good, 200, 200);
		
		// A new listener is set on every bind so a recycled cell reports its current position, not
		// the one it was inflated for.
		holder.rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onItemClick(position);
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Optional; while unset, taps do nothing.
	 */
	private  IGridViewItemClickListener  mListener;
	
	public  void  setGridViewItemClickListener(IGridViewItemClickListener listener){
		mListener = listener;
	}
	
	static class ViewHolder{
		private ImageView img_good;
		private TextView good_name;
		private RelativeLayout rel;
	}

	public static interface  IGridViewItemClickListener{
		/**
		 * Receives the adapter position only; the caller looks up the item in its own list.
		 */
		public void onItemClick(int postion);
	}
}
