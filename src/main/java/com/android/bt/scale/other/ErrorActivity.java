/*
 * Full-screen notice page that can wake the device and appear over the lock screen. It shows an
 * optional title and error text passed as the "titel" and "error" extras. Its one button closes it
 * with a fade.
 */
package com.android.bt.scale.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ScaleUtil;

public class ErrorActivity extends Activity implements View.OnClickListener{

	private TextView tv_failstr;
	private String error;
	private TextView text_edit;
	private String titel;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		//设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
		        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
		        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  
		tv_failstr = (TextView) findViewById(R.id.tv_failstr);
		text_edit = (TextView) findViewById(R.id.text_edit);
		Button btn_sure = (Button)findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(this);
		// With no extras both fields stay null, and onResume then hides both text views.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			error = extras.getString("error");
			titel = extras.getString("titel");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each text view is visible only for a non-empty value; an empty or missing one is set to
		// GONE so it takes no space. The check runs on every resume.
		if(!ScaleUtil.isStringEmpty(titel)){
			text_edit.setVisibility(View.VISIBLE);
			text_edit.setText(titel);
		}else{
			text_edit.setVisibility(View.GONE);
		}
		
		if(!ScaleUtil.isStringEmpty(error)){
			tv_failstr.setVisibility(View.VISIBLE);
			tv_failstr.setText(error);
		}else{
			tv_failstr.setVisibility(View.GONE);
		}	
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			ErrorActivity.this.finish();
			// Called right after finish so the exit uses the fade instead of the default
			// transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;

		default:
			break;
		}
		
	}
	

	
}
