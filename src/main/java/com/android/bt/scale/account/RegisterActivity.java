/*
 * Runs the registration screen. It checks the phone number and a drawn image code before asking
 * the server for an SMS code, then sends the phone, a hashed password and the SMS code to
 * register. A successful registration goes straight into a login request. The encrypted login
 * reply is decrypted with the server public key, and the token, key, seller id and credentials are
 * saved to shared preferences before the user-info screen opens. The submit button is enabled only
 * while the terms box is checked and the phone, SMS code and password fields all hold text.
 */
package com.android.bt.scale.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.RsaUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.my.PrivacyPolicyActivity;
import com.android.bt.scale.widget.VerifyCode;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * @description: 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ll_root;
	private View view_null;
	private EditText et_phone,et_verification_code,et_password,et_image_code;
	private Button btn_verification_code,btn_sure;
	private CheckBox cbox_deal;
	/**
	 * Started only after a successful SMS request, and cancelled in doDestroy so its ticks stop
	 * updating the button once the screen is gone.
	 */
	private TimeCount time;
	/**
	 * Draws the image code, which is compared case-insensitively with et_image_code. It is redrawn
	 * after every mismatch and after every reply to the SMS request.
	 */
	private VerifyCode verifyCode;

	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, RegisterActivity.class);
	}

	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	protected void init() {
		// The timer runs 60000 ms in 1000 ms steps, so the button counts down whole seconds for
		// about one minute before onFinish makes it clickable again.
		time = new TimeCount(60000, 1000);
		initview();
	}

	private void initview() {
		verifyCode = findViewById(R.id.verifyCode);
		et_image_code = findViewById(R.id.et_image_code);
		ll_root = findViewById(R.id.ll_root);
		LinearLayout btnBack = findViewById(R.id.btn_back);
		view_null = findViewById(R.id.view_null);
		et_phone = findViewById(R.id.et_phone);
		et_verification_code = findViewById(R.id.et_verification_code);
		et_password = findViewById(R.id.et_password);
		btn_verification_code = findViewById(R.id.btn_verification_code);
		RelativeLayout tvXieyi = findViewById(R.id.tv_xieyi);
		btn_sure = findViewById(R.id.btn_sure);
		// Starts disabled. Only the three text watchers below and a click on the terms checkbox
		// can enable it again.
		btn_sure.setEnabled(false);
		cbox_deal = findViewById(R.id.cbox_deal);
		doShowIM();
		btnBack.setOnClickListener(this);
		btn_verification_code.setOnClickListener(this);
		cbox_deal.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		tvXieyi.setOnClickListener(this);

		// The three watchers share one rule, seen from their own field. Emptying the watched field
		// disables submit. Text in it enables submit only if the other two fields hold text and
		// the terms box is checked. The image code field plays no part in this.
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					if(cbox_deal.isChecked()&&et_password.getText().length()>0&&et_verification_code.getText().length()>0){
						btn_sure.setEnabled(true);
					}
				}else{
					btn_sure.setEnabled(false);
				}
			}
		});
		// Same rule as the phone watcher, with the SMS code as the watched field.
		et_verification_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					if(cbox_deal.isChecked()&&et_password.getText().length()>0&&et_phone.getText().length()>0){
						btn_sure.setEnabled(true);
					}
				}else{
					btn_sure.setEnabled(false);
				}
			}
		});
		// Same rule again, with the password as the watched field.
		et_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					if(cbox_deal.isChecked()&&et_verification_code.getText().length()>0&&et_phone.getText().length()>0){
						btn_sure.setEnabled(true);
					}
				}else{
					btn_sure.setEnabled(false);
				}
			}
		});
	}

	private void doShowIM() {
		// Runs on every layout pass of the root. It treats a large hidden strip at the bottom of
		// the window as the soft keyboard and hides view_null while that strip is present.
		ll_root.getViewTreeObserver().addOnGlobalLayoutListener(new
																		ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				ll_root.getWindowVisibleDisplayFrame(r);//获取root在窗体的可视区域
				int screenHeight = ScaleUtil.getScreenHeight(com.android.bt.scale.account.RegisterActivity.this);
				// For example, with a screen height of 1920 and a visible bottom of 1100, the
				// difference is 820. That is above 150, so view_null is hidden. With no keyboard
				// the difference is 0 and view_null is shown.
				int heightDifference = screenHeight - r.bottom;//获取root在窗体的不可视区域高度(被键盘遮住了),当键盘没有显示的时候，该值为0
				if (heightDifference > 150) {
					view_null.setVisibility(View.GONE);
				} else {
					view_null.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	protected void doDestroy() {
		// Null check because time is only set in init.
		if (time != null) {
			time.cancel();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_verification_code://获取验证码
				// A network type of 0 is treated as offline and is checked before any field. Here
				// break and return end handling the same way, since nothing runs after the switch.
				if(ScaleUtil.getNetWorkType(RegisterActivity.this)==0){
					ToastUtils.showTextToast("请先连接网络^_^");
					break;
				}
				if(TextUtils.isEmpty(et_phone.getText())){
					ToastUtils.showTextToast("请输入手机号");
					return;
				}
				if(!PatternUtil.isMobilePhone(et_phone.getText().toString().trim())){
					ToastUtils.showTextToast("请输入正确的手机号码");
					break;
				}
				if(TextUtils.isEmpty(et_image_code.getText())){
					ToastUtils.showTextToast("请输入图形验证码");
					return;
				}
				// On a mismatch the image is redrawn, so the user must read and type a new code.
				if(!verifyCode.isEqualsIgnoreCase(et_image_code.getText().toString().trim())){
					ToastUtils.showTextToast("图形验证码错误");
					verifyCode.refresh();
					return;
				}
				IMEUtil.closeIME(view,RegisterActivity.this);
				// The loading indicator is hidden in both callbacks of getRegisterVerification.
				showLoading();
				getRegisterVerification(et_phone.getText().toString().trim());
				break;
			case R.id.btn_back:
				IMEUtil.closeIME(view,RegisterActivity.this);
				RegisterActivity.this.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.id.cbox_deal:
				// Unchecking always disables submit. Checking enables it only when all three
				// fields already hold text.
				if(!cbox_deal.isChecked()){
					btn_sure.setEnabled(false);
				}else{
					if(et_password.getText().length()>0&&et_verification_code.getText().length()>0&&et_phone.getText().length()>0){
						btn_sure.setEnabled(true);
					}
				}
				break;
			case R.id.btn_sure://下一步
				if(ScaleUtil.getNetWorkType(RegisterActivity.this)==0){
					ToastUtils.showTextToast("请先连接网络^_^");
					break;
				}
				if(!PatternUtil.isMobilePhone(et_phone.getText().toString().trim())){
					ToastUtils.showTextToast("请输入正确的手机号码");
					break;
				}
				// The password is not trimmed, so leading or trailing spaces are part of the
				// checked value and of the hash.
				if(!PatternUtil.isValidPassword(et_password.getText().toString())){
					ToastUtils.showTextToast("密码由6-18位字母、数字、特殊字符(?@!~$^*_)其中任意两种组成");
					break;
				}
				if(!PatternUtil.isValidMsgCode(et_verification_code.getText().toString().trim())){
					ToastUtils.showTextToast("请输入正确的6位验证码！");
					break;
				}
				String phone=et_phone.getText().toString().trim();
				String password=et_password.getText().toString();
				String code=et_verification_code.getText().toString().trim();
				IMEUtil.closeIME(view,RegisterActivity.this);
				showLoading();
				// The password is hashed with getMd5Password before sending. That same hashed
				// value is later passed to login and stored in preferences.
				register(phone,ScaleUtil.getMd5Password(password),code);
				break;
			case R.id.tv_xieyi://隐私权政策
				startActivity(PrivacyPolicyActivity.getLaunchIntent(RegisterActivity.this));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
		}
	}

	/**
	 * 获取短信验证码
	 */
	private void getRegisterVerification(String phone) {
		String url = ScaleOkHttpUtils.getRegisterVerification(phone);
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				// Both callbacks redraw the image code, so each new SMS request needs a fresh
				// image code.
				verifyCode.refresh();
				hideLoading();
				ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
			}

			@Override
			public void onResponse(String response, int id) {
				verifyCode.refresh();
				hideLoading();
				if(!ScaleUtil.isStringEmpty(response)){
					try {
						JSONObject json=new JSONObject(response);
						int codeId=json.getInt("codeId");
						// A codeId of 1 starts the countdown and blocks the button. Any other
						// codeId shows the server's message.
						if(codeId==1){
							time.start();
							btn_verification_code.setClickable(false);
							ToastUtils.showTextToast("验证码已经发送到手机，请注意查收");
						}else{
							ToastUtils.showTextToast(json.getString("message"));
						}
						// This return skips the generic toast. An empty response or a JSON error
						// falls through to it.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				ToastUtils.showTextToast("服务器异常，请稍后重试");
			}
		});
		
	}

	/**
	 * 注册
	 */
	private void register(final String phone, final String password, String verifyCode) {
		// On success the loading indicator stays up through the automatic login and is hidden only
		// by login's callbacks.
		String url = ScaleOkHttpUtils.register(phone,password,verifyCode);
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
				hideLoading();
			}

			@Override
			public void onResponse(String response, int id) {
				if(!ScaleUtil.isStringEmpty(response)){
					try {
						JSONObject json=new JSONObject(response);
						int codeId=json.getInt("codeId");
						// A codeId of 1 means the account was created. Failure codes hide the
						// loading indicator here, because login is not called.
						if(codeId==1){
							ToastUtils.showTextToast("注册成功");
							/**
							 * 注册成功后自动登录
							 */
							login(phone,password);
						}else{
							hideLoading();
							ToastUtils.showTextToast(json.getString("message"));
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				hideLoading();
				ToastUtils.showTextToast("服务器异常，请稍后重试");
			}
		}); 
	}

	/*
	 * 登录
	 */
	private void login(final String phone, final String password){
		String url = ScaleOkHttpUtils.login(this,phone,password);
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {

			@Override
			public void onError(Call call, Exception e, int id) {
				// Login failure still closes the screen, since the account was already created.
				hideLoading();
				RegisterActivity.this.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

			@Override
			public void onResponse(String response, int id) {
				if(!ScaleUtil.isStringEmpty(response)){
					JSONObject json = null;
					try {
						json = new JSONObject(response);
						int codeId=json.getInt("codeId");
						if(codeId==1){
							String dataObject = json.getString("dataObject");
							String pm = ScaleOkHttpConstants.SERVER_PUBLIC_KEY;
							// Every space is turned back into '+' before decryption. Base64 text
							// contains '+' and never spaces.
							dataObject = dataObject.replace(" ","+");
							// The decrypted text is itself JSON holding the token, key and
							// sellerId.
							String result=RsaUtils.decryptByPublicKeyForSpilt(dataObject,pm);
							JSONObject json2 = new JSONObject(result);
							String loginToken=json2.getString("token");
							String loginKey=json2.getString("key");
							int loginID=json2.getInt("sellerId");

							// These preference keys hold the session. isBossLogin is set to true
							// and usepassword receives the hashed password.
							SPHelper.put(RegisterActivity.this,"loginToken",loginToken);
							SPHelper.put(RegisterActivity.this,"loginKey",loginKey);
							SPHelper.put(RegisterActivity.this,"userName",phone);
							SPHelper.put(RegisterActivity.this,"usepassword",password);
							SPHelper.put(RegisterActivity.this,"isBossLogin",true);//标识登录的是商家
							SPHelper.put(RegisterActivity.this,"loginID",loginID);

							startActivity(UserInfoActivity.getLaunchIntent(RegisterActivity.this.getContext()));
							RegisterActivity.this.finish();
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached for a non-1 codeId, an empty response or any parse or decryption error.
				// The screen closes without a message in each case.
				RegisterActivity.this.hideLoading();
				RegisterActivity.this.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Drives the SMS button during the wait between requests. It is created once in init and
	 * started again after each successful send.
	 */
	private class TimeCount extends CountDownTimer {
		private TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btn_verification_code.setText("重新获取");
			btn_verification_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Clickable is set to false again on every tick, keeping the button blocked for the
			// whole countdown.
			btn_verification_code.setClickable(false);
			btn_verification_code.setText(millisUntilFinished / 1000 + " s");
		}
	}

}
