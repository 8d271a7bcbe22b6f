package com.android.bt.scale.device;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.android.bt.scale.common.bean.EmployeeInfo;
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
 * The activity is its own click listener, so onClick dispatches on view id. Most of its fields are
 * shared between the main thread and the worker threads started below, so changing a field's type
 * or reset point can affect several flows at once.
 */
public class BtScaleActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BtScaleActivity";

    private ImageView image_bt;
    private TextView tv_bt_connect;
    private TextView tv_name;
    private ImageView img_scale;
    private ImageView img_new_version;
    private TextView text_device_address;

    private RelativeLayout rel_set_wifi;
    private RelativeLayout rel_em_login;
    private RelativeLayout rel_sync_custom;
    private RelativeLayout rel_text_ad;
    private RelativeLayout rel_print;
    private RelativeLayout rel_label;

    /**
     * Starts empty and is replaced from a background thread by getData, then refreshed after a
     * successful rename. isDeviceContain reads it to reject duplicate names, so until the first
     * query finishes no stored name is found and the duplicate check lets every name through.
     */
    private List<OrmliteDevices> myDeviceList = new ArrayList<OrmliteDevices>();

    /**
     * 定义handler
     */
    public BtScaleHandler mHandler;
    /**
     * The private and public codes share one range from 1501 to 1519. handleMessage has one case
     * per code, so a new code also needs a new case there, or its messages are dropped without
     * effect.
     */
    private static final int MSG_CHANGE_NAME_SUCCEED = 1501;
    private static final int MSG_CHANGE_NAME_FAIL = 1502;
    private static final int MSG_SYNC_GOOD_SUCCEED = 1503;
    private static final int MSG_SYNC_GOOD_FAIL = 1504;
    public static final int MSG_UNREGISTER_SUCCEED = 1505;
    public static final int MSG_UNREGISTER_FAIL = 1506;
    public static final int MSG_WIFI_CONFIG = 1507;
    public static final int MSG_EMPLOYEE_LOGIN = 1508;
    public static final int MSG_CONFIG_AD = 1509;
    public static final int MSG_SEND_CUSTOM_INFO = 1510;
    public static final int MSG_NO_CUSTOM_INFO = 1511;
    public static final int MSG_SEND_CUSTOM_INFO_FAIL = 1512;
    /**
     * Unlike the percent codes, this one carries its numbers in the message Bundle under "index"
     * and "all" rather than in arg1 and arg2, and toShowSendCustomInfo reads them from there.
     */
    public static final int MSG_SHOW_SEND_CUSTOM_INFO = 1513;
    /**
     * arg1 is the zero-based packet index and arg2 the packet count. toPrintUpdateCount turns the
     * pair into a percentage shown in the loading dialog.
     */
    public static final int MSG_UPDATE_COUNT = 1514;
    /**
     * arg1 is the total and arg2 the one-based position of the item just started. toshowPercent
     * turns them into a percentage.
     */
    public static final int MSG_UPDATE_PERCENT = 1515;
    public static final int MSG_CONNECT_FAIL = 1516;
    public static final int MSG_NOT_GET_SYNC_FLAG = 1517;
    public static final int MSG_SYNC_CUSTOM_SUCCEED = 1518;
    public static final int MSG_SYNC_CUSTOM_FAIL = 1519;

    /**
     * Stores the device as a Serializable under the key "info". init reads the same key back, so
     * the two must change together.
     */
    public static Intent getLaunchIntent(Context context, OrmliteDevices device) {
        Intent intent = new Intent(context, BtScaleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", device);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bt_scale;
    }

    /**
     * The scale this screen shows, set once in init from the "info" extra. It is null when the
     * intent carried no extras, and showView then returns without drawing anything.
     */
    private OrmliteDevices device;

    @Override
    protected void init() {
        // The handler is created before the view is bound and before getData starts, so it already
        // exists when any worker thread posts to it.
        mHandler = new BtScaleHandler(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            device = (OrmliteDevices) bundle.getSerializable("info");
        }
        initView();
        getData();
    }

    /**
     * Binds the views and routes every clickable row to onClick. The unbind link and the rename
     * control are shown only when the stored isBossLogin flag is true.
     */
    private void initView() {
        img_new_version = findViewById(R.id.img_new_version);
        image_bt = findViewById(R.id.image_bt);
        img_scale = findViewById(R.id.img_scale);
        tv_bt_connect = findViewById(R.id.tv_bt_connect);

        tv_name = findViewById(R.id.tv_name);
        text_device_address = findViewById(R.id.text_device_address);
        RelativeLayout rel_sync_good = findViewById(R.id.rel_sync_good);
        rel_label = findViewById(R.id.rel_label);
        rel_set_wifi = findViewById(R.id.rel_set_wifi);
        rel_em_login = findViewById(R.id.rel_em_login);
        rel_text_ad = findViewById(R.id.rel_text_ad);
        rel_print = findViewById(R.id.rel_print);
        rel_sync_custom = findViewById(R.id.rel_sync_custom);

        LinearLayout btn_back = findViewById(R.id.btn_back);
        LinearLayout lay_name_edit = findViewById(R.id.lay_name_edit);
        TextView tv_unbind = findViewById(R.id.tv_unbind);

        btn_back.setOnClickListener(this);
        lay_name_edit.setOnClickListener(this);
        tv_unbind.setOnClickListener(this);
        rel_sync_good.setOnClickListener(this);
        rel_set_wifi.setOnClickListener(this);
        rel_em_login.setOnClickListener(this);
        rel_text_ad.setOnClickListener(this);
        rel_print.setOnClickListener(this);
        rel_sync_custom.setOnClickListener(this);
        rel_label.setOnClickListener(this);

        // Defaults to true when the key has never been saved, so in that case the unbind and
        // rename controls are visible.
        Boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);

        if (isBossLogin) {
            tv_unbind.setVisibility(View.VISIBLE);
            lay_name_edit.setVisibility(View.VISIBLE);
        } else {
            tv_unbind.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the space the rename control takes, so the rest of
            // the layout does not shift.
            lay_name_edit.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // Every row that talks to the scale checks the connection first and shows the same "not
        // connected" toast otherwise. Label and print open their screens without any check.
        switch (v.getId()) {
            case R.id.btn_back:
                exit();
                break;
            case R.id.lay_name_edit:
                showSetNameDialog();
                break;
            case R.id.tv_unbind:
                showUnRegisterDialog();
                break;

            case R.id.rel_sync_good:
                // With bit 0x10 of info set, the socket-first flow runs, and that flow picks the
                // server or Bluetooth route by itself. Without it, the scale must be the device
                // service's connected id and currently online, because the direct flow only uses
                // Bluetooth.
                if (device != null && (device.getInfo() & 0x10) == 0x10) {
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    finalDoSyncGoods();
                } else if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    doSyncGoods();
                } else {
                    ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                }
                break;
            case R.id.rel_set_wifi:
                if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                    showWifiConfigDialog();
                } else {
                    ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                }
                break;
            case R.id.rel_text_ad:
                if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                    showAdDialog();
                } else {
                    ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                }
                break;
            case R.id.rel_sync_custom:
                if (device != null && (device.getInfo() & 0x10) == 0x10) {
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    finalDoSyncCustomInfo();
                } else if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    doSyncCustomInfo();
                } else {
                    ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                }
                break;
            case R.id.rel_em_login:
                if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                    // No loading text is set before employee login, unlike the sync rows, which
                    // set their message first.
                    showLoading();
                    doEmployeeLogin();
                } else {
                    ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                }
                break;
            case R.id.rel_label:
                // Only the MAC address is passed on. device is not checked for null on this row or
                // the print row.
                startActivity(LabelFormatActivity.getLaunchIntent(this, device.getMacAddress()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_print:
                startActivity(PrintFormatActivity.getLaunchIntent(this, device.getMacAddress()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, makeBroadcastFilter());
        showView();
        isquit = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeSocket();
        unregisterReceiver(mReceiver);
        isquit = true;
    }

    @Override
    protected void doDestroy() {
    }

    /**
     * True from onPause until the next onResume. Worker threads read it in their wait loops, and
     * some result handlers read it before showing a toast.
     */
    private boolean isquit = false;

    /**
     * Two actions from the device service: an online-status change carrying the scale's address in
     * "id", and a data message carrying a JSON string in "data".
     */
    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA");
        return intentFilter;
    }

    /**
     * Runs on the main thread. Status broadcasts redraw the screen only for this device. Data
     * broadcasts are parsed as JSON, and only two CMD values are kept, written into the volatile
     * fields that the Bluetooth send loops poll.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS".equals(action)) {
                String btAddress = intent.getStringExtra("id");
                // Status changes for other scales are ignored, since showView only reflects this
                // device.
                if (device != null && btAddress.equals(device.getMacAddress())) {
                    showView();
                }
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA".equals(action)) {
                String dataString = intent.getStringExtra("data");
                try {
                    JSONObject json = new JSONObject(dataString);
                    String cmd = json.getString("CMD");
                    // syncGood answers one packet of goods and syncGoodsRet answers the
                    // end-of-list command. The socket reader matches the separate name syncGoodRet
                    // for its own field, so the two names must not be swapped.
                    switch (cmd) {
                        case "syncGood":
                            syncOneGoodResult = json.getInt("RESULT");
                            break;
                        case "syncGoodsRet":
                            syncGoodResult = json.getInt("RESULT");
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Polls every 500 ms until the ORMLite handler singleton exists, then replaces myDeviceList.
     * There is no isquit check here, so the thread waits however long the database takes.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (OrmliteDatabaseHandler.getInstance() == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    myDeviceList = devicesDao.queryAllDevices();// 拿到表名下所有的记录
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Case-insensitive match against every stored device name, including this scale's own. A null
     * or empty list gives false.
     */
    private boolean isDeviceContain(String name) {
        if (myDeviceList != null && myDeviceList.size() > 0) {
            for (OrmliteDevices dev : myDeviceList) {
                if (dev.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showDeviceImage(boolean isOnlen) {
        // Bit 0x200 of info picks the custom-device icons over the scale icons, and isOnlen picks
        // the online variant of the chosen pair. device must be non-null here.
        if ((device.getInfo() & 0x200) == 0x200) {
            if (isOnlen) {
                img_scale.setBackgroundResource(R.mipmap.custom_dev_online);
            } else {
                img_scale.setBackgroundResource(R.mipmap.custom_dev);
            }
        } else {
            if (isOnlen) {
                img_scale.setBackgroundResource(R.mipmap.scale_dev_online);
            } else {
                img_scale.setBackgroundResource(R.mipmap.scale_dev);
            }
        }
    }

    /**
     * Redraws the whole status area from device and the service's static connection fields, so
     * each status broadcast and each resume simply repaints it. The colours are read before the
     * null check, and nothing is drawn when device is null.
     */
    private void showView() {
        Resources res = getResources();
        int colorText = res.getColor(R.color.text);
        int colorAccent = res.getColor(R.color.colorAccent);

        if (device == null) {
            return;
        }
        // Only the scale whose MAC equals the service's connected id can show as online. Any other
        // scale is drawn offline, whatever its own state.
        if (device.getMacAddress().equals(DevicesServiceUtil.isConnectId)) {
            showDeviceImage(DevicesServiceUtil.isScaleOnline);
            if (DevicesServiceUtil.isScaleOnline) {
                tv_bt_connect.setText("已连接");
                tv_bt_connect.setTextColor(colorAccent);
                image_bt.setBackgroundResource(R.mipmap.icon_bt_online);
            } else {
                tv_bt_connect.setText("未连接");
                tv_bt_connect.setTextColor(colorText);
                image_bt.setBackgroundResource(R.mipmap.icon_bt);
            }
        } else {
            tv_bt_connect.setText("未连接");
            tv_bt_connect.setTextColor(colorText);
            showDeviceImage(false);
            image_bt.setBackgroundResource(R.mipmap.icon_bt);
        }

        tv_name.setText(device.getName());

        if (!ScaleUtil.isStringEmpty(device.getMacAddress())) {
            text_device_address.setText(device.getMacAddress());
        }

        // Each info bit shows one feature row: 0x10 shows Wi-Fi setup and employee login, 0x20 the
        // text ad, 0x40 the print format and 0x80 the label format.
        if (device != null && (device.getInfo() & 0x10) == 0x10) {
            rel_set_wifi.setVisibility(View.VISIBLE);
            rel_em_login.setVisibility(View.VISIBLE);
        } else {
            rel_set_wifi.setVisibility(View.GONE);
            rel_em_login.setVisibility(View.GONE);
        }

        if (device != null && (device.getInfo() & 0x20) == 0x20) {
            rel_text_ad.setVisibility(View.VISIBLE);
        } else {
            rel_text_ad.setVisibility(View.GONE);
        }

        if (device != null && (device.getInfo() & 0x40) == 0x40) {
            rel_print.setVisibility(View.VISIBLE);
        } else {
            rel_print.setVisibility(View.GONE);
        }

        if (device != null && (device.getInfo() & 0x80) == 0x80) {
            rel_label.setVisibility(View.VISIBLE);
        } else {
            rel_label.setVisibility(View.GONE);
        }

        if (device != null && (device.getInfo() & 0x200) == 0x200) {
            rel_sync_custom.setVisibility(View.VISIBLE);
        } else {
            rel_sync_custom.setVisibility(View.VISIBLE);
        }

        // The new-version badge follows device.isNew(). toSyncGoodSucceed clears that flag in
        // memory, and the badge changes only when showView runs again, on the next resume or
        // status broadcast.
        if (device.isNew()) {
            img_new_version.setVisibility(View.VISIBLE);
        } else {
            img_new_version.setVisibility(View.GONE);
        }
    }

    /**
     * Same fade transition as the label and print screens and the unbind success path.
     */
    private void exit() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 适配帧数据长度
     **/

    private static int SYNC_LEN = 34;
    /**
     * Goods per Bluetooth packet. Each Bluetooth send sets it to 8 or 1 from bit 4 of the stored
     * device info before use, so the initial 8 matters only until the first send. Being static,
     * the value is shared by every instance of this activity.
     */
    private static int SYNC_GOOD_LEN = 8;
    /**
     * Page size for the customer list requests; both customer flows fetch 20 customers per
     * request.
     */
    private static final int DATA_LEN = 20;


    /**
     * The result fields below are written by a reader (mReceiver or SocketReadThread) and polled
     * by a sending thread. Each sender sets its field to -1 before sending, so a value left over
     * from an earlier round does not count as a reply. volatile makes the reader's write visible
     * to the polling thread.
     */
    private volatile int socketSyncRet;
    private volatile int socketSyncResultRet;

    private volatile int socketSyncDelGoodRet;

    /**
     * Set from mReceiver's syncGoodsRet reply. doSyncGoods treats 1 as success and 0 as failure,
     * and any other value ends in the generic failure. doBtSendGoodRet accepts any value other
     * than -1.
     */
    private volatile int syncGoodResult;

    /**
     * Set from mReceiver's syncGood reply to one Bluetooth packet. Both senders treat 0 as a
     * rejected packet and any other value as accepted.
     */
    private volatile int syncOneGoodResult;

    /**
     * Set from the socket reader's syncCustomer reply. The socket customer sender accepts only 0.
     */
    private volatile int socketSyncCustomRet;

    /**
     * Besides the three values in the trailing note, the customer sender sets 3 when a packet
     * reply is not 0 and 4 when there is nothing to send. SocketReadThread resets it to 0 each
     * time it starts.
     */
    private volatile int errorcode = 0; // 0 成功 1 设备不在线 2 读取服务器数据异常

    /**
     * Success handler for the socket customer flow. The Bluetooth customer flows post
     * MSG_SEND_CUSTOM_INFO instead, which shows the same text through toSendCustomInfoSucceed.
     */
    private void toSyncCustomSucceed() {
        if (!isquit) {
            setLoadingDialogMessage(null);
            hideLoading();
            ToastUtils.showTextToast("同步客户信息成功");
        }
    }

    /**
     * Chooses the text from errorcode as the worker left it: 1 shows the offline text, 2 the
     * network text, and every other value, including 3 and 4, the generic failure. Nothing is
     * shown once the activity has paused.
     */
    private void toSyncCustomFail() {
        if (!isquit) {
            setLoadingDialogMessage(null);
            hideLoading();
            if (errorcode == 1) {
                ToastUtils.showTextToast("设备不在线，请先让设备联网");
            } else if (errorcode == 2) {
                ToastUtils.showTextToast("网络连接失败，请重试");
            } else {
                ToastUtils.showTextToast("同步客户信息失败");
            }
        }
    }

    /**
     * Posted when the server did not report the scale online and the scale is not connected over
     * Bluetooth either. hideLoading runs even after a pause, but the toast appears only while the
     * screen is in front.
     */
    private void toConnectNotSyncFlag() {
        hideLoading();
        if (!isquit) {
            ToastUtils.showTextToast("请先让电子秤连接wifi，或者蓝牙连接电子秤");
        }
    }

    /**
     * Posted when the socket connection, the login frame or the login reply fails.
     */
    private void toConnectFail() {
        hideLoading();
        if (!isquit) {
            ToastUtils.showTextToast("连接服务器失败，请检测手机网络重试");
        }
    }

    /**
     * Divides to two decimals and scales to a whole percent. Example: all 4 and index 1 give 0.25,
     * so 25%. When index reaches all, the dialog shows 99 instead.
     */
    private void toshowPercent(Message msg) {
        int all = msg.arg1;
        int index = msg.arg2;
        double div = DoubleOperation.div(index, all, 2);
        double mul = DoubleOperation.mul(div, 100);
        int count = (int) mul;
        // The final step reads 99% until the result handler hides the dialog.
        if (all == index) {
            count = 99;
        }
        setLoadingDialogMessage("同步中. . . " + count + "%");
    }

    /**
     * index is zero-based, so packet i is shown as (i+1)/all and the last packet is fixed at 99.
     * Example: all 4 and index 1 give div(2, 4) = 0.5, so 50%; index 3 shows 99%.
     */
    private void toPrintUpdateCount(int index, int all) {
        if (index == all - 1) {
            setLoadingDialogMessage("同步中... 99%");
        } else {
            double div = DoubleOperation.div(index + 1, all, 2);
            double mul = DoubleOperation.mul(div, 100);
            int count = (int) mul;
            setLoadingDialogMessage("同步中... " + count + "%");
        }
    }

    /**
     * Shows a count such as 3/10 rather than a percentage, using the Bundle values.
     */
    private void toShowSendCustomInfo(Message msg) {
        Bundle bundle = msg.getData();
        int count = bundle.getInt("index");
        int all = bundle.getInt("all");
        setLoadingDialogMessage("同步中... " + count + "/" + all);
    }

    /**
     * Success handler for the Bluetooth customer flows. Unlike toSyncCustomSucceed, it and the two
     * handlers below show their toast even after onPause.
     */
    private void toSendCustomInfoSucceed() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("同步客户信息成功");
    }

    /**
     * Posted only when the response asked for is absent. Clears the dialog text so the next
     * operation starts without an old message.
     */
    private void toNoCustomInfo() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("你还没有添加任何客户！");
    }

    /**
     * Failure text for the Bluetooth customer flows and for customer paging errors in
     * doSyncCustomInfo.
     */
    private void toSendCustomInfoFail() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("同步客户信息失败");
    }

    /**
     * Closes this screen once the server accepted the unbind and the local row and Bluetooth
     * binding have been dropped.
     */
    private void toUnregisterSucceed() {
        hideLoading();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * msg.obj is the server's message, the exception's message, the fixed server-error text, or an
     * empty string when the HTTP status was not successful. It is shown as it is.
     */
    private void toUnregisterFail(Message msg) {
        hideLoading();
        String str = (String) msg.obj;
        ToastUtils.showTextToast(str);
    }

    /**
     * Shared success exit of both goods flows. Only the in-memory new flag is cleared here.
     */
    private void toSyncGoodSucceed() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("同步商品成功");
        if (device != null) {
            device.setNew(false);
        }
    }

    /**
     * msg.obj is the text passed to sendFailMsg, which the Wi-Fi, ad and employee-login flows use
     * as well as goods sync.
     */
    private void toSyncGoodFail(Message msg) {
        setLoadingDialogMessage(null);
        hideLoading();
        String str = (String) msg.obj;
        ToastUtils.showTextToast(str);
    }

    /**
     * Posted by doSendAdInfo, which is started from this dialog's button, so adDialog exists by
     * the time this runs. On failure the dialog stays open.
     */
    private void toConfigAdSucceed() {
        hideLoading();
        adDialog.dismiss();
        ToastUtils.showTextToast("设置广告成功");
    }

    private void toEmployeeLoginSucceed() {
        hideLoading();
        ToastUtils.showTextToast("员工登录成功");
    }

    /**
     * Posted by doConfigWifi, which is started from the Wi-Fi dialog's button, so wifiConfigDialog
     * exists here.
     */
    private void toConfigWifiSucceed() {
        hideLoading();
        wifiConfigDialog.dismiss();
        ToastUtils.showTextToast("配置WIFI成功");
    }

    /**
     * msg.obj carries the new name. device.setName already ran on the worker thread, so this only
     * updates the title and closes the dialog.
     */
    private void toChangeNameSucceed(Message msg) {
        hideLoading();
        setNameDialog.dismiss();
        String name = (String) msg.obj;
        tv_name.setText(name);
        ToastUtils.showTextToast("修改名称成功");
    }

    private void toChangeNameFail() {
        hideLoading();
        ToastUtils.showTextToast("修改名称失败");
    }

    /**
     * 定义handler静态内部类
     */
    public static class BtScaleHandler extends BaseHandler<BtScaleActivity> {
        /**
         * The activity goes to BaseHandler, and handleMessage gets it back through getSolid.
         */
        public BtScaleHandler(BtScaleActivity btScaleActivity) {
            super(btScaleActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            BtScaleActivity mainActivity = getSolid();
            // When getSolid returns null the message is dropped without any UI change.
            if (mainActivity == null) {
                return;
            }
            // Unknown what values fall through the switch and are ignored.
            switch (msg.what) {
                case MSG_CHANGE_NAME_SUCCEED:
                    mainActivity.toChangeNameSucceed(msg);
                    break;
                case MSG_CHANGE_NAME_FAIL:
                    mainActivity.toChangeNameFail();
                    break;
                case MSG_SYNC_GOOD_SUCCEED:
                    mainActivity.toSyncGoodSucceed();
                    break;
                case MSG_SYNC_GOOD_FAIL:
                    mainActivity.toSyncGoodFail(msg);
                    break;
                case MSG_UNREGISTER_SUCCEED:
                    mainActivity.toUnregisterSucceed();
                    break;
                case MSG_UNREGISTER_FAIL:
                    mainActivity.toUnregisterFail(msg);
                    break;
                case MSG_WIFI_CONFIG:
                    mainActivity.toConfigWifiSucceed();
                    break;
                case MSG_EMPLOYEE_LOGIN:
                    mainActivity.toEmployeeLoginSucceed();
                    break;
                case MSG_CONFIG_AD:
                    mainActivity.toConfigAdSucceed();
                    break;
                case MSG_SEND_CUSTOM_INFO:
                    mainActivity.toSendCustomInfoSucceed();
                    break;
                case MSG_NO_CUSTOM_INFO:
                    mainActivity.toNoCustomInfo();
                    break;
                case MSG_SEND_CUSTOM_INFO_FAIL:
                    mainActivity.toSendCustomInfoFail();
                    break;
                case MSG_SHOW_SEND_CUSTOM_INFO:
                    mainActivity.toShowSendCustomInfo(msg);
                    break;
                case MSG_UPDATE_COUNT:
                    mainActivity.toPrintUpdateCount(msg.arg1, msg.arg2);
                    break;
                case MSG_UPDATE_PERCENT:
                    mainActivity.toshowPercent(msg);
                    break;
                case MSG_CONNECT_FAIL:
                    mainActivity.toConnectFail();
                    break;
                case MSG_NOT_GET_SYNC_FLAG:
                    mainActivity.toConnectNotSyncFlag();
                    break;
                case MSG_SYNC_CUSTOM_SUCCEED:
                    mainActivity.toSyncCustomSucceed();
                    break;
                case MSG_SYNC_CUSTOM_FAIL:
                    mainActivity.toSyncCustomFail();
                    break;

            }
        }
    }

    /**
     * Built once on first use and reshown after that. Its views are kept in the fields below so
     * the listeners created with it can reach them.
     */
    private AlertDialog setNameDialog;

    private Button btn_enter, btn_enter2;
    private EditText text_edit, text_ad;

    private LinearLayout ib_username_del;

    /**
     * Creates the dialog, shows it, and only then swaps in the custom layout through the window.
     * The throwaway EditText passed to setView makes AlertDialog allow the soft keyboard for its
     * window, and setContentView then replaces what is displayed.
     */
    private void showSetNameDialog() {
        if (setNameDialog == null) {
            setNameDialog = new AlertDialog.Builder(getContext()).create();
            setNameDialog.setView(new EditText(getContext()));
            setNameDialog.setCanceledOnTouchOutside(false);
            setNameDialog.show();
            Window window = setNameDialog.getWindow();
            window.setContentView(R.layout.window_edit_device_name);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            ib_username_del = window.findViewById(R.id.ib_username_del);
            btn_enter = window.findViewById(R.id.btn_enter);
            text_edit = window.findViewById(R.id.text_edit);
            text_edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        btn_enter.setEnabled(true);
                        ib_username_del.setVisibility(View.VISIBLE);
                    } else {
                        btn_enter.setEnabled(false);
                        ib_username_del.setVisibility(View.INVISIBLE);
                    }
                }
            });
            ib_username_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_edit.setText("");
                }
            });
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation uses the untrimmed text, but the name sent to the server is
                    // trimmed.
                    String devName = text_edit.getText().toString();
                    if (!PatternUtil.isValidScaleName(devName)) {
                        ToastUtils.showTextToast("设备名称由字母、数字、中文和下划线组成");
                    } else {
                        // The unchanged name, compared exactly, closes the dialog without a
                        // request. A change in letter case only skips isDeviceContain, which
                        // would match this scale's own stored name.
                        if (devName.equals(device.getName())) {
                            setNameDialog.dismiss();
                        } else {
                            if (!devName.equalsIgnoreCase(device.getName()) && isDeviceContain(devName)) {
                                ToastUtils.showTextToast("该设备名已经存在");
                            } else {
                                // Hides the keyboard using the activity window's token before the
                                // request starts and the loading dialog appears.
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                }

                                showLoading();
                                doChangeScaleName(devName.trim());
                            }
                        }
                    }
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNameDialog.dismiss();
                }
            });
            // The literal 1 equals InputMethodManager.SHOW_IMPLICIT. toggleSoftInput toggles
            // rather than shows, so a keyboard that is already open closes.
            setNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            // Every way of closing the dialog, whether cancel, an unchanged name or a successful
            // rename, hides the keyboard here.
            setNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });
        } else {
            setNameDialog.show();
        }
        // Clearing the text also runs the watcher, which disables OK and hides the clear icon
        // until something is typed. This runs for both a new and a reused dialog.
        text_edit.setText("");

    }

    /**
     * Posts the new name with the device's default name and info to the server. Only codeId 1
     * counts as success, and then the local row, the in-memory device and myDeviceList are updated
     * before the success message is posted. Every other outcome, including an exception, reaches
     * the single MSG_CHANGE_NAME_FAIL at the end.
     */
    private void doChangeScaleName(final String scaleName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                // loginID defaults to 0 and loginToken to null when they were never saved.
                int loginId = (int) SPHelper.get(getContext(), "loginID", 0);
                String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
                String params = ScaleOkHttpUtils.updateScaleInfo(getContext(), token, device.getMacAddress(), device.getDefname(), scaleName, loginId, device.getInfo());


                try {
                    Response response = OkHttpUtils.post()
                            .url(url)
                            .addParams("json", params)
                            .build()
                            .execute();

                    if (response != null) {
                        if (response.isSuccessful()) {
                            String responseString = response.body().string();
                            if (!ScaleUtil.isStringEmpty(responseString)) {
                                JSONObject demoJson = new JSONObject(responseString);
                                int statusCode = demoJson.getInt("codeId");
                                if (statusCode == 1) {
                                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                                    devicesDao.updateDevicesName(device.getMacAddress(), scaleName);
                                    device.setName(scaleName);
                                    myDeviceList = devicesDao.queryAllDevices();
                                    Message msg = new Message();
                                    msg.what = MSG_CHANGE_NAME_SUCCEED;
                                    msg.obj = scaleName;
                                    // Posted with a one-second delay, so the loading dialog stays
                                    // up for that second after the update.
                                    mHandler.sendMessageDelayed(msg, 1000);
                                    return;
                                }
                            }
                        } else {
                            // Only unsuccessful responses are closed here. On success,
                            // body().string() reads the body and closes it.
                            response.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_CHANGE_NAME_FAIL);
            }
        }).start();
    }

    /**
     * socket发送失败消息
     */
    private void sendFailMsg(String msg) {
        // Posts MSG_SYNC_GOOD_FAIL with the text, whichever operation failed, then closes the
        // socket. closeSocket checks each field for null, so calling it when no socket is open
        // does nothing.
        Message message = new Message();
        message.what = MSG_SYNC_GOOD_FAIL;
        message.obj = msg;
        mHandler.sendMessage(message);
        closeSocket();
    }

    /**
     * 同步顾客信息
     */
    private void doSyncCustomInfo() {
        // Bluetooth-only customer sync. It waits for the service, pages through the server's
        // customer list, then sends one command per customer, last fetched first, and reports with
        // the MSG_SEND_CUSTOM_INFO codes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits in 500 ms steps for the service singleton and stops without posting any
                // message if the activity pauses meanwhile.
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                List<CustomerInfo> infoList = new ArrayList<CustomerInfo>();

                int pageIndex = 1;
                String url = null;

                // Unlike getAllCustomInfo, this loop reads pageTotal from every page. A codeId
                // other than 1 ends paging and keeps what was collected, while an empty body, a
                // failed HTTP status or an exception aborts the sync with
                // MSG_SEND_CUSTOM_INFO_FAIL.
                while (true) {
                    try {
                        String token = (String) SPHelper.get(getContext(), "loginToken", null);
                        url = ScaleOkHttpUtils.getDaltaliaGuestByPage(BtScaleActivity.this, token, pageIndex, DATA_LEN);
                        Response response = OkHttpUtils.get()
                                .url(url)
                                .build()
                                .execute();
                        if (response != null) {
                            if (response.isSuccessful()) {
                                String responseString = response.body().string();
                                if (!ScaleUtil.isStringEmpty(responseString)) {
                                    JSONObject json = new JSONObject(responseString);
                                    int codeId = json.getInt("codeId");
                                    if (codeId == 1) {
                                        String dataObject = json.getString("dataObject");
                                        JSONObject dataJson = new JSONObject(dataObject);
                                        int pageTotal = dataJson.getInt("pageTotal");
                                        JSONArray array = dataJson.getJSONArray("data");
                                        if (array.length() > 0) {
                                            for (int i = 0; i < array.length(); i++) {
                                                String str = array.getString(i);
                                                CustomerInfo info = JSON.parseObject(str, CustomerInfo.class);
                                                infoList.add(info);
                                            }
                                            // Stops once pageIndex reaches pageTotal. Example:
                                            // pageTotal 3 means requests for pages 1, 2 and 3.
                                            if (pageIndex >= pageTotal) {
                                                break;
                                            } else {
                                                pageIndex++;
                                            }
                                        } else {
                                            // 没有更多客户
                                            break;
                                        }

                                    } else {
                                        break;
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                                    return;
                                }
                            } else {
                                response.close();
                                mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                                return;
                            }
                        } else {
                            mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                        return;
                    }
                }

                // Customers are sent in reverse list order, while the progress position still
                // counts up from 1. Example: with 5 customers, the item at index 4 goes first with
                // progress 1/5.
                if (infoList.size() > 0) {
                    int index = 1;
                    for (int i = infoList.size() - 1; i >= 0; i--) {
                        Message msg = new Message();
                        msg.what = MSG_UPDATE_PERCENT;
                        msg.arg1 = infoList.size();
                        msg.arg2 = index++;
                        mHandler.sendMessage(msg);
                        CustomerInfo info = infoList.get(i);
                        // If the service instance is gone by now, the customer is skipped rather
                        // than counted as a failure.
                        if (DevicesServiceUtil.getInstance() != null) {
                            String cmd = ScaleCmdUtil.packageCustomInfoByteCmd(info);
                            boolean isSucceed = DevicesServiceUtil.getInstance().sendSyncCustomInfoCmd(device.getMacAddress(), cmd);
                            if (!isSucceed) {
                                mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                                return;
                            }
                        }
                    }

                    mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO);

                } else {
                    // With no customers, a single "00" payload is sent in place of records, and
                    // success is still reported.
                    if (DevicesServiceUtil.getInstance() != null) {
                        boolean isSucceed = DevicesServiceUtil.getInstance().sendSyncCustomInfoCmd(device.getMacAddress(), "00");
                        if (!isSucceed) {
                            mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                            return;
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO);
                }
            }
        }).start();
    }

    /**
     * 同步商品
     */
    private void doSyncGoods() {
        // Direct Bluetooth goods sync. It refreshes the local goods, sends deletions, sends goods
        // in packets and waits for each reply, then sends the end command and, when the scale
        // confirms it, stores the new sync time locally and on the server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts the shared goods refresh first. The loop below then waits for its thread
                // to finish before the database is read.
                SyncGoodData.getInstance(getContext()).startSyncGoods();
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 等待商品数据同步线程结束
                int repeatCount = 1;
                // Waits 200 ms per check. The fail message is posted at the 40th check, after 39
                // sleeps, or about 7.8 s.
                while (SyncGoodData.getInstance(getContext()).isThreadRuning()) {
                    if (isquit) {
                        return;
                    }
                    if (repeatCount == 40) {
                        sendFailMsg("获取最新商品信息失败");
                        return;
                    }
                    repeatCount++;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                String devid = device.getMacAddress();
                try {
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    OrmliteDevicesDao dev = new OrmliteDevicesDao();
                    // 删除商品列表
                    List<OrmliteGood> deleteGoodList = goodDao.queryDeleteGoods();
                    // 商品列表
                    List<OrmliteGood> mProductList = goodDao.queryAllGoods();

                    // An empty or missing goods list turns the delete step into a delete-all
                    // frame, even when no goods are marked deleted.
                    boolean isDeleteAll = false;
                    List<Integer> idList = new ArrayList<Integer>();
                    if (mProductList == null || mProductList.size() == 0) {
                        // 清空商品
                        isDeleteAll = true;
                    }
                    // Sends either a delete-all frame or a frame listing the numbers of goods
                    // marked deleted. With neither, no delete frame goes out.
                    if ((deleteGoodList != null && deleteGoodList.size() > 0) || isDeleteAll) {
                        byte[] data = null;
                        if (isDeleteAll) {
                            // Delete-all is a single byte with its top bit set.
                            data = new byte[1];
                            data[0] |= 0x80;
                        } else {
                            // Duplicate good numbers are dropped and the rest sorted ascending
                            // before packing.
                            List<Integer> delist = new ArrayList<Integer>();
                            for (OrmliteGood goods : deleteGoodList) {
                                delist.add(goods.getGoodNumber()); // 商品
                            }
                            for (Integer item : delist) {
                                if (!idList.contains(item)) {
                                    idList.add(item);
                                }
                            }
                            Collections.sort(idList);
                            // One flag byte with bit 7 clear, then each number as two bytes, high
                            // byte first; only the low 16 bits of each number are kept. Example:
                            // ids [3, 258] give the bytes 00 00 03 01 02.
                            data = new byte[idList.size() * 2 + 1];
                            data[0] = (byte) (data[0] & 0x7F);
                            for (int i = 0; i < idList.size(); i++) {
                                int id = idList.get(i);
                                data[i * 2 + 1 + 1] = (byte) (id & 0xFF);
                                data[i * 2 + 1] = (byte) (id >> 8 & 0xFF);
                            }
                        }
                        // The native checksum of the hex text is appended to it to form the
                        // command payload.
                        String del = ScaleUtil.bytesToHexString(data);
                        String sumStr = del + NettyProtocolNative.getCheckSum(del);

                        // The delete result is only logged, and goods sending goes on either way.
                        if (DevicesServiceUtil.getInstance() != null) {
                            boolean isSucceed = DevicesServiceUtil.getInstance().sendDeleteGoodCmd(device.getMacAddress(), sumStr);
                            if (isSucceed) {
                                LogUtils.d(TAG, "同步删除商品成功");
                            } else {
                                LogUtils.e(TAG, "同步删除商品失败");
                            }
                        }
                    }

                    // The device row is re-read from the database by MAC, and its info bits drive
                    // the rest of this send. The sync time, however, comes from the in-memory
                    // device.
                    OrmliteDevices devices = dev.queryDevicesById(devid);
                    int lastSynctime = device.getLastSyncTime();
                    List<OrmliteGood> sendGoodsList = goodDao.queryMoreTimeGoods(lastSynctime);
                    // 设置脏标记
                    goodDao.cleanAllisNewColumn();
                    // 修改添加新的商品，用于下次同步
                    if (sendGoodsList != null && sendGoodsList.size() > 0) {
                        goodDao.updateGoodsIsNeedSync(sendGoodsList, 1);
                    }

                    int len = 0;
                    List<OrmliteGood> infoList;
                    // Bit 8 of the stored info sends every stored good. Otherwise only the goods
                    // the DAO reports as needing sync are sent.
                    if ((devices.getInfo() & 8) == 8) {
                        infoList = goodDao.queryAllGoods();
                    } else {
                        infoList = goodDao.queryNeedSyncToScaleGoods();
                    }

                    // Bit 4 selects batches of 8 goods per packet; without it each packet carries
                    // one good.
                    if ((devices.getInfo() & 4) == 4) { // 批量
                        SYNC_GOOD_LEN = 8;
                    } else {
                        SYNC_GOOD_LEN = 1;
                    }

                    // len is the packet count, rounded up. Example: 17 goods in batches of 8 give
                    // 17 / 8 = 2 with remainder 1, so 3 packets.
                    if (SYNC_GOOD_LEN != 1) {
                        if (infoList.size() % SYNC_GOOD_LEN == 0) {
                            len = infoList.size() / SYNC_GOOD_LEN;
                        } else {
                            len = (infoList.size() / SYNC_GOOD_LEN) + 1;
                        }
                    } else {
                        len = infoList.size();
                    }
                    boolean isGoodSucceed = true;
                    for (int i = 0; i < len; i++) {
                        Message msg = new Message();
                        msg.arg1 = i;
                        msg.arg2 = len;
                        msg.what = MSG_UPDATE_COUNT;
                        mHandler.sendMessage(msg);

                        // 同步商品的属性设置
                        String frameBuff = ScaleCmdUtil.packageSyncGoodCmd(i, infoList, SYNC_GOOD_LEN, devices.getInfo());
                        if (frameBuff != null) {
                            // Each packet is re-sent every 500 ms until mReceiver sets
                            // syncOneGoodResult. The counter runs from 10 down to -1, so there are
                            // 11 sends, about 5.5 s, before giving up.
                            int syncOneGoodMaxCount = 10;
                            // Reset before the first send, so only a reply that arrives for this
                            // packet ends the wait.
                            syncOneGoodResult = -1;
                            while (true) {
                                DevicesServiceUtil.getInstance().sendGoodDataToScale(devid, frameBuff);
                                Thread.sleep(500);
                                if (syncOneGoodResult == -1) {
                                    syncOneGoodMaxCount--;
                                    if (syncOneGoodMaxCount < 0) {
                                        break;
                                    }
                                } else {
                                    // 一包发送完毕
                                    break;
                                }
                            }
                            // A missing reply or a reply of 0 stops the packet loop, but the end
                            // command below is still sent before the failure is reported.
                            if (syncOneGoodMaxCount < 0 || syncOneGoodResult == 0) {
                                // 商品同步发送失败
                                isGoodSucceed = false;
                                break;
                            }
                        }
                    }
                    // 商品列表发送完毕，发送结束标志
                    syncGoodResult = -1;
                    // The end command is tried up to three times, 500 ms apart, as the counter
                    // goes from 2 down to -1.
                    int maxRepeatCount = 2;
                    while (true) {
                        String frameBuff = ScaleCmdUtil.packageSyncGoodResultJsonCmd(0);
                        if (frameBuff != null) {
                            DevicesServiceUtil.getInstance().sendDataToScale(devid, frameBuff, true);
                        }
                        Thread.sleep(500);
                        if (syncGoodResult == -1) {
                            maxRepeatCount--;
                            if (maxRepeatCount < 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // Failures are reported in this order: no reply to the end command, then a
                    // rejected packet, then an end reply of 0. A reply other than 0 or 1 falls
                    // through to the generic failure at the bottom.
                    if (maxRepeatCount < 0) {
                        // 商品同步发送失败
                        sendFailMsg("同步商品，发送结束指令失败");
                        return;
                    }

                    if (!isGoodSucceed) {
                        // 商品同步发送失败
                        sendFailMsg("同步商品，发送商品信息指令失败");
                        return;
                    } else {
                        if (syncGoodResult == 0) { // 失败
                            sendFailMsg("同步商品，发送结束指令失败");
                            return;
                        } else if (syncGoodResult == 1) { // 成功
                            // Seconds since the epoch as an int. Reached only when every packet
                            // was accepted and the end reply is 1. The time is saved in the device
                            // row, deleted goods are then removed locally, and the server is told
                            // the new time.
                            int nowtime = (int) (System.currentTimeMillis() / 1000);
                            dev.updateDevicesLastSyncTime(devid, nowtime);

                            // The server update result is only logged; local success is reported
                            // whatever the server answers.
                            String token = (String) SPHelper.get(getContext(), "loginToken", null);
                            int loginId = (int) SPHelper.get(getContext(), "loginID", 0);
                            String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
                            String params = ScaleOkHttpUtils.updateScaleInfo(getContext(), token, device.getMacAddress(), loginId, String.valueOf(nowtime));

                            Response response;
                            try {
                                response = OkHttpUtils.post().url(url).addParams("json", params).build().execute();
                                if (response != null) {
                                    if (response.isSuccessful()) {
                                        String responseString = response.body().string();
                                        if (!ScaleUtil.isStringEmpty(responseString)) {
                                            JSONObject demoJson = new JSONObject(responseString);
                                            int statusCode = demoJson.getInt("codeId");
                                            if (statusCode != 1) {
                                                String msg = demoJson.getString("message");
                                                LogUtils.e(TAG, "更新设备最后同步时间失败：" + msg);
                                            }
                                        } else {
                                            LogUtils.e(TAG, "更新设备最后同步时间失败：服务器异常");
                                        }
                                    } else {
                                        LogUtils.e(TAG, "更新设备最后同步时间失败：" + response.code());
                                        response.close();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.e(TAG, "更新设备最后同步时间失败：" + e.getMessage());
                            }

                            // 删除商品
                            goodDao.goodDeleteList(deleteGoodList);
                            Message msg = new Message();
                            msg.what = MSG_SYNC_GOOD_SUCCEED;
                            mHandler.sendEmptyMessage(msg.what);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception, and any end reply other than 0 or 1, ends here with the generic
                // goods failure text.
                sendFailMsg("同步商品失败");
            }
        }).start();
    }

    /**
     * 注销电子秤
     */
    public void doUnRegisterScale() {
        // Asks the server to unbind the scale by MAC and type. On codeId 1 the local row is
        // deleted and the Bluetooth binding is dropped before MSG_UNREGISTER_SUCCEED closes the
        // screen; every other outcome posts MSG_UNREGISTER_FAIL with a message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for the service like the other workers, even though the request itself is
                // HTTP.
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                String url = ScaleOkHttpUtils.unRegisterScale(getContext(), token, device.getMacAddress(), device.getType());
                // Starts empty, so an unsuccessful HTTP status reports an empty message.
                String message = "";
                try {
                    Response response = OkHttpUtils.get().url(url).build().execute();
                    if (response != null) {
                        if (response.isSuccessful()) {
                            String responseString = response.body().string();
                            if (!ScaleUtil.isStringEmpty(responseString)) {
                                JSONObject demoJson = new JSONObject(responseString);
                                int statusCode = demoJson.getInt("codeId");
                                if (statusCode == 1) {
                                    unRegisterScale();
                                    mHandler.sendEmptyMessage(MSG_UNREGISTER_SUCCEED);
                                    return;
                                } else {
                                    message = demoJson.getString("message");
                                }
                            } else {
                                message = "服务器异常，请稍后重试";
                            }
                        } else {
                            response.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = e.getMessage();
                }
                Message msg = new Message();
                msg.what = MSG_UNREGISTER_FAIL;
                msg.obj = message;
                mHandler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * A database failure is only printed. The Bluetooth unbind still runs when the device's
     * isConnect is 1 and the service exists.
     */
    public void unRegisterScale() {
        try {
            OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
            devicesDao.devicesDelete(device);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (device.getIsConnect() == 1) {
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().unRegistBtScale();
            }
        }
    }

    private AlertDialog unRegisterDialog;

    /**
     * Built once and reshown. OK dismisses the dialog and shows the loading dialog before starting
     * the request.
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

            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            Button btn_enter = window.findViewById(R.id.btn_enter);
            btn_enter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    unRegisterDialog.dismiss();
                    showLoading();
                    doUnRegisterScale();
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    unRegisterDialog.dismiss();
                }
            });
        } else {
            unRegisterDialog.show();
        }
    }

    private AlertDialog wifiConfigDialog;

    private EditText text_ssid;
    private EditText text_password;
    private Button btn_wifi_enter;

    /**
     * lay_wifi_username_del toggles whether the password is shown in plain text, and
     * ib_wifi_password_del shows the matching eye icon. ib_wifi_username_del clears the SSID.
     */
    private LinearLayout ib_wifi_username_del, lay_wifi_username_del;
    private ImageView ib_wifi_password_del;
    // 是否显示明文密码
    private boolean isShowPassword = false;

    /**
     * Same build-once pattern as the rename dialog. Each time it opens, the fields are reset: the
     * SSID is filled from the phone's current network when ScaleUtil returns one, the password is
     * emptied and masked, and the toggle state goes back to hidden.
     */
    private void showWifiConfigDialog() {
        if (wifiConfigDialog == null) {
            wifiConfigDialog = new AlertDialog.Builder(getContext()).create();
            wifiConfigDialog.setView(new EditText(getContext()));
            wifiConfigDialog.setCanceledOnTouchOutside(false);
            wifiConfigDialog.show();
            Window window = wifiConfigDialog.getWindow();
            window.setContentView(R.layout.window_wifi_bt_config);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal1);

            ib_wifi_username_del = window.findViewById(R.id.ib_wifi_username_del);
            lay_wifi_username_del = window.findViewById(R.id.lay_wifi_username_del);
            ib_wifi_password_del = window.findViewById(R.id.ib_wifi_password_del);

            btn_wifi_enter = window.findViewById(R.id.btn_wifi_enter);
            text_ssid = window.findViewById(R.id.text_ssid);
            text_password = window.findViewById(R.id.text_password);
            text_ssid.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        btn_wifi_enter.setEnabled(true);
                        ib_wifi_username_del.setVisibility(View.VISIBLE);
                    } else {
                        btn_wifi_enter.setEnabled(false);
                        ib_wifi_username_del.setVisibility(View.INVISIBLE);
                    }
                }
            });
            ib_wifi_username_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_ssid.setText("");
                }
            });

            lay_wifi_username_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 显示或隐藏密码
                    if (!isShowPassword) {
                        isShowPassword = true;
                        ib_wifi_password_del.setBackgroundResource(R.mipmap.login_show);
                        text_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        isShowPassword = false;
                        ib_wifi_password_del.setBackgroundResource(R.mipmap.login_no_show);
                        text_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // Puts the cursor at the end of the password after the display mode changes.
                    text_password.setSelection(text_password.getText().length());
                }
            });

            btn_wifi_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String wifiSSID = text_ssid.getText().toString().trim();
                    String wifiPassword = text_password.getText().toString();
                    // An empty password is rejected. Both fields are then limited to 20 bytes in
                    // GBK, the size of each field in the frame doConfigWifi builds.
                    if (TextUtils.isEmpty(text_password.getText())) {
                        ToastUtils.showTextToast("请输入路由器密码");
                    } else {
                        try {
                            // Chinese characters take two GBK bytes each, so at most 10 of them
                            // fit.
                            if (wifiSSID.getBytes("GBK").length > 20) {
                                ToastUtils.showTextToast("路由器名称超过长度");
                            } else if (wifiPassword.getBytes("GBK").length > 20) {
                                ToastUtils.showTextToast("路由器密码不能超过20个字符");
                            } else {
                                showLoading();
                                doConfigWifi(wifiSSID, wifiPassword);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiConfigDialog.dismiss();
                }
            });
            wifiConfigDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // Focuses the SSID field before the keyboard toggle, so typing goes there
                    // first.
                    text_ssid.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            wifiConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });

        } else {
            wifiConfigDialog.show();
        }
        isShowPassword = false;
        String ssid = ScaleUtil.getWifiSSid(this);
        if (!ScaleUtil.isStringEmpty(ssid)) {
            text_ssid.setText(ssid);
            text_ssid.setSelection(ssid.length());
        } else {
            text_ssid.setText("");
        }
        text_password.setText("");
        // Hidden even when an SSID was filled in: the setText above ran the watcher, which had
        // made it visible.
        ib_wifi_username_del.setVisibility(View.INVISIBLE);
        ib_wifi_password_del.setBackgroundResource(R.mipmap.login_no_show);
        text_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * The frame is the SSID, then the password, each as GBK hex right-padded with 00 to 40 hex
     * chars (20 bytes), followed by a checksum of both. Example: the SSID "ab" becomes 6162
     * followed by 36 zero chars.
     */
    private void doConfigWifi(final String ssid, final String password) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                String ssidStr = "";
                String passwordStr = "";
                try {
                    ssidStr = ScaleUtil.bytesToHexString(ssid.getBytes("GBK"));
                    passwordStr = ScaleUtil.bytesToHexString(password.getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                while (ssidStr.length() < 40) {
                    ssidStr += "00";
                }
                while (passwordStr.length() < 40) {
                    passwordStr += "00";
                }
                String str = ssidStr + passwordStr;
                str += NettyProtocolNative.getCheckSum(str);
                // Success comes from the send call's return value, not from any reply by the
                // scale.
                if (DevicesServiceUtil.getInstance() != null) {
                    boolean isSucceed = DevicesServiceUtil.getInstance().sendConfigWifiCmd(device.getMacAddress(), str);
                    if (isSucceed) {
                        mHandler.sendEmptyMessage(MSG_WIFI_CONFIG);
                        return;
                    }
                }
                sendFailMsg("配置WIFI失败");
            }
        }).start();
    }

    /**
     * 员工登录
     */
    private void doEmployeeLogin() {
        // Builds the login frame as the name (40 hex chars), the employee id as 4 bytes, and a
        // checksum of both, then sends it through the device service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 40 hex chars is 20 bytes. A boss login sends an all-zero name and work number 0.
                // Nicknames longer than 20 GBK bytes are cut to 40 hex chars.
                int nameLen = 20 * 2;
                int workNum = 0;
                String name = "";
                boolean isBossLogin = (boolean) SPHelper.get(BtScaleActivity.this, "isBossLogin", true);

                if (!isBossLogin) {
                    // When no employee info is stored, the all-zero name and id 0 are sent, just
                    // as for a boss login.
                    EmployeeInfo info = (EmployeeInfo) SPHelper.getObject(BtScaleActivity.this, "employeeInfo");
                    if (info != null) {
                        try {
                            name = ScaleUtil.bytesToHexString(info.getNickname().getBytes("GBK"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        workNum = info.getEmployeeId();
                    }
                }
                // The employee id is packed big-endian. Example: 258 becomes 00 00 01 02.
                byte[] workNumBytes = new byte[4];
                workNumBytes[3] = (byte) (workNum & 0xff);
                workNumBytes[2] = (byte) ((workNum >> 8) & 0xff);
                workNumBytes[1] = (byte) ((workNum >> 16) & 0xff);
                workNumBytes[0] = (byte) ((workNum >> 24) & 0xff);

                if (name.length() > nameLen) {
                    name = name.substring(0, nameLen);
                }
                while (name.length() < nameLen) {
                    name = name + "00";
                }

                String checkSum = NettyProtocolNative.getCheckSum(name + ScaleUtil.bytesToHexString(workNumBytes));

                String sumStr = name + ScaleUtil.bytesToHexString(workNumBytes) + checkSum;

                if (DevicesServiceUtil.getInstance() != null) {
                    boolean isSucceed = DevicesServiceUtil.getInstance().sendEmployeeLoginCmd(device.getMacAddress(), sumStr);
                    if (isSucceed) {
                        mHandler.sendEmptyMessage(MSG_EMPLOYEE_LOGIN);
                        return;
                    }
                }
                sendFailMsg("员工登录失败");
            }
        }).start();
    }

    private AlertDialog adDialog;

    /**
     * Same build-once pattern as the other dialogs; the text is cleared each time it opens. OK is
     * enabled only while the text is non-empty, and the trimmed text is sent.
     */
    private void showAdDialog() {
        if (adDialog == null) {
            adDialog = new AlertDialog.Builder(getContext()).create();
            adDialog.setView(new EditText(getContext()));
            adDialog.setCanceledOnTouchOutside(false);
            adDialog.show();
            Window window = adDialog.getWindow();
            window.setContentView(R.layout.window_ad_set);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);

            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            btn_enter2 = window.findViewById(R.id.btn_enter2);
            text_ad = window.findViewById(R.id.text_ad);
            text_ad.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        btn_enter2.setEnabled(true);
                    } else {
                        btn_enter2.setEnabled(false);
                    }
                }
            });
            btn_enter2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loading dialog is shown before sending. Success closes this dialog
                    // through toConfigAdSucceed, and failure leaves it open with the text kept.
                    showLoading();
                    String ad = text_ad.getText().toString().trim();
                    doSendAdInfo(ad);
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adDialog.dismiss();
                }
            });
            adDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    text_ad.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });
        } else {
            adDialog.show();
        }
        text_ad.setText("");
    }

    /**
     * The payload is the GBK hex of the text plus its checksum, without the padding used for the
     * Wi-Fi fields.
     */
    private void doSendAdInfo(final String ad) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String adStr = "";
                try {
                    adStr = ScaleUtil.bytesToHexString(ad.getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String str = adStr + NettyProtocolNative.getCheckSum(adStr);
                if (DevicesServiceUtil.getInstance() != null) {
                    boolean isSucceed = DevicesServiceUtil.getInstance().sendConfigAdCmd(device.getMacAddress(), str);
                    if (isSucceed) {
                        mHandler.sendEmptyMessage(MSG_CONFIG_AD);
                        return;
                    }
                }
                sendFailMsg("设置文字广告失败");

            }
        }).start();
    }

    /*----------------------使用Socket发送消息------------------------*/
    Socket mSocket = null;
    /**
     * Set by the finalDo* worker threads and cleared by closeSocket, which runs from those threads
     * and from onPause. A second socket flow started while one is running replaces these fields.
     */
    InputStream IN = null;
    OutputStream OUT = null;
    SocketReadThread mSocketReadThread = null;


    /**
     * Stops the reader thread, then closes input, output and socket, nulling each one, so a
     * repeated call does nothing.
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
     * Polls the input with available() every 50 ms and collects the bytes as upper-case hex text.
     * It cuts that text into frames and parses each one, answering heartbeats itself and storing
     * other results in the activity's volatile fields.
     */
    class SocketReadThread extends Thread {
        /**
         * Set true when run starts and false by stopThread. The loop checks it once per pass.
         */
        private volatile boolean isStart;

        /**
         * The thread keeps its own references to the streams passed in, so nulling the activity's
         * fields does not stop the loop. Closing the streams makes its next read fail.
         */
        private OutputStream OUT;
        private InputStream IN;

        public SocketReadThread(InputStream in, OutputStream out) {
            IN = in;
            OUT = out;
        }

        /**
         * Clears the flag and interrupts the 50 ms sleep. The InterruptedException is caught by
         * the generic handler, and the loop then sees the cleared flag and exits.
         */
        public void stopThread() {
            this.isStart = false;
            this.interrupt();
        }

        @Override
        public void run() {
            isStart = true;
            LogUtils.d(TAG, "开启socket读数据线程");
            StringBuilder responseCmd = new StringBuilder();
            // Reset at the start of each session, so a failure code from an earlier connection
            // does not end this one. Codes 1 and 2 set below also end this thread.
            errorcode = 0;
            while (isStart) {
                if (IN != null && OUT != null) {
                    try {
                        int availableCount = IN.available();
                        if (availableCount > 0) {
                            byte[] buffer = new byte[availableCount];
                            IN.read(buffer);
                            String commandHex = ScaleUtil.bytesToHexString(buffer);
                            String str = commandHex.toUpperCase();
                            responseCmd.append(str);
                            // Handles as many complete frames as the buffer holds. More than 10
                            // hex chars are needed before the length field can be read.
                            while (responseCmd.length() > 10) {
                                String cmds = responseCmd.toString();
                                // Frames start with the hex text 2953. Anything before it is
                                // dropped, and with no 2953 at all the text is kept until more
                                // bytes arrive.
                                int data = cmds.indexOf("2953");
                                if (data > 0) {
                                    responseCmd.delete(0, data);
                                    LogUtils.e(TAG, "非法数据，丢掉 ：" + data + "个");
                                } else if (data == 0) {
                                    // Hex chars 4 to 10 hold the length field, which
                                    // ScaleUtil.stringToIntLen turns into dataLen. The frame spans
                                    // dataLen * 2 + 14 hex chars. Example: dataLen 5 gives 24 hex
                                    // chars.
                                    cmds = responseCmd.toString().substring(4, 10);
                                    int dataLen = ScaleUtil.stringToIntLen(cmds);
                                    int realCmdLen = dataLen * 2 + 14;
                                    if (responseCmd.length() >= realCmdLen) {
                                        cmds = responseCmd.toString().substring(0, realCmdLen);
                                        cmds = cmds.substring(0, cmds.length() - 4); // 去掉末尾4个十六进制字符
                                        String json = NettyProtocolNative.doParseCmd(ScaleUtil.hexStringToBytes(cmds));
                                        LogUtils.d(TAG, "read data = " + cmds + " json[" + json + "]");
                                        // Frames that fail to parse are dropped whole, and
                                        // scanning goes on with the rest.
                                        if (json == null || json.equals("parseCmdError")) {
                                            responseCmd.delete(0, realCmdLen);
                                            continue;
                                        }
                                        JSONObject obj = new JSONObject(json);
                                        // Heartbeats are answered at once with a packaged
                                        // heartBeat frame followed by 0D0A, the same two bytes
                                        // every frame sent here ends with.
                                        if (obj.getString("CMD").equals("heartBeat")) {
                                            String packageCmd = "{\"CMD\":\"heartBeat\"}";
                                            String heartBeat = NettyProtocolNative.doPackageCmd(packageCmd);
                                            OUT.write(ScaleUtil.hexStringToBytes(heartBeat + "0D0A"));
                                            OUT.flush();
                                        } else {
                                            // transpond with RESULT 1 sets errorcode 1 and ends
                                            // the thread. The senders check errorcode and give up.
                                            if (obj.getString("CMD").equals("transpond") && obj.getInt("RESULT") == 1) {
                                                // 设备不在线
                                                errorcode = 1;
                                                return;
                                            } else if (obj.getString("CMD").equals("getDeviceStatus")) {
                                                deviceOnlineResult = obj.getInt("online");
                                            } else if (obj.getString("CMD").equals("syncGood")) {
                                                socketSyncRet = obj.getInt("RESULT");
                                            } else if (obj.getString("CMD").equals("syncGoodRet")) {
                                                socketSyncResultRet = obj.getInt("RESULT");
                                            } else if (obj.getString("CMD").equals("syncDelGood")) {
                                                socketSyncDelGoodRet = obj.getInt("RESULT");
                                            } else if (obj.getString("CMD").equals("syncCustomer")) {
                                                socketSyncCustomRet = obj.getInt("RESULT");
                                            }
                                        }
                                        responseCmd.delete(0, realCmdLen);
                                    } else {
                                        // The frame is not complete yet, so the loop waits for
                                        // more bytes.
                                        break;
                                    }
                                } else {
                                    // 没有包头
                                    break;
                                }
                            }
                        } else if (availableCount == 0) {
                            Thread.sleep(50);
                        } else {
                            // A negative count from available() is treated like a read error.
                            errorcode = 2;
                            return;
                        }
                    } catch (IOException e) {
                        // A read or write error sets errorcode 2 and ends the thread.
                        e.printStackTrace();
                        errorcode = 2;
                        return;
                    } catch (Exception e) {
                        // Other exceptions, including the interrupt from stopThread, are only
                        // printed, and the loop goes on while isStart holds.
                        e.printStackTrace();
                    }
                }
            }
            LogUtils.d(TAG, "退出socket读数据线程");
        }
    }

    /**
     * Set from getDeviceStatus replies. The finalDo* flows use the socket route only when it is 1.
     */
    private volatile int deviceOnlineResult = 0;

    /**
     * Socket-first goods sync. It connects and logs in to the server, asks whether the scale is
     * online, and then runs the delete, goods and end steps over the socket (syncType 1) or over
     * Bluetooth (syncType 2). It finally records the sync time locally and on the server.
     */
    private void finalDoSyncGoods() {
        new Thread(new Runnable() {
            // Becomes true only after the server answers appConnect with RESULT 0.
            boolean isInit = false;

            @Override
            public void run() {
                LogUtils.d(TAG, "开始最新同步商品流程");
                String devid = device.getMacAddress();
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                try {
                    // The 15 s read timeout bounds the blocking login read below. The reader
                    // thread avoids blocking by checking available() first.
                    mSocket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    mSocket.setSoTimeout(15 * 1000);
                    OUT = mSocket.getOutputStream();
                    IN = mSocket.getInputStream();
                    String loginKey = (String) SPHelper.get(getContext(), "loginKey", null);
                    // Three slices of the stored loginKey form the login suffix. A missing key, or
                    // one shorter than 86 chars, throws, and the flow ends with MSG_CONNECT_FAIL.
                    String loginSuffix = loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86);
                    String loginCmd = ScaleCmdUtil.packageConnectServerCmd(token, loginSuffix);
                    if (loginCmd != null) {
                        String loginNative = NettyProtocolNative.doPackageCmd(loginCmd);
                        if (loginNative != null && !loginNative.equals("packageCmdError")) {
                            LogUtils.d(TAG, "netty login");
                            OUT.write(ScaleUtil.hexStringToBytes(loginNative + "0D0A"));
                            OUT.flush();
                            byte[] recvBuff = new byte[256];
                            // One read is taken as the whole login reply, and its last two bytes
                            // are cut before parsing. A reply shorter than two bytes throws and
                            // counts as a failed login.
                            int recvCount = IN.read(recvBuff);
                            if (recvCount > 0) {
                                byte[] temp = new byte[recvCount - 2];
                                System.arraycopy(recvBuff, 0, temp, 0, temp.length);
                                String result = NettyProtocolNative.doParseCmd(temp);
                                LogUtils.d(TAG, "netty login : " + result);
                                if (result == null || result.equals("parseCmdError")) {
                                } else {
                                    JSONObject demoJson = new JSONObject(result);
                                    String cmd = demoJson.getString("CMD");
                                    int resultIndex = demoJson.getInt("RESULT");
                                    if (cmd.equals("appConnect") && resultIndex == 0) {
                                        // The reader starts only after login, so it never competes
                                        // with the blocking login read for bytes.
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!isInit) {
                    closeSocket();
                    LogUtils.e(TAG, "socket连接服务器失败");
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }

                // The status request is sent up to three times, 300 ms apart, until the reader
                // sets deviceOnlineResult.
                String payload = ScaleCmdUtil.packageDevGetStatusCmd(devid);
                if (payload != null) {
                    String cmdJson = NettyProtocolNative.doPackageCmd(payload);
                    if (cmdJson == null || cmdJson.equals("packageCmdError")) {
                    } else {
                        int repeatCount = 0;
                        try {
                            deviceOnlineResult = -1;
                            repeatCount = 2;
                            while (true) {
                                LogUtils.d(TAG, "GetStatus : " + cmdJson + "0D0A");
                                OUT.write(ScaleUtil.hexStringToBytes(cmdJson + "0D0A"));
                                OUT.flush();
                                Thread.sleep(300);
                                if (deviceOnlineResult == -1) {
                                    repeatCount--;
                                    if (repeatCount < 0) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                int syncType = -1;
                // Any status other than 1, including no reply, closes the socket. The flow then
                // falls back to Bluetooth if this scale is the connected, online one, and
                // otherwise posts MSG_NOT_GET_SYNC_FLAG.
                if (deviceOnlineResult == 1) {
                    syncType = 1;
                } else {
                    closeSocket();
                    if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                        syncType = 2;
                    }
                }

                if (syncType == -1) {
                    Message msg = new Message();
                    msg.arg1 = syncType;
                    msg.what = MSG_NOT_GET_SYNC_FLAG;
                    mHandler.sendMessage(msg);
                    return;
                }

                // Same refresh wait as doSyncGoods, but checked every 300 ms and failing at the
                // 20th check, after about 5.7 s.
                SyncGoodData.getInstance(getContext()).startSyncGoods();
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isquit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 等待商品数据同步线程结束
                int repeatCount = 1;
                while (SyncGoodData.getInstance(getContext()).isThreadRuning()) {
                    if (isquit) {
                        return;
                    }
                    if (repeatCount == 20) {
                        sendFailMsg("获取最新商品信息失败");
                        return;
                    }
                    repeatCount++;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 删除商品列表
                List<OrmliteGood> deleteGoodList = null;
                // 商品列表
                List<OrmliteGood> mProductList = null;
                // A DAO failure leaves both lists null, which counts as delete-all.
                try {
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    deleteGoodList = goodDao.queryDeleteGoods();
                    mProductList = goodDao.queryAllGoods();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                boolean isDeleteAll = false;
                List<Integer> delist = new ArrayList<Integer>();
                if (mProductList == null || mProductList.size() == 0) {
                    // 清空商品
                    isDeleteAll = true;
                }
                // The de-duplicated, sorted numbers replace delist. The goods senders also use
                // delist to decide whether anything changed.
                if (deleteGoodList != null && deleteGoodList.size() > 0) {
                    for (OrmliteGood goods : deleteGoodList) {
                        delist.add(goods.getGoodNumber()); // 商品
                    }
                    List<Integer> idList = new ArrayList<Integer>();
                    for (Integer item : delist) {
                        if (!idList.contains(item)) {
                            idList.add(item);
                        }
                    }
                    Collections.sort(idList);
                    delist = idList;
                }

                if (syncType == 2) {
                    doBtDeleteGood(delist, isDeleteAll);
                } else if (syncType == 1) {
                    doWifiDeleteGood(devid, token, delist, isDeleteAll);
                }


                // 同步所有商品信息
                boolean isSendGoodDataSucceed = false;
                // Goods are sent even when the delete step failed, because those steps only log.
                try {
                    if (syncType == 2) {
                        isSendGoodDataSucceed = doBtSendGood(devid, delist, device.getLastSyncTime());
                    } else if (syncType == 1) {
                        isSendGoodDataSucceed = doWifiSendGood(devid, token, delist, device.getLastSyncTime());
                        if (!isSendGoodDataSucceed) {
                            closeSocket();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 发送同步结果
                boolean isSendResultCmdSucceed = false;
                // The end command is sent even when sending goods failed. Its outcome is checked
                // only after the goods result.
                try {
                    if (syncType == 2) {
                        isSendResultCmdSucceed = doBtSendGoodRet(devid);
                    } else if (syncType == 1) {
                        isSendResultCmdSucceed = doWifiSendGoodRet(devid, token);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (!isSendGoodDataSucceed) {
                    // 商品同步发送失败
                    sendFailMsg("同步商品，发送商品信息指令失败");
                    return;
                }
                if (!isSendResultCmdSucceed) {
                    // 商品同步发送失败
                    sendFailMsg("同步商品，发送结束指令失败");
                    return;
                }
                // On success the socket is closed first. The sync time is then saved in the row
                // and in the in-memory device, deleted goods are removed locally, and the server
                // is told the new time, whose answer is only logged.
                closeSocket();
                try {
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    OrmliteDevicesDao dev = new OrmliteDevicesDao();
                    int nowtime = (int) (System.currentTimeMillis() / 1000);
                    dev.updateDevicesLastSyncTime(devid, nowtime);
                    device.setLastSyncTime(nowtime);

                    // 删除商品
                    goodDao.goodDeleteList(deleteGoodList);

                    int loginId = (int) SPHelper.get(getContext(), "loginID", 0);
                    String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
                    String params = ScaleOkHttpUtils.updateScaleInfo(getContext(), token, devid, loginId, String.valueOf(nowtime));
                    Response response;
                    try {
                        response = OkHttpUtils.post().url(url).addParams("json", params).build().execute();
                        if (response != null) {
                            if (response.isSuccessful()) {
                                String responseString = response.body().string();
                                if (!ScaleUtil.isStringEmpty(responseString)) {
                                    JSONObject demoJson = new JSONObject(responseString);
                                    int statusCode = demoJson.getInt("codeId");
                                    if (statusCode != 1) {
                                        String msg = demoJson.getString("message");
                                        LogUtils.e(TAG, "更新设备最后同步时间失败：" + msg);
                                    }
                                } else {
                                    LogUtils.e(TAG, "更新设备最后同步时间失败：服务器异常");
                                }
                            } else {
                                LogUtils.e(TAG, "更新设备最后同步时间失败：" + response.code());
                                response.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "更新设备最后同步时间失败：" + e.getMessage());
                    }

                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_SUCCEED);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure in the local updates posts the fail code without any text.
                    mHandler.sendEmptyMessage(MSG_SYNC_GOOD_FAIL);
                }
            }


            // Sends a delete frame over the socket only when delete-all is set. A list of deleted
            // numbers without delete-all sends no frame here, but a non-empty delist still makes
            // doWifiSendGood send the full goods list.
            private void doWifiDeleteGood(String devid, String token, List<Integer> delist, boolean isDeleteAll) {
                if (!isDeleteAll) {
                    return;
                }
                String cmd = ScaleCmdUtil.packageSocketSyncDelGoodCmd(devid, token, delist, isDeleteAll);
                if (cmd != null) {
                    // Up to three sends. After each one it polls every 500 ms for up to 3 s (6
                    // polls) for the reader's reply. The reply value is not checked, and a timeout
                    // returns quietly.
                    int repeatCount = 2;
                    try {
                        socketSyncDelGoodRet = -1;
                        while (true) {
                            if (OUT != null) {
                                LogUtils.d(TAG, "sync result good data = " + cmd);
                                OUT.write(ScaleUtil.hexStringToBytes(cmd));
                                OUT.flush();
                            }
                            int recvCount = 6;
                            while (recvCount-- > 0) {
                                Thread.sleep(500);
                                if (socketSyncDelGoodRet != -1) {
                                    break;
                                }
                            }
                            if (socketSyncDelGoodRet != -1) {
                                // 一包发送完毕
                                return;
                            }
                            repeatCount--;
                            if (repeatCount < 0) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Builds the same frame layout as in doSyncGoods, from the list already de-duplicated
            // and sorted.
            private void doBtDeleteGood(List<Integer> delist, boolean isDeleteAll) {
                if ((delist != null && delist.size() > 0) || isDeleteAll) {
                    byte[] data = null;
                    if (isDeleteAll) {
                        data = new byte[1];
                        data[0] |= 0x80;
                    } else {
                        data = new byte[delist.size() * 2 + 1];
                        data[0] = (byte) (data[0] & 0x7F);
                        for (int i = 0; i < delist.size(); i++) {
                            int id = delist.get(i);
                            data[i * 2 + 1 + 1] = (byte) (id & 0xFF);
                            data[i * 2 + 1] = (byte) (id >> 8 & 0xFF);
                        }
                    }
                    String del = ScaleUtil.bytesToHexString(data);
                    String sumStr = del + NettyProtocolNative.getCheckSum(del);

                    if (DevicesServiceUtil.getInstance() != null) {
                        boolean isSucceed = DevicesServiceUtil.getInstance().sendDeleteGoodCmd(device.getMacAddress(), sumStr);
                        if (isSucceed) {
                            LogUtils.d(TAG, "蓝牙同步商品流程删除商品成功");
                        } else {
                            LogUtils.e(TAG, "蓝牙同步商品流程删除商品失败");
                        }
                    }
                }
            }

            // Returns true without sending when nothing changed: in full mode (info bit 8) that
            // means neither changed goods nor deletions, and otherwise no changed goods. Full mode
            // sends every stored good, and otherwise only the changed ones are sent.
            private boolean doBtSendGood(String devid, List<Integer> delist, int lastSyncTime) throws Exception {
                OrmliteGoodDao goodDao = new OrmliteGoodDao();
                OrmliteDevicesDao dev = new OrmliteDevicesDao();
                OrmliteDevices deviceData = dev.queryDevicesById(devid);

                List<OrmliteGood> sendGoodsList = goodDao.queryMoreTimeGoods(lastSyncTime);
                // 设置脏标记
                goodDao.cleanAllisNewColumn();
                // 修改添加新的商品，用于下次同步
                if (sendGoodsList != null && sendGoodsList.size() > 0) {
                    goodDao.updateGoodsIsNeedSync(sendGoodsList, 1);
                }
                List<OrmliteGood> infoList = null;
                if ((deviceData.getInfo() & 8) == 8) { // 全量
                    if ((sendGoodsList != null && sendGoodsList.size() > 0) || delist.size() > 0) { // 如果有修改的商品
                        infoList = goodDao.queryAllGoods();
                    } else {
                        return true;
                    }
                } else {
                    if (sendGoodsList == null || sendGoodsList.size() <= 0) {
                        return true;
                    }
                    infoList = new ArrayList<OrmliteGood>();
                    infoList.addAll(sendGoodsList);
                }

                int len = 0;
                // Same batch rule as doSyncGoods: bit 4 gives 8 goods per packet, and otherwise 1.
                if ((deviceData.getInfo() & 4) == 4) { // 批量
                    SYNC_GOOD_LEN = 8;
                } else {
                    SYNC_GOOD_LEN = 1;
                }

                if (SYNC_GOOD_LEN != 1) {
                    if (infoList.size() % SYNC_GOOD_LEN == 0) {
                        len = infoList.size() / SYNC_GOOD_LEN;
                    } else {
                        len = (infoList.size() / SYNC_GOOD_LEN) + 1;
                    }
                } else {
                    len = infoList.size();
                }
                for (int i = 0; i < len; i++) {
                    Message msg = new Message();
                    msg.arg1 = i;
                    msg.arg2 = len;
                    msg.what = MSG_UPDATE_COUNT;
                    mHandler.sendMessage(msg);


                    String frameBuff = ScaleCmdUtil.packageSyncGoodCmd(i, infoList, SYNC_GOOD_LEN, deviceData.getInfo());
                    if (frameBuff != null) {
                        // Same per-packet retry as doSyncGoods: up to 11 sends, 500 ms apart.
                        int syncOneGoodMaxCount = 10;
                        syncOneGoodResult = -1;
                        while (true) {
                            DevicesServiceUtil.getInstance().sendGoodDataToScale(devid, frameBuff);
                            Thread.sleep(500);
                            if (syncOneGoodResult == -1) {
                                syncOneGoodMaxCount--;
                                if (syncOneGoodMaxCount < 0) {
                                    break;
                                }
                            } else {
                                // 一包发送完毕
                                break;
                            }
                        }
                        // A missing reply or a reply of 0 fails the whole send, and later packets
                        // are not tried.
                        if (syncOneGoodMaxCount < 0 || syncOneGoodResult == 0) {
                            // 商品同步发送失败
                            return false;
                        }
                    }
                }
                return true;
            }

            // When anything changed or was deleted, sends the whole goods list in packets of
            // SYNC_LEN (34) goods, waiting for the socket reply to each. Example: 70 goods give 70
            // / 34 = 2 with remainder 2, so 3 packets.
            private boolean doWifiSendGood(String devid, String token, List<Integer> delist, int lastSyncTime) throws Exception {
                OrmliteGoodDao goodDao = new OrmliteGoodDao();
                List<OrmliteGood> sendGoodsList = goodDao.queryMoreTimeGoods(lastSyncTime);
                if ((sendGoodsList == null || sendGoodsList.size() <= 0) && delist.size() <= 0) {
                    return true;
                }

                List<OrmliteGood> allGoodList = goodDao.queryAllGoods();
                int len = 0;
                if (allGoodList.size() % SYNC_LEN == 0) {
                    len = allGoodList.size() / SYNC_LEN;
                } else {
                    len = allGoodList.size() / SYNC_LEN + 1;
                }
                for (int i = 0; i < len; i++) {
                    Message msg = new Message();
                    msg.arg1 = i;
                    msg.arg2 = len;
                    msg.what = MSG_UPDATE_COUNT;
                    mHandler.sendMessage(msg);

                    String cmd = ScaleCmdUtil.packageSocketSyncGoodCmd(devid, token, i, allGoodList, SYNC_LEN);
                    if (cmd != null) {
                        // Each packet gets up to four sends (the counter runs from 3 to -1), each
                        // followed by up to six polls 500 ms apart, so at most about 12 s per
                        // packet.
                        int repeatCount = 3;
                        socketSyncRet = -1;
                        while (true) {
                            if (OUT != null) {
                                LogUtils.d(TAG, "sync good data = " + cmd);
                                OUT.write(ScaleUtil.hexStringToBytes(cmd));
                                OUT.flush();
                            }
                            int recvCount = 6;
                            while (recvCount-- > 0) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (socketSyncRet != -1) {
                                    break;
                                }
                            }
                            // An errorcode from the reader, meaning the scale is offline or the
                            // socket failed, ends the send at once.
                            if (errorcode != 0) {
                                return false;
                            }
                            if (socketSyncRet == -1) {
                                repeatCount--;
                                if (repeatCount < 0) {
                                    // 商品同步发送失败
                                    return false;
                                }
                            } else {
                                // 一包发送完毕
                                break;
                            }
                        }
                        // On this path any socketSyncRet other than 0 is a failure, while the
                        // Bluetooth path treats 0 as the failure.
                        if (socketSyncRet != 0) {
                            // 商品同步发送失败
                            return false;
                        }
                    }
                }
                return true;
            }

            // Sends the end command up to three times, 500 ms apart. Here any reply other than -1,
            // including 0, counts as success.
            private boolean doBtSendGoodRet(String devid) {
                syncGoodResult = -1;
                int maxRepeatCount = 2;
                while (true) {
                    String cmd = ScaleCmdUtil.packageSyncGoodResultJsonCmd(0);
                    if (cmd != null) {
                        DevicesServiceUtil.getInstance().sendDataToScale(devid, cmd, true);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (syncGoodResult == -1) {
                        maxRepeatCount--;
                        if (maxRepeatCount < 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (maxRepeatCount < 0) {
                    // 商品同步发送失败
                    return false;
                }
                return true;
            }

            // Returns false when there is no open output or the command cannot be packaged.
            // Otherwise it makes up to three sends, each with up to 3 s of polling, and any reply
            // value counts as success.
            private boolean doWifiSendGoodRet(String devid, String token) throws Exception {
                if (OUT == null) {
                    return false;
                }
                String cmd = ScaleCmdUtil.packageSocketSyncGoodResultCmd(devid, token);
                if (cmd != null) {
                    int repeatCount = 2;
                    socketSyncResultRet = -1;
                    while (true) {
                        if (OUT != null) {
                            LogUtils.d(TAG, "sync result good data = " + cmd);
                            OUT.write(ScaleUtil.hexStringToBytes(cmd));
                            OUT.flush();
                        }
                        int recvCount = 6;
                        while (recvCount-- > 0) {
                            Thread.sleep(500);
                            if (socketSyncResultRet != -1) {
                                break;
                            }
                        }
                        if (socketSyncResultRet != -1) {
                            break;
                        }
                        repeatCount--;
                        if (repeatCount < 0) {
                            break;
                        }
                    }
                    if (repeatCount < 0) {
                        // 商品同步发送失败
                        return false;
                    }
                    return true;
                }
                return false;
            }
        }).start();
    }

    /**
     * Same connect, login and online check as finalDoSyncGoods, followed by customer sync over the
     * socket (syncType 1) or over Bluetooth.
     */
    private void finalDoSyncCustomInfo() {
        new Thread(new Runnable() {
            boolean isInit = false;
            // Hex chars per socket packet. 720 chars is 360 bytes, which holds 10 customers of 36
            // bytes each from packageAllcustomInfo.
            int CMD_LEN = 720;

            @Override
            public void run() {
                LogUtils.d(TAG, "开始最新同步客户信息流程");
                String devid = device.getMacAddress();
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                try {
                    mSocket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    mSocket.setSoTimeout(15 * 1000);
                    OUT = mSocket.getOutputStream();
                    IN = mSocket.getInputStream();
                    String loginKey = (String) SPHelper.get(getContext(), "loginKey", null);
                    String loginSuffix = loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86);
                    String loginCmd = ScaleCmdUtil.packageConnectServerCmd(token, loginSuffix);
                    if (loginCmd != null) {
                        String loginNative = NettyProtocolNative.doPackageCmd(loginCmd);
                        if (loginNative != null && !loginNative.equals("packageCmdError")) {
                            LogUtils.d(TAG, "netty login");
                            OUT.write(ScaleUtil.hexStringToBytes(loginNative + "0D0A"));
                            OUT.flush();
                            byte[] recvBuff = new byte[256];
                            int recvCount = IN.read(recvBuff);
                            if (recvCount > 0) {
                                byte[] temp = new byte[recvCount - 2];
                                System.arraycopy(recvBuff, 0, temp, 0, temp.length);
                                String result = NettyProtocolNative.doParseCmd(temp);
                                LogUtils.d(TAG, "netty login : " + result);
                                if (result == null || result.equals("parseCmdError")) {
                                } else {
                                    JSONObject demoJson = new JSONObject(result);
                                    String cmd = demoJson.getString("CMD");
                                    int resultIndex = demoJson.getInt("RESULT");
                                    if (cmd.equals("appConnect") && resultIndex == 0) {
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!isInit) {
                    closeSocket();
                    LogUtils.e(TAG, "socket连接服务器失败");
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }

                String payload = ScaleCmdUtil.packageDevGetStatusCmd(devid);
                if (payload != null) {
                    String cmdJson = NettyProtocolNative.doPackageCmd(payload);
                    if (cmdJson == null || cmdJson.equals("packageCmdError")) {
                    } else {
                        int repeatCount = 0;
                        try {
                            deviceOnlineResult = -1;
                            repeatCount = 2;
                            while (true) {
                                LogUtils.d(TAG, "GetStatus : " + cmdJson + "0D0A");
                                OUT.write(ScaleUtil.hexStringToBytes(cmdJson + "0D0A"));
                                OUT.flush();
                                Thread.sleep(300);
                                if (deviceOnlineResult == -1) {
                                    repeatCount--;
                                    if (repeatCount < 0) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                int syncType = -1;
                if (deviceOnlineResult == 1) {
                    syncType = 1;
                } else {
                    closeSocket();
                    if (device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId) && DevicesServiceUtil.isScaleOnline) {
                        syncType = 2;
                    }
                }

                if (syncType == -1) {
                    Message msg = new Message();
                    msg.arg1 = syncType;
                    msg.what = MSG_NOT_GET_SYNC_FLAG;
                    mHandler.sendMessage(msg);
                    return;
                }

                // An empty list takes different paths: the socket sender reports failure with
                // errorcode 4, while the Bluetooth sender sends a single "00" payload and reports
                // success.
                List<CustomerInfo> allCustomInfoList = getAllCustomInfo();

                if (syncType == 1) {
                    doSendCustomOnWifi(token, allCustomInfoList);
                } else {
                    doSendCustomOnBt(allCustomInfoList);
                }
            }

            // Builds an inner frame as hex text and wraps it in a transpond JSON command addressed
            // to alarmid (the scale's MAC). The command is packaged natively with 0D0A appended.
            // Returns null if there is no checksum or the packaging fails.
            public String packageSocketSyncCustomCmd(String alarmid, String payload, String customInfo, int index, int total) {
                // The token's hashCode is written as decimal text, converted by
                // ScaleUtil.stringToAscii, then padded with 20 pairs to 40 hex chars.
                String codeDevid = ScaleUtil.stringToAscii(String.valueOf(payload.hashCode()));

                while (codeDevid.length() < 40) {
                    codeDevid = codeDevid + "20";
                }

                String cmd = ScaleUtil.bytesToHexString(new byte[]{(byte) 0x32, (byte) 0x38});
                cmd += codeDevid;

                // total and index are each written as two ASCII digits taken from their low byte
                // through intToAscii, so only the low 8 bits of each are encoded.
                byte[] packageCount = new byte[2];
                packageCount[1] = (byte) (ScaleUtil.intToAscii(total & 0x0f));
                packageCount[0] = (byte) (ScaleUtil.intToAscii((total >> 4) & 0x0f));
                byte[] indexBytes = new byte[2];
                indexBytes[1] = (byte) (ScaleUtil.intToAscii(index & 0x0f));
                indexBytes[0] = (byte) (ScaleUtil.intToAscii((index >> 4) & 0x0f));

                cmd += ScaleUtil.bytesToHexString(packageCount) + ScaleUtil.bytesToHexString(indexBytes) + customInfo;

                // realLen is the body length in bytes plus 2, written as three nibble digits ahead
                // of the body. Example: a 300-char body gives 150 + 2 = 152 = 0x98, so the nibbles
                // 0, 9 and 8 each pass through intToAscii.
                int realLen = cmd.length() / 2 + 2;
                byte[] lenBytes = new byte[3];
                lenBytes[2] = (byte) (ScaleUtil.intToAscii((realLen) & 0x0f));
                lenBytes[1] = (byte) (ScaleUtil.intToAscii((realLen >> 4) & 0x0f));
                lenBytes[0] = (byte) (ScaleUtil.intToAscii((realLen >> 8) & 0x0F));
                cmd = ScaleUtil.bytesToHexString(lenBytes) + cmd;


                // The checksum text is parsed as hex, and its two low nibbles are appended as
                // ASCII digits. Then 2953, the prefix the reader scans for, is put in front.
                String sumStr = NettyProtocolNative.getCheckSum(cmd);
                if (sumStr != null) {
                    int sum = Integer.parseInt(sumStr, 16);
                    cmd += ScaleUtil.bytesToHexString(new byte[]{(byte) (ScaleUtil.intToAscii((sum >> 4) & 0x0f)), (byte) (ScaleUtil.intToAscii((sum) & 0x0f))});
                    cmd = ScaleUtil.bytesToHexString(new byte[]{(byte) 0x29, (byte) 0x53}) + cmd;

                    String transpondCmd = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + alarmid + "\",\"data\":\"" + cmd + "\"}";
                    String packageCmd = NettyProtocolNative.doPackageCmd(transpondCmd);
                    if (packageCmd == null || packageCmd.equals("packageCmdError")) {
                        return null;
                    }
                    return packageCmd + "0D0A";
                }
                return null;
            }


            // Splits the packed customer text into CMD_LEN chunks numbered from 1 and sends each
            // as a transpond frame, waiting for its reply before the next. Example: 25 customers
            // give 1800 hex chars, so 1800 / 720 = 2 with remainder 360 and 3 packets of 10, 10
            // and 5 customers.
            private void doSendCustomOnWifi(String token, List<CustomerInfo> allCustomInfoList) {
                if (allCustomInfoList != null) {
                    String customInfo = "";
                    try {
                        customInfo = packageAllcustomInfo(allCustomInfoList);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogUtils.d(TAG, "全部客户信息 ： " + customInfo);
                    if (customInfo.length() > 0) {
                        int index = 1;
                        int more = customInfo.length() / CMD_LEN;
                        if (customInfo.length() % CMD_LEN > 0) {
                            more += 1;
                        }
                        // i advances inside the body, after the chunk is cut. The chunk uses the
                        // old zero-based i, and the frame gets the new one-based number.
                        for (int i = 0; i < more; ) {
                            Message msg = new Message();
                            msg.what = MSG_UPDATE_PERCENT;
                            msg.arg1 = more;
                            msg.arg2 = index++;
                            mHandler.sendMessage(msg);

                            String data = "";
                            if (customInfo.length() > CMD_LEN * (i + 1)) {
                                data = customInfo.substring(i * CMD_LEN, CMD_LEN * (i + 1));
                            } else {
                                data = customInfo.substring(i * CMD_LEN);
                            }

                            i++;
                            String cmd = packageSocketSyncCustomCmd(device.getMacAddress(), token, data, i, more);

                            LogUtils.d(TAG, "第" + i + "包 总共:" + more + "包，内容为：" + data);

                            try {
                                if (cmd != null) {
                                    // Each packet gets up to three sends, each followed by a fixed
                                    // 5 s sleep even if the reply arrives sooner. A non-zero
                                    // errorcode from the reader stops the flow at once.
                                    int repeatCount = 2;
                                    socketSyncCustomRet = -1;
                                    while (true) {
                                        if (OUT != null) {
                                            LogUtils.d(TAG, "sync custom info scale data = " + cmd);
                                            OUT.write(ScaleUtil.hexStringToBytes(cmd));
                                            OUT.flush();
                                        }
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (errorcode != 0) {
                                            mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                            closeSocket();
                                            return;
                                        }
                                        if (socketSyncCustomRet == -1) {
                                            repeatCount--;
                                            if (repeatCount < 0) {
                                                // 客户信息同步发送失败
                                                mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                                closeSocket();
                                                return;
                                            }
                                        } else {
                                            // 一包发送完毕
                                            break;
                                        }
                                    }
                                }
                                // Each packet's reply is judged on its own. 0 moves on to the
                                // next packet, and the last one posts MSG_SYNC_CUSTOM_SUCCEED;
                                // anything else sets errorcode 3, posts MSG_SYNC_CUSTOM_FAIL and
                                // stops. toSyncCustomFail shows only the generic text for 3.
                                if (socketSyncCustomRet == 0) {
                                    if (i == more) {
                                        mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_SUCCEED);
                                    }
                                } else {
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
                    } else {
                        errorcode = 4;
                        mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                    }
                } else {
                    try {
                        String cmd = packageSocketSyncCustomCmd(device.getMacAddress(), token, "00", 1, 1);
                        if (cmd != null) {
                            int repeatCount = 2;
                            socketSyncCustomRet = -1;
                            while (true) {
                                if (OUT != null) {
                                    LogUtils.d(TAG, "sync custom info scale data = " + cmd);
                                    OUT.write(ScaleUtil.hexStringToBytes(cmd));
                                    OUT.flush();
                                }
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (errorcode != 0) {
                                    mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                    closeSocket();
                                    return;
                                }
                                if (socketSyncCustomRet == -1) {
                                    repeatCount--;
                                    if (repeatCount < 0) {
                                        // 客户信息同步发送失败
                                        mHandler.sendEmptyMessage(MSG_SYNC_CUSTOM_FAIL);
                                        closeSocket();
                                        return;
                                    }
                                } else {
                                    // 一包发送完毕
                                    break;
                                }
                            }
                        }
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
                // Closes the socket once the sender finishes. The early returns above close it
                // themselves.
                closeSocket();
            }

            // Same per-customer Bluetooth sending as doSyncCustomInfo, reported with the
            // MSG_SEND_CUSTOM_INFO codes. The socket was already closed when syncType 2 was
            // chosen.
            private void doSendCustomOnBt(List<CustomerInfo> allCustomInfoList) {
                if (allCustomInfoList.size() > 0) {
                    int index = 1;
                    for (int i = allCustomInfoList.size() - 1; i >= 0; i--) {
                        Message msg = new Message();
                        msg.what = MSG_UPDATE_PERCENT;
                        msg.arg1 = allCustomInfoList.size();
                        msg.arg2 = index++;
                        mHandler.sendMessage(msg);
                        CustomerInfo info = allCustomInfoList.get(i);
                        if (DevicesServiceUtil.getInstance() != null) {
                            String cmd = ScaleCmdUtil.packageCustomInfoByteCmd(info);
                            boolean isSucceed = DevicesServiceUtil.getInstance().sendSyncCustomInfoCmd(device.getMacAddress(), cmd);
                            if (!isSucceed) {
                                mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                                return;
                            }
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO);
                } else {
                    if (DevicesServiceUtil.getInstance() != null) {
                        boolean isSucceed = DevicesServiceUtil.getInstance().sendSyncCustomInfoCmd(device.getMacAddress(), "00");
                        if (!isSucceed) {
                            mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO_FAIL);
                            return;
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_SEND_CUSTOM_INFO);
                }
            }

            // Packs customers last to first, 72 hex chars each. The id goes in as 8 nibbles
            // through intToAscii, most significant first. The name is GBK hex cut or padded with
            // 00 to 20 chars (10 bytes), and the comment to 36 chars (18 bytes). Example: the name
            // "ab" becomes 6162 followed by 16 zero chars.
            private String packageAllcustomInfo(List<CustomerInfo> allCustomInfoList) throws UnsupportedEncodingException {
                StringBuilder strBuilder = new StringBuilder();
                for (int i = allCustomInfoList.size() - 1; i >= 0; i--) {
                    CustomerInfo info = allCustomInfoList.get(i);
                    String idStr = ScaleUtil.bytesToHexString(new byte[]{(byte) (ScaleUtil.intToAscii((info.getId() >> 28) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId() >> 24) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId() >> 20) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId() >> 16) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId() >> 12) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId() >> 8) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId() >> 4) & 0x0f)),
                            (byte) (ScaleUtil.intToAscii((info.getId()) & 0x0f))});

                    String nameStr = "";
                    if (!ScaleUtil.isStringEmpty(info.getName())) {
                        nameStr = ScaleUtil.bytesToHexString(info.getName().getBytes("GBK"));
                        if (nameStr.length() > 20) {
                            nameStr = nameStr.substring(0, 20);
                        }
                    }
                    while (nameStr.length() < 20) {
                        nameStr = nameStr + "00";
                    }
                    String commentStr = "";
                    if (!ScaleUtil.isStringEmpty(info.getComment())) {
                        commentStr = ScaleUtil.bytesToHexString(info.getComment().getBytes("GBK"));
                        if (commentStr.length() > 36) {
                            commentStr = commentStr.substring(0, 36);
                        }
                    }
                    while (commentStr.length() < 36) {
                        commentStr = commentStr + "00";
                    }
                    strBuilder.append(idStr).append(nameStr).append(commentStr);
                }
                return strBuilder.toString();
            }


            // Fetches pages of DATA_LEN (20) customers. It stops when pageIndex reaches pageTotal
            // (read from page 1 only), on an empty page, on a codeId other than 1, on an HTTP
            // failure, or on an exception. Whatever was collected so far is returned, but a
            // failed request returns an empty list. The result is never null.
            private List<CustomerInfo> getAllCustomInfo() {
                List<CustomerInfo> infoList = new ArrayList<CustomerInfo>();

                int pageIndex = 1;
                int pageTotal = 0;
                String url = null;

                try {
                    while (true) {
                        String token = (String) SPHelper.get(getContext(), "loginToken", null);
                        url = ScaleOkHttpUtils.getDaltaliaGuestByPage(BtScaleActivity.this, token, pageIndex, DATA_LEN);
                        Response response = OkHttpUtils.get()
                                .url(url)
                                .build()
                                .execute();
                        if (response != null) {
                            if (response.isSuccessful()) {
                                String responseString = response.body().string();
                                if (!ScaleUtil.isStringEmpty(responseString)) {
                                    JSONObject json = new JSONObject(responseString);
                                    int codeId = json.getInt("codeId");
                                    if (codeId == 1) {
                                        String dataObject = json.getString("dataObject");
                                        JSONObject dataJson = new JSONObject(dataObject);
                                        if (pageIndex == 1) {
                                            pageTotal = dataJson.getInt("pageTotal");
                                        }
                                        JSONArray array = dataJson.getJSONArray("data");
                                        if (array.length() > 0) {
                                            for (int i = 0; i < array.length(); i++) {
                                                String str = array.getString(i);
                                                CustomerInfo info = JSON.parseObject(str, CustomerInfo.class);
                                                infoList.add(info);
                                            }
                                            if (pageIndex >= pageTotal) {
                                                return infoList;
                                            } else {
                                                pageIndex++;
                                            }
                                        } else {
                                            // 没有更多客户
                                            break;
                                        }
                                    } else {
                                        infoList.clear();
                                        break;
                                    }
                                } else {
                                    infoList.clear();
                                    break;
                                }
                            } else {
                                response.close();
                                infoList.clear();
                                break;
                            }
                        } else {
                            infoList.clear();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    infoList.clear();
                }
                return infoList;
            }
        }).start();
    }
}
