/*
 * Payment screen that wakes the device and shows over the lock screen. It draws the "url" extra as
 * a 200x200 QR code and the "prices" extra as a formatted amount. While resumed it listens for a
 * pay-succeeded and a cancel-pay broadcast and closes on either. The back key, the back row and
 * the cancel button each ask the DevicesServiceUtil instance, when there is one, to cancel the
 * payment. The two buttons then close the screen themselves, while the back key leaves closing to
 * the default handling.
 */
package com.android.bt.scale.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.servies.DevicesServiceUtil;

public class LockScreenActivity extends BaseActivity implements View.OnClickListener{

	private ImageView img_rqcode;
	private String url;
	/**
	 * Amount in hundredths of the shown unit; 0 when the extra is absent.
	 */
	private long prices;
	private TextView tv_dailog_money;

	@Override
	protected void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			prices = extras.getLong("prices",0);
		}
		initView();
	}

	private void initView() {
		LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back); //返回
		Button btn_cancal = (Button) findViewById(R.id.btn_cancal);
		img_rqcode = (ImageView) findViewById(R.id.img_rqcode);
		tv_dailog_money = findViewById(R.id.tv_dailog_money);

		btn_back.setOnClickListener(this);
		btn_cancal.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (url != null) {
			// Without a url the image view keeps whatever the layout gives it.
			Bitmap mBitmap = ScaleUtil.createQRImage(url, 200, 200);
			img_rqcode.setImageBitmap(mBitmap);
		}
		// Divides by 100 to two places, e.g. 123456 becomes 1234.56, then formats it with the
		// grouping pattern before the ¥ and 元 are added around it.
		String temp = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(prices,100.0, 2), "###,###.##");
		tv_dailog_money.setText("¥"+temp+"元");

		// Registered on every resume and unregistered in onPause, so broadcasts sent while paused
		// are not seen.
		registerReceiver(mReceiver, makeGattIntentFilter());
	}

	@Override
	protected void doDestroy() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_lock_screen;
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key cancels the payment; the super call still runs
		// so the default back handling proceeds.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (DevicesServiceUtil.getInstance() != null) {
				DevicesServiceUtil.getInstance().cancelPay();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private IntentFilter makeGattIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Literal action strings; the sender must broadcast exactly these values.
		intentFilter.addAction("DevicesServiceUtil.ACTION_ONLINE_PAY_SUCCEED");
		intentFilter.addAction("DevicesServiceUtil.ACTION_SERVICE_CANCEL_PAY");
		return intentFilter;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("DevicesServiceUtil.ACTION_ONLINE_PAY_SUCCEED")){
				finish();
			} else if (action.equals("DevicesServiceUtil.ACTION_SERVICE_CANCEL_PAY")){
				finish();
			}
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
			case R.id.btn_cancal:
				// The back row and the cancel button share this path: cancel on the service if one
				// exists, then close either way.
				if (DevicesServiceUtil.getInstance() != null) {
					DevicesServiceUtil.getInstance().cancelPay();
				}
				finish();
				break;

			default:
				break;
		}
	}
}
