/*
 * Screen for adding a shop employee. It collects a name, a login account and a gender, checks them
 * on the device, then posts them to the server's addEmployee endpoint with a password generated
 * locally. The two confirm controls run the same checks and the same request, and differ only in
 * the isShow flag. With isShow set, a successful add shares the login details; without it, the
 * screen returns result 2 and closes. A cancel from the share popup, or a cancelled result for
 * request code 3, also closes the screen with result 2.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.AndroidShare;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.popwindow.AddShopSharePopupWindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 员工 新增
 */
public class MyWorkerAddActivity extends BaseActivity implements View.OnClickListener, AddShopSharePopupWindow.ICancelListener {

    private Button btn_sure;
    private AndroidShare mAndroidShare;
    private EditText et_nickname, et_accounts;
    private CheckBox ckbox_girl, ckbox_boy;

    /**
     * view1 and view2 are hidden while the soft keyboard seems to be open and shown again when it
     * closes, as decided by the layout listener in initView.
     */
    private LinearLayout ll_root;
    private View view1, view2;

    /**
     * Builds a plain intent with no extras, because the form starts empty and needs nothing from
     * the caller.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, MyWorkerAddActivity.class);
        return intent;
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected void init() {
        initView();
        mAndroidShare = new AndroidShare(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shopworkeradd;
    }

    private void initView() {
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        LinearLayout btn_finish = (LinearLayout) findViewById(R.id.btn_back);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        et_accounts = (EditText) findViewById(R.id.et_accounts);
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        btn_finish.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        ckbox_girl = (CheckBox) findViewById(R.id.ckbox_girl);
        ckbox_boy = (CheckBox) findViewById(R.id.ckbox_boy);
        // The boy box starts checked so that a gender is always selected, and the two change
        // listeners below keep exactly one box of the pair checked.
        ckbox_boy.setChecked(true);
        // Unchecking boy checks girl, and the reverse. The nested callback this triggers sets the
        // first box to the state it already has, so CompoundButton does not fire again and the
        // chain stops after one round.
        ckbox_boy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ckbox_girl.setChecked(false);
                } else {
                    ckbox_girl.setChecked(true);
                }
            }
        });
        ckbox_girl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ckbox_boy.setChecked(false);
                } else {
                    ckbox_boy.setChecked(true);
                }
            }
        });

        // Runs after each layout pass. The window is taken to have a keyboard when the visible
        // frame ends more than 150 short of the screen height. For example, a screen height of
        // 1920 with r.bottom at 1100 gives 820, which hides view1 and view2, while r.bottom at
        // 1920 gives 0 and shows them.
        ll_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ll_root.getWindowVisibleDisplayFrame(r);
                int screenHeight = ScaleUtil.getScreenHeight(getContext());
                int heightDifference = screenHeight - (r.bottom);
                if (heightDifference > 150) {
                    //键盘
                    view1.setVisibility(View.GONE);
                    view2.setVisibility(View.GONE);
                } else {
                    view1.setVisibility(View.VISIBLE);
                    view2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_sure:
                // Checks run in order and stop at the first failure with a toast: network (type 0
                // counts as none), non-empty name, name pattern, non-empty account, then account
                // pattern. Only when all of them pass are the keyboard closed, the loading
                // indicator shown and the request sent with isShow true.
                if (ScaleUtil.getNetWorkType(this) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                } else if (TextUtils.isEmpty(et_nickname.getText())) {
                    ToastUtils.showTextToast("请输入员工姓名");
                } else if (!PatternUtil.isValidScaleName(et_nickname.getText().toString())) {
                    ToastUtils.showTextToast("用户名由数字、字母、中文、下划线组成");
                } else if (TextUtils.isEmpty(et_accounts.getText())) {
                    ToastUtils.showTextToast("请输入登录账号");
                } else if (!PatternUtil.isValidUserName(et_accounts.getText().toString())) {
                    ToastUtils.showTextToast("登录账号由4-12位数字和字母组成");
                } else {
                    IMEUtil.closeIME(v, this);
                    showLoading();
                    doCreatNewEmployee(true);
                }
                break;
            case R.id.tv_save:
                // Runs the same checks as btn_sure, but isShow false makes a successful add set
                // result 2 and close instead of sharing.
                if (ScaleUtil.getNetWorkType(this) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                } else if (TextUtils.isEmpty(et_nickname.getText())) {
                    ToastUtils.showTextToast("请输入员工姓名");
                } else if (!PatternUtil.isValidScaleName(et_nickname.getText().toString())) {
                    ToastUtils.showTextToast("用户名由数字、字母、中文、下划线组成");
                } else if (TextUtils.isEmpty(et_accounts.getText())) {
                    ToastUtils.showTextToast("请输入登录账号");
                } else if (!PatternUtil.isValidUserName(et_accounts.getText().toString())) {
                    ToastUtils.showTextToast("登录账号由4-12位数字和字母组成");
                } else {
                    IMEUtil.closeIME(v, this);
                    showLoading();
                    doCreatNewEmployee(false);
                }
                break;
        }
    }

    /**
     * Posts the new employee as a single form parameter named json. ScaleOkHttpUtils.addEmployee
     * builds it from the stored token, the trimmed account and name, the gender code and a fresh
     * password. The loading indicator shown by onClick is hidden in both callbacks.
     */
    private void doCreatNewEmployee(final boolean isShow) {
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/addEmployee";
        String accounts = et_accounts.getText().toString().trim();
        String nickname = et_nickname.getText().toString().trim();
        // The gender code is 1 when the boy box is checked and 2 otherwise, so the initial 0 is
        // always overwritten.
        int gender = 0;
        if (ckbox_boy.isChecked()) {
            gender = 1;
        } else {
            gender = 2;
        }
        // The token is null when nothing was saved under loginToken, and it is passed on as it is.
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        // Declared final so the response callback can show this same password in the toast and in
        // the share text. The code creates it before the request and does not read it back from
        // the response.
        final String password = ScaleOkHttpUtils.newEmployeePassword();
        String json = ScaleOkHttpUtils.addEmployee(getContext(), token, accounts, nickname, gender, password);

        OkHttpUtils.post().url(url).addParams("json", json).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                // An empty response, a body that is not valid JSON and a body without codeId all
                // end in the same server error toast.
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int codeId = obj.getInt("codeId");
                        // codeId 1 means success, and any other value shows the server's message
                        // field. If message is missing, getString throws and the catch below shows
                        // the generic toast instead.
                        if (codeId == 1) {
                            ToastUtils.showTextToast("添加新员工成功！初始密码：" + password);
                            // With isShow the screen stays open after sharing. The account in the
                            // share text is read from the field again at response time, not taken
                            // from the trimmed value that was sent.
                            if (isShow) {
                                mAndroidShare.systemShareText("[小秤匠]员工账号已经开通，账号：" + et_accounts.getText().toString() + " 初始密码：" + password + "；登录后[小秤匠]APP后可在APP中修改登录密码；如忘记密码请通知店主重置", "登录信息");
                            } else {
                                // Result code 2 is what this screen returns after an add, and
                                // onCancel and onActivityResult return the same code.
                                setResult(2);
                                finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        } else {
                            ToastUtils.showTextToast("添加新员工失败！" + obj.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showTextToast("服务器异常，请稍后重试");
                    }
                } else {
                    ToastUtils.showTextToast("服务器异常，请稍后重试");

                }
            }
        });


    }

    /**
     * Called through AddShopSharePopupWindow's cancel listener. It closes with result 2, the same
     * as a save without sharing.
     */
    @Override
    public void onCancel() {
        setResult(2);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 answered with 0 (RESULT_CANCELED) also closes the screen with result 2.
        if (requestCode == 3 && resultCode == 0) {
            setResult(2);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
