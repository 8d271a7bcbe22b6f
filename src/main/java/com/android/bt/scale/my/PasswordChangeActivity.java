/*
 * Lets a logged-in user change their login password using three password fields, a submit button
 * and show/hide toggles. Text watchers enable the button only when all three fields hold text.
 * onClick then checks the network, the new-password pattern, that the two new entries match, and
 * that the new one differs from the old, before choosing a path from the stored isBossLogin flag.
 * The boss path runs two blocking GET requests on a worker thread (verify the old password, then
 * send the new one with the decrypted verification data) and reports back through
 * PasswordChangeHandler messages. The employee path posts one asynchronous request whose callback
 * handles the result directly.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.RsaUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改登录密码
 */

public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Message ids for the two outcomes of the boss path; handleMessage switches on them, so they
     * must stay distinct.
     */
    private static final int MSG_CHANGE_PASS_SUCCEED = 3501;
    private static final int MSG_CHANGE_PASS_FAIL = 3502;

    private EditText et_oldpawd;
    private EditText et_newpawd;
    private EditText et_re_newpawd;
    /**
     * Eye icons beside each field; each background swaps between login_show and login_no_show as
     * the matching isShowPassword flag flips.
     */
    private ImageView new_password, old_password, re_password;
    private LinearLayout ll_root;
    private View view_null;
    private Button btn_enter;

    /**
     * Visibility flags for the old, new and repeated fields, false at start; onClick flips each
     * one and picks both the transformation method and the icon from it.
     */
    private boolean isShowPassword1, isShowPassword2, isShowPassword3;

    /**
     * Set in init; the worker thread of changeLoginPassword sends its result through it, and
     * handleMessage calls back into this activity.
     */
    private PasswordChangeHandler mHandler;

    /**
     * Callers start this screen with this intent; it carries no extras.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PasswordChangeActivity.class);
    }

    @Override
    protected void init() {
        // Created before initView wires the submit button, so the handler exists before any
        // request can start.
        mHandler = new PasswordChangeHandler(this);
        initView();
    }

    private void initView() {
        view_null = findViewById(R.id.view_null);
        ll_root =(LinearLayout) findViewById(R.id.ll_root);
        et_oldpawd = (EditText) findViewById(R.id.et_oldpawd);
        et_newpawd = (EditText) findViewById(R.id.et_newpawd);
        et_re_newpawd = (EditText) findViewById(R.id.et_re_newpawd);
        old_password = (ImageView) findViewById(R.id.old_password);
        new_password = (ImageView) findViewById(R.id.new_password);
        re_password = (ImageView) findViewById(R.id.re_password);
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_enter = (Button) findViewById(R.id.btn_enter);

        // Stays disabled until the watchers see text in all three fields.
        btn_enter.setEnabled(false);
        btn_back.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        LinearLayout layOldPassword = (LinearLayout) findViewById(R.id.lay_old_password);
        LinearLayout layNewPassword = (LinearLayout) findViewById(R.id.lay_new_password);
        LinearLayout layRePassword = (LinearLayout) findViewById(R.id.lay_re_password);
        layOldPassword.setOnClickListener(this);
        layNewPassword.setOnClickListener(this);
        layRePassword.setOnClickListener(this);

        doShowIM();

        et_oldpawd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables only when this field and both others are non-empty, and clearing any
                // field disables. Example: old "a", new "b", repeat empty keeps it disabled;
                // typing "c" into repeat enables it.
                if (s.length() > 0) {
                    if ((et_newpawd.getText().length() > 0) && (et_re_newpawd.getText().length() > 0)) {
                        btn_enter.setEnabled(true);
                    }
                } else {
                    btn_enter.setEnabled(false);
                }
            }
        });

        // Same rule as the old-password watcher, checking the old and repeat fields.
        et_newpawd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if ((et_oldpawd.getText().length() > 0) && (et_re_newpawd.getText().length() > 0)) {
                        btn_enter.setEnabled(true);
                    }
                } else {
                    btn_enter.setEnabled(false);
                }
            }
        });

        // Same rule again, checking the old and new fields.
        et_re_newpawd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if ((et_oldpawd.getText().length() > 0) && (et_newpawd.getText().length() > 0)) {
                        btn_enter.setEnabled(true);
                    }
                } else {
                    btn_enter.setEnabled(false);
                }
            }
        });
    }

    private void doShowIM(){
        // On every layout pass, compares the bottom of the visible window frame with the screen
        // height and treats the gap as the keyboard height.
        ll_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ll_root.getWindowVisibleDisplayFrame(r);
                int screenHeight = ScaleUtil.getScreenHeight(getContext());
                int keyHeight = screenHeight - r.bottom;

                // Example: a screen height of 1920 with a visible bottom of 1100 gives 820, which
                // is above 150, so view_null is hidden; a gap of 0 shows it again.
                if (keyHeight > 150) {
                    view_null.setVisibility(View.GONE);
                } else {
                    view_null.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Hides the soft keyboard before finishing; the null check skips this if the
                // service is unavailable.
                InputMethodManager inputManager2 =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager2 != null)
                    inputManager2.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_enter:
                // A network type of 0 stops here with a toast, and no request is sent.
                if (ScaleUtil.getNetWorkType(this )  == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                    return;
                }
                // The checks run in order, and the first failure shows a toast and returns:
                // new-password pattern, new equals repeat, new differs from old. Example: if the
                // old and both new entries are all "abc123" and that passes the pattern, it stops
                // at the third check.
                if (!(PatternUtil.isValidPassword(et_newpawd.getText().toString()))) {
                    ToastUtils.showTextToast("密码由6-18位字母、数字、特殊字符(?@!~$^*_)其中任意两种组成");
                    return;
                } else if (!(et_newpawd.getText().toString().equals(et_re_newpawd.getText().toString()))) {
                    ToastUtils.showTextToast("密码不一致");
                    return;
                } else if (et_oldpawd.getText().toString().equals(et_newpawd.getText().toString())) {
                    ToastUtils.showTextToast("新的密码同旧密码一致不需要修改");
                    return;
                } else {
                    // Closes the keyboard and shows loading; each path later calls hideLoading on
                    // success or failure.
                    IMEUtil.closeIME(v,this );
                    showLoading();
                    //根据是否是老板登录区分修改密码接口调用
                    boolean isBoss = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
                    if (isBoss){
                        changeLoginPassword();
                    }else{
                        changeEmployeeLoginPassword();
                    }
                }
                break;
            case R.id.lay_old_password:
                // Showing uses HideReturnsTransformationMethod so the text is plain; hiding
                // restores PasswordTransformationMethod masking.
                if (!isShowPassword1) {
                    isShowPassword1 = true;
                    old_password.setBackgroundResource(R.mipmap.login_show);
                    et_oldpawd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isShowPassword1 = false;
                    old_password.setBackgroundResource(R.mipmap.login_no_show);
                    et_oldpawd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after switching the transformation.
                et_oldpawd.setSelection(et_oldpawd.getText().length());
                break;
            // Same toggle as the old-password row, for the new-password field and its flag.
            case R.id.lay_new_password:
                if (!isShowPassword2) {
                    isShowPassword2 = true;
                    new_password.setBackgroundResource(R.mipmap.login_show);
                    et_newpawd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isShowPassword2 = false;
                    new_password.setBackgroundResource(R.mipmap.login_no_show);
                    et_newpawd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_newpawd.setSelection(et_newpawd.getText().length());
                break;
            // Same toggle again, for the repeat field.
            case R.id.lay_re_password:
                if (!isShowPassword3) {
                    isShowPassword3 = true;
                    re_password.setBackgroundResource(R.mipmap.login_show);
                    et_re_newpawd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isShowPassword3 = false;
                    re_password.setBackgroundResource(R.mipmap.login_no_show);
                    et_re_newpawd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_re_newpawd.setSelection(et_re_newpawd.getText().length());
                break;
        }
    }


    /**
     * 改变登录密码
     */
    private void changeLoginPassword() {
        // Runs on a new thread because execute() blocks until each response arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response;
                String errorMessage;
                // The token may be null if it was never stored; the same value goes into both
                // request URLs.
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                String url = ScaleOkHttpUtils.verifyOldLoginPassword(getContext(),
                    ScaleUtil.getMd5Password(et_oldpawd.getText().toString()), loginToken);
                try {
                    response = OkHttpUtils.get().url(url).build().execute();
                    // Default error text; later steps overwrite it, and it stays in place when a
                    // successful response has an empty body.
                    errorMessage = "服务器异常，请稍后重试";
                    if (response != null && response.isSuccessful()) {
                        String jsonData = response.body().string();
                        if (!ScaleUtil.isStringEmpty(jsonData)) {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // A codeId of 1 means the old password was accepted; any other value
                            // reports the server's message field.
                            if (jsonObject.getInt("codeId") == 1) {
                                // Spaces in dataObject are turned into "+" before the text is
                                // decrypted with the server public key; the result becomes the
                                // extra argument of the change request.
                                String firstData = jsonObject.getString("dataObject").replace(" ", "+");
                                String pubKey = ScaleOkHttpConstants.SERVER_PUBLIC_KEY;
                                String secondData = RsaUtils.decryptByPublicKeyForSpilt(firstData, pubKey);

                                //验证成功后修改新密码
                                String loginFirstToken = loginToken;
                                String newPassword = ScaleUtil.getMd5Password(et_newpawd.getText().toString());
                                String urlSecond = ScaleOkHttpUtils.changeLoginPassword(getContext(),
                                    newPassword, loginFirstToken, secondData);

                                // Second request, sent only after verification succeeds; its
                                // codeId of 1 means the change took effect.
                                Response responseSecond = OkHttpUtils.get().url(urlSecond).build().execute();
                                if (responseSecond != null && responseSecond.isSuccessful()) {
                                    //根据返回值判断密码是否修改成功
                                    String jsonDataSecond = responseSecond.body().string();
                                    if (!ScaleUtil.isStringEmpty(jsonDataSecond)) {
                                        jsonObject = new JSONObject(jsonDataSecond);
                                        if (jsonObject.getInt("codeId") == 1) {
                                            // Stores the new password value under usepassword,
                                            // then returns so the failure message below is not
                                            // sent.
                                            SPHelper.put(getContext(), "usepassword", ScaleUtil.getMd5Password(et_newpawd.getText().toString()));
                                            mHandler.sendEmptyMessage(MSG_CHANGE_PASS_SUCCEED);
                                            return;
                                        }
                                        errorMessage = jsonObject.getString("message");
                                    }
                                } else {
                                    // An unsuccessful HTTP status leaves an empty error text, so
                                    // the toast shows only its fixed prefix.
                                    errorMessage = "";
                                    if (responseSecond != null) responseSecond.close();
                                }
                            } else {
                                errorMessage = jsonObject.getString("message");
                            }
                        }
                    } else {
                        // Same handling for a failed or missing first response.
                        errorMessage = "";
                        if (response != null) response.close();
                    }
                } catch (Exception exception) {
                    // Any exception, including JSON or decryption errors, is reported with the
                    // timeout text.
                    errorMessage = "网络请求超时";
                    exception.printStackTrace();
                }
                // Every path that did not return reaches here and sends exactly one failure
                // message, with the text under the "error" key.
                Message msg = new Message();
                msg.what = MSG_CHANGE_PASS_FAIL;
                Bundle data = new Bundle();
                data.putString("error", errorMessage);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }).start();


    }

    /**
     * 修改员工登陆密码
     */
    private void changeEmployeeLoginPassword() {
        // Reads the cached employee info for its gender and id; this path uses the callback API,
        // so no thread is created here.
        EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
        String employeeLoginToken = (String) SPHelper.get(getContext(), "loginToken", null);

        // Builds the JSON body with the old and new passwords passed through getMd5Password, and
        // null in the other optional positions.
        String jsonString = ScaleOkHttpUtils.updateEmployeeInfo(getContext(), employeeLoginToken, null,
            ScaleUtil.getMd5Password(et_oldpawd.getText().toString()),
            ScaleUtil.getMd5Password(et_newpawd.getText().toString()), null, null,
            employeeInfo.getGender(), employeeInfo.getEmployeeId());

        // The endpoint is SERVER_IP followed by shopService/changeEmployeePassword, and the body
        // goes in a single form parameter named "json".
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService" + "/" + "changeEmployeePassword";

        OkHttpUtils
            .post()
            .url(url)
            .addParams("json", jsonString)
            .build()
            .execute(new StringCallback() {
                // A connection failure only hides loading and shows a toast; the screen stays open
                // so the user can retry.
                @Override
                public void onError(Call call, Exception e, int id) {
                    hideLoading();
                    ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");

                }

                @Override
                public void onResponse(String response, int id) {
                    // Hides loading first so every outcome below clears the loading state.
                    hideLoading();
                    if (!ScaleUtil.isStringEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Success mirrors the boss path: toast, store usepassword, then finish
                            // with a fade.
                            if (jsonObject.getInt("codeId") == 1) {
                                ToastUtils.showTextToast("修改密码成功");
                                SPHelper.put(getContext(), "usepassword", ScaleUtil.getMd5Password(et_newpawd.getText().toString()));
                                finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            } else {
                                ToastUtils.showTextToast("修改密码失败：" + jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showTextToast("服务器异常，请稍后重试");
                        }
                    }else {
                        // An empty body also gets the generic server error text.
                        ToastUtils.showTextToast("服务器异常，请稍后重试");
                    }
                }
            });
    }

    @Override
    protected int getLayoutId() {
        // Layout inflated by BaseActivity for this screen.
        return R.layout.activity_change_password;
    }

    @Override
    protected void doDestroy() {
    }

    /**
     * 修改密码失败回调
     */
    private void toChanagePasswordFial(Bundle data) {
        // Called by the handler for MSG_CHANGE_PASS_FAIL; the error text from the bundle is
        // prefixed with the failure label.
        hideLoading();
        if (data != null) {
            String errorMessage = data.getString("error");
            ToastUtils.showTextToast("修改密码失败：" + errorMessage);
        }
    }

    /**
     * 修改密码成功回调
     */
    private void toChanagePasswordSucceed() {
        // Called by the handler for MSG_CHANGE_PASS_SUCCEED; the new password was already stored
        // by the worker thread before the message was sent.
        hideLoading();
        ToastUtils.showTextToast("修改密码成功");
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Routes worker-thread results to the activity returned by getSolid, and drops a message when
     * getSolid returns null.
     */
    static class PasswordChangeHandler extends BaseHandler<PasswordChangeActivity> {

        /**
         * Constructed only in init with the owning activity.
         */
        private PasswordChangeHandler(PasswordChangeActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            PasswordChangeActivity activity = getSolid();
            if (activity == null)
                return;

            switch (msg.what) {
                case MSG_CHANGE_PASS_SUCCEED:
                    activity.toChanagePasswordSucceed();
                    break;

                case MSG_CHANGE_PASS_FAIL:
                    // Passes the message bundle so the failure callback can read the "error" key.
                    activity.toChanagePasswordFial(msg.getData());
                    break;
            }
        }
    }

}
