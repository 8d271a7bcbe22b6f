/*
 * Lists Bluetooth devices as item_print rows in a BaseAdapter, showing each device's name and
 * hiding the icon when the device's major class differs from PRINT_TYPE.
 */
package com.android.bt.scale.widget.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bt.rc.R;

import java.util.List;

/**
 * 蓝牙打印机列表适配器
 */
public class PrintListAdapter extends BaseAdapter {

	/** 打印机 Class*/
	private final int PRINT_TYPE = 1536;

	/**
	 * May be null: getCount then returns 0 and getItem returns null.
	 */
	private List<BluetoothDevice> deviceList;// 设备列表
	private Context context;

	public PrintListAdapter(List<BluetoothDevice> deviceList, Context context) {
		super();
		this.deviceList = deviceList;
		this.context = context;
	}

	@Override
	public int getCount() {
		if (deviceList != null) {
			return deviceList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (deviceList != null) {
			return deviceList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		BluetoothDevice device = deviceList.get(position);
		// Each call inflates a fresh row with no parent, and the holder is used only within this
		// call.
		view = View.inflate(context, R.layout.item_print, null);
		holder = new ViewHolder();
		holder.tv_print_name = (TextView) view.findViewById(R.id.tv_print_name);
		holder.img_logn = (ImageView) view.findViewById(R.id.img_logn);
		// INVISIBLE keeps the icon's space, so names stay aligned whether or not the icon shows.
		if (device.getBluetoothClass().getMajorDeviceClass() != PRINT_TYPE) {
			holder.img_logn.setVisibility(View.INVISIBLE);
		}
		holder.tv_print_name.setText(device.getName());
		return view;
	}
	
	private class ViewHolder {
		private TextView tv_print_name;
		private ImageView img_logn;
	}
}
