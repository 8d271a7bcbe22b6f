/*
 * An Android screen where the user fills in personal and shop details, chooses a gender, a region
 * and an avatar, and submits them to the server. Choosing an avatar runs a permission check, then
 * an image picker, then onActivityResult, then startUpPicture. That method compresses and uploads
 * the image on a background thread and reports back through UserInfoHandler, which stores the
 * returned image URL in imgUrl. Submitting validates the fields and calls updateOwnerUserInfo,
 * which sends gender, the region fields and imgUrl; a codeId of 1 opens MainActivity and closes
 * this screen.
 */
package com.android.bt.scale.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.ProvinceBean;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.RoundImageView;
import com.android.bt.scale.widget.popwindow.ChangeAddressPopwindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * 1 while the boy box is selected and 2 while the girl box is; initView starts it at 1 and
	 * updateOwnerUserInfo sends it unchanged.
	 */
	private int gender;
	/**
	 * Builds an explicit intent with no extras; the caller starts it.
	 */
	public static Intent getLaunchIntent(Context from) {
		Intent intent = new Intent(from, UserInfoActivity.class);
		return intent;
	}
	
	private ImageView checkbox_boy,checkbox_girl;
	private EditText et_username,et_shopname,et_phone,et_address;
	private RoundImageView img_touxiang;
	
	/**
	 * Default region shown in tv_city until the address popup replaces it; on submit the three
	 * parts are put in front of the detail address.
	 */
	private String province = "广东省", city = "深圳市", erae = "宝安区";
	private TextView tv_city;
	/**
	 * Stays null until an avatar upload succeeds; whatever it holds is passed to the profile
	 * update, so submitting without an avatar sends null.
	 */
	private String imgUrl;
	/**
	 * Labels inside the permission dialog, assigned only when that dialog is first built.
	 */
	private TextView text_1,text_2;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_user_info;
	}

	@Override
	protected void init() {
		// The handler is created here because the upload thread reports every result through
		// mHandler.
		mHandler = new UserInfoHandler(this);
		SdcardUtils.init();
		initView();
	}

	/**
	 * Posted by the upload thread on success, with a Bundle whose "path" is the local compressed
	 * file and whose "url" is the server's image address.
	 */
	private static final int MSG_UP_IMAGE_SUCCEED = 303;
	/**
	 * Runs on the handler: it hides the loading view, keeps the server URL for the next profile
	 * update and shows the local file as the avatar. If the Bundle is null, it only hides the
	 * loading view.
	 */
	private void toUpImageSucceed(Bundle data) {
		hideLoading();
		if (data != null) {
			String path = data.getString("path");
			imgUrl = data.getString("url");
			PicassoImageViewUtil.showFileImage(getContext(), path, img_touxiang, R.mipmap.def_user);
		}
	}
	
	@Override
	protected void doDestroy() {
	}
	
	private void initView(){
		LinearLayout rel_addr = (LinearLayout) findViewById(R.id.rel_addr);
		RelativeLayout rl_touxiang = (RelativeLayout) findViewById(R.id.rl_touxiang);
		Button btn_sure = (Button) findViewById(R.id.btn_sure);
		LinearLayout lay_checkbox_boy = (LinearLayout) findViewById(R.id.lay_checkbox_boy);
		LinearLayout lay_checkbox_girl = (LinearLayout) findViewById(R.id.lay_checkbox_girl);
		checkbox_boy = (ImageView) findViewById(R.id.checkbox_boy);
		checkbox_girl = (ImageView) findViewById(R.id.checkbox_girl);
		tv_city = (TextView) findViewById(R.id.tv_city);
		TextView tv_next = (TextView) findViewById(R.id.tv_next);
		et_username = (EditText) findViewById(R.id.et_username);
		et_shopname = (EditText) findViewById(R.id.et_shopname);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_address = (EditText) findViewById(R.id.et_address);
		img_touxiang = (RoundImageView) findViewById(R.id.img_touxiang);
		
		// Shows the default region before the user picks one.
		tv_city.setText(province + " " + city + " " + erae);
		
		rel_addr.setOnClickListener(this);
		rl_touxiang.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		tv_next.setOnClickListener(this);
		lay_checkbox_boy.setOnClickListener(this);
		lay_checkbox_girl.setOnClickListener(this);
		
		// checkbox_2 marks the selected box and checkbox_3 the other one, matching gender = 1 for
		// boy, as in the click cases below.
		checkbox_boy.setBackgroundResource(R.mipmap.checkbox_2);
		checkbox_girl.setBackgroundResource(R.mipmap.checkbox_3);
		gender = 1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful picker result for the avatar request is handled; a cancelled pick
		// changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CHANAGE_USER_IMAG) {
				// The picker runs in single mode, so only the first path is used; an empty list or
				// a null path starts no upload and shows no loading view.
				List<String> list = data.getStringArrayListExtra("select_result");
				if (list != null && list.size() > 0) {
					String path = list.get(0);
					if (path != null) {
						showLoading();
						startUpPicture(path);
					}
				}
			}
		}
	}
	
	
	
	private static final int REQUEST_CHANAGE_USER_IMAG =101;
	/**
	 * Checked together by isGetPermission, so the picker opens without the dialog only when this
	 * set is reported as granted.
	 */
	private final String[] GET_PERMISSION = new String[] {
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
	};
	private boolean isGetPermission(){
		return XXPermissions.isGranted(getContext(),GET_PERMISSION);
	}
	private AlertDialog requestPermissionDialog;
	/**
	 * If permission is already held, this opens the single-image picker at once. Otherwise it
	 * shows an explanation dialog whose "next" button calls requestPermission. The dialog is built
	 * once and reused on later calls.
	 */
	private void showRequestPermissionDialog(String t_1,String t_2) {
		if (isGetPermission()) {
			SdcardUtils.init();
			MultiImageSelector.create().single().start(this, REQUEST_CHANAGE_USER_IMAG);
		} else {
			// getWindow().setContentView runs after show(), once the dialog has its window, so the
			// custom layout replaces the default alert content.
			if(requestPermissionDialog == null) {
				requestPermissionDialog = new AlertDialog.Builder(this).create();
				requestPermissionDialog.setCanceledOnTouchOutside(false);
				// Back and outside taps cannot close the dialog, so only its two buttons dismiss
				// it.
				requestPermissionDialog.setCancelable(false);
				requestPermissionDialog.show();
				Window window = requestPermissionDialog.getWindow();
				window.setContentView(R.layout.dialog_request_camare_permission);
				window.setBackgroundDrawableResource(R.color.transparent);
				window.setWindowAnimations(R.style.dialogstyle);
				Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
				Button btn_next = (Button) window.findViewById(R.id.btn_next);
				text_1 = (TextView) window.findViewById(R.id.text_1);
				text_2 = (TextView) window.findViewById(R.id.text_2);
				btn_cancal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPermissionDialog.dismiss();
					}
				});
				btn_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPermissionDialog.dismiss();
						requestPermission();
					}
				});
			}else {
				requestPermissionDialog.show();
			}
			// Set on every call, so a reused dialog shows the strings from the current call.
			text_1.setText(t_1);
			text_2.setText(t_2);
		}
	}
	/**
	 * Asks for both permissions and opens the picker only when all are granted; a partial grant
	 * does nothing. A toast appears only when a denial is permanent.
	 */
	private void requestPermission(){
		XXPermissions.with(this)
					       .permission(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
					       .permission(android.Manifest.permission.READ_PHONE_STATE)
						   .request(new OnPermissionCallback() {
								@Override
								public void onGranted(List<String> permissions, boolean all) {
									if (all) {
										SdcardUtils.init(); //授权后重新初始化存储目录
										MultiImageSelector.create().single().start(UserInfoActivity.this, REQUEST_CHANAGE_USER_IMAG);
									}
								}
								@Override
								public void onDenied(List<String> permissions, boolean never) {
									if (never) {
									     ToastUtils.showTextToast("该功能无法使用，请先开启存储权限");
									}
								}
							});
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_touxiang:
			// Hides the keyboard so it does not cover the dialog or popup that opens next.
			IMEUtil.closeIME(view,this);
			showRequestPermissionDialog("申请文件管理、电话信息权限","用于更新用户信息，设置用户账号头像");
			break;
		case R.id.rel_addr:
			IMEUtil.closeIME(view,this);
			// 地区选择
			ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(
					getContext());
			// The listener is attached right after showing; a pick updates both the label and the
			// three fields that updateOwnerUserInfo reads.
			mChangeAddressPopwindow.showAtLocation(view, android.view.Gravity.BOTTOM, 0, 0);
			mChangeAddressPopwindow
					.setAddresskListener(new ChangeAddressPopwindow.OnAddressCListener() {
						@Override
						public void onClick(ProvinceBean province,
								CityBean city, AreaBean area) {
							tv_city.setText(province.getName() + " "
									+ city.getName() + " " + area.getName());
							UserInfoActivity.this.province = province.getName();
							UserInfoActivity.this.city = city.getName();
							UserInfoActivity.this.erae = area.getName();
						}
					});
			break;
		case R.id.btn_sure:
			// A network type of 0 stops the submission with a prompt to connect.
			if(ScaleUtil.getNetWorkType(this) == 0){
				ToastUtils.showTextToast("请先连接网络^_^");
			}else{
				// Fields are checked in order: name, shop name, phone, address. The first failure
				// shows its toast and stops. Name, shop name and address must be empty after
				// trimming or pass isValidScaleName, while phone only needs to be non-empty. A
				// name of only spaces passes the raw isEmpty check and reaches the trimmed check.
				if(TextUtils.isEmpty(et_username.getText())){
					ToastUtils.showTextToast("请输入用户名");
				}else{
					String name = et_username.getText().toString().trim();
					if(ScaleUtil.isStringEmpty(name) || PatternUtil.isValidScaleName(name)){
						if(TextUtils.isEmpty(et_shopname.getText())){
							ToastUtils.showTextToast("请输入店铺名称");
						}else{
							String shopname = et_shopname.getText().toString().trim();
							if(ScaleUtil.isStringEmpty(shopname) || PatternUtil.isValidScaleName(shopname)){
								if(TextUtils.isEmpty(et_phone.getText())){
									ToastUtils.showTextToast("请输入店铺电话");
								}else{
									if(TextUtils.isEmpty(et_address.getText())){
										ToastUtils.showTextToast("请输入店铺地址");
									}else{
										String address = et_address.getText().toString().trim();
										if(ScaleUtil.isStringEmpty(address) || PatternUtil.isValidScaleName(address)){
											// The loading view shown here is hidden by the
											// request's error or response callback.
											IMEUtil.closeIME(view,this);
											showLoading();
											updateOwnerUserInfo();
										}else{
											ToastUtils.showTextToast("店铺地址由数字、字母、中文、下划线组成");
										}
									}
								}
							}else{
								ToastUtils.showTextToast("店铺名称由数字、字母、中文、下划线组成");
							}
						}
					}else{
						ToastUtils.showTextToast("用户名由数字、字母、中文、下划线组成");
					}
				}
			}
			break;
		case R.id.lay_checkbox_boy:
			checkbox_boy.setBackgroundResource(R.mipmap.checkbox_2);
			checkbox_girl.setBackgroundResource(R.mipmap.checkbox_3);
			gender = 1;
			break;
		case R.id.lay_checkbox_girl:
			checkbox_boy.setBackgroundResource(R.mipmap.checkbox_3);
			checkbox_girl.setBackgroundResource(R.mipmap.checkbox_2);
			gender = 2;
			break;
		// Skips the form: opens the main screen, finishes this one and fades between them.
		case R.id.tv_next:
			IMEUtil.closeIME(view,this);
			startActivity(MainActivity.getLaunchIntent(getContext(), false));
			this.finish();
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}
    
	//更新用户信息
	private void updateOwnerUserInfo(){
		// Reads the trimmed fields and the stored login token, builds the JSON with
		// ScaleOkHttpUtils and posts it as the "json" form parameter.
		String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateSeller";
		
		String name = et_username.getText().toString().trim();
		String shopname = et_shopname.getText().toString().trim();
		String address = et_address.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();
		
		// The region goes in front only when a detail address exists. For example, the defaults
		// plus "No. 1 Road" become "广东省 深圳市 宝安区 No. 1 Road". An empty address is sent empty.
		if(!ScaleUtil.isStringEmpty(address)){
			address = province + " " + city + " " + erae + " " + address;
		}
		
		// null when no login token has been saved.
		String token = (String)SPHelper.get(getContext(), "loginToken", null);

		String json = ScaleOkHttpUtils.updateOwnerUserInfo(this, token,name,gender,0,shopname,address,phone,imgUrl);
		
		OkHttpUtils
		.post()
		.url(url)
		.addParams("json", json)
		.build()
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
				hideLoading();
			}

			@Override
			public void onResponse(String response, int id) {
				hideLoading();
				// Only codeId 1 moves on and returns. An empty body, any other code or unparsable
				// JSON all fall through to the failure toast.
				if(!ScaleUtil.isStringEmpty(response)){
					try {
						JSONObject j = new JSONObject(response);
						int codeId = j.getInt("codeId");
						if(codeId == 1){
							startActivity(MainActivity.getLaunchIntent(getContext(), false));
							UserInfoActivity.this.finish();
							UserInfoActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				ToastUtils.showTextToast("更新用户信息失败！请重试");
			}
		});
	}
	
	/**
	 * 301 covers compression, file and Base64 failures. 302 covers upload failures, with arg1 set
	 * to 2 when the request threw.
	 */
	private static final int MSG_GET_IMAGE_FAIL = 301;
	private static final int MSG_UP_IMAGE_FAIL = 302;
	private UserInfoHandler mHandler;
	/**
	 * Holds the activity through BaseHandler; when getSolid() returns null the message is dropped,
	 * so results that arrive after the activity is gone change nothing.
	 */
	static class UserInfoHandler extends BaseHandler<UserInfoActivity>{
		private UserInfoHandler(UserInfoActivity solid) {
			super(solid);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			final UserInfoActivity solid = getSolid();
			if (solid == null) return;
			switch (msg.what) {
			case MSG_GET_IMAGE_FAIL:
				ToastUtils.showTextToast("头像上传失败，请检查手机存储空间是否足够");
				solid.hideLoading();
				break;
			//头像上传成功
			case MSG_UP_IMAGE_SUCCEED:
				solid.toUpImageSucceed(msg.getData());
				break;
			case MSG_UP_IMAGE_FAIL:
				solid.hideLoading();
				// arg1 is 2 when the request threw an exception; 0 means the server answered but
				// did not accept the image.
				if(msg.arg1 == 2){
					ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
				}else{
					ToastUtils.showTextToast("头像上传失败");
				}
				break;
			default:
				break;
			}
		}
	}
	
	//上传头像
	private void startUpPicture(final String path) {
		// Runs on a new thread because the bitmap work and the blocking execute() call must stay
		// off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filePath = null;
				
				// A null bitmap leaves filePath null, which is reported below as
				// MSG_GET_IMAGE_FAIL.
				Bitmap bitmap = ScaleUtil.compressPictureSize(path, 500, 500);
				if(bitmap != null){
					// The name is "user_" plus a 14-digit yyyyMMddHHmmss timestamp, so two uploads
					// in the same second write to the same file.
					filePath = SdcardUtils.SOC_CACHE_DIR+"/user_"+TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyyMMddHHmmss")+".jpg";
					try {
						ScaleUtil.compressImage(bitmap, filePath, 100);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(MSG_GET_IMAGE_FAIL);
						return;
					}
				}
				if(filePath == null){
					mHandler.sendEmptyMessage(MSG_GET_IMAGE_FAIL);
					return;
				}
				
				String token = (String)SPHelper.get(getContext(), "loginToken", null);
				String url = ScaleOkHttpConstants.SERVER_IP + "tool/uploadImage";
				File file = new File(filePath);
				
				// A missing file or a null Base64 string both report MSG_GET_IMAGE_FAIL, the same
				// as a compression failure.
				if(file.exists()){
					int isFail = 0;
					Response response;
					String base64 = ScaleUtil.fileToBase64String(file);
					if(base64 != null){
						String json = ScaleOkHttpUtils.uploadImage(UserInfoActivity.this.getContext(), token, base64);
						
						try {
							// A synchronous call with a 10 s connect timeout and 25 s read and
							// write timeouts, which is why it runs on this thread.
							response = OkHttpUtils
							.post()
							.url(url)
							.addParams("json", json)
							.build()
							.connTimeOut(10000)
							.readTimeOut(25000)
							.writeTimeOut(25000)
							.execute();
							// Success needs an HTTP success status, a non-empty body and codeId 1;
							// "dataObject" then holds the image URL.
							if(response != null && response.isSuccessful()){
								String json_response = response.body().string();
								if(!ScaleUtil.isStringEmpty(json_response)){
									JSONObject j = new JSONObject(json_response);
									int codeId = j.getInt("codeId");
									if(codeId == 1){
										String urlimg = j.getString("dataObject");
										// Both the local path and the server URL go to the
										// handler, so the avatar can show the local file while the
										// URL is kept for the profile update.
										android.os.Message msg = new android.os.Message();
										msg.what = MSG_UP_IMAGE_SUCCEED;
										Bundle data = new Bundle();
										data.putString("url", urlimg);
										data.putString("path", filePath);
										msg.setData(data);
										mHandler.sendMessage(msg);
										return;
									}
								}
							}else if(response != null){
								response.body().close();
							}
							// Reaching here without an exception means HTTP failure, an empty body
							// or a rejected code, so arg1 stays 0. Exceptions, including JSON
							// parse errors, set it to 2.
							isFail = 0;
						} catch (Exception e) {
							isFail = 2;
							e.printStackTrace();
						}
						android.os.Message msg = new android.os.Message();
						msg.what = MSG_UP_IMAGE_FAIL;
						msg.arg1 = isFail;
						mHandler.sendMessage(msg);
					}else{
						mHandler.sendEmptyMessage(MSG_GET_IMAGE_FAIL);
					}
				}else{
					mHandler.sendEmptyMessage(MSG_GET_IMAGE_FAIL);
				}
			}
		}).start();
	}
}
