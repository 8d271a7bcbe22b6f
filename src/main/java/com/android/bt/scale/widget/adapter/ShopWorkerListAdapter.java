/*
 * Lists EmployeeInfo records as item_myworker rows with avatar, nickname and username, in either a
 * browse mode or a multi-select mode chosen through setIsShowCheckbox. In browse mode a row tap
 * goes to onItemClickListener with the bound position. In select mode the tap flips the row's
 * checkbox and reports the new state to onCheckBoxListener. The mode flag is read both when a row
 * is bound and when it is tapped, so visible rows switch their checkbox and edit-icon visibility
 * only after being bound again, while taps follow the new mode at once.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.widget.RoundImageView;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.List;

/**
 * 店员管理列表适配器
 */
public class ShopWorkerListAdapter extends RecyclerView.Adapter<ShopWorkerListAdapter.MViewHolder> {

	private List<EmployeeInfo> mDataList;
	/**
	 * False by default, so rows start in browse mode with the edit icon shown.
	 */
	private boolean isShowCheckbox; // 是否显示多选框
	/**
	 * Used by PicassoImageViewUtil to load avatar images.
	 */
	private Context context;

	public ShopWorkerListAdapter(Context context, List<EmployeeInfo> mDataList) {
		super();
		this.mDataList = mDataList;
		this.context = context;
	}

	/**
	 * 列表子项布局中的控件的ID封装
	 */
	public class MViewHolder extends RecyclerView.ViewHolder {
		private TextView tv_name;
		private TextView tv_username;
		private RoundImageView img_touxiang;		// 店员头像
		private CheckBox ckbox_worder;		// 多选框	
		private RelativeLayout rellay;			// 一行布局
		private ImageView btn_edit;
		
		public MViewHolder(View contentView) {
			// Each row's views are looked up once here, so binding only sets values.
			super(contentView);
			tv_name = (TextView) contentView.findViewById(R.id.tv_name);
			tv_username = (TextView) contentView.findViewById(R.id.tv_username);
			img_touxiang = (RoundImageView) contentView.findViewById(R.id.img_touxiang);
			ckbox_worder = (CheckBox) contentView.findViewById(R.id.ckbox_worder);
			rellay = (RelativeLayout) contentView.findViewById(R.id.rellay);
			btn_edit = (ImageView) contentView.findViewById(R.id.btn_edit);
		}
	}
	
    @Override
	public int getItemCount() {
    	if(mDataList != null) {
    		return mDataList.size();
    	}
		return 0;
	}

    /**
     * RecyclerView 中子项退出清除动画
     */
    @Override
    public void onViewDetachedFromWindow(MViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still running on the row root once the row leaves the window.
        holder.rellay.clearAnimation();
    }

    /**
     * ：创建View，被LayoutManager所用
     */
    @Override
    public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	// attachToRoot is false because RecyclerView attaches the row itself.
    	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myworker, parent, false);
        MViewHolder viewHolder = new MViewHolder(view);
        return viewHolder;
    }
    
	/**
	 * 子项点击事件回调接口
	 */
	public interface OnItemClickListener {
		/**
		 * 点击事件
		 * @param position
		 */
		void onItemClickListener(int position);

		void onCheckBoxListener(int position, boolean isChecked);
	}
	
	/**
	 * Null until setOnItemClickListener is called; row taps call it without a check, so it must be
	 * set before rows are tapped.
	 */
	private OnItemClickListener mOnItemClickListener;
	
	/**
	 * 设置子项点击事件
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {  
	    this.mOnItemClickListener = onItemClickListener;  
	}
	
	/** 
	 * 将数据与界面进行绑定 
	 */
	@Override
    public void onBindViewHolder(final MViewHolder holder, final int position)
    {
        // A null or empty list binds nothing.
        if (mDataList != null && mDataList.size() > 0) {
        	EmployeeInfo data = mDataList.get(position);
			if (!ScaleUtil.isStringEmpty(data.getAvatar())) {
				// For example, sellerId 12 and avatar "a.png" give IMAGE_PATH + "12/a.png". With
				// an empty avatar the default picture replaces the row's earlier request.
				String url = ScaleOkHttpConstants.IMAGE_PATH + data.getSellerId() + "/"
						+ data.getAvatar();
				PicassoImageViewUtil.showNetImage(context, url, holder.img_touxiang,
						R.mipmap.def_user);
			} else {
				PicassoImageViewUtil.showResImage(context, R.mipmap.def_user, holder.img_touxiang);
			}
			holder.tv_name.setText(data.getNickname());
			holder.tv_username.setText(data.getUsername());
			// The checkbox state comes from data.isCheck on every bind; a tap only changes the
			// view and reports it, and the adapter does not write isCheck back, so the record
			// keeps its old value unless the listener updates it.
			holder.ckbox_worder.setChecked(data.isCheck());
        	// Select mode uses INVISIBLE for the edit icon so it keeps its space, while browse
        	// mode removes the checkbox entirely with GONE.
        	if(isShowCheckbox) {
        		// 展示多选框
        		holder.ckbox_worder.setVisibility(View.VISIBLE);
        		// 隐藏编辑
        		holder.btn_edit.setVisibility(View.INVISIBLE);
        	} else {
        		holder.ckbox_worder.setVisibility(View.GONE);
        		holder.btn_edit.setVisibility(View.VISIBLE);
        	}
            holder.rellay.setOnClickListener(new View.OnClickListener() {  
                // 设置点击事件监听
                @Override  
                public void onClick(View v) {  
                	if(isShowCheckbox) {
                		// 设置checkbox状态改变
                		holder.ckbox_worder.setChecked(!holder.ckbox_worder.isChecked());
                		// The checkbox is toggled first, so isChecked sends the new state: tapping
                		// an unchecked row sends true.
                		mOnItemClickListener.onCheckBoxListener(position, holder.ckbox_worder.isChecked());
                	} else {
                		// 设置点击事件监听
                		mOnItemClickListener.onItemClickListener(position);
                	}
                }  

		    });
        }
    }

	/**
	 * Rows already bound change their visibility only after the caller refreshes the adapter.
	 */
	public void setIsShowCheckbox(boolean isShowCheckbox) {
		this.isShowCheckbox = isShowCheckbox;
	}
	
}
