/*
 * Shows one employee's details and lets the shop owner edit the employee, reset their login
 * password, or share their login details through the system share sheet. The caller builds the
 * launch intent with getLaunchIntent, and init reads the EmployeeInfo back out of it. showView
 * fills the views on every onResume. A successful reset stores the new password in resetPassword
 * and sets isReset, so the next share message includes that password.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.AndroidShare;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.RoundImageView;
import com.android.bt.scale.widget.popwindow.AddShopSharePopupWindow;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 员工详情页
 */
public class MyWorkDetailActivity extends BaseActivity implements View.OnClickListener,
        AddShopSharePopupWindow.ICancelListener {

    private TextView tv_account, tv_nickname;
    private RoundImageView img_touxiang;
    private ImageView img_gender;
    private Button btn_restet;
    private EmployeeInfo employeeInfo;
    private AndroidShare mAndroidShare;
    /**
     * Set only by a successful reset and cleared by the next share, so the new password appears in
     * at most one shared message.
     */
    private boolean isReset;
    private String resetPassword;//重置后的新密码

    /**
     * Stores the EmployeeInfo as a Serializable under the key "info", the same key init reads
     * back.
     */
    public static Intent getLaunchIntent(Context context, EmployeeInfo info) {
        Intent i = new Intent(context, MyWorkDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        i.putExtras(bundle);
        return i;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shopworkerdetail;
    }

    /**
     * initView runs first so the views exist before onResume calls showView; if the intent has no
     * extras, employeeInfo stays null and showView leaves the views unfilled.
     */
    @Override
    protected void init() {
        initView();
        mAndroidShare = new AndroidShare(this);
        //获取传入的员工信息
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            employeeInfo = (EmployeeInfo) bundle.getSerializable("info");
        }
    }

    @Override
    public void onCancel() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Refilling the views on every resume, not just once in init, shows the current EmployeeInfo
     * each time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showView();
    }

    private void showView() {
        if (employeeInfo != null) {
            tv_nickname.setText(employeeInfo.getNickname());
            tv_account.setText(employeeInfo.getUsername());
            //加载员工头像
            if (!ScaleUtil.isStringEmpty(employeeInfo.getAvatar())) {
                // The URL is IMAGE_PATH + sellerId + "/" + avatar; for example, sellerId 12 and
                // avatar "a.png" give IMAGE_PATH + "12/a.png", with def_user as the fallback
                // image.
                PicassoImageViewUtil.showNetImage(this, ScaleOkHttpConstants.IMAGE_PATH +employeeInfo.getSellerId()+"/"+ employeeInfo.getAvatar(), img_touxiang, R.mipmap.def_user);
            }
            // Gender 0, or any value other than 1 and 2, leaves the layout's default icon in
            // place; 1 shows the boy icon and 2 shows the girl icon.
            switch (employeeInfo.getGender()) {
                case 0:
                    break;
                case 1:
                    img_gender.setBackground(getResources().getDrawable(R.mipmap.shop_boy));
                    break;
                case 2:
                    img_gender.setBackground(getResources().getDrawable(R.mipmap.shop_girl));
                    break;
            }
        }
    }

    private void initView() {
        btn_restet = (Button) findViewById(R.id.btn_restet);
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        TextView btn_change = (TextView) findViewById(R.id.btn_change);
        Button btn_enter = (Button) findViewById(R.id.btn_enter);
        img_touxiang = (RoundImageView) findViewById(R.id.img_touxiang);
        img_gender = (ImageView) findViewById(R.id.img_gender);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_account = (TextView) findViewById(R.id.tv_account);

        btn_back.setOnClickListener(this);
        btn_change.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        btn_restet.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_change:
                //修改
                startActivity(MyWorkerModifyActivity.getLaunchIntent(this, employeeInfo));
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_enter:
                //分享登录信息
                String msg;
                // Uses the text from the account view rather than employeeInfo; after a reset, the
                // first share includes the new password and later shares fall back to the reminder
                // text.
                if (isReset) {
                    isReset = false;
                    msg = "[小秤匠]员工登录账号：" + tv_account.getText().toString() + "，密码已经重置为" + resetPassword + "。";
                } else {
                    msg = "[小秤匠]员工登录账号：" + tv_account.getText().toString() + "，如忘记密码请通知店主重置密码。";
                }
                mAndroidShare.systemShareText(msg, "登录信息");
                break;
            case R.id.btn_restet:
                //重置密码
                showLoading();
                doResetEmployeeLoginPassword();

                break;
        }
    }

    /**
     * 重置密码
     */
    private void doResetEmployeeLoginPassword() {
        // The login token comes from shared preferences under "loginToken" and is null if it was
        // never saved.
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/changeEmployeePassword";
        // The new password is generated on the device and only its MD5 is sent; the plain value is
        // kept in a final local so the callback can show and store it.
        final String password = ScaleOkHttpUtils.newEmployeePassword();
        // 格式化json
        String json = ScaleOkHttpUtils.updateEmployeeInfo(MyWorkDetailActivity.this, token, null, null,
                ScaleUtil.getMd5Password(password), null, null, employeeInfo.getGender(), employeeInfo.getEmployeeId());
        // The payload carries the new password (without an old one, which makes it a reset), the
        // gender and employee id. It is posted as the single form field "json".
        OkHttpUtils.post().url(url).addParams("json", json).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                // An empty body gets the same server-error toast as a body that fails to parse as
                // JSON.
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(response);
                        int codeId = responseJsonObject.getInt("codeId");
                        // Only codeId 1 counts as success; any other code shows the server's
                        // "message", and a missing "message" field throws JSONException, which the
                        // catch below handles.
                        if (codeId == 1) {
                            ToastUtils.showTextToast("密码重置成功！新密码：" + password);
                            btn_restet.setText("密码已经重置");
                            // Storing the password here is what lets the share button include it.
                            resetPassword = password;
                            isReset = true;
                        } else {
                            String message = responseJsonObject.getString("message");
                            ToastUtils.showTextToast("密码重置失败！"+message);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 combined with result code 0 closes this screen, using the same fade
        // transition as the back button.
        if (requestCode == 3 && resultCode == 0) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void doDestroy() {
    }
}
