/*
 * Handles sign-in for two kinds of account: a shop owner who signs in with a mobile number and a
 * password, and an employee who signs in with an account name, a password and the owner's mobile
 * number. onCreate builds the views and starts in owner mode. When launched with the isClear
 * extra, it also has LoginHandler close the tracked activities a second later. It then shows the
 * privacy dialog if it has not yet been accepted. Text watchers enable the login button, and
 * onClick checks the network, the agreement box and the phone format before calling one of the two
 * login overloads. Each overload sends a GET request, decrypts the returned dataObject with the
 * server public key, stores the session through SPHelper and opens MainActivity; the shared
 * isBossLogin flag picks the mode throughout.
 */
package com.android.bt.scale.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.bt.rc.R;
import com.android.bt.rc.application.ScaleApplication;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.ActivityManager;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.RsaUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SpeechUtils;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.my.PrivacyPolicyActivity;
import com.android.bt.scale.widget.LoadingDialog;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.StatusBarUtils;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bottom view that doShowIM hides while the soft keyboard is open and shows again when the
     * keyboard closes.
     */
    private View view;

    private LinearLayout ll_root;
    private EditText et_username;
    private EditText et_password;
    private EditText et_bossphone;
    private RelativeLayout rel_regist;
    private ImageView ib_password;
    private ImageView image1;
    private RelativeLayout lay_bossphone;

    private Button btn_login;

    private TextView change_login;

    /**
     * True while the password is shown as plain text; the lay_ib_password click flips it together
     * with the icon and the transformation method.
     */
    private boolean isShowPassword;

    /**
     * Dialog for codeId 10 in owner mode. It is built on first use and shown again on later calls,
     * so its listeners are attached only once.
     */
    private AlertDialog passChangeDialog;
    /**
     * Employee counterpart of passChangeDialog, built from a different layout.
     */
    private AlertDialog passChangeDialog1;

    /**
     * True in owner mode, false in employee mode. The text watchers, onClick and the two change
     * methods all read it, and only the change methods and onCreate set it.
     */
    private boolean isBossLogin;

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast instead of exiting.
     */
    private long exitTime = 0;

    private LoadingDialog loadingDialog;


    /**
     * Message code LoginHandler reacts to; any other code is ignored.
     */
    private static final int MSG_CLEAR = 1001;

    /**
     * Agreement checkbox. Its state is copied to ScaleApplication.isChecked on click and restored
     * from it at the end of initView.
     */
    private CheckBox cbox_deal;

    private RelativeLayout tv_xieyi;

    /**
     * Privacy dialog, built lazily by showPrivacyDialog.
     */
    private AlertDialog privacyDialog;
    /**
     * Handler built on BaseHandler. It reaches the activity through getSolid and does nothing when
     * getSolid returns null.
     */
    static class LoginHandler extends BaseHandler<LoginActivity> {

        private LoginHandler(LoginActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CLEAR:
                    activity.doclear();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reached only through MSG_CLEAR. It asks ActivityManager to finish all the activities it
     * tracks.
     */
    private void doclear() {
        ActivityManager.getAppManager().finishAllActivity();
    }

    /**
     * isLogout is stored under the "isClear" extra. When true, onCreate schedules doclear one
     * second after this screen is created.
     */
    public static Intent getLaunchIntent(Context context, boolean isLogout) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("isClear", isLogout);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarUtils.compat(this, R.color.status_bar);
        loadingDialog = new LoadingDialog(this);
        initView();
        // Starts in owner mode. The watchers added in initView read this flag only when text
        // changes, so setting it after initView is early enough.
        isBossLogin = true;
        LoginHandler handler = new LoginHandler(this);


        // A missing extra defaults to false, so a normal launch leaves the other activities open.
        if (getIntent().getBooleanExtra("isClear", false)) {
            handler.sendEmptyMessageDelayed(MSG_CLEAR, 1000L);
        }


        // Runs on every creation; the dialog itself decides from the stored flag whether to
        // appear.
        showPrivacyDialog();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, super is skipped and exit() alone handles the press. The returned
        // false does not trigger the default back behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * 退出应用程序的方法
     */
    public void exit() {
        // Double press within two seconds. Example: with exitTime 0, a press at 10000 ms gives
        // 10000 > 2000, so the toast shows and exitTime becomes 10000. A press at 11500 gives 1500
        // and the app exits. A press at 12500 instead gives 2500, so the toast shows again and the
        // window restarts.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showTextToast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            // The speech instance is shut down before appExit, and only when one exists.
            if (SpeechUtils.getInstance() != null) {
                SpeechUtils.getInstance().shutdown();
            }
            ActivityManager.getAppManager().appExit();
        }
    }

    public void showLoading() {
        loadingDialog.show();
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    /**
     * Looks up the views, sends every click to onClick in this class, wires the three text
     * watchers, registers the keyboard listener and restores the checkbox. It must run after
     * setContentView so that findViewById finds the layout's views.
     */
    private void initView() {
        rel_regist = findViewById(R.id.rel_regist);
        ll_root = findViewById(R.id.ll_root);
        TextView tv_passowrd_forget = findViewById(R.id.tv_passowrd_forget);
        TextView tv_register = findViewById(R.id.tv_register);

        view = findViewById(R.id.view);

        et_username = findViewById(R.id.et_username);
        image1 = findViewById(R.id.image1);
        et_password = findViewById(R.id.et_password);
        et_bossphone = findViewById(R.id.et_bossphone);
        lay_bossphone = findViewById(R.id.lay_bossphone);
        LinearLayout lay_ib_password = findViewById(R.id.lay_ib_password);
        ib_password = findViewById(R.id.ib_password);

        btn_login = findViewById(R.id.btn_login);
        change_login = findViewById(R.id.change_login);

        cbox_deal = findViewById(R.id.cbox_deal);
        tv_xieyi = findViewById(R.id.tv_xieyi);

        cbox_deal.setOnClickListener(this);
        tv_xieyi.setOnClickListener(this);

        change_login.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        tv_passowrd_forget.setOnClickListener(this);
        tv_register.setOnClickListener(this);

        lay_ib_password.setOnClickListener(this);

        // Starts disabled; only the watchers below turn it on, once the fields required by the
        // current mode hold text.
        btn_login.setEnabled(false);


        et_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // In owner mode, username and password are needed; in employee mode, the owner
                // phone is needed too. Example: in owner mode with password "abc", typing "1" here
                // enables the button. Emptying this field disables it whatever the other fields
                // hold.
                if (s.length() > 0) {
                    if (isBossLogin) {
                        if (et_password.getText().length() > 0) {
                            btn_login.setEnabled(true);
                        }
                    } else {
                        if (et_password.getText().length() > 0 && et_bossphone.getText().length() > 0) {
                            btn_login.setEnabled(true);
                        }
                    }

                } else {
                    btn_login.setEnabled(false);
                }

            }
        });

        et_password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Mirror of the username watcher: it enables only when the other required fields
                // are filled and disables as soon as the password is emptied.
                if (s.length() > 0) {
                    if (isBossLogin) {
                        if (et_username.getText().length() > 0) {
                            btn_login.setEnabled(true);
                        }
                    } else {
                        if (et_username.getText().length() > 0 && et_bossphone.getText().length() > 0) {
                            btn_login.setEnabled(true);
                        }
                    }
                } else {
                    btn_login.setEnabled(false);
                }

            }
        });


        et_bossphone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the other two fields without looking at the mode. The owner phone row is
                // visible only in employee mode.
                if (s.length() > 0) {
                    if (et_password.getText().length() > 0 && et_username.getText().length() > 0) {
                        btn_login.setEnabled(true);
                    }
                } else {
                    btn_login.setEnabled(false);
                }

            }
        });
        doShowIM();

        cbox_deal.setChecked(ScaleApplication.isChecked);
    }

    /**
     * Treats a gap of more than 150 between the screen height and the bottom of the visible window
     * frame as an open keyboard. Example: a screen height of 1920 with r.bottom 1100 gives 820, so
     * the view is hidden; with r.bottom 1920 the gap is 0 and the view is shown.
     */
    private void doShowIM() {
        ll_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ll_root.getWindowVisibleDisplayFrame(r);
                int screenHeight = ScaleUtil.getScreenHeight(LoginActivity.this);
                int keyboardHeight = screenHeight - r.bottom;
                // 软键盘弹出时隐藏底部视图
                if (keyboardHeight > 150) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        String username;
        String password;
        String bossPhone;
        switch (v.getId()) {
            case R.id.btn_login:
                // A network type of 0 stops the login with a toast asking the user to connect
                // first, before any input is checked.
                if (ScaleUtil.getNetWorkType(this) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                    return;
                }
                // Login is refused until the privacy agreement box is ticked.
                if (!cbox_deal.isChecked()) {
                    ToastUtils.showTextToast("请先勾选同意隐私协议");
                    return;
                }
                // Closes the keyboard before validation, so the toasts and the loading dialog are
                // not covered.
                IMEUtil.closeIME(v, this);
                username = et_username.getText().toString();
                password = et_password.getText().toString();
                bossPhone = et_bossphone.getText().toString();

                // Owner mode requires the account field to be a mobile number. Employee mode
                // checks only the owner phone, since the employee account is free text
                // (TYPE_CLASS_TEXT).
                if (isBossLogin) {
                    if (!PatternUtil.isMobilePhone(username.trim())) {
                        ToastUtils.showTextToast("请输入正确的手机号码");
                        return;
                    }
                } else {
                    if (!PatternUtil.isMobilePhone(bossPhone.trim())) {
                        ToastUtils.showTextToast("请输入正确的店主手机号码");
                        return;
                    }
                }
                // The loading dialog opens before the request; both callbacks of each login
                // overload hide it.
                showLoading();
                if (isBossLogin) {
                    // The password goes through ScaleUtil.getMd5Password before it is sent. That
                    // value, not the typed text, is later stored under "usepassword".
                    login(username, ScaleUtil.getMd5Password(password));
                } else {
                    // Argument order is owner phone, account, password, which matches the
                    // three-argument overload.
                    login(bossPhone, username, ScaleUtil.getMd5Password(password));
                }

                break;

            case R.id.tv_passowrd_forget:
                startActivity(FindPasswordActivity.getLaunchIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            case R.id.tv_register:
                startActivity(RegisterActivity.getLaunchIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            case R.id.lay_ib_password:
                // HideReturnsTransformationMethod shows the characters in plain text, and
                // PasswordTransformationMethod masks them again.
                if (!isShowPassword) {
                    isShowPassword = true;
                    ib_password.setBackgroundResource(R.mipmap.login_show);
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    isShowPassword = false;
                    ib_password.setBackgroundResource(R.mipmap.login_no_show);
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method resets the cursor, so it is moved back to the
                // end of the text.
                et_password.setSelection(et_password.getText().toString().length());

                break;
            case R.id.change_login:
                // Toggles between the modes; each change method clears all three fields.
                if (isBossLogin) {
                    changeToEmployeeLogin();
                } else {
                    changeToBossLogin();
                }
                break;

            case R.id.cbox_deal:
                // Stores the tick application-wide, so a newly created LoginActivity restores it
                // in initView.
                ScaleApplication.isChecked = cbox_deal.isChecked();
                break;

            case R.id.tv_xieyi:
                startActivity(PrivacyPolicyActivity.getLaunchIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            default:
                break;
        }
    }

    /**
     * 切换成员工登陆模式
     */
    private void changeToEmployeeLogin() {


        // Switches to employee mode: free-text account input, owner phone row shown and
        // registration row hidden. Clearing the fields fires the watchers with empty text, which
        // disables the login button until the user types again.
        isBossLogin = false;
        change_login.setText("切换成店主登录");
        et_username.setInputType(InputType.TYPE_CLASS_TEXT);
        lay_bossphone.setVisibility(View.VISIBLE);
        rel_regist.setVisibility(View.GONE);
        image1.setBackgroundResource(R.mipmap.icon_worker);
        et_username.setHint("请输入员工登录账号");
        et_username.setText("");
        et_bossphone.setText("");
        et_password.setText("");
    }


    /**
     * 切换店主登陆模式
     */
    private void changeToBossLogin() {

        // Reverse of changeToEmployeeLogin: phone-type input, owner phone row hidden, registration
        // row shown and all fields cleared, which again disables the login button.
        isBossLogin = true;
        change_login.setText("切换成员工登录");
        et_username.setInputType(InputType.TYPE_CLASS_PHONE);
        lay_bossphone.setVisibility(View.GONE);
        rel_regist.setVisibility(View.VISIBLE);
        image1.setBackgroundResource(R.mipmap.login_phone);
        et_username.setHint("请输入手机号");
        et_username.setText("");
        et_bossphone.setText("");
        et_password.setText("");

    }


    /**
     * Owner login. ScaleOkHttpUtils.login builds the request URL from the account and the
     * transformed password, and OkHttpUtils sends it as GET. The StringCallback then parses the
     * JSON reply and either stores the session and opens MainActivity, shows a dialog or shows a
     * toast.
     */
    private void login(final String username, final String password) {
        String httpUrl = ScaleOkHttpUtils.login(this, username, password);
        OkHttpUtils
                .get()
                .url(httpUrl)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call arg0, Exception arg1, int arg2) {
                        // Connection failure: shows a toast and closes the loading dialog. No
                        // stored values change.
                        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                        hideLoading();

                    }

                    @Override
                    public void onResponse(String response, int arg1) {
                        // Hidden first, so every branch below, including the exception path,
                        // leaves the loading dialog closed.
                        hideLoading();
                        if (!ScaleUtil.isStringEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                // codeId 1 means success and 10 opens the password-change dialog;
                                // any other value shows a message. If codeId is missing, getInt
                                // throws into the catch, which leads to the server-error toast.
                                int codeId = object.getInt("codeId");
                                if (codeId == 1) {
                                    String dataObject = object.getString("dataObject");

                                    //将后台返回的数据解密
                                    String key = ScaleOkHttpConstants.SERVER_PUBLIC_KEY;
                                    // Spaces in dataObject are changed to '+' before RsaUtils
                                    // decrypts it with the server public key. The result must be a
                                    // JSON object with "token" and "key", or getString throws into
                                    // the catch.
                                    String content1 = RsaUtils.decryptByPublicKeyForSpilt(dataObject.replace(" ", "+"), key);

                                    JSONObject object2 = new JSONObject(content1);
                                    String token = object2.getString("token");
                                    String aeskey = object2.getString("key");

                                    // sellerId is optional in the decrypted data and is stored as
                                    // "loginID" only when present.
                                    if (object2.has("sellerId")) {
                                        SPHelper.put(LoginActivity.this, "loginID", object2.getInt("sellerId"));
                                    }

                                    // Token, key, account and the transformed password are saved
                                    // for later screens.
                                    SPHelper.put(LoginActivity.this, "loginToken", token);
                                    SPHelper.put(LoginActivity.this, "loginKey", aeskey);
                                    SPHelper.put(LoginActivity.this, "userName", username);
                                    SPHelper.put(LoginActivity.this, "usepassword", password);

                                    //修改login的状态
                                    SPHelper.put(LoginActivity.this, "isBossLogin", true);


                                    // Starts MainActivity only after all session values and the
                                    // isBossLogin flag are stored. finish removes the login screen
                                    // from the back stack.
                                    startActivity(MainActivity.getLaunchIntent(LoginActivity.this, false));
                                    LoginActivity.this.finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                } else if (codeId == 10) {
                                    // The loading dialog is already closed, so only the
                                    // non-cancelable dialog remains on screen.
                                    showPassChangeDialog();
                                } else {
                                    // A server message containing "不匹配" (does not match) is shown
                                    // as received; any other message becomes a generic failure
                                    // toast. A missing "message" field throws into the catch.
                                    if (object.getString("message").contains("不匹配")) {
                                        ToastUtils.showTextToast(object.getString("message"));
                                    } else {
                                        ToastUtils.showTextToast("登录失败，请稍后重试");
                                    }

                                }
                                // Every handled codeId returns here, so only an empty response or
                                // an exception while parsing or decrypting reaches the
                                // server-error toast.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached when the response is empty or any step in the try block threw.
                        ToastUtils.showTextToast("服务器异常，请稍后重试");
                    }
                });
    }

    /**
     * 员工登录
     *
     * @param bossphone
     * @param username
     * @param password
     */
    private void login(final String bossphone, final String username, final String password) {
        // Employee login. It follows the same flow as the owner overload, but builds the URL with
        // employeelogin and also stores the owner phone, with isBossLogin set to false.
        String httpUrl = ScaleOkHttpUtils.employeelogin(bossphone, username, password);
        OkHttpUtils
                .get()
                .url(httpUrl)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call arg0, Exception arg1, int arg2) {
                        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                        hideLoading();

                    }

                    @Override
                    public void onResponse(String response, int arg1) {
                        hideLoading();
                        if (!ScaleUtil.isStringEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int codeId = object.getInt("codeId");
                                if (codeId == 1) {
                                    String dataObject = object.getString("dataObject");
                                    //将后台返回的数据解密
                                    String key = ScaleOkHttpConstants.SERVER_PUBLIC_KEY;
                                    String content1 = RsaUtils.decryptByPublicKeyForSpilt(dataObject.replace(" ", "+"), key);

                                    JSONObject object2 = new JSONObject(content1);
                                    String token = object2.getString("token");
                                    String aeskey = object2.getString("key");

                                    if (object2.has("sellerId")) {
                                        SPHelper.put(LoginActivity.this, "loginID", object2.getInt("sellerId"));
                                    }

                                    SPHelper.put(LoginActivity.this, "loginToken", token);
                                    SPHelper.put(LoginActivity.this, "loginKey", aeskey);

                                    SPHelper.put(LoginActivity.this, "userName", username);
                                    SPHelper.put(LoginActivity.this, "usepassword", password);

                                    //修改login的状态
                                    SPHelper.put(LoginActivity.this, "isBossLogin", false);


                                    // Saves the owner phone in addition to the fields the owner
                                    // login stores.
                                    SPHelper.put(LoginActivity.this, "bossPhoneNo", bossphone);

                                    startActivity(MainActivity.getLaunchIntent(LoginActivity.this, false));
                                    LoginActivity.this.finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                } else if (codeId == 10) {
                                    // Shows the employee variant of the password-change dialog.
                                    showPassChangeDialogEmployee();
                                } else {
                                    String str = object.getString("message");
                                    if (str.contains("不匹配")) {
                                        ToastUtils.showTextToast(object.getString("message"));
                                    } else if (str.contains("店铺不存在")) {
                                        // A server message containing "店铺不存在" (shop does not
                                        // exist) is shown as an unknown owner phone number.
                                        ToastUtils.showTextToast("该店主手机号不存在");
                                    } else {
                                        ToastUtils.showTextToast("登录失败，请稍后重试");
                                    }


                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Same fallback as the owner login: an empty response or a parsing or
                        // decryption failure.
                        ToastUtils.showTextToast("服务器异常，请稍后重试");
                    }
                });
    }


    /**
     * Builds the dialog on first call and shows the same instance on later calls. show() comes
     * before window.setContentView, because AlertDialog installs its own layout when first shown
     * and would replace a layout set earlier. The dialog cannot be cancelled by touch or back;
     * only btn_back dismisses it.
     */
    private void showPassChangeDialog() {
        if (passChangeDialog == null) {
            passChangeDialog = new AlertDialog.Builder(this).create();
            passChangeDialog.setCanceledOnTouchOutside(false);
            passChangeDialog.setCancelable(false);
            passChangeDialog.show();
            Window window = passChangeDialog.getWindow();
            window.setContentView(R.layout.dialog_pass_change1);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle); // 添加动画
            Button btn_back = (Button) window.findViewById(R.id.btn_back);
            btn_back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    passChangeDialog.dismiss();
                }
            });
        } else {
            passChangeDialog.show();
        }
    }

    /**
     * Same pattern as showPassChangeDialog, using the employee layout and its own dialog field.
     */
    private void showPassChangeDialogEmployee() {
        if (passChangeDialog1 == null) {
            passChangeDialog1 = new AlertDialog.Builder(this).create();
            passChangeDialog1.setCanceledOnTouchOutside(false);
            passChangeDialog1.setCancelable(false);
            passChangeDialog1.show();
            Window window = passChangeDialog1.getWindow();
            window.setContentView(R.layout.dialog_pass_change2);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle); // 添加动画
            Button btn_back = (Button) window.findViewById(R.id.btn_back);
            btn_back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    passChangeDialog1.dismiss();
                }
            });
        } else {
            passChangeDialog1.show();
        }
    }

    /**
     * 隐私声明
     */
    private void showPrivacyDialog() {
        // Shown until the user agrees. The flag is read with getOnly, defaulting to false, and
        // "agree" stores true with putOnly, so the dialog does not appear again. "Disagree" shuts
        // down the speech instance and exits the app. The text_conect link opens the policy page
        // without closing the dialog, so the user still has to choose.
        boolean isShowPrivacy = (Boolean) SPHelper.getOnly(LoginActivity.this, "isShowPrivacy", false);
        if (!isShowPrivacy){
            if (privacyDialog == null) {
                privacyDialog = new AlertDialog.Builder(this).create();
                privacyDialog.setCanceledOnTouchOutside(false);
                privacyDialog.setCancelable(false);
                privacyDialog.show();
                Window window = privacyDialog.getWindow();
                window.setContentView(R.layout.dialog_privacy);
                window.setBackgroundDrawableResource(R.color.transparent);
                window.setWindowAnimations(R.style.dialogstyle); // 添加动画
                Button btn_back = (Button) window.findViewById(R.id.btn_sure);

                Button btn_notagree = (Button) window.findViewById(R.id.btn_back);
                TextView text_conect = (TextView) window.findViewById(R.id.text_conect);
                btn_notagree.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (SpeechUtils.getInstance() != null) {
                            SpeechUtils.getInstance().shutdown();
                        }
                        ActivityManager.getAppManager().appExit();
                    }
                });
                btn_back.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SPHelper.putOnly(LoginActivity.this,"isShowPrivacy",true);
                        privacyDialog.dismiss();
                    }
                });
                text_conect.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(PrivacyPolicyActivity.getLaunchIntent(LoginActivity.this));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
            } else {
                privacyDialog.show();
            }
        }

    }
}
