/*
 * Registers a merchant number, or updates it in edit mode. The user types the number twice, and
 * onClick checks network, non-empty fields, equality and format in turn before doAddCardInfo posts
 * a signed JSON request on a worker thread. The outcome returns to the main thread through
 * CbsHandler. On success, toUpdateSucceed saves the info to SPHelper under "mchntInfo_changsha",
 * sets result 2 and finishes. On failure, toUpdateFail shows the server message or a fallback. In
 * edit mode the stored info pre-fills the field and is the object updated on success.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 商户编号登记页面
 */
public class CbsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Posted only by the worker thread in doAddCardInfo and handled by CbsHandler.
     */
    private static final int MSG_UPDATE_INFO_SUCCEED = 9001;
    private static final int MSG_UPDATE_INFO_FAIL = 9002;

    private EditText tv_id_sub, tv_id;
    /**
     * Loaded from SPHelper only in edit mode and may stay null. The success path then creates a
     * new object before saving.
     */
    private MerchantNewInfo oldInfo;
    private CbsHandler mHandler;
    private boolean isEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cbs;
    }

    public static Intent getLaunchIntent(Context context, boolean isEdit) {
        Intent intent = new Intent(context, CbsActivity.class);
        intent.putExtra("isEdit", isEdit);
        return intent;
    }

    @Override
    protected void init() {
        mHandler = new CbsHandler(this);
        initView();
    }

    private void initView() {
        // isEdit must be read before showView, which branches on it.
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        tv_id_sub = findViewById(R.id.tv_id_sub);
        tv_id = findViewById(R.id.tv_id);
        LinearLayout btn_back = findViewById(R.id.btn_back);
        Button btn_enter = findViewById(R.id.btn_enter);
        btn_back.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        showView();
    }

    private void showView() {
        // Edit mode pre-fills only tv_id. tv_id_sub stays empty, so the confirmation field must be
        // retyped before submitting.
        if (isEdit) {
            oldInfo = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
            if (oldInfo != null) {
                tv_id.setText(oldInfo.getMerchantId());
            }
        } else {
            tv_id.setText("");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_enter:
                // Checks run in this order, and the first failure shows its toast and ends the
                // click. Equality compares the untrimmed text, while the format check trims it. So
                // "E1" in one box and "E1 " in the other fail as a mismatch before the format
                // check runs.
                if (ScaleUtil.getNetWorkType(this) == 0) {// 没网络
                    ToastUtils.showTextToast("请先连接网络^_^");
                    break;
                }
                if (TextUtils.isEmpty(tv_id.getText())) {
                    ToastUtils.showTextToast("请输入商户编号");
                    break;
                }
                if (TextUtils.isEmpty(tv_id_sub.getText())) {
                    ToastUtils.showTextToast("请再次输入商户编号");
                    break;
                }
                if (!tv_id_sub.getText().toString().equals(tv_id.getText().toString())) {
                    ToastUtils.showTextToast("两次输入商户编号不一致");
                    break;
                }

                if (!PatternUtil.isCbsMerchantId(tv_id.getText().toString().trim())) {
                    ToastUtils.showTextToast("商户编号错误，编号的格式为E加13位数字");
                    break;
                }
                // The loading indicator shown here is hidden in both toUpdateSucceed and
                // toUpdateFail, so every outcome of the request clears it.
                IMEUtil.closeIME(v, this);
                showLoading();
                doAddCardInfo();
                break;
            default:
                break;
        }
    }

    private String packageJsonParams(String merchantId) {
        // The map is serialized with fastjson into the string that doAddCardInfo then signs.
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("merchantId", merchantId);// 商户编号
        mParams.put("priorPayPlatformId", 5);// 金融平台的id
        mParams.put("paymentDeviceId", (String) SPHelper.get(getContext(), "userName", null));// 终端号
        // 		END 以上为商户注册版专用上传参数的----------------------------
        double longitude = Double.parseDouble((String) SPHelper.get(getContext(), "location_longitude", "112.94"));// 获取经度
        double latitude = Double.parseDouble((String) SPHelper.get(getContext(), "location_latitude", "28.13"));// 获取纬度
        mParams.put("longitude", longitude);// 经度
        mParams.put("latitude", latitude);// 纬度
        mParams.put("token", (String) SPHelper.get(getContext(), "loginToken", null));// 登录的token
        return JSON.toJSONString(mParams);
    }

    private void doAddCardInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // msgError starts empty, and every path that does not return reaches the failure
                // message below. For example, an unsuccessful HTTP response only closes the
                // response, so msgError stays empty and toUpdateFail shows its fallback toast.
                String msgError = "";
                String merchantId = tv_id.getText().toString().trim();
                // Edit mode calls updateMchntInfo, otherwise registerMchnt; both share the same
                // parameters.
                String url = isEdit ? ScaleOkHttpConstants.SERVER_IP +
                        "channelService/updateMchntInfo" : ScaleOkHttpConstants.SERVER_IP +
                        "channelService/registerMchnt";
                String params = packageJsonParams(merchantId);
                // The JSON is passed through getSignNoUrlDecode, and the result is sent as the
                // form field "json".
                String sign = ScaleOkHttpUtils.getSignNoUrlDecode(getContext(), params);
                try {
                    Response response = OkHttpUtils.post().url(url)
                            .addParams("json", sign)
                            .build()
                            .execute();

                    if (response != null && response.isSuccessful()) {
                        String result = response.body().string();
                        if (!ScaleUtil.isStringEmpty(result)) {
                            JSONObject json = new JSONObject(result);
                            int code = json.getInt("codeId");
                            // codeId 1 means success. Any other code takes the server's "message"
                            // text as the error.
                            if (code == 1) {
                                // 保存商户信息
                                if (oldInfo == null) {
                                    oldInfo = new MerchantNewInfo();
                                }
                                oldInfo.setMerchantId(tv_id.getText().toString().trim());
                                oldInfo.setPriorPayPlatformId(5);
                                // In edit mode this is the object showView loaded, so its other
                                // stored fields are kept. Only merchantId and the platform id are
                                // overwritten.
                                SPHelper.saveObject(getContext(), oldInfo, "mchntInfo_changsha");
                                mHandler.sendEmptyMessage(MSG_UPDATE_INFO_SUCCEED);
                                // Returning here skips the failure message built below.
                                return;
                            } else {
                                msgError = json.getString("message");
                            }
                        } else {
                            msgError = "服务器异常，请稍后重试";
                        }
                    } else if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msgError = "无法连接到服务器(^_^)请检测网络重试";
                }
                // The error text travels in the message's Bundle under "error" for toUpdateFail to
                // read.
                Message msg = new Message();
                msg.what = MSG_UPDATE_INFO_FAIL;
                Bundle bd = new Bundle();
                bd.putString("error", msgError);
                msg.setData(bd);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void test() {
        tv_id.setText("E2021102604235");
        tv_id_sub.setText("E2021102604235");
    }

    private void toUpdateSucceed() {
        hideLoading();
        // Result code 2 tells the caller the merchant info was saved.
        setResult(2);
        finish();
    }

    private void toUpdateFail(Bundle bd) {
        hideLoading();
        if (bd != null) {
            String msgError = bd.getString("error");
            // An empty or missing error falls back to a generic registration-failed message.
            ToastUtils.showTextToast(ScaleUtil.isStringEmpty(msgError) ? "注册商户信息失败" : msgError);
        }
    }

    @Override
    protected void doDestroy() {
    }

    /**
     * Runs the worker thread's results on the thread the handler was created on. When getSolid
     * returns null, the message is dropped.
     */
    static class CbsHandler extends BaseHandler<CbsActivity> {

        private CbsHandler(CbsActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CbsActivity activity = getSolid();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_UPDATE_INFO_SUCCEED:
                    activity.toUpdateSucceed();
                    break;
                case MSG_UPDATE_INFO_FAIL:
                    activity.toUpdateFail(msg.getData());
                    break;
                default:
                    break;
            }
        }
    }

}
