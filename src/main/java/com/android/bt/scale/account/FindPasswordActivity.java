/*
 * Resets the shop owner's login password using an SMS code. Asking for a code first checks the
 * network, the phone format and an on-screen image code, then calls getVerification. When that
 * reply has codeId 1, the 60-second TimeCount starts and keeps the request button unclickable.
 * Confirming checks the phone, the SMS code and the password rule, hashes the password with
 * getMd5Password, and posts phone, hash and code as a signed "json" field to
 * shopService/findPassword. The screen closes on success. Both requests show the loading dialog
 * and hide it in every callback.
 */
package com.android.bt.scale.account;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.VerifyCode;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 忘记密码：通过短信验证码重新设置店主登录密码
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_phone, et_image_code, et_verification_code, et_password;
    private Button btn_verification_code;
    private VerifyCode verifyCode;
    /**
     * Created in init and cancelled in doDestroy, so onTick never changes the button after the
     * screen is gone.
     */
    private TimeCount time;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, FindPasswordActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_password;
    }

    @Override
    protected void init() {
        // 60000 ms in 1000 ms steps, so onTick runs about once a second for a minute before
        // onFinish.
        time = new TimeCount(60000, 1000);
        initView();
    }

    private void initView() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        et_phone = findViewById(R.id.et_phone);
        et_image_code = findViewById(R.id.et_image_code);
        verifyCode = findViewById(R.id.verifyCode);
        et_verification_code = findViewById(R.id.et_verification_code);
        et_password = findViewById(R.id.et_password);
        btn_verification_code = findViewById(R.id.btn_verification_code);
        Button btn_sure = findViewById(R.id.btn_sure);
        btn_back.setOnClickListener(this);
        btn_verification_code.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
    }

    @Override
    protected void doDestroy() {
        time.cancel();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(view, this);
                finish();
                // A fade replaces the default closing animation.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_verification_code://获取验证码
                // A network type of 0 is treated as no connection, and nothing is sent.
                if (ScaleUtil.getNetWorkType(this) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                    break;
                }
                if (TextUtils.isEmpty(et_phone.getText())) {
                    ToastUtils.showTextToast("请输入手机号");
                    break;
                }
                // The phone is trimmed before this check, and the same trimmed text is what gets
                // sent.
                if (!PatternUtil.isMobilePhone(et_phone.getText().toString().trim())) {
                    ToastUtils.showTextToast("请输入正确的手机号码");
                    break;
                }
                if (TextUtils.isEmpty(et_image_code.getText())) {
                    ToastUtils.showTextToast("请输入图形验证码");
                    break;
                }
                // Compared without regard to case; a wrong entry redraws the picture so the next
                // try is made against a new code.
                if (!verifyCode.isEqualsIgnoreCase(et_image_code.getText().toString().trim())) {
                    ToastUtils.showTextToast("图形验证码错误");
                    verifyCode.refresh();
                    break;
                }
                IMEUtil.closeIME(view, this);
                showLoading();
                getVerification(et_phone.getText().toString().trim());
                break;
            case R.id.btn_sure://重置密码
                // Confirm checks only the fields it sends; the image code is not checked again at
                // this step.
                if (ScaleUtil.getNetWorkType(this) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                    break;
                }
                if (!PatternUtil.isMobilePhone(et_phone.getText().toString().trim())) {
                    ToastUtils.showTextToast("请输入正确的手机号码");
                    break;
                }
                if (!PatternUtil.isValidMsgCode(et_verification_code.getText().toString().trim())) {
                    ToastUtils.showTextToast("请输入正确的6位验证码！");
                    break;
                }
                // Unlike the phone and the code, the password is not trimmed, so leading or
                // trailing spaces count toward it.
                if (!PatternUtil.isValidPassword(et_password.getText().toString())) {
                    ToastUtils.showTextToast("密码由6-18位字母、数字、特殊字符(?@!~$^*_)其中任意两种组成");
                    break;
                }
                IMEUtil.closeIME(view, this);
                showLoading();
                // Only the MD5 form from getMd5Password is sent, never the typed password itself.
                resetPassword(et_phone.getText().toString().trim(),
                        ScaleUtil.getMd5Password(et_password.getText().toString()),
                        et_verification_code.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    /**
     * 获取短信验证码
     */
    private void getVerification(String phone) {
        // The URL is built by ScaleOkHttpUtils from the phone number alone.
        String url = ScaleOkHttpUtils.getRegisterVerification(phone);
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // The image code is redrawn after every reply, success or failure, so each request
                // needs a fresh entry.
                verifyCode.refresh();
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                verifyCode.refresh();
                hideLoading();
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int codeId = json.getInt("codeId");
                        // codeId 1 means the SMS was sent and the countdown starts; any other
                        // value shows the server's message and leaves the button usable.
                        if (codeId == 1) {
                            time.start();
                            ToastUtils.showTextToast("验证码已经发送到手机，请注意查收");
                        } else {
                            ToastUtils.showTextToast(json.getString("message"));
                        }
                        // Returning skips the generic error, so only empty or unparsable replies
                        // reach it.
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
     * 用短信验证码重新设置登录密码
     */
    private void resetPassword(String phone, String password, String code) {
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/findPassword";
        HashMap<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        map.put("verifyCode", code);
        // getSignNoUrlDecode turns the map into the signed string that is posted as the single
        // "json" form field.
        String json = ScaleOkHttpUtils.getSignNoUrlDecode(this, map);
        OkHttpUtils.post().url(url).addParams("json", json).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int codeId = json.getInt("codeId");
                        // On success the screen closes so the user can log in again with the new
                        // password.
                        if (codeId == 1) {
                            ToastUtils.showTextToast("密码重置成功，请重新登录");
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            ToastUtils.showTextToast(json.getString("message"));
                        }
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
     * An inner class so it can reach btn_verification_code; it changes nothing but that button's
     * text and clickability.
     */
    private class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // The end of the countdown makes the button usable again for another request.
            btn_verification_code.setText("重新获取");
            btn_verification_code.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Clickability is turned off again on every tick. The label shows whole seconds left,
            // so 42999 ms becomes "42 s".
            btn_verification_code.setClickable(false);
            btn_verification_code.setText(millisUntilFinished / 1000 + " s");
        }
    }
}
