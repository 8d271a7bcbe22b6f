/*
 * A settings screen that lets the user log out, clear the cache, flip two stored toggles and open
 * the profile and password screens. When the stored isBossLogin flag is true, it also lets the
 * user unregister the shop. Cache clearing and the logout teardown from the exit dialog run on
 * plain threads, which report back to the UI by sending MSG_CLEAN_END or MSG_EXIT to SetHandler.
 * Unregistering takes two requests: a GET of the account's scale devices decides which dialog
 * appears, and only an empty list leads to the confirm dialog that posts the unregister call. Each
 * dialog is built on first use and kept in a field, so later calls just show it again.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.DataCleanManagerUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SpeechUtils;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes handled by SetHandler; each only needs to differ from the other within that
     * handler.
     */
    private static final int MSG_EXIT = 3301;
    private static final int MSG_CLEAN_END = 3302;
    private CheckBox sw_show;
    private CheckBox sw_open;
    private SetHandler mHandler;
    private TextView text_size;
    private AlertDialog exitDialog;
    private AlertDialog unRegistDialog;
    /**
     * The first stored btScale or wirelessScale device whose isConnect is 1, set by the getData
     * thread; it stays null until that thread finds a match.
     */
    private OrmliteDevices nowdevice;
    private AlertDialog unRegistErrorDialog;

    /**
     * Moves background-thread results onto the activity; when getSolid yields no activity, the
     * message is dropped.
     */
    static class SetHandler extends BaseHandler<SetActivity> {
        private SetHandler(SetActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetActivity activity = getSolid();
            if (activity == null)
                return;
            else if (msg.what == MSG_EXIT) {
                activity.doLogin();
            } else if (msg.what == MSG_CLEAN_END) {
                activity.doCleanEnd();
            }
        }
    }

    /**
     * Runs after the cache-clearing thread ends: it hides the spinner that the click handler
     * showed and measures the cache again, falling back to the text 0.0KB if measuring throws.
     */
    private void doCleanEnd() {
        hideLoading();
        String size;
        try {
            size = DataCleanManagerUtils.getTotalCacheSize(SetActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            size = "0.0KB";
        }
        text_size.setText(size);
    }

    /**
     * The last step of both logout paths: it hides the spinner and opens the login screen, passing
     * true to its launch intent.
     */
    private void doLogin() {
        hideLoading();
        startActivity(LoginActivity.getLaunchIntent(SetActivity.this, true));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, SetActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set;
    }

    /**
     * mHandler must exist before any click can start a thread that posts to it; the device lookup
     * starts here in the background while the views are bound.
     */
    @Override
    protected void init() {
        mHandler = new SetHandler(this);
        getData();
        initView();
    }

    /**
     * Refreshes the cache label and both toggles each time the screen comes to the front, so
     * values changed elsewhere appear. An unset customFrist reads as false and an unset isUsevidio
     * as true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String size;
        try {
            size = DataCleanManagerUtils.getTotalCacheSize(this);
        } catch (Exception e) {
            e.printStackTrace();
            size = "0.0KB";
        }
        text_size.setText(size);
        Boolean show = (Boolean) SPHelper.get(SetActivity.this, "customFrist", false);
        sw_show.setChecked(show);
        boolean isUsevidio = (boolean) SPHelper.get(getContext(), "isUsevidio", true);
        // Equivalent to setChecked(isUsevidio).
        if (isUsevidio)
            sw_open.setChecked(true);
        else
            sw_open.setChecked(false);
    }

    private void initView() {
        sw_open = findViewById(R.id.sw_open);
        LinearLayout exit = findViewById(R.id.lay_exit);
        LinearLayout back = findViewById(R.id.btn_back);
        RelativeLayout rel_userinfo = findViewById(R.id.rel_userinfo);
        RelativeLayout rel_password = findViewById(R.id.rel_password);
        RelativeLayout rel_clean_cach = findViewById(R.id.rel_clean_cach);
        RelativeLayout lay_unregist = findViewById(R.id.lay_unregist);
        text_size = findViewById(R.id.text_size);
        sw_show = findViewById(R.id.sw_show);
        back.setOnClickListener(this);//返回
        exit.setOnClickListener(this);//退出登录
        rel_userinfo.setOnClickListener(this);//用户信息
        rel_password.setOnClickListener(this);//修改密码
        rel_clean_cach.setOnClickListener(this);//清除缓存
        sw_show.setOnClickListener(this);//自定义商品显示
        lay_unregist.setOnClickListener(this);//注销店铺
        sw_open.setOnClickListener(this);//视频录制设置
        // The unregister row shows when isBossLogin is stored as true or was never stored, since
        // the default is true; it is hidden only for a stored false.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (isBossLogin)
            lay_unregist.setVisibility(View.VISIBLE);
        else
            lay_unregist.setVisibility(View.GONE);
    }

    /**
     * For the two checkboxes, CompoundButton toggles its state before calling the click listener,
     * so isChecked() already holds the new value that gets saved.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back://返回
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_exit://退出
                showExitDialog();
                break;
            case R.id.rel_userinfo://用户信息
                startActivity(UserDataActivity.getLaunchIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_password://修改密码
                startActivity(PasswordChangeActivity.getLaunchIntent(getContext()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.sw_show://自定义商品
                SPHelper.put(this, "customFrist", (sw_show.isChecked()));
                break;
            case R.id.rel_clean_cach://清楚缓存
                // The spinner stays up until doCleanEnd handles MSG_CLEAN_END from the cleaning
                // thread.
                showLoading();
                doCleanCach();
                break;
            case R.id.lay_unregist://注销店铺
                // The spinner is hidden in both callbacks of the device request, whatever the
                // result.
                showLoading();
                getDeviceInfo();
                break;
            case R.id.sw_open://视频录制设置
                SPHelper.put(getContext(), "isUsevidio", (sw_open.isChecked()));
                break;
        }
    }

    /**
     * Polls every 500 ms until the database handler singleton exists, then queries. An interrupt
     * is only printed and polling goes on. The btScale list is added before the wirelessScale
     * list, so a connected bt scale wins over a connected wireless one. An SQLException leaves
     * nowdevice as it was.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (OrmliteDatabaseHandler.getInstance() == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    List<OrmliteDevices> btScaleList = devicesDao.queryDevicesByTpye("btScale");
                    List<OrmliteDevices> wirelessScaleList = devicesDao.queryDevicesByTpye("wirelessScale");
                    List<OrmliteDevices> allList = new ArrayList<>();
                    if (btScaleList != null && !btScaleList.isEmpty()) {
                        allList.addAll(btScaleList);
                    }
                    if (wirelessScaleList != null && !wirelessScaleList.isEmpty()) {
                        allList.addAll(wirelessScaleList);
                    }
                    for (OrmliteDevices devices : allList) {
                        if (devices.getIsConnect() == 1) {
                            nowdevice = devices;
                            break;
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the account's scale devices, using the login token (null if none is stored). Only
     * codeId 1 counts as success. Then a dataObject of [] shows the confirm dialog, while one or
     * more entries show the error dialog instead. Any other code, an empty body, malformed JSON or
     * a request error all end in the same network-error toast.
     */
    private void getDeviceInfo() {
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        String url = ScaleOkHttpUtils.getScalesDevInfo(getContext(), token);
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new StringCallback() {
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
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("codeId");
                                if (code != 1) {
                                    ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                                } else {
                                    JSONArray array = jsonObject.getJSONArray("dataObject");
                                    if (array.length() > 0) {
                                        showUnRegistErrorDialog();
                                    } else {
                                        showUnRegistDialog();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                            }
                        } else {
                            ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                        }
                    }
                });
    }

    /**
     * Built only once. show() comes before getWindow().setContentView because AlertDialog installs
     * its own content on first show, which would replace a layout set earlier. Later calls re-show
     * the cached dialog with its listener still attached.
     */
    private void showUnRegistErrorDialog() {
        if (unRegistErrorDialog == null) {
            unRegistErrorDialog = new AlertDialog.Builder(this).create();
            unRegistErrorDialog.setCanceledOnTouchOutside(false);
            unRegistErrorDialog.show();
            Window window = unRegistErrorDialog.getWindow();
            window.setContentView(R.layout.dialog_unregist_error);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_back);
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unRegistErrorDialog.dismiss();
                }
            });
        } else {
            unRegistErrorDialog.show();
        }
    }

    /**
     * Reuses the dialog_exit layout and replaces its text with the unregister warning. Confirm
     * dismisses the dialog, shows the spinner and starts doUnRegist, whose callbacks hide the
     * spinner again.
     */
    private void showUnRegistDialog() {
        if (unRegistDialog == null) {
            unRegistDialog = new AlertDialog.Builder(this).create();
            unRegistDialog.setCanceledOnTouchOutside(false);
            unRegistDialog.show();
            Window window = unRegistDialog.getWindow();
            window.setContentView(R.layout.dialog_exit);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            Button btn_enter = window.findViewById(R.id.btn_enter);
            TextView tv = window.findViewById(R.id.text_edit);
            tv.setText("该操作将删除全部数据确定注销吗");
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unRegistDialog.dismiss();
                    showLoading();
                    doUnRegist();
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unRegistDialog.dismiss();
                }
            });
        } else {
            unRegistDialog.show();
        }
    }

    /**
     * Posts the unregistration request. Only codeId 1 logs out and returns to login. Other codes,
     * empty bodies and unparsable replies hide the spinner and show a toast.
     */
    private void doUnRegist() {
        // The endpoint path is appended to the configured server base address.
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateSeller";
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        // The token-based request body is sent as the single form parameter named json.
        String json = ScaleOkHttpUtils.unRegist(getContext(), token);
        OkHttpUtils.post()
                .url(url)
                .addParams("json", json)
                .build()
                .execute(new StringCallback() {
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
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("codeId");
                                if (code == 1) {
                                    // logout() clears all stored preferences, including the token,
                                    // before MSG_EXIT opens the login screen.
                                    logout();
                                    mHandler.sendEmptyMessage(MSG_EXIT);
                                } else {
                                    // The toast shows the server's message field; if that field is
                                    // missing, getString throws and the generic network toast
                                    // appears instead.
                                    ToastUtils.showTextToast(jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                            }
                        } else {
                            ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                        }
                    }
                });
    }

    /**
     * Keeps the default text of the dialog_exit layout. Confirm runs logout() on a new thread, and
     * the spinner it shows is hidden by doLogin once MSG_EXIT arrives.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this).create();
            exitDialog.setCanceledOnTouchOutside(false);
            exitDialog.show();
            Window window = exitDialog.getWindow();
            window.setContentView(R.layout.dialog_exit);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            Button btn_enter = window.findViewById(R.id.btn_enter);
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    showLoading();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logout();
                            mHandler.sendEmptyMessage(MSG_EXIT);
                        }
                    }).start();
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });
        } else {
            exitDialog.show();
        }
    }

    /**
     * Does nothing when the device service singleton has not been created.
     */
    private void stopDevService() {
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().onClose();
        }
    }

    /**
     * Tears down in this order: the device service, speech output, then the database (closed and
     * then unregistered), and finally all stored preferences. Clearing preferences wipes the
     * token, both toggles and isBossLogin. Each singleton step is skipped when its instance is
     * null.
     */
    public void logout() {
        stopDevService();
        if (SpeechUtils.getInstance() != null)
            SpeechUtils.getInstance().shutdown();
        if (OrmliteDatabaseHandler.getInstance() != null) {
            OrmliteDatabaseHandler.getInstance().close();
            OrmliteDatabaseHandler.getInstance().ormliteUnRegister();
        }
        SPHelper.clear(getContext());
    }

    /**
     * Clearing runs off the UI thread; MSG_CLEAN_END is sent only after clearAllCache returns.
     */
    private void doCleanCach() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataCleanManagerUtils.clearAllCache(SetActivity.this);
                mHandler.sendEmptyMessage(MSG_CLEAN_END);
            }
        }).start();
    }

    @Override
    protected void doDestroy() {

    }
}
