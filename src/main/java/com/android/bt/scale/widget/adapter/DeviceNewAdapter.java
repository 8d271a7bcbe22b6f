/*
 * Shows one row per OrmliteDevices, with its name, an icon picked from the device type string and
 * a sync marker. getView reuses convertView through a tagged ViewHolder. Each bind therefore sets
 * the marker's visibility again, or a recycled row would keep the previous device's state. Taps on
 * lay_root go to the IonItemOnClickListener given to setListener. The rows themselves are disabled
 * through isEnabled.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;

import java.util.List;

public class DeviceNewAdapter extends BaseAdapter {

	private List<OrmliteDevices> datalist;
	private Context context;
	/**
	 * The row handler calls this directly, so it must be set through setListener before any row is
	 * tapped.
	 */
	private IonItemOnClickListener listener;

	public DeviceNewAdapter(List<OrmliteDevices> list, Context context) {
		super();
		this.datalist = list;
		this.context = context;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for every row, so clicks arrive only through the lay_root listener.
		return false;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is not called.
		if (datalist!=null)
		return datalist.size();
		else return 0;
	}

	@Override
	public Object getItem(int position) {
		if (datalist!=null)
		return datalist.get(position);
		else return null;
	}

	public void setListener(IonItemOnClickListener listener) {
		this.listener = listener;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrmliteDevices devices = datalist.get(position);
		ViewHolder holder;
		// The first use inflates item_device_new and caches its views in a ViewHolder stored as
		// the tag. Later calls take the cached holder back from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_device_new,
					null);
			holder = new ViewHolder();
			holder.img_device = (ImageView) convertView
					.findViewById(R.id.img_device);
			holder.text_name = (TextView) convertView
					.findViewById(R.id.text_name);
			holder.lay_sync = (LinearLayout) convertView
					.findViewById(R.id.lay_sync);
			holder.lay_root = (RelativeLayout) convertView
					.findViewById(R.id.lay_root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Sets a new handler on every bind, so a recycled row reports the position it shows now.
		holder.lay_root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(position);
			}
		});

		holder.text_name.setText(devices.getName());

		// Only four type strings pick an icon. Any other type leaves whatever background the view
		// already had.
		switch (devices.getType()) {
			case "btScale":
				// For btScale devices, bit 0x0200 of getInfo() picks icon_custmoer_list over
				// icon_scale_list. For example, info 0x0201 has the bit set, while 0x0100 does
				// not.
				if ((devices.getInfo() & 0x0200) == 0x0200){
					holder.img_device.setBackgroundResource(R.mipmap.icon_custmoer_list);
				}
				else {
					holder.img_device.setBackgroundResource(R.mipmap.icon_scale_list);
				}
				break;
			case "zBtprintf":
				holder.img_device.setBackgroundResource(R.mipmap.icon_bt_print_list);
				break;
			case "netScale":
				holder.img_device.setBackgroundResource(R.mipmap.icon_scale_list);
				break;
			case "wirelessScale":
				holder.img_device.setBackgroundResource(R.mipmap.icon_wuxian_list);
				break;
		}
		
		// The sync marker shows only for btScale and netScale devices flagged by isNew(). Every
		// other case sets it to GONE, so a recycled row drops an old marker.
		if (devices.getType().equals("btScale")
				|| devices.getType().equals("netScale")){
			
			
			if ( devices.isNew()) {
				holder.lay_sync.setVisibility(View.VISIBLE);
			} else {
				holder.lay_sync.setVisibility(View.GONE);
			}
		} else {
			holder.lay_sync.setVisibility(View.GONE);
		}
		

		return convertView;
	}

	/**
	 * Caches the four row views found in item_device_new.
	 */
	private class ViewHolder {
		private ImageView img_device;
		private TextView text_name;
		private RelativeLayout lay_root;
		private LinearLayout lay_sync;

	}

	/**
	 * Receives the position of the row whose lay_root was tapped.
	 */
	public interface IonItemOnClickListener {
		public void onItemClick(int position);
	}

}
