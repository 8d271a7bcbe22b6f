/*
 * Screen for editing an employee passed in through the launch intent. init reads the EmployeeInfo
 * from the extras, and onResume copies it into the form. The confirm controls then validate the
 * form and post the name, account and gender to the server's updateEmployee endpoint, keyed by the
 * employee's id. After a success the code updates both the employee list cached through SPHelper
 * and the in-memory employeeInfo. It then either closes or, when isShow is set, shares the account
 * details and stays open.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.AndroidShare;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.RoundImageView;
import com.android.bt.scale.widget.popwindow.AddShopSharePopupWindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 员工 修改
 */
public class MyWorkerModifyActivity extends BaseActivity implements View.OnClickListener, AddShopSharePopupWindow.ICancelListener {

    /**
     * Set in init from the info extra. It stays null when the intent carried no extras, and then
     * showView leaves the form untouched.
     */
    private EmployeeInfo employeeInfo;
    private AndroidShare mAndroidShare;

    private EditText et_nickname;
    private TextView et_accounts;
    private CheckBox ckbox_girl, ckbox_boy;

    private RoundImageView img_touxiang;

    private LinearLayout ll_root;
    private View view1, view2;

    /**
     * Stores the employee under the key info, which init reads back with getSerializable.
     */
    public static Intent getLaunchIntent(Context context, EmployeeInfo employeeInfo) {
        Intent intent = new Intent(context, MyWorkerModifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", employeeInfo);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected void init() {
        initView();
        mAndroidShare = new AndroidShare(this);
        // initView runs first so that the views exist. The employee is read afterwards and only
        // displayed by showView.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            employeeInfo = (EmployeeInfo) bundle.getSerializable("info");
        }

    }

    /**
     * Fields are refilled from employeeInfo on every resume. Edits that were not saved are
     * replaced, and employeeInfo itself is updated after a successful save.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_workeredit;
    }


    /**
     * A cancel from the popup closes the screen without setting a result, unlike the add screen,
     * which returns 2.
     */
    @Override
    public void onCancel() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Copies employeeInfo into the form: the name with the cursor moved to its end, the account,
     * the avatar and the gender. The avatar URL is IMAGE_PATH + sellerId + "/" + avatar, and it is
     * loaded only when avatar is non-empty, with R.mipmap.def_user passed as the default image.
     * Gender 1 checks boy, 2 checks girl, and 0 or any other value leaves the boxes as they are.
     */
    private void showView() {
        if (employeeInfo != null) {
            et_nickname.setText(employeeInfo.getNickname());
            et_nickname.setSelection(et_nickname.getText().length());
            et_accounts.setText(employeeInfo.getUsername());
            if (!ScaleUtil.isStringEmpty(employeeInfo.getAvatar())) {
                PicassoImageViewUtil.showNetImage(this, ScaleOkHttpConstants.IMAGE_PATH + employeeInfo.getSellerId() + "/" + employeeInfo.getAvatar(), img_touxiang, R.mipmap.def_user);
            }
            switch (employeeInfo.getGender()) {
                case 1:
                    ckbox_girl.setChecked(false);
                    ckbox_boy.setChecked(true);
                    break;
                case 2:
                    ckbox_girl.setChecked(true);
                    ckbox_boy.setChecked(false);
                    break;
                case 0:
                    break;
            }
        }
    }

    private void initView() {
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        img_touxiang = (RoundImageView) findViewById(R.id.img_touxiang);
        LinearLayout btn_finish = (LinearLayout) findViewById(R.id.btn_back);
        Button btn_sure = (Button) findViewById(R.id.btn_sure);
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        et_accounts = (TextView) findViewById(R.id.et_accounts);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);

        ckbox_girl = (CheckBox) findViewById(R.id.ckbox_girl);
        ckbox_boy = (CheckBox) findViewById(R.id.ckbox_boy);

        tv_save.setOnClickListener(this);
        btn_finish.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        // The checkboxes use click listeners here rather than change listeners, so the setChecked
        // calls in showView and onClick do not run the toggle logic again.
        ckbox_boy.setOnClickListener(this);
        ckbox_girl.setOnClickListener(this);

        // Hides view1 and view2 when the bottom of the visible frame is more than 150 short of the
        // screen height, which is taken to mean the keyboard is open. For example, 1920 minus 1000
        // gives 920, so both views are hidden.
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
            // By the time onClick runs, the clicked box has already toggled, so setting the other
            // box to the opposite state leaves exactly one of them checked.
            case R.id.ckbox_boy:
                if (ckbox_boy.isChecked())
                    ckbox_girl.setChecked(false);
                else
                    ckbox_girl.setChecked(true);
                break;
            case R.id.ckbox_girl:
                if (ckbox_girl.isChecked())
                    ckbox_boy.setChecked(false);
                else
                    ckbox_boy.setChecked(true);
                break;
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Validation stops at the first failing check with a toast, and the account check is
            // applied to the username that showView placed in et_accounts. When every check
            // passes, the request is sent with isShow true, so a success shares the details and
            // keeps the screen open.
            case R.id.btn_sure:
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
                    doSaveEmployeeInfo(v, true);
                }
                break;
            // Runs the same checks as btn_sure, but isShow false closes the screen after a
            // successful save.
            case R.id.tv_save:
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
                    doSaveEmployeeInfo(v, false);
                }
                break;
        }
    }

    /**
     * Sends the update as a single json form parameter. Password, avatar and one more argument are
     * passed as null, and the record is identified by employeeInfo's employeeId. Gender is 1 when
     * boy is checked and 2 otherwise.
     */
    private void doSaveEmployeeInfo(final View v, final boolean isShow) {
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateEmployee";
        final String accounts = et_accounts.getText().toString().trim();
        String password = null;
        String avatar = null;
        final String name = et_nickname.getText().toString().trim();
        final int gender = ckbox_boy.isChecked() ? 1 : 2;

        // The token is null when nothing was saved under loginToken.
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        String json = ScaleOkHttpUtils.updateEmployeeInfo(this, token, accounts, password, avatar, name,
                null, gender, employeeInfo.getEmployeeId());
        OkHttpUtils.post().url(url).addParams("json", json).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                // An empty body, a body that is not JSON and any codeId other than 1 all show the
                // same failure toast, and no server message is shown.
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int codeId = obj.getInt("codeId");
                        if (codeId == 1) {
                            // On success the cached employeeList is patched in place. The first
                            // entry with the same employeeId gets the new name, account and
                            // gender, and the whole list is saved back. If no entry matches, the
                            // list is saved unchanged.
                            List<EmployeeInfo> employeeInfos = (List<EmployeeInfo>) SPHelper.getObject(getContext(), "employeeList");
                            for (EmployeeInfo bean : employeeInfos) {
                                if (bean.getEmployeeId() == employeeInfo.getEmployeeId()) {
                                    bean.setNickname(name);
                                    bean.setUsername(accounts);
                                    bean.setGender(gender);
                                    break;
                                }
                            }
                            SPHelper.saveObject(getContext(), employeeInfos, "employeeList");
                            // Keeping employeeInfo in step matters when isShow keeps the screen
                            // open. Returning from the share then resumes the activity, and the
                            // form shows the saved values.
                            employeeInfo.setNickname(name);
                            employeeInfo.setUsername(accounts);
                            employeeInfo.setGender(gender);
                            if (!isShow) {
                                finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            } else {
                                // The share text uses the account read from the field at response
                                // time.
                                mAndroidShare.systemShareText("您的[小秤匠]员工账号信息已经被修改，登录账号：" + et_accounts.getText().toString() + "，如忘记密码请通知店主重置密码。", "登录信息");
                            }
                        } else {
                            ToastUtils.showTextToast("更新员工信息失败！请重试");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showTextToast("更新员工信息失败！请重试");
                    }
                } else {
                    ToastUtils.showTextToast("更新员工信息失败！请重试");
                }

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 3 with code 0 (RESULT_CANCELED) closes the screen without
        // setting a result.
        if (requestCode == 3 && resultCode == 0) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
