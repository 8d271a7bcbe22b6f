/*
 * Shows one network scale's details and runs the actions on it: rename and unbind through HTTP
 * calls, and employee login, goods sync and customer sync over a socket. Each of these actions
 * runs on a new thread and posts a message code to NetScaleHandler, which calls the matching to...
 * method on the UI thread to hide the loading dialog and toast the outcome. Each socket flow logs
 * in, starts SocketReadThread, then writes commands and polls the volatile result fields that the
 * reader fills, setting a field to -1 before each wait. Those fields, errorcode and the reader are
 * shared by all flows.
 */
package com.android.bt.scale.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleCmdUtil;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SyncGoodData;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备管理界面
 */
public class NetScaleActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "NetScaleActivity";
    /**
     * Created first in init. Every worker thread reports through it, and its handleMessage runs
     * the to... methods on the UI thread.
     */
    public NetScaleHandler mHandler;

    private TextView tv_name;
    private ImageView img_new_version;
    private TextView text_device_address;
    private EditText text_edit;
    private LinearLayout ib_username_del;
    private Button btn_enter;
    private RelativeLayout rel_print;
    private RelativeLayout rel_label;
    private RelativeLayout rel_sync_custom;

    private static final int DATA_LEN = 20;
    /**
     * The scale this screen shows, read from the "info" extra. Its MAC address goes into every
     * server and socket command, its info bits decide which rows are visible, and finalDoSyncGoods
     * moves its last sync time forward after a good sync.
     */
    private OrmliteDevices device;
    private AlertDialog unRegisterDialog;
    private AlertDialog setNameDialog;
    /**
     * Stored devices used for the rename clash check. getData fills it on a worker thread and
     * doChangeScaleName refreshes it, so right after opening it can still be the empty starting
     * list.
     */
    private List<OrmliteDevices> myDeviceList = new ArrayList<>();

    /**
     * Message codes posted by worker threads. NetScaleHandler.handleMessage switches on them, so
     * each must stay distinct and have a case there to take effect.
     */
    private static final int MSG_CHANGE_NAME_SUCCEED = 1901;
    private static final int MSG_CHANGE_NAME_FAIL = 1902;
    private static final int MSG_SYNC_GOOD_SUCCEED = 1903;
    private static final int MSG_SYNC_GOOD_FAIL = 1904;
    public static final int MSG_UNREGISTER_SUCCEED = 1905;
    public static final int MSG_UNREGISTER_FAIL = 1906;
    public static final int MSG_CONNECT_FAIL = 1907;
    private static final int MSG_LOGIN_SCALE_SUCCEED = 1910;
    private static final int MSG_LOGIN_SCALE_FAIL = 1911;
    private static final int MSG_UPDATE_PERCENT = 1912;
    private static final int MSG_DEV_IS_OFFLINE = 1913;

    public static final int MSG_SYNC_CUSTOM_SUCCEED = 1914;
    public static final int MSG_SYNC_CUSTOM_FAIL = 1915;
    public static final int MSG_UPDATE_COUNT = 1916;
    /**
     * Goods per packet in both goods flows. The packet count is the ceiling of the goods count
     * over this: 70 goods give 70 / 34 = 2 remainder 2, so three packets.
     */
    public int SYNC_LEN = 34;//每次同步34条数据

    /**
     * Reply slots that SocketReadThread fills from the RESULT of the matching command and that the
     * sending thread polls. A sender sets its slot to -1 right before writing, so -1 means no
     * reply yet; volatile makes the reader's write visible to the poller without locking.
     */
    private volatile int socketSyncRet;
    private volatile int socketSyncResultRet;
    private volatile int socketSyncDelGoodRet;
    /**
     * The one reader for the current socket. Connect steps start a new reader only when this is
     * null, and the finishing code stops it and sets it back to null.
     */
    private SocketReadThread mSocketReadThread = null;
    /**
     * The online value of the last getDeviceStatus reply. Both final sync flows set it to -1, ask
     * the server, and go on only when it reads 1.
     */
    private volatile int deviceOnlineResult = 0;
    /**
     * Cause of the last socket failure, read by the fail handlers to choose a toast. Values set
     * here: 1 when a transpond reply has RESULT 1, 2 when the stream ends or when doSyncGoods or
     * doLoginMobilScale cannot log in, 3 when the scale answers with a non-zero RESULT, 4 when
     * there are no customers to send. SocketReadThread resets it to 0 as it starts, and the send
     * loops treat any non-zero value as a lost connection.
     */
    private volatile int errorcode = 0;
    private volatile int socketLoginRet = 0;
    private volatile int socketSyncCustomRet;
    /**
     * Connection of finalDoSyncGoods and finalDoSyncCustomInfo, kept in fields so closeSocket and
     * their inner helpers can reach it. doSyncGoods and doLoginMobilScale keep theirs in locals
     * and close them themselves.
     */
    Socket mSocket = null;
    InputStream IN = null;
    OutputStream OUT = null;

    /**
     * True between onPause and the next onResume. Several result handlers skip their toast while
     * it is set, and finalDoSyncGoods abandons its waits on it.
     */
    private boolean isquit;

    /**
     * Posted when the status reply does not report the scale online. The progress text is cleared
     * before hiding, and this toast is shown even while the screen is paused.
     */
    private void toDeviceIsOffline() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("设备不在线，请先让设备联网");
    }

    /**
     * Progress for doWifiSendGood. arg1 is the zero-based packet about to be sent and arg2 the
     * packet count, and the shown percent counts that packet as done: packet 1 of 4 gives (1 + 1)
     * / 4 × 100 = 50%. The last packet is pinned at 99% instead of 100%, while the result command
     * and local updates still follow.
     */
    private void toPrintUpdateCount(int arg1, int arg2) {
        if (arg1 == arg2 - 1) {
            setLoadingDialogMessage("同步中... 99%");
            return;
        }
        int str = (int) DoubleOperation.mul(DoubleOperation.div(arg1 + 1, arg2, 2), 100);
        setLoadingDialogMessage("同步中... " + str + "%");
    }

    /**
     * Success of finalDoSyncCustomInfo. Nothing happens while the screen is paused, so the loading
     * dialog is not hidden in that case.
     */
    private void toSyncCustomSucceed() {
        if (!isquit) {
            setLoadingDialogMessage(null);
            hideLoading();
            ToastUtils.showTextToast("同步客户信息成功");
        }
    }

    /**
     * errorcode 1 means a transpond reply reported RESULT 1 and 2 means the stream ended. 3 (the
     * scale refused a packet) and 4 (no customers) fall to the generic text. Like the success
     * case, it does nothing while paused, so the loading dialog is not hidden.
     */
    private void toSyncCustomFail() {
        if (!isquit) {
            setLoadingDialogMessage(null);
            hideLoading();
            if (errorcode == 1) {
                ToastUtils.showTextToast("设备不在线，请重试");
            } else if (errorcode == 2) {
                ToastUtils.showTextToast("网络连接失败，请重试");
            } else {
                ToastUtils.showTextToast("同步客户信息失败");
            }
        }
    }


    /**
     * Progress for doSendCustomOnWifi, whose arguments run the other way round from
     * toPrintUpdateCount: arg1 is the packet total and arg2 the one-based packet number. Packet 2
     * of 5 gives 2 / 5 × 100 = 40%, and the final packet shows 99%.
     */
    private void toshowPercent(Message msg) {
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;
        int str = (int) DoubleOperation.mul(DoubleOperation.div(arg2, arg1, 2), 100);
        setLoadingDialogMessage("同步中. . . " + (arg1 == arg2 ? 99 : str) + "%");
    }

    /**
     * Hides the dialog in any case, but toasts only while the screen is visible.
     */
    private void toLoginScaleSucceed() {
        hideLoading();
        if (!isquit) {
            ToastUtils.showTextToast("员工登录成功");
        }
    }

    /**
     * errorcode 1 is a transpond refusal and 2 a lost stream. 3, set when the scale answers
     * loginMobileScale with a non-zero RESULT, gets the generic text. A login that times out does
     * not set errorcode.
     */
    private void toLoginScaleFail() {
        hideLoading();
        if (!isquit) {
            if (errorcode == 1) {
                ToastUtils.showTextToast("设备不在线，请先让设备联网");
            } else if (errorcode == 2) {
                ToastUtils.showTextToast("网络连接失败，请重试");
            } else {
                ToastUtils.showTextToast("员工登录失败");
            }
        }
    }

    /**
     * Posted when the socket cannot connect or the login reply is missing or refused. Only
     * errorcode 1 gets its own text; every other value is reported as a network failure.
     */
    private void toConnectFail() {
        hideLoading();
        if (!isquit) {
            if (errorcode == 1) {
                ToastUtils.showTextToast("设备不在线，请重试");
            } else {
                ToastUtils.showTextToast("网络连接失败，请重试");
            }
        }
    }

    /**
     * The scale's local row is already gone, so the screen closes with the same fade as the back
     * button.
     */
    private void toUnregisterSucceed() {
        hideLoading();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * msg.obj is the server's message, a fixed text for a failed HTTP reply, an exception message,
     * or the empty string when the body was empty.
     */
    private void toUnregisterFail(Message msg) {
        hideLoading();
        ToastUtils.showTextToast((String) msg.obj);
    }

    /**
     * Same mapping as the login failure, ending in the goods text. Loading is hidden even while
     * paused; only the toast waits on isquit.
     */
    private void toSyncGoodsFail() {
        setLoadingDialogMessage(null);
        hideLoading();
        if (!isquit) {
            if (errorcode == 1) {
                ToastUtils.showTextToast("设备不在线，请先让设备联网");
            } else if (errorcode == 2) {
                ToastUtils.showTextToast("网络连接失败，请重试");
            } else {
                ToastUtils.showTextToast("同步商品失败");
            }
        }
    }

    /**
     * Posted after the socket is closed and the last sync time is saved, even if the server update
     * of that time failed.
     */
    private void toSyncGoodsSucceed() {
        hideLoading();
        if (!isquit) {
            ToastUtils.showTextToast("同步商品成功");
        }
    }

    /**
     * msg.obj is the trimmed name that was saved, and the message arrives one second after the
     * save. The rename dialog is closed only on success, so the user can retry after a failure.
     */
    private void toChangeNameSucceed(Message msg) {
        hideLoading();
        setNameDialog.dismiss();
        tv_name.setText((String) msg.obj);
        ToastUtils.showTextToast("修改名称成功");
    }

    /**
     * The rename dialog stays open with its text, so the user can try again.
     */
    private void toChangeNameFail() {
        hideLoading();
        ToastUtils.showTextToast("修改名称失败");
    }

    /**
     * Packs the device as a Serializable under "info", the key that init reads back.
     */
    public static Intent getLaunchIntent(Context context, OrmliteDevices info) {
        Intent intent = new Intent(context, NetScaleActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("info", info);
        intent.putExtras(b);
        return intent;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_net_scale;
    }

    /**
     * The handler is made before anything can start a worker thread. Then the device is read, the
     * views are bound and the device list load starts in the background.
     */
    @Override
    protected void init() {
        mHandler = new NetScaleHandler(this);

        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            device = (OrmliteDevices) b.getSerializable("info");
        }
        initView();
        getData();
    }

    private void initView() {
        tv_name = (TextView) findViewById(R.id.tv_name);
        text_device_address = (TextView) findViewById(R.id.text_device_address);
        img_new_version = (ImageView) findViewById(R.id.img_new_version);
        RelativeLayout rel_sync_good = (RelativeLayout) findViewById(R.id.rel_sync_good);
        RelativeLayout rel_em_login = (RelativeLayout) findViewById(R.id.rel_em_login);
        rel_print = (RelativeLayout) findViewById(R.id.rel_print);
        rel_label = (RelativeLayout) findViewById(R.id.rel_label);
        rel_sync_custom = (RelativeLayout) findViewById(R.id.rel_sync_custom);

        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);

        LinearLayout lay_name_edit = (LinearLayout) findViewById(R.id.lay_name_edit);
        TextView tv_unbind = (TextView) findViewById(R.id.tv_unbind);

        btn_back.setOnClickListener(this);
        lay_name_edit.setOnClickListener(this);
        tv_unbind.setOnClickListener(this);
        rel_sync_good.setOnClickListener(this);
        rel_em_login.setOnClickListener(this);
        rel_print.setOnClickListener(this);
        rel_label.setOnClickListener(this);
        rel_sync_custom.setOnClickListener(this);

        // A missing isBossLogin entry counts as true, so unbind and rename show unless false was
        // stored. The rename entry becomes INVISIBLE and keeps its space, while unbind is taken
        // out of the layout with GONE.
        Boolean isBossLogin = (Boolean)SPHelper.get(getContext(),"isBossLogin",true);
        if(isBossLogin){
            tv_unbind.setVisibility(View.VISIBLE);
            lay_name_edit.setVisibility(View.VISIBLE);
        }else{
            tv_unbind.setVisibility(View.GONE);
            lay_name_edit.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Actions that reach the network show the loading dialog before starting their thread, and the
     * to... handler for the outcome hides it. Print and label settings open their own screens,
     * keyed by the scale's MAC address.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_name_edit:
                showSetNameDialog();
                break;
            case R.id.tv_unbind:
                showUnRegisterDialog();
                break;
            case R.id.rel_sync_good:
                // The starting text is replaced by percent messages once packets go out.
                setLoadingDialogMessage("同步中");
                showLoading();
                finalDoSyncGoods();
                break;
            case R.id.rel_em_login:
                showLoading();
                doLoginMobilScale();
                break;
            case R.id.rel_print:
                startActivity(PrintFormatActivity.getLaunchIntent(this, device.getMacAddress()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_label:
                startActivity(LabelFormatActivity.getLaunchIntent(this, device.getMacAddress()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_sync_custom://同步客户信息
                setLoadingDialogMessage("同步中");
                showLoading();
                finalDoSyncCustomInfo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showView runs again on every return, so the shared device object's current name, version
        // flag and info bits are shown. isquit is cleared after it so result toasts appear again.
        showView();
        isquit = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isquit = true;
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Waits in 500 ms steps until OrmliteDatabaseHandler.getInstance() is non-null, then
        // replaces myDeviceList with all stored devices. A failed query leaves the previous list,
        // and nothing is posted back.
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
                    OrmliteDevicesDao dao = new OrmliteDevicesDao();
                    myDeviceList = dao.queryAllDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * @param name
     * @return 判断当前输入的设备名称是否存在设备列表中
     */
    private boolean isDeviceContain(String name) {
        // Compares ignoring case and returns false for a null or empty list. With a stored
        // "Scale_A", the input "scale_a" counts as taken.
        boolean isContain = false;
        if (myDeviceList != null && myDeviceList.size() > 0) {
            for (OrmliteDevices devices : myDeviceList) {
                if (devices.getName().equalsIgnoreCase(name)) {
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    /**
     * 展示界面
     */
    private void showView() {
        // Each optional row follows one bit of device.getInfo(): 0x0040 print format, 0x0080 label
        // format, 0x0200 customer sync. With info 0x00C0, print and label are shown and customer
        // sync is hidden.
        tv_name.setText(device.getName());
        if (!ScaleUtil.isStringEmpty(device.getMacAddress()))
            text_device_address.setText(device.getMacAddress());

        if (device != null && (device.getInfo() & 0x0040) == 0x0040) {
            rel_print.setVisibility(View.VISIBLE);
        } else {
            rel_print.setVisibility(View.GONE);
        }

        if (device != null && (device.getInfo() & 0x0080) == 0x0080) {
            rel_label.setVisibility(View.VISIBLE);
        } else {
            rel_label.setVisibility(View.GONE);
        }
        if (device != null && (device.getInfo() & 0x0200) == 0x0200) {
            rel_sync_custom.setVisibility(View.VISIBLE);
        } else {
            rel_sync_custom.setVisibility(View.GONE);
        }
        if (device.isNew()) {//有新版本
            img_new_version.setVisibility(View.VISIBLE);
        } else {
            img_new_version.setVisibility(View.GONE);
        }
    }

    /**
     * 用户点击修改设备名称的时候弹出的Dialog
     **/
    private void showSetNameDialog() {
        // The dialog and its listeners are built once; later calls only show it again. Both paths
        // end by clearing the text.
        if (setNameDialog == null) {
            setNameDialog = new AlertDialog.Builder(getContext()).create();
            // A plain EditText is set as the view before show, so the dialog window lets the soft
            // keyboard open for text_edit in the custom layout that replaces the content.
            setNameDialog.setView(new EditText(getContext()));
            setNameDialog.setCanceledOnTouchOutside(false);
            setNameDialog.show();
            // The custom layout is put in after show, so its views are found through the window
            // rather than the builder, and these fields keep them for later calls.
            Window window = setNameDialog.getWindow();
            window.setContentView(R.layout.window_edit_device_name);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);

            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            ib_username_del = (LinearLayout) window.findViewById(R.id.ib_username_del);
            btn_enter = (Button) window.findViewById(R.id.btn_enter);
            text_edit = (EditText) window.findViewById(R.id.text_edit);

            // Enter is enabled and the clear icon shown only while the field has text.
            text_edit.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        btn_enter.setEnabled(true);
                        ib_username_del.setVisibility(View.VISIBLE);
                    } else {
                        btn_enter.setEnabled(false);
                        ib_username_del.setVisibility(View.GONE);
                    }
                }
            });

            ib_username_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_edit.setText("");
                }
            });

            // Checks run in order: the name pattern, an exact match with the current name (closes
            // without a request), then a clash with another stored name. A case-only change of the
            // scale's own name passes: with current "Scale1", the input "scale1" skips the clash
            // check because the two match ignoring case. The pattern is checked on the raw text,
            // but the trimmed text is sent.
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String devicename = text_edit.getText().toString();
                    if (!PatternUtil.isValidScaleName(devicename)) {
                        ToastUtils.showTextToast("设备名称由字母、数字、中文和下划线组成");
                        return;
                    } else {
                        if (devicename.equals(device.getName())) {
                            setNameDialog.dismiss();
                            return;
                        } else if (!devicename.equalsIgnoreCase(device.getName()) && isDeviceContain(devicename)) {
                            ToastUtils.showTextToast("该设备名已经存在");
                            return;
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);//强制隐藏键盘
                            showLoading();
                            doChangeScaleName(devicename.trim());
                        }
                    }
                }
            });

            //点击取消键
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setNameDialog.dismiss();
                }
            });

            // On show, the keyboard is toggled open when the input method manager reports it is
            // active.
            setNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });

            // Dismissing by any path, including success, hides the keyboard.
            setNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);//强制隐藏键盘
                }
            });


        } else {
            setNameDialog.show();
        }
        // setText fires the watcher, so enter is disabled and the clear icon hidden until new text
        // is typed.
        text_edit.setText("");

    }

    /**
     * 修改设备名称
     */
    private void doChangeScaleName(final String devicename) {
        // Posts the new name with the MAC address, default name, login ID and info bits to
        // updateScale. Only an HTTP success whose body has codeId 1 counts: then the stored row,
        // device and myDeviceList are updated and success is posted one second later. Any other
        // outcome, including a JSON error, falls through to the single fail message at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                int loginID = (Integer) SPHelper.get(getContext(), "loginID", 0);
                String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
                String json = ScaleOkHttpUtils.updateScaleInfo(getContext(), loginToken, device.getMacAddress(), device.getDefname(), devicename, loginID, device.getInfo());
                try {
                    Response execute = OkHttpUtils.post().url(url).addParams("json", json).build().execute();
                    if (execute != null && execute.isSuccessful()) {
                        String result = execute.body().string();
                        if (!ScaleUtil.isStringEmpty(result) && new JSONObject(result).getInt("codeId") == 1) {
                            OrmliteDevicesDao dao = new OrmliteDevicesDao();
                            dao.updateDevicesName(device.getMacAddress(), devicename);
                            device.setName(devicename);
                            myDeviceList = dao.queryAllDevices();
                            Message msg = new Message();
                            msg.what = MSG_CHANGE_NAME_SUCCEED;
                            msg.obj = devicename;
                            mHandler.sendMessageDelayed(msg, 1000);
                            return;
                        }
                    } else if (execute != null) {
                        execute.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_CHANGE_NAME_FAIL);
            }
        }).start();
    }

    /**
     * Sends the whole goods table on a socket of its own. It logs in, starts the reader, sends the
     * delete command, sends all goods in packets and sends the result command. It then saves the
     * sync time locally and on the server and purges the delete table. Unlike finalDoSyncGoods, it
     * does not ask whether the scale is online.
     */
    private void doSyncGoods() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "开始socket同步商品线程");
                boolean isInit = false;
                Socket socket = null;
                OutputStream out = null;
                InputStream in = null;
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                try {
                    socket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    // Reads block for at most 15 s. The login read below fails after that and
                    // counts as a connect failure, while the reader thread, which shares this
                    // socket, catches the timeout and reads again.
                    socket.setSoTimeout(15 * 1000);
                    out = socket.getOutputStream();
                    in = socket.getInputStream();

                    String loginKey = (String) SPHelper.get(getContext(), "loginKey", null);
                    // The key must be at least 86 characters; a missing or shorter key throws here
                    // and ends as a connect failure.
                    String loginSuffix = loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86);
                    String loginCmd = ScaleCmdUtil.packageConnectServerCmd(loginToken, loginSuffix);
                    if (loginCmd != null) {
                        String loginEncode = NettyProtocolNative.doPackageCmd(loginCmd);
                        if (loginEncode != null && !loginEncode.equals("packageCmdError")) {
                            out.write(ScaleUtil.hexStringToBytes(loginEncode + "0D0A"));
                            out.flush();
                            byte[] buff = new byte[256];
                            // One read is taken as the whole login reply, and its last two bytes
                            // are cut before parsing. A one-byte reply gives a negative array
                            // size, which also ends as a connect failure.
                            int len = in.read(buff);
                            if (len > 0) {
                                byte[] data = new byte[len - 2];
                                System.arraycopy(buff, 0, data, 0, data.length);
                                String receive = NettyProtocolNative.doParseCmd(data);
                                LogUtils.d(TAG, "netty login : " + receive);
                                if (receive != null && !receive.equals("parseCmdError")) {
                                    JSONObject result = new JSONObject(receive);
                                    if (result.getString("CMD").equals("appConnect")
                                            && result.getInt("RESULT") == 0) {
                                        // The reader takes over the stream only after this reply
                                        // has been read here. isInit is set even when a reader
                                        // already existed.
                                        if (mSocketReadThread == null) {
                                            mSocketReadThread = new SocketReadThread(in, out);
                                            mSocketReadThread.start();
                                        }
                                        isInit = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Releases whatever was opened so far. errorcode 2 makes the connect failure toast
                // report a network failure.
                if (!isInit) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtils.e(TAG, "退出socket同步商品线程");
                    errorcode = 2;
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }

                try {
                    OrmliteGoodDao gooddao = new OrmliteGoodDao();
                    OrmliteDevicesDao devicesdao = new OrmliteDevicesDao();
                    List<OrmliteGood> goods = gooddao.queryAllGoods();
                    String deviceMacAddresss = device.getMacAddress();
                    // dels holds the goods marked for deletion. goods_left is the same query as
                    // goods and only decides fullflag, which is true when no goods remain.
                    List<OrmliteGood> dels = gooddao.queryDeleteGoods();//获取要删除的list
                    List<OrmliteGood> goods_left = gooddao.queryAllGoods();////获取剩余未删除的list
                    boolean fullflag;//用于判断一下是否需要全部删除
                    List<Integer> sortList = new ArrayList<>();

                    //如果查询出list为null或者list长度为0，需要全部删除
                    if (goods_left == null || goods_left.size() == 0) {
                        fullflag = true;
                    } else {
                        fullflag = false;
                    }

                    //如果要删除的商品表存在商品
                    if (dels != null && dels.size() > 0) {
                        // Deletion numbers are made unique and ascending: [5, 3, 5] becomes [3,
                        // 5].
                        List<Integer> ret = new ArrayList<>();
                        for (OrmliteGood good : dels) {
                            ret.add(good.getGoodNumber());
                        }
                        //去重
                        for (Integer num : ret) {
                            if (!sortList.contains(num)) {
                                sortList.add(num);
                            }
                        }
                        Collections.sort(sortList);//从小到大排序
                    }
                    // Here the delete command is sent on every run. count 2 gives up to three
                    // sends with 3 s after each; a reply ends the loop early, and its value is not
                    // checked.
                    String goodDelCmd = ScaleCmdUtil.packageSocketSyncDelGoodCmd(deviceMacAddresss, loginToken, sortList, fullflag);
                    if (goodDelCmd != null) {
                        int count = 2;
                        socketSyncDelGoodRet = -1;
                        while (true) {
                            if (out != null) {
                                LogUtils.d(TAG, "sync result good data = " + goodDelCmd);
                                out.write(ScaleUtil.hexStringToBytes(goodDelCmd));
                                out.flush();
                            }
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (socketSyncDelGoodRet != -1) {
                                break;
                            }
                            if (count <= 0) {
                                break;
                            }
                            count--;
                        }
                    }

                    boolean isFail = false;
                    int pageTotal = 0;
                    // Ceiling division: 34 goods give one packet, 35 give two.
                    if (goods.size() % SYNC_LEN == 0) {
                        pageTotal = goods.size() / SYNC_LEN;
                    } else {
                        pageTotal = goods.size() / SYNC_LEN + 1;
                    }
                    for (int i = 0; i < pageTotal; i++) {
                        String goodCmd = ScaleCmdUtil.packageSocketSyncGoodCmd(deviceMacAddresss, loginToken, i, goods, SYNC_LEN);
                        if (goodCmd != null) {

                            // count 3 allows four sends with 3 s after each. A non-zero errorcode
                            // aborts at once, and after the fourth unanswered send count drops to
                            // -1. Only RESULT 1 counts as a refusal here.
                            int count = 3;
                            socketSyncRet = -1;

                            while (true) {
                                if (out != null) {
                                    LogUtils.d(TAG, "sync good data = " + goodCmd);
                                    out.write(ScaleUtil.hexStringToBytes(goodCmd));
                                    out.flush();

                                }
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The reader sets errorcode when the stream ends or a transpond is
                                // refused. The finally block still closes everything.
                                if (errorcode != 0) {//socket断开了
                                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_FAIL);
                                    return;
                                }
                                if (socketSyncRet == -1) {//超时没收到数据
                                    if (count > 0) {
                                        count--;
                                        continue;
                                    }
                                    count--;
                                }
                                break;
                            }

                            //如果数据包发送失败，就不发下一包了
                            if (count < 0 || socketSyncRet == 1) {
                                // Reached when count went below zero after the fourth unanswered
                                // send, or when the scale replied RESULT 1. Later packets are
                                // skipped.
                                isFail = true;
                                break;
                            }
                        }
                    }

                    // The result command is sent even after a failed packet; the failure is posted
                    // only afterwards. count 2 gives up to three sends.
                    String goodResultCmd = ScaleCmdUtil.packageSocketSyncGoodResultCmd(deviceMacAddresss, loginToken);
                    if (goodResultCmd != null) {
                        int count = 2;
                        socketSyncResultRet = -1;

                        while (true) {
                            if (out != null) {
                                LogUtils.d(TAG, "sync result good data = " + goodResultCmd);
                                out.write(ScaleUtil.hexStringToBytes(goodResultCmd));
                                out.flush();
                            }
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (socketSyncResultRet != -1) {//如果收到数据
                                break;
                            }
                            if (count <= 0) {
                                break;
                            }
                            count--;
                        }
                    }

                    // A failed packet leaves the sync time and the delete table unchanged.
                    if (isFail) {
                        mHandler.sendEmptyMessage(MSG_SYNC_GOOD_FAIL);
                        return;
                    }
                    //发送成功后，更新最后同步时间
                    int nowTime = (int) (System.currentTimeMillis() / 1000);
                    // Seconds since the epoch, cut to int, are stored locally first and then sent
                    // to the server. A server failure is only logged and still leads to success.
                    devicesdao.updateDevicesLastSyncTime(deviceMacAddresss, nowTime);
                    int loginID = (Integer) SPHelper.get(getContext(), "loginID", 0);
                    String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
                    String json = ScaleOkHttpUtils.updateScaleInfo(getContext(), loginToken, device.getMacAddress(), loginID, String.valueOf(nowTime));
                    try {
                        Response execute = OkHttpUtils.post().url(url).addParams("json", json).build().execute();
                        if (execute != null && execute.isSuccessful()) {
                            String result = execute.body().string();
                            JSONObject decodead = new JSONObject(result);
                            if (decodead.getInt("codeId") != 1) {
                                LogUtils.e(TAG, "更新设备最后同步时间失败：" + decodead.getString("message"));
                            }
                        } else {
                            LogUtils.e(TAG, "更新设备最后同步时间失败：" + execute.code());
                            execute.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "更新设备最后同步时间失败：" + e.getMessage());
                    }

                    // The delete table is emptied only after all packets went through.
                    gooddao.goodDeleteList(dels);
                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_SUCCEED);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_FAIL);
                } finally {
                    // Runs on every exit after a successful connect. It stops the reader first,
                    // then closes the streams and the socket.
                    LogUtils.e(TAG, "退出socket同步商品线程");
                    if (mSocketReadThread != null) {
                        mSocketReadThread.stopThread();
                        mSocketReadThread = null;
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Result holds the failure text: the server's message for a codeId other than 1, a fixed text
     * when the HTTP call fails, the exception message on error, and the empty string when the body
     * is empty. Only codeId 1 deletes the local row and posts success.
     */
    public void doUnRegisterScale() {
        new Thread(new Runnable() {
            String Result = "";

            @Override
            public void run() {
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                String unRegisterUrl = ScaleOkHttpUtils.unRegisterScale(getContext(), loginToken, device.getMacAddress(), "netScale");
                try {
                    Response response = OkHttpUtils.get().url(unRegisterUrl).build().execute();
                    if (response != null && response.isSuccessful()) {
                        String result = response.body().string();
                        if (!ScaleUtil.isStringEmpty(result)) {
                            JSONObject decodeUnregister = new JSONObject(result);
                            if (decodeUnregister.getInt("codeId") == 1) {
                                unRegisterScale();
                                mHandler.sendEmptyMessage(MSG_UNREGISTER_SUCCEED);
                                return;
                            }
                            Result = decodeUnregister.getString("message");
                        }
                    } else {
                        Result = "服务器异常，请稍后重试";
                        if (response != null) {
                            response.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Result = e.getMessage();
                }
                Message msg = new Message();
                msg.what = MSG_UNREGISTER_FAIL;
                msg.obj = Result;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Deletes the scale's row. A SQLException is only printed, and the caller posts success
     * regardless.
     */
    public void unRegisterScale() {
        try {
            OrmliteDevicesDao dao = new OrmliteDevicesDao();
            dao.devicesDelete(device);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once. Confirming dismisses it, shows loading and starts the server unbind; cancel only
     * dismisses.
     */
    private void showUnRegisterDialog() {
        if (unRegisterDialog == null) {
            unRegisterDialog = new AlertDialog.Builder(this).create();
            unRegisterDialog.setCanceledOnTouchOutside(false);
            unRegisterDialog.show();
            Window window = unRegisterDialog.getWindow();
            window.setContentView(R.layout.dialog_deletebind);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unRegisterDialog.dismiss();
                    showLoading();
                    doUnRegisterScale();
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unRegisterDialog.dismiss();
                }
            });
        } else {
            unRegisterDialog.show();
        }
    }

    /**
     * Connects and logs in the same way as doSyncGoods, then sends a loginMobileScale command for
     * this scale and waits for its RESULT. Success needs RESULT 0, a refusal sets errorcode 3, and
     * the finally block always releases the socket.
     */
    private void doLoginMobilScale() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "开始socket发送员工id线程");
                boolean isInit = false;
                Socket socket = null;
                OutputStream out = null;
                InputStream in = null;
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                try {
                    socket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    socket.setSoTimeout(15 * 1000);
                    out = socket.getOutputStream();
                    in = socket.getInputStream();

                    String loginKey = (String) SPHelper.get(getContext(), "loginKey", null);
                    String loginSuffix = loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86);
                    String loginCmd = ScaleCmdUtil.packageConnectServerCmd(loginToken, loginSuffix);
                    if (loginCmd != null) {
                        String loginEncode = NettyProtocolNative.doPackageCmd(loginCmd);
                        if (loginEncode != null && !loginEncode.equals("packageCmdError")) {
                            out.write(ScaleUtil.hexStringToBytes(loginEncode + "0D0A"));
                            out.flush();
                            byte[] buff = new byte[256];
                            int len = in.read(buff);
                            if (len > 0) {
                                byte[] data = new byte[len - 2];
                                System.arraycopy(buff, 0, data, 0, data.length);
                                String receive = NettyProtocolNative.doParseCmd(data);
                                LogUtils.d(TAG, "netty login : " + receive + " data = " + ScaleUtil.bytesToHexString(data));
                                if (receive != null && !receive.equals("parseCmdError")) {
                                    JSONObject connect = new JSONObject(receive);
                                    if (connect.getString("CMD").equals("appConnect")
                                            && connect.getInt("RESULT") == 0) {
                                        if (mSocketReadThread == null) {
                                            mSocketReadThread = new SocketReadThread(in, out);
                                            mSocketReadThread.start();
                                        }
                                        isInit = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isInit) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtils.e(TAG, "退出socket发送员工id线程");
                    errorcode = 2;
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }
                try {
                    // socketLoginRet is set to -1 before the send, so a command that could not be
                    // built leaves it at -1 and ends as a refusal with errorcode 3.
                    String loginMobileScaleCmd = ScaleCmdUtil.packageSocketLoginMobileScaleCmd(getContext(), loginToken, device.getMacAddress());
                    socketLoginRet = -1;
                    if (loginMobileScaleCmd != null) {
                        // count 2 allows three sends with 5 s after each, so a scale that never
                        // answers is reported as failed after about 15 s.
                        int count = 2;
                        while (true) {
                            if (out != null) {
                                LogUtils.d(TAG, "login mobile scale data = " + loginMobileScaleCmd);
                                out.write(ScaleUtil.hexStringToBytes(loginMobileScaleCmd));
                                out.flush();
                            }
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The reader sets errorcode just before it returns, so that thread has
                            // already ended and the field is only cleared. The finally block then
                            // has no reader to stop.
                            if (errorcode != 0) {//socket断开了
                                mHandler.sendEmptyMessage(MSG_LOGIN_SCALE_FAIL);
                                mSocketReadThread = null;
                                return;
                            }
                            if (socketLoginRet == -1) {
                                if (count > 0) {
                                    count--;
                                    continue;
                                }
                                count--;
                            }
                            if (count < 0) {
                                mHandler.sendEmptyMessage(MSG_LOGIN_SCALE_FAIL);
                                return;
                            }
                            break;
                        }
                    }
                    // Reached after a reply arrived within the three sends, or at once when there
                    // was no command to send.
                    if (socketLoginRet == 0) {
                        mHandler.sendEmptyMessage(MSG_LOGIN_SCALE_SUCCEED);
                    } else {
                        errorcode = 3;
                        mHandler.sendEmptyMessage(MSG_LOGIN_SCALE_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOGIN_SCALE_FAIL);
                } finally {
                    LogUtils.e(TAG, "退出socket发送员工id线程");
                    if (mSocketReadThread != null) {
                        mSocketReadThread.stopThread();
                        mSocketReadThread = null;
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * 读取接收到的数据包
     */
    class SocketReadThread extends Thread {
        /**
         * isStart keeps the loop going, and stopThread clears it. An interrupt alone does not end
         * a blocked socket read; every caller closes the stream right after stopThread, which
         * makes the read throw so the loop can see the flag.
         */
        private boolean isStart;
        private InputStream IN;
        private OutputStream OUT;

        public SocketReadThread(InputStream IN, OutputStream OUT) {
            this.IN = IN;
            this.OUT = OUT;
        }

        public void stopThread() {
            isStart = false;
            this.interrupt();
        }

        @Override
        public void run() {
            isStart = true;
            StringBuilder buff = new StringBuilder();
            int len;
            // Reset on start, so the sending thread's checks see only this connection's failures.
            errorcode = 0;
            while (isStart) {
                LogUtils.d(TAG, "开启socket读数据线程");
                if (IN == null) continue;
                if (OUT == null) continue;
                try {
                    /* 接收数据包 */
                    byte[] buff2 = new byte[256];
                    // A 15 s read timeout throws here and is caught below, so the loop reads
                    // again. It ends only when stopped, at end of stream, or on a transpond
                    // refusal.
                    len = IN.read(buff2);
                    if (len > 0) {
                        /* 拷贝实际长度的数据包 */
                        byte[] data = new byte[len];
                        System.arraycopy(buff2, 0, data, 0, data.length);

                        /* 转换成字符串后拼接 */
                        String _buf = ScaleUtil.bytesToHexString(data).toUpperCase();
                        // Bytes are kept as upper-case hex in buff across reads, so a frame split
                        // over two reads is joined before parsing.
                        buff.append(_buf);

                        /* 判断接收到的数据是否完整 */
                        while (buff.length() > 10) {
                            // A frame starts with the marker 2953, has its length in hex
                            // characters 4 to 9 and ends with four checksum characters, so it
                            // spans len2 * 2 + 14 hex characters. With len2 20 that is 54
                            // characters, of which the first 50 are parsed. Anything before the
                            // marker is dropped. With no marker or only part of a frame, the loop
                            // waits for more data. More than 10 characters are needed so the
                            // length field is complete.
                            int end2 = buff.toString().indexOf("2953");
                            if (end2 > 0) {
                                buff.delete(0, end2);
                                LogUtils.e(TAG, "非法数据，丢掉 ：" + end2 + "个");
                            } else if (end2 == 0) {
                                String _sbuf = buff.toString().substring(4, 10);
                                // stringToIntLen turns the six hex characters of the length field
                                // into len2.
                                int len2 = ScaleUtil.stringToIntLen(_sbuf);
                                int count = buff.length();
                                if (count >= ((len2 * 2) + 14)) {
                                    /** 封装数据中长度只是控制字长度，buff数据包中还有包头和校验码，应该 *2；防止长度不够越界，*/
                                    String str2 = buff.toString().substring(0, ((len2 * 2) + 14));
                                    /** 去掉校验码，用于处理json数据 */
                                    String str3 = str2.substring(0, str2.length() - 4);
                                    LogUtils.d(TAG, "read data = " + str3);
                                    // Parsing gets the frame without its checksum characters.
                                    String receive2 = NettyProtocolNative.doParseCmd(ScaleUtil.hexStringToBytes(str3));
                                    if (receive2 != null && !receive2.equals("parseCmdError")) {
                                        JSONObject result = new JSONObject(receive2);
                                        // Heartbeats are answered at once on this stream. A
                                        // transpond reply with RESULT 1 sets errorcode 1 and ends
                                        // the reader. Other commands put their RESULT, or online
                                        // for a status reply, into the matching field, and unknown
                                        // commands are ignored.
                                        if (result.getString("CMD").equals("heartBeat")) {//心跳
                                            String hearbeatCmdEncode = NettyProtocolNative.doPackageCmd("{\"CMD\":\"heartBeat\"}");
                                            OUT.write(ScaleUtil.hexStringToBytes(hearbeatCmdEncode + "0D0A"));
                                            OUT.flush();
                                        } else if (result.getString("CMD").equals("transpond") &&
                                                result.getInt("RESULT") == 1) {
                                            errorcode = 1;
                                            return;
                                        } else if (result.getString("CMD").equals("loginMobileScale")) {//发送员工id
                                            socketLoginRet = result.getInt("RESULT");
                                        } else if (result.getString("CMD").equals("syncGood")) {//同步商品信息
                                            socketSyncRet = result.getInt("RESULT");
                                        } else if (result.getString("CMD").equals("syncGoodRet")) {//同步商品信息返回
                                            socketSyncResultRet = result.getInt("RESULT");
                                        } else if (result.getString("CMD").equals("syncDelGood")) {
                                            socketSyncDelGoodRet = result.getInt("RESULT");
                                        } else if (result.getString("CMD").equals("getDeviceStatus")) {
                                            deviceOnlineResult = result.getInt("online");
                                        } else if (result.getString("CMD").equals("syncCustomer")) {
                                            socketSyncCustomRet = result.getInt("RESULT");
                                        }
                                    }
                                    // The frame is removed even when parsing failed, so one bad
                                    // frame cannot stall the buffer.
                                    buff.delete(0, ((len2 * 2) + 14));
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        // No data from read means the stream ended. errorcode 2 tells the polling
                        // senders the connection is gone.
                        errorcode = 2;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d(TAG, "退出socket读数据线程");
        }
    }

    /**
     * Stops the reader before closing, so its blocked read fails on the closed stream. Each field
     * is set to null, so a second call does nothing.
     */
    private void closeSocket() {
        if (mSocketReadThread != null) {
            mSocketReadThread.stopThread();
            mSocketReadThread = null;
        }
        if (IN != null) {
            try {
                IN.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            IN = null;
        }
        if (OUT != null) {
            try {
                OUT.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            OUT = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * Posts the goods failure with msg as obj and releases the shared connection.
     */
    private void sendFailMsg(String msg) {
        Message message = new Message();
        message.what = MSG_SYNC_GOOD_FAIL;
        message.obj = msg;
        mHandler.sendMessage(message);
        closeSocket();
    }

    /**
     * 同步商品信息,全量，增量
     */
    private void finalDoSyncGoods() {
        // Goods sync used by the sync row. It logs in on the shared connection, confirms the scale
        // is online and has SyncGoodData pull the latest goods from the server. It then sends the
        // delete and goods packets and the result command. On success the socket is closed before
        // the sync time is saved locally and on the server and the delete table is purged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "开始最新同步商品流程");
                boolean isInit = false;
                Socket socket = null;
                OutputStream out = null;
                InputStream in = null;

                String deviceMacAddress = device.getMacAddress();
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);

                /**建立socket连接*/
                try {
                    // The socket and streams go into the fields as soon as they exist, so
                    // closeSocket can release them on any failure path.
                    socket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    mSocket = socket;
                    socket.setSoTimeout(15 * 1000);

                    out = socket.getOutputStream();
                    OUT = out;
                    in = socket.getInputStream();
                    IN = in;
                    // Same login as doSyncGoods: the key must be at least 86 characters, and a
                    // one-byte reply or a timeout ends as a connect failure.
                    String loginKey = (String) SPHelper.get(getContext(), "loginKey", null);
                    String loginSuffix = loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86);
                    String loginCmd = ScaleCmdUtil.packageConnectServerCmd(loginToken, loginSuffix);
                    if (loginCmd != null) {
                        String loginEncode = NettyProtocolNative.doPackageCmd(loginCmd);
                        if (loginEncode != null && !loginEncode.equals("packageCmdError")) {
                            LogUtils.d(TAG, "netty login");
                            out.write(ScaleUtil.hexStringToBytes(loginEncode + "0D0A"));
                            out.flush();
                            byte[] buff = new byte[256];
                            int len = in.read(buff);
                            if (len > 0) {
                                byte[] data = new byte[len - 2];
                                System.arraycopy(buff, 0, data, 0, data.length);
                                String receive = NettyProtocolNative.doParseCmd(data);
                                LogUtils.d(TAG, "netty login : " + receive);
                                if (receive != null && !receive.equals("parseCmdError")) {
                                    JSONObject connect = new JSONObject(receive);
                                    if (connect.getString("CMD").equals("appConnect")
                                            && connect.getInt("RESULT") == 0) {//登录成功
                                        if (mSocketReadThread == null) {
                                            mSocketReadThread = new SocketReadThread(IN, OUT);
                                            mSocketReadThread.start();
                                        }
                                        isInit = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // closeSocket releases whatever part of the connection was opened.
                if (!isInit) {
                    closeSocket();
                    LogUtils.e(TAG, "socket连接服务器失败");
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }


                /**发送获取设备在线与否指令*/
                String cmd = ScaleCmdUtil.packageDevGetStatusCmd(deviceMacAddress);
                // count 2 gives three status requests 300 ms apart. The loop stops as soon as the
                // reader stores an online value.
                if (cmd != null) {
                    String encodeString = NettyProtocolNative.doPackageCmd(cmd);
                    if (encodeString != null && !encodeString.equals("packageCmdError")) {
                        int count = 2;
                        try {
                            deviceOnlineResult = -1;
                            while (true) {
                                LogUtils.d(TAG, "GetStatus : " + encodeString + "0D0A");
                                // An exception here stops the requests and leaves
                                // deviceOnlineResult at -1.
                                out.write(ScaleUtil.hexStringToBytes(encodeString + "0D0A"));
                                out.flush();
                                Thread.sleep(300);
                                if (deviceOnlineResult != -1) {
                                    break;
                                }
                                if (count <= 0) {
                                    break;
                                }
                                count--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                /**未收到设备是否在线回包*/
                if (deviceOnlineResult != 1) {
                    // Anything but 1, including -1 for no reply, is reported as the scale being
                    // offline.
                    closeSocket();/**关闭socket*/
                    mHandler.sendEmptyMessage(MSG_DEV_IS_OFFLINE);
                    return;
                }

                /**设备在线,从服务器拉取最近商品信息*/
                SyncGoodData syncGoodsData = SyncGoodData.getInstance(getContext());
                // startSyncGoods runs its own thread. The code waits for DevicesServiceUtil to
                // exist and then for that thread to end, and gives up at once if the screen is
                // left.
                syncGoodsData.startSyncGoods();
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        closeSocket();
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // count starts at 1 and fails when it reaches 20, so the goods pull gets 19 waits
                // of 300 ms, about 5.7 s.
                int count = 1;
                while (SyncGoodData.getInstance(getContext()).isThreadRuning()) {
                    if (isquit) {
                        closeSocket();
                        return;
                    }
                    if (count == 20) {
                        sendFailMsg("获取最新商品信息失败");
                        return;
                    }
                    count++;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                /**发送同步商品本地商品*/
                //获取数据库中删除标记的商品
                List<OrmliteGood> deleteGood = null;
                List<OrmliteGood> goodList = null;
                // A failed query leaves both lists null: fullflag becomes true and the delete list
                // stays empty.
                try {
                    OrmliteGoodDao gooddao = new OrmliteGoodDao();
                    deleteGood = gooddao.queryDeleteGoods();//获取要删除的list
                    goodList = gooddao.queryAllGoods();////获取剩余未删除的list
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                boolean fullflag;//用于判断一下是否要全部删除
                List<Integer> sortList = new ArrayList<>();

                //如果查询出list为null或者list长度为0，说明本地设备的数据已清除，需要全部删除
                if (goodList == null || goodList.size() == 0) {
                    fullflag = true;
                } else {
                    fullflag = false;
                }

                //如果要删除的商品表存在商品
                if (deleteGood != null && deleteGood.size() > 0) {
                    List<Integer> ret = new ArrayList<>();
                    for (OrmliteGood good : deleteGood) {
                        ret.add(good.getGoodNumber());
                    }
                    //去重
                    for (Integer num : ret) {
                        if (!sortList.contains(num)) {
                            sortList.add(num);
                        }
                    }
                    Collections.sort(sortList);//从小到大排序
                }

                //发送同步商品删除指令
                doWifiDeleteGood(deviceMacAddress, loginToken, sortList, fullflag);

                //发送同步商品，增量
                boolean isSyncGoodSucceed = false;
                // The delete command just before this goes out only when fullflag is set, and its
                // outcome does not affect what follows.
                try {
                    // After a failed send the socket is closed, so doWifiSendGoodRet finds OUT
                    // null and returns false at once. The send failure is still the one reported.
                    isSyncGoodSucceed = doWifiSendGood(deviceMacAddress, loginToken, sortList,
                            device.getLastSyncTime());
                    if (!isSyncGoodSucceed) {
                        closeSocket();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean isSyncGoodRetSucceed = false;
                try {
                    //发送同步商品返回指令
                    isSyncGoodRetSucceed = doWifiSendGoodRet(deviceMacAddress, loginToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isSyncGoodSucceed) {
                    sendFailMsg("同步商品，发送商品信息指令失败");
                    return;
                }
                if (!isSyncGoodRetSucceed) {
                    sendFailMsg("同步商品，发送结束指令失败");
                    return;
                }
                // The socket is released before the local and server updates. From here on a
                // database error posts failure, while a server update failure is only logged.
                closeSocket();
                try {
                    OrmliteGoodDao gooddao = new OrmliteGoodDao();
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();

                    //发送成功后，更新最后同步时间
                    int nowTime = (int) (System.currentTimeMillis() / 1000);
                    devicesDao.updateDevicesLastSyncTime(deviceMacAddress, nowTime);
                    // The shared device object gets the new time too, so the next incremental run
                    // on this screen starts from it.
                    device.setLastSyncTime(nowTime);

                    //同步完成后删除删除表的数据
                    gooddao.goodDeleteList(deleteGood);
                    int loginID = (Integer) SPHelper.get(getContext(), "loginID", 0);
                    String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
                    String json = ScaleOkHttpUtils.updateScaleInfo(getContext(), loginToken, deviceMacAddress, loginID, String.valueOf(nowTime));
                    try {
                        Response execute = OkHttpUtils.post().url(url).addParams("json", json).build().execute();
                        if (execute != null && execute.isSuccessful()) {
                            String result = execute.body().string();
                            if (!ScaleUtil.isStringEmpty(result)) {
                                JSONObject decodead = new JSONObject(result);
                                if (decodead.getInt("codeId") != 1) {
                                    LogUtils.e(TAG, "更新设备最后同步时间失败：" + decodead.getString("message"));
                                }
                            } else {
                                LogUtils.e(TAG, "更新设备最后同步时间失败：服务器异常");
                            }
                        } else {
                            LogUtils.e(TAG, "更新设备最后同步时间失败：" + execute.code());
                            execute.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "更新设备最后同步时间失败：" + e.getMessage());
                    }
                    // Posted even when the server update failed.
                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_SUCCEED);

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_FAIL);
                }
            }

            /**
             * 发送同步商品删除指令，只在需要全部删除时发送
             */
            private void doWifiDeleteGood(String deviceid, String loginToken, List<Integer> delList, boolean clearAll) {
                // With clearAll false, nothing is sent. Otherwise count 2 gives up to three sends,
                // each waiting up to 3 s in 500 ms polls; the reply value is not checked and
                // errors are only printed.
                if (clearAll) {
                    /**发送删除商品指令*/
                    String goodDelCmd = ScaleCmdUtil.packageSocketSyncDelGoodCmd(deviceid, loginToken, delList, clearAll);
                    if (goodDelCmd != null) {
                        int count = 2;
                        try {
                            socketSyncDelGoodRet = -1;
                            while (true) {
                                if (OUT != null) {
                                    LogUtils.d(TAG, "sync result good data = " + goodDelCmd);
                                    OUT.write(ScaleUtil.hexStringToBytes(goodDelCmd));
                                    OUT.flush();
                                }
                                /**等待数据返回*/
                                int count2 = 6;
                                while (count2-- > 0) {
                                    Thread.sleep(500);
                                    if (socketSyncDelGoodRet != -1) {
                                        break;
                                    }
                                }

                                if (socketSyncDelGoodRet != -1) {
                                    return;
                                }
                                if (count <= 0) {
                                    return;
                                }
                                count--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            /**
             * @return 发送同步商品本地商品，返回false表示发送失败
             */
            private boolean doWifiSendGood(String deviceid,
                                           String loginToken, List<Integer> delList, int lastSyncTime)
                    throws Exception {
                // Sends only when queryMoreTimeGoods finds goods for lastSyncTime or delList is
                // not empty; the && binds before the ||. In that case every remaining good is
                // sent, not only the ones that query returned. With nothing to send, it returns
                // true without writing.
                OrmliteGoodDao gooddao = new OrmliteGoodDao();
                List<OrmliteGood> serverlocalGoods = gooddao.queryMoreTimeGoods(lastSyncTime);///读取更新数据库中自增加的所有商品信息
                if (serverlocalGoods != null && serverlocalGoods.size() > 0 || delList.size() > 0) {
                    List<OrmliteGood> goods = gooddao.queryAllGoods();////获取剩余未删除的list
                    int pageTotal = 0;
                    if (goods.size() % SYNC_LEN == 0) {
                        pageTotal = goods.size() / SYNC_LEN;
                    } else {
                        pageTotal = goods.size() / SYNC_LEN + 1;
                    }
                    // Progress is posted before each packet is written.
                    for (int i = 0; i < pageTotal; i++) {
                        Message message = new Message();
                        message.arg1 = i;
                        message.arg2 = pageTotal;
                        message.what = MSG_UPDATE_COUNT;
                        mHandler.sendMessage(message);
                        String goodCmd = ScaleCmdUtil.packageSocketSyncGoodCmd(deviceid, loginToken, i, goods, SYNC_LEN);
                        if (goodCmd != null) {
                            // count 3 allows up to 4 sends, each waiting up to 3 s (6 polls of 500
                            // ms). Any of three outcomes fails the whole send and skips the later
                            // packets: a device RESULT other than 0, a stopped reader, or a fourth
                            // timeout.
                            int count = 3;
                            socketSyncRet = -1;
                            while (true) {
                                if (OUT != null) {
                                    LogUtils.d(TAG, "sync good data = " + goodCmd);
                                    OUT.write(ScaleUtil.hexStringToBytes(goodCmd));
                                    OUT.flush();
                                }
                                // Six polls of 500 ms each, so a reply seen at the first poll
                                // costs 500 ms rather than the full 3 s.
                                int count1 = 6;
                                while ((count1--) > 0) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (socketSyncRet != -1) {
                                        break;
                                    }
                                }
                                if (errorcode != 0) {
                                    return false;
                                }
                                if (socketSyncRet == -1) {
                                    if (count > 0) {
                                        count--;
                                        continue;
                                    }
                                    count--;
                                }
                                if (count < 0 || socketSyncRet != 0) {
                                    return false;
                                }
                                break;
                            }
                        }

                    }
                    return true;
                }
                return true;
            }

            /**
             * 从服务器拿到本地商品数据之后，发送同步商品返回指令
             */
            private boolean doWifiSendGoodRet(String deviceid, String loginToken) throws Exception {
                // count 2 gives up to three sends of the result command with 3 s of polling each.
                // Any reply, whatever its value, returns true. Three unanswered sends leave count
                // at -1 and return false, as does a null OUT or a command that could not be built.
                if (OUT == null)
                    return false;
                String goodResultCmd = ScaleCmdUtil.packageSocketSyncGoodResultCmd(deviceid, loginToken);
                if (goodResultCmd != null) {
                    int count = 2;
                    socketSyncResultRet = -1;
                    while (true) {
                        if (OUT != null) {
                            LogUtils.d(TAG, "sync result good data = " + goodResultCmd);
                            OUT.write(ScaleUtil.hexStringToBytes(goodResultCmd));
                            OUT.flush();
                        }
                        int count1 = 6;
                        while ((count1--) > 0) {
                            Thread.sleep(500);
                            if (socketSyncResultRet != -1) {
                                break;
                            }
                        }
                        if (socketSyncResultRet != -1) {
                            break;
                        }
                        count--;
                        if (count < 0) {
                            break;
                        }
                    }
                    return count >= 0;
                }
                return false;
            }
        }).start();
    }

    /**
     * 同步客户信息
     */
    private void finalDoSyncCustomInfo() {
        // Customer sync. It logs in on the shared connection, confirms the scale is online and
        // fetches every customer from the server. It then sends them in packets of CMD_LEN hex
        // characters inside transpond commands, each needing RESULT 0. The connection is closed on
        // every exit.
        new Thread(new Runnable() {
            // 720 hex characters are 360 bytes. Each customer takes 72 characters, so one packet
            // holds ten customers.
            int CMD_LEN = 720;

            @Override
            public void run() {
                LogUtils.d(TAG, "开始最新同步客户信息流程");
                boolean isInit = false;
                Socket socket = null;
                OutputStream out = null;
                InputStream in = null;

                String deviceMacAddress = device.getMacAddress();
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);

                /**建立socket连接*/
                try {
                    socket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    mSocket = socket;
                    socket.setSoTimeout(15 * 1000);

                    out = socket.getOutputStream();
                    OUT = out;
                    in = socket.getInputStream();
                    IN = in;
                    // Same login as in finalDoSyncGoods, with the same 86-character key
                    // requirement.
                    String loginKey = (String) SPHelper.get(getContext(), "loginKey", null);
                    String loginSuffix = loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86);
                    String loginCmd = ScaleCmdUtil.packageConnectServerCmd(loginToken, loginSuffix);
                    if (loginCmd != null) {
                        String loginEncode = NettyProtocolNative.doPackageCmd(loginCmd);
                        if (loginEncode != null && !loginEncode.equals("packageCmdError")) {
                            LogUtils.d(TAG, "netty login");
                            out.write(ScaleUtil.hexStringToBytes(loginEncode + "0D0A"));
                            out.flush();
                            byte[] buff = new byte[256];
                            int len = in.read(buff);
                            if (len > 0) {
                                byte[] data = new byte[len - 2];
                                System.arraycopy(buff, 0, data, 0, data.length);
                                String receive = NettyProtocolNative.doParseCmd(data);
                                LogUtils.d(TAG, "netty login : " + receive);
                                if (receive != null && !receive.equals("parseCmdError")) {
                                    JSONObject connect = new JSONObject(receive);
                                    if (connect.getString("CMD").equals("appConnect")
                                            && connect.getInt("RESULT") == 0) {//登录成功
                                        if (mSocketReadThread == null) {
                                            mSocketReadThread = new SocketReadThread(IN, OUT);
                                            mSocketReadThread.start();
                                        }
                                        isInit = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isInit) {
                    closeSocket();
                    LogUtils.e(TAG, "socket连接服务器失败");
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }


                /**发送获取设备在线与否指令*/
                String cmd = ScaleCmdUtil.packageDevGetStatusCmd(deviceMacAddress);
                if (cmd != null) {
                    String encodeString = NettyProtocolNative.doPackageCmd(cmd);
                    if (encodeString != null && !encodeString.equals("packageCmdError")) {
                        int count = 2;
                        try {
                            deviceOnlineResult = -1;
                            while (true) {
                                LogUtils.d(TAG, "GetStatus : " + encodeString + "0D0A");
                                out.write(ScaleUtil.hexStringToBytes(encodeString + "0D0A"));
                                out.flush();
                                Thread.sleep(300);
                                if (deviceOnlineResult != -1) {
                                    break;
                                }
                                if (count <= 0) {
                                    break;
                                }
                                count--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                /**未收到设备是否在线回包 或者 设备不在线*/
                if (deviceOnlineResult != 1) {
                    closeSocket();/**关闭socket*/
                    mHandler.sendEmptyMessage(MSG_DEV_IS_OFFLINE);
                    return;
                }

                /**设备在线,从服务器拿到客户信息*/
                doSendCustomOnWifi(loginToken, getAllCustomInfo());
            }

            /**
             * 设备在线时
             * 发送客户信息，如果list为null,发送0
             */
            private void doSendCustomOnWifi(String loginToken, List<CustomerInfo> list) {
                // A null list sends a single "00" packet. getAllCustomInfo never returns null, so
                // from run an empty server list takes the errorcode 4 branch.
                if (list != null) {
                    String allInfo = "";
                    try {
                        allInfo = packageAllcustomInfo(list);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogUtils.d(TAG, "全部客户信息 ： " + allInfo);
                    //每个字符串 CMD_LEN 切割字符串，拼接指令
                    if (allInfo.length() > 0) {
                        // The packet count is the ceiling of the length over CMD_LEN: 25 customers
                        // give 1800 characters, 1800 / 720 = 2 remainder 360, so three packets,
                        // the last holding five customers.
                        int cutremainder = allInfo.length() % CMD_LEN;
                        int cutresult = allInfo.length() / CMD_LEN;
                        int page = 0;
                        if (cutremainder > 0) {
                            cutresult = cutresult + 1;
                        }
                        page = cutresult;
                        int pagecount = 0;
                        for (int i = 0; i < cutresult; i++) {
                            Message message = new Message();
                            message.what = MSG_UPDATE_PERCENT;
                            message.arg1 = page;
                            // arg1 is the total and arg2 the one-based packet number, the order
                            // toshowPercent expects.
                            message.arg2 = ++pagecount;
                            mHandler.sendMessage(message);
                            String send;//初始化一个字符串
                            if (allInfo.length() > CMD_LEN * (i + 1)) {
                                send = allInfo.substring(CMD_LEN * i, CMD_LEN * (i + 1));//截取一个包大小的字符串给要发送的send
                            } else {//走到这里说明最后一个包
                                send = allInfo.substring(CMD_LEN * i);
                            }
                            String syncCmd = packageSocketSyncCustomCmd(device.getMacAddress(), loginToken, send, pagecount, page);
                            LogUtils.d(TAG, "第" + pagecount + "包 总共:" + page + "包，内容为：" + send);

                            try {
                                if (syncCmd != null) {
                                    // count 2 allows three sends with 5 s after each. A non-zero
                                    // errorcode aborts at once, three unanswered sends fail, and
                                    // any RESULT other than 0 fails with errorcode 3.
                                    int count = 2;
                                    socketSyncCustomRet = -1;
                                    while (true) {
                                        if (OUT != null) {
                                            LogUtils.d(TAG, "sync custom info scale data = " + syncCmd);
                                            OUT.write(ScaleUtil.hexStringToBytes(syncCmd));
                                            OUT.flush();
                                        }
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (errorcode != 0) {//socket断开了
                                            mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                            closeSocket();
                                            return;
                                        }
                                        if (socketSyncCustomRet == -1) {
                                            if (count > 0) {
                                                count--;
                                                continue;
                                            }
                                            count--;
                                        }
                                        break;
                                    }
                                    if (count < 0) {
                                        mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                        closeSocket();
                                        return;
                                    }

                                }

                                if (socketSyncCustomRet != 0) {
                                    errorcode = 3;
                                    mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                    closeSocket();
                                    return;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                closeSocket();
                                return;
                            }
                        }
                        // Posted only after every packet got RESULT 0. The socket is closed after
                        // the branch.
                        mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_SUCCEED);
                    } else {//客户信息为空
                        errorcode = 4;
                        mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                    }
                } else {
                    try {
                        // The lone packet is numbered 1 of 1.
                        String syncCmd = packageSocketSyncCustomCmd(device.getMacAddress(), loginToken, "00", 1, 1);
                        if (syncCmd != null) {
                            int count = 2;
                            socketSyncCustomRet = -1;
                            while (true) {
                                if (OUT != null) {
                                    LogUtils.d(TAG, "sync custom info scale data = " + syncCmd);
                                    OUT.write(ScaleUtil.hexStringToBytes(syncCmd));
                                    OUT.flush();
                                }
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (errorcode != 0) {//socket断开了
                                    mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                    closeSocket();
                                    return;
                                }
                                if (socketSyncCustomRet == -1) {
                                    if (count > 0) {
                                        count--;
                                        continue;
                                    }
                                    count--;
                                }
                                break;
                            }
                            if (count < 0) {
                                mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                closeSocket();
                                return;
                            }

                        }

                        // RESULT 0 is success; any other reply sets errorcode 3.
                        if (socketSyncCustomRet == 0) {
                            mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_SUCCEED);
                        } else {
                            errorcode = 3;
                            mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                closeSocket();

            }

            /**
             * 获取所有客户信息
             */
            private List<CustomerInfo> getAllCustomInfo() {
                // Pages of 20 are fetched until one of three things happens: the page count from
                // the first reply is reached, an empty page comes back, or a request fails. What
                // was gathered so far is returned, but a failed request returns an empty list. The
                // result is never null.
                List<CustomerInfo> list = new ArrayList<>();
                try {
                    //从服务器获取该门店所有客户信息
                    int pageTotal = 0;
                    int page = 1;
                    do {
                        String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                        // The token is read again for each page of 20 customers.
                        String url = ScaleOkHttpUtils.getDaltaliaGuestByPage(NetScaleActivity.this, loginToken, page, 20);
                        Response execute = OkHttpUtils.get().url(url).build().execute();
                        if (execute != null && execute.isSuccessful()) {
                            String result = execute.body().string();
                            if (!ScaleUtil.isStringEmpty(result)) {
                                JSONObject backBean = new JSONObject(result);
                                if (backBean.getInt("codeId") == 1) {
                                    JSONObject dataObject = new JSONObject(backBean.getString("dataObject"));
                                    // pageTotal comes only from the first page. With pageTotal 3,
                                    // pages 1 to 3 are fetched and the loop stops once page
                                    // reaches 3; a pageTotal of 0 stops after the first page.
                                    if (page == 1)
                                        pageTotal = dataObject.getInt("pageTotal");//获取总页数，第一次请求时获取
                                    JSONArray jsonArray = dataObject.getJSONArray("data");
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Each array entry is parsed into a CustomerInfo with
                                            // fastjson.
                                            CustomerInfo customerInfo = JSON.parseObject(jsonArray.getString(i), CustomerInfo.class);
                                            list.add(customerInfo);
                                        }
                                        if (page >= pageTotal)
                                            break;
                                        else {
                                            page = page + 1;
                                        }
                                    } else
                                        break;
                                } else {
                                    list.clear();
                                    break;
                                }
                            } else {
                                list.clear();
                                break;
                            }
                        } else {
                            if (execute != null) {
                                execute.close();
                            }
                            list.clear();
                            break;
                        }
                    } while (true);
                } catch (Exception e) {
                    e.printStackTrace();
                    list.clear();
                }
                return list;
            }

            /**
             * @return 返回发送同步客户信息的指令
             */
            public String packageSocketSyncCustomCmd(String address, String loginToken, String strs, int indexs, int total) {
                // The token goes in as the decimal text of its hashCode, converted by
                // stringToAscii and padded with "20" pairs until it has at least 40 characters.
                String toKenAscll = ScaleUtil.stringToAscii(String.valueOf(loginToken.hashCode()));
                while (toKenAscll.length() < 40) {
                    toKenAscll += "20";
                }
                String cmdString = "3238" + toKenAscll;

                // The packet total and index each go in as two nibbles through intToAscii, so only
                // their low 8 bits are kept: a total of 18 gives nibbles 1 and 2.
                int a = (total >> 4) & 0xF;
                int b = total & 0xF;
                byte[] num_of = new byte[]{(byte) ScaleUtil.intToAscii(a), (byte) ScaleUtil.intToAscii(b)};

                a = (indexs >> 4) & 0xF;
                b = indexs & 0xF;
                byte[] num_index = new byte[]{(byte) ScaleUtil.intToAscii(a), (byte) ScaleUtil.intToAscii(b)};

                cmdString += ScaleUtil.bytesToHexString(num_of) + ScaleUtil.bytesToHexString(num_index) + strs;
                // The length is the byte count of everything built so far plus 2, written as three
                // nibbles: 800 hex characters give 400 + 2 = 402 = 0x192, nibbles 1, 9, 2. This is
                // the field SocketReadThread reads after the marker.
                int cmd_len = (cmdString.length() / 2) + 2;
                a = (cmd_len >> 8) & 0xF;
                b = (cmd_len >> 4) & 0xF;
                int c = cmd_len & 0xF;
                byte[] send2 = new byte[]{(byte) ScaleUtil.intToAscii(a), (byte) ScaleUtil.intToAscii(b), (byte) ScaleUtil.intToAscii(c)};

                cmdString = ScaleUtil.bytesToHexString(send2) + cmdString;
                // getCheckSum returns hex text. Only its low byte goes in, as two nibbles after
                // the body, and the 2953 marker goes in front. A null checksum makes the method
                // return null, which skips the send.
                String checkCmd = NettyProtocolNative.getCheckSum(cmdString);
                if (checkCmd != null) {
                    int checksum = Integer.parseInt(checkCmd, 16);
                    int checkHigh = (checksum >> 4) & 0xF;
                    int checkLow = checksum & 0xF;
                    cmdString = "2953" + cmdString + ScaleUtil.bytesToHexString(new byte[]{
                            (byte) ScaleUtil.intToAscii(checkHigh), (byte) ScaleUtil.intToAscii(checkLow)
                    });
                    // The frame travels as the data string of a transpond command addressed by the
                    // scale's MAC address; a packaging error returns null.
                    String jsonstring = NettyProtocolNative.doPackageCmd("{\"CMD\":\"transpond\",\"scaleImei\":\"" + address + "\",\"data\":\"" + cmdString + "\"}");
                    if (jsonstring == null || jsonstring.equals("packageCmdError"))
                        return null;
                    return jsonstring + "0D0A";
                }
                return null;
            }


            /**
             * @param list 已经排序好的List
             *             将一串List中的内容拼接到一个字符串中
             * @return 返回拼接好的字符串
             * @throws UnsupportedEncodingException
             */
            private String packageAllcustomInfo(List<CustomerInfo> list) throws UnsupportedEncodingException {
                // Walks the list from last to first, so the packed order is the reverse of the
                // fetch order. Each customer takes 72 hex characters: the id as eight nibbles,
                // then the name and comment as GBK hex, cut and zero-padded to fixed widths.
                String ret = "";
                for (int i = list.size() - 1; i >= 0; i--) {
                    CustomerInfo customerInfo = list.get(i);
                    //客户id 8个字节
                    int a = (customerInfo.getId() >> 28) & 0xF;
                    // Nibbles run from the highest to the lowest: id 0x12 gives 0, 0, 0, 0, 0, 0,
                    // 1, 2.
                    int b = (customerInfo.getId() >> 24) & 0xF;
                    int c = (customerInfo.getId() >> 20) & 0xF;
                    int d = (customerInfo.getId() >> 16) & 0xF;
                    int e = (customerInfo.getId() >> 12) & 0xF;
                    int f = (customerInfo.getId() >> 8) & 0xF;
                    int g = (customerInfo.getId() >> 4) & 0xF;
                    int h = customerInfo.getId() & 0xF;
                    byte[] infoid = new byte[]{(byte) ScaleUtil.intToAscii(a)
                            , (byte) ScaleUtil.intToAscii(b)
                            , (byte) ScaleUtil.intToAscii(c)
                            , (byte) ScaleUtil.intToAscii(d)
                            , (byte) ScaleUtil.intToAscii(e)
                            , (byte) ScaleUtil.intToAscii(f)
                            , (byte) ScaleUtil.intToAscii(g)
                            , (byte) ScaleUtil.intToAscii(h)};

                    //客户名称 10个字节
                    String name = "";
                    if (!ScaleUtil.isStringEmpty(customerInfo.getName())) {
                        // A name of "AB" encodes to 4142 and is padded with eight "00" pairs to 20
                        // characters. Longer names are cut at 20 characters.
                        name = ScaleUtil.bytesToHexString(customerInfo.getName().getBytes("GBK"));
                        if (name.length() > 20) {
                            name = name.substring(0, 20);
                        }
                    }
                    while (name.length() < 20) {//不够20个字符（10个字节），往后补零，补成10个字节长度
                        name += "00";
                    }
                    //客户备注 18个字节  9个汉字
                    String commint = "";
                    if (!ScaleUtil.isStringEmpty(customerInfo.getComment())) {
                        commint = ScaleUtil.bytesToHexString(customerInfo.getComment().getBytes("GBK"));
                        if (commint.length() > 36) {
                            commint = commint.substring(0, 36);
                        }
                    }
                    while (commint.length() < 36) {//不够36个字符（18个字节），往后补零，补成18个字节长度
                        commint += "00";
                    }
                    ret = ret + ScaleUtil.bytesToHexString(infoid) + name + commint;
                }
                return ret;
            }
        }).start();
    }

    /**
     * Dispatches worker messages to the activity. getSolid supplies the activity, and a null
     * result drops the message. Codes without a case are ignored.
     */
    public static class NetScaleHandler extends BaseHandler<NetScaleActivity> {
        public NetScaleHandler(NetScaleActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NetScaleActivity netScaleActivity = getSolid();
            if (netScaleActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_PERCENT:
                    netScaleActivity.toshowPercent(msg);
                    break;
                case MSG_UPDATE_COUNT:
                    netScaleActivity.toPrintUpdateCount(msg.arg1, msg.arg2);
                    break;
                case MSG_CHANGE_NAME_FAIL:
                    netScaleActivity.toChangeNameFail();
                    break;
                case MSG_CHANGE_NAME_SUCCEED:
                    netScaleActivity.toChangeNameSucceed(msg);
                    break;
                case MSG_DEV_IS_OFFLINE:
                    netScaleActivity.toDeviceIsOffline();
                    break;
                case MSG_CONNECT_FAIL:
                    netScaleActivity.toConnectFail();
                    break;
                case MSG_SYNC_GOOD_FAIL:
                    netScaleActivity.toSyncGoodsFail();
                    break;
                case MSG_SYNC_GOOD_SUCCEED:
                    netScaleActivity.toSyncGoodsSucceed();
                    break;
                case MSG_UNREGISTER_SUCCEED:
                    netScaleActivity.toUnregisterSucceed();
                    break;
                case MSG_UNREGISTER_FAIL:
                    netScaleActivity.toUnregisterFail(msg);
                    break;
                case MSG_LOGIN_SCALE_FAIL:
                    netScaleActivity.toLoginScaleFail();
                    break;
                case MSG_LOGIN_SCALE_SUCCEED:
                    netScaleActivity.toLoginScaleSucceed();
                    break;
                case MSG_SYNC_CUSTOM_FAIL:
                    netScaleActivity.toSyncCustomFail();
                    break;
                case MSG_SYNC_CUSTOM_SUCCEED:
                    netScaleActivity.toSyncCustomSucceed();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void doDestroy() {
    }
}
