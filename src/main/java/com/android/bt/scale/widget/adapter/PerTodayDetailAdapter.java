/*
 * Binds SalesStatisticData records to item_per_today_list rows, formatting amounts held in
 * hundredths, timestamps held in seconds, status badges and a pay-type icon. The isBossLogin
 * preference, read on every bind and true when unset, decides whether a row shows the salesperson
 * line and gets long-press and touch handling. Taps go to the listener given to
 * setOnItemClickListener, which must be set before rows are tapped. A long press also passes the x
 * coordinate that the touch listener stored in ponit_x at the last ACTION_DOWN on any row.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;

import java.util.List;

/**
 * 交易详情列表适配器
 */
public class PerTodayDetailAdapter extends RecyclerView.Adapter<PerTodayDetailAdapter.MViewHolder>{

	/**
	 * Held by reference and not copied; getItemCount reads its size directly, so it must not be
	 * null.
	 */
	private List<SalesStatisticData> datalist;
	/**
	 * Used to load the pay-type drawables and for SPHelper preference and employee-name lookups
	 * while binding.
	 */
	private Context context;

	public PerTodayDetailAdapter(List<SalesStatisticData> datalist, Context context) {
		super();
		this.datalist = datalist;
		this.context = context;
	}

	/**
	 * 列表子项布局中的控件的ID封装
	 */
	public class MViewHolder extends RecyclerView.ViewHolder {
		private TextView tv_name;
		private TextView tv_number;
		private TextView tv_time;
		private TextView tv_person;
		private TextView tv_money;
		private RelativeLayout rellay;
		private LinearLayout lay_status;
		private TextView text_status;
		private LinearLayout lay_chanage_prices;
		private TextView tv_total_money;

		public MViewHolder(View contentView) {
			super(contentView);
			tv_name = (TextView) contentView.findViewById(R.id.tv_name);
			tv_number = (TextView) contentView.findViewById(R.id.tv_number);
			tv_time = (TextView) contentView.findViewById(R.id.tv_time);
			tv_person = (TextView) contentView.findViewById(R.id.tv_person);
			tv_money = (TextView) contentView.findViewById(R.id.tv_money);
			rellay = (RelativeLayout) contentView.findViewById(R.id.rellay);
			lay_status = (LinearLayout) contentView.findViewById(R.id.lay_status);
			text_status = (TextView) contentView.findViewById(R.id.text_status);
			lay_chanage_prices = (LinearLayout) contentView.findViewById(R.id.lay_chanage_prices);
			tv_total_money = (TextView) contentView.findViewById(R.id.tv_total_money);
		}
	}

	@Override
	public int getItemCount() {
		return datalist.size();
	}

	/**
	 * RecyclerView 中子项退出清除动画
	 */
	@Override
	public void onViewDetachedFromWindow(MViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		// Stops any animation still running on the row root so it does not keep running once the
		// row leaves the window.
		holder.rellay.clearAnimation();
	}

	/**
	 * ：创建View，被LayoutManager所用
	 */
	@Override
	public MViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
		// so the item layout's layout params apply.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_per_today_list, parent, false);
		MViewHolder viewHolder = new MViewHolder(view);
		return viewHolder;
	}

	/**
	 * 子项点击事件回调接口
	 */
	public interface OnItemClickListener {
		/**
		 * 长按事件
		 *
		 * @param ponit_x
		 * @param view
		 * @param position
		 */
		void onItemLongClickListener(int ponit_x, View view, int position);
		/**
		 * 点击事件
		 */
		void onItemClickListener(int position);
	}

	private OnItemClickListener mOnItemClickListener;

	/**
	 * 设置子项点击事件
	 *
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	/**
	 * 存储 item 按下时的横坐标
	 */
	private float ponit_x;

	/**
	 * 将数据与界面进行绑定
	 */
	@Override
	public void onBindViewHolder(final MViewHolder holder, final int position) {
		// A null or empty list binds nothing; the position itself is not range-checked.
		if (datalist != null && datalist.size() > 0) {
			final SalesStatisticData data = datalist.get(position);
			// closeMoney holds hundredths: 1250 is divided by 100 to 12.5, to two places, before
			// formatting with the "#.##" pattern.
			holder.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(
					DoubleOperation.div(data.getCloseMoney(), 100.0, 2), "#.##"));
			holder.tv_name.setText(data.getName());
			holder.tv_number.setText(data.getSize() + "件");
			// getTime is in seconds; multiplying by 1000L in long arithmetic gives milliseconds
			// without int overflow.
			holder.tv_time.setText(TimeUlit
					.timeMillisToDateStr(data.getTime() * 1000L, "yyyy-MM-dd HH:mm:ss"));
			// The struck-through original price shows only when money is nonzero and above
			// closeMoney, e.g. money 2000 and closeMoney 1800 show 原价 20; otherwise it is hidden,
			// which also clears it on rows reused from another position.
			if(data.getMoney() != 0 && data.getCloseMoney() < data.getMoney()) {
				holder.tv_total_money.setVisibility(View.VISIBLE);
				// setFlags replaces every paint flag, so anti-aliasing is set again together with
				// the strike-through.
				holder.tv_total_money.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				holder.tv_total_money.setText("原价:" + ScaleUtil.getTwoValidDecimal(
						DoubleOperation.div(data.getMoney(), 100.0, 2), "#.##"));
			} else {
				holder.tv_total_money.setVisibility(View.GONE);
			}

			/*
				status为2且close_money<0时显示退款；
				否则guestId不为0且status为3时显示未结款
			 */
			if(data.getStatus() == 2 && data.getCloseMoney() < 0) {
				holder.lay_status.setVisibility(View.VISIBLE);
				holder.text_status.setText("退款");
			} else {
				if(data.getGuestId() != 0 && data.getStatus() == 3) {
					holder.lay_status.setVisibility(View.VISIBLE);
					holder.text_status.setText("未结款");
				} else {
					holder.lay_status.setVisibility(View.GONE);
				}
			}

			if(data.isChanagePrices()) {
				holder.lay_chanage_prices.setVisibility(View.VISIBLE);
			} else {
				holder.lay_chanage_prices.setVisibility(View.GONE);
			}

			// Pay type 0 puts per_xianjing to the left of the time text; any other pay type gets
			// per_phone.
			if (data.getPayType() == 0) {
				Drawable drawable = context.getResources().getDrawable(R.mipmap.per_xianjing);
				// setCompoundDrawables draws nothing without bounds, so the drawable's own minimum
				// size is used.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置图标
				holder.tv_time.setCompoundDrawables(drawable, null, null, null);
			} else {
				Drawable drawable = context.getResources().getDrawable(R.mipmap.per_phone);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置图标
				holder.tv_time.setCompoundDrawables(drawable, null, null, null);
			}
			// Read on each bind; when the key is missing it defaults to true, which shows the
			// salesperson line and enables long-press.
			boolean isShow = (boolean) SPHelper.get(context, "isBossLogin", true);
			if(isShow) {
				// 显示营业员信息
				holder.tv_person.setVisibility(View.VISIBLE);
				// An employeeId of 0, or an id with no stored name, is shown as 店主.
				if(data.getEmployeeId() != 0) {
					String employeeName = SPHelper.getEmployeeName(context, data.getEmployeeId());
					if(ScaleUtil.isStringEmpty(employeeName)) {
						holder.tv_person.setText("店主");
					}else {
						holder.tv_person.setText(employeeName);
					}
				}
				else {
					holder.tv_person.setText("店主");
				}
			} else {
				// 店员账号不显示营业员信息
				holder.tv_person.setVisibility(View.GONE);
			}
			// The position captured at bind time is passed as is to the listener.
			holder.rellay.setOnClickListener(new View.OnClickListener() {
				// 设置点击事件监听
				@Override
				public void onClick(View v) {
					mOnItemClickListener.onItemClickListener(position);
				}
			});
			if(isShow) {
				holder.rellay.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// 设置长按点击事件监听
						mOnItemClickListener.onItemLongClickListener((int) ponit_x,v, position);
						// Returning true consumes the long press, so no click is also delivered
						// when the finger lifts.
						return true;
					}
				});
				//监听 item 的任何点击事件，并记录坐标
				holder.rellay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Only the x of ACTION_DOWN, in the row's own coordinates, is kept;
							// the long-press callback reads it later.
							ponit_x = event.getX();
						}
						// Returning false leaves the event to the normal click and long-click
						// handling.
						return false;
					}
				});
			}
		}
	}

}
