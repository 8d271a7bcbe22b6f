/*
 * RecyclerView adapter for a message list. Each MessageBean gets a row with a type label and the
 * message text. System notices also get a new-message marker, driven by the stored
 * "isHaveServerMessage" preference. A row slides in the first time its position is bound, tracked
 * by lastPosition, and the animation is cleared when the row detaches. Row taps hand the position
 * and the whole data list to the registered OnItemClickListener.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.MessageBean;
import com.android.bt.scale.common.utils.SPHelper;

import java.util.ArrayList;
import java.util.List;

public class ShopMessageAdapter extends RecyclerView.Adapter<ShopMessageAdapter.MViewHolder>{
	/**
	 * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
	 */
	private int lastPosition = -1;
	private ArrayList<MessageBean> mDataList;
	
	private Context mContext;
	
	public ShopMessageAdapter(Context mContext, ArrayList<MessageBean> mDataList){
		this.mContext = mContext;
		this.mDataList = mDataList;
	}
	
	private void setAnimation(View viewToAnimation, int position) {
		// Only positions past lastPosition animate, so scrolling back shows rows without
		// replaying. E.g. after binding 0 to 5, binding 3 again does nothing, while binding 6
		// animates and sets lastPosition to 6.
		if (position > lastPosition){
			Animation animation = AnimationUtils.loadAnimation(viewToAnimation.getContext(), R.anim.item_bottom_in);
			viewToAnimation.startAnimation(animation);
			lastPosition = position;
		}
	}
	
	@Override
	public int getItemCount() {
		return mDataList.size();
	}

	@Override
	public void onViewDetachedFromWindow(MViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		// Stops an unfinished slide-in so it does not carry over when the holder is reused.
		holder.rellay.clearAnimation();
	}

	@Override
	public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
		return new MViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(MViewHolder holder, final int position) {
		
		MessageBean bean = mDataList.get(position);
		
		if(bean != null){
			
			// Type 1 is the system notice; every other type gets an empty label and no marker.
			if(bean.getMessageType() == 1 ){ // 系统通知
				holder.text_type.setText("系统通知");
				holder.text_message.setText(bean.getMessage());
				// The preference is read on every bind, so a changed value shows once the row is
				// bound again.
				if((Boolean)SPHelper.get(mContext, "isHaveServerMessage", false)){
					holder.img_update_message.setVisibility(View.VISIBLE);
				}else{
					holder.img_update_message.setVisibility(View.GONE);					
				}
			}else{
				holder.text_type.setText("");
				holder.text_message.setText(bean.getMessage());
				holder.img_update_message.setVisibility(View.GONE);
			}
		
			holder.rellay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the position captured at bind time and passes the adapter's own list
					// reference, not a copy.
					mOnItemClickListener.onItemClickListener(position,mDataList);
				}
			});
			
			setAnimation(holder.rellay, position);
		}
	}
	
	
	public static class MViewHolder extends RecyclerView.ViewHolder {
		TextView text_type, text_message;
		ImageView img_type, img_update_message;
		RelativeLayout rellay;
		
		public MViewHolder(View itemView) {
			super(itemView);
			text_type = (TextView) itemView.findViewById(R.id.text_type);
			text_message = (TextView) itemView.findViewById(R.id.text_message);
			img_type = (ImageView) itemView.findViewById(R.id.img_type);
			rellay = (RelativeLayout) itemView.findViewById(R.id.rellay);
			img_update_message = (ImageView)itemView.findViewById(R.id.img_update_message);
		}
		
		
	}
	
	public interface OnItemClickListener {
		void onItemClickListener(int position, List<MessageBean> mList);
	}
	private OnItemClickListener mOnItemClickListener;
	
	public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
	}
}
