/*
 * Runs the screen that finds and pairs a Bluetooth scale. It scans BLE for SCAN_PERIOD, keeps
 * devices whose names start with DALTALIA or daltalia and whose MAC is not already in the
 * database, and ranks them by signal strength. It then tries each candidate in turn: it reads an
 * identifier from the advertising data, fetches a key from the server, installs a derived
 * encryption key, connects through DevicesServiceUtil and reads the device status. Every
 * background step reports back by a message to DetailConnectHandler, which makes all view changes
 * and applies the retry rules through the shared index, trytimes and timeouttimes counters. After
 * a connection the live weight is shown until the user confirms; binding then registers the scale
 * with the server, saves it, and either finishes or asks for WiFi credentials to send to the
 * scale.
 */
package com.android.bt.scale.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.BluetoothData;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.protocol.ProtocolNative;
import com.android.bt.scale.servies.BtScaleUtils;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the screen's buttons, and for live weight from btScaleUtils, which is
 * registered only between onResume and onPause.
 */
public class DetailConnectActivity extends BaseActivity implements View.OnClickListener, BtScaleUtils.IShowWieghtListener {

    private static final String TAG = "DetailConnectActivity";
    /**
     * Message codes posted by the scan runnable, network callbacks and worker threads;
     * DetailConnectHandler maps each one to a to... method so that views change only on the main
     * thread.
     */
    private static final int MSG_SCAN_NO_DEVICES = 1701;
    private static final int MSG_CONNECT_NET_TIMEOUT = 1702;
    private static final int MSG_CONNECT_SUCCEED = 1703;
    private static final int MSG_RECONNECT = 1704;
    private static final int MSG_KNOW = 1705;
    private static final int MSG_SCALE_BIND_SUCCEED = 1706;
    private static final int MSG_SCALE_BIND_CONNECT_FAIL = 1707;
    private static final int MSG_SCALE_GET_SECRETKEY_TIMEOUT = 1708;
    private static final int MSG_SCALE_GET_SECRETKEY = 1709;
    private static final int MSG_SCALE_IS_BINDED = 1710;
    private static final int MSG_SCALE_BIND_NET_TIMEOUT = 1711;
    private static final int MSG_SCALE_BIND_FAIL = 1712;
    private static final int MSG_SCALE_BIND_FINSH = 1713;
    private static final int MSG_SCALE_BIND_TIMEOUT = 1714;
    public static final int MSG_WIFI_CONFIG = 1715;
    public static final int MSG_WIFI_CONFIG_FAIL = 1716;


    /**
     * Scan duration in milliseconds; the list collected in this window is the only candidate set
     * until the next scan.
     */
    private static final long SCAN_PERIOD = 3000;
    private Animation circle_anim;
    private ImageView img_waiting;
    private TextView tv_title;
    private TextView tv_numb2;
    private TextView tv_connect1;
    private TextView tv_connect2;
    private RelativeLayout rel_search;
    private LinearLayout lay_connect;
    private LinearLayout lay_no_device;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set false in onResume and true in onPause; while true, the bind dialogs are not shown and
     * the WiFi polling thread returns.
     */
    private boolean isExit;//是否退出所有

    private DetailConnectHandler mHandler;

    private TextView tv_wegit;

    /**
     * Keyed by upper-case MAC. Scan-callback threads write it and scanLeDevice clears it, which is
     * why it is a synchronized map.
     */
    private Map<String, BluetoothData> btlist = Collections.synchronizedMap(new HashMap<String, BluetoothData>());
    /**
     * Snapshot of btlist taken when the scan ends, sorted strongest RSSI first; index points at
     * the candidate being tried.
     */
    private List<Map.Entry<String, BluetoothData>> infoIds;

    /**
     * Raw key from the server response, saved with the device in saveData; a key derived from it
     * is what goes to ProtocolNative.
     */
    private String secretKey;
    /**
     * MAC of the candidate whose key request succeeded; used for the connect, the bind request,
     * the saved record and the WiFi command.
     */
    private String id;
    private String name;
    /**
     * Server id from the bind response, written into the saved record.
     */
    private int devid;
    /**
     * Set to -1 before each status read and overwritten by the receiver's getBatteryStatus case;
     * bit 0x10 decides whether the WiFi dialog follows a bind.
     */
    private int devinfo;
    /**
     * The 16 hex characters read from the advertising data, sent with the key request and the bind
     * request.
     */
    private String scaleid;
    /**
     * trytimes counts same-candidate retries, timeouttimes counts key-request errors, and index
     * picks the candidate; a new scan sets all three to zero, and moving to the next candidate
     * resets the two counters.
     */
    private int trytimes = 0;
    private int timeouttimes = 0;
    private int index = 0;

    /**
     * Number of one-second ticks the idle thread counts before it gives up on the connected scale.
     */
    private static final int TIMEOUT_VALUE = 60;

    private TimeOutCheckThread mTimeOutCheckThread;

    private AlertDialog bindErrorDialog;
    private AlertDialog bindSucceedDialog;
    private AlertDialog wifiConfigDialog;
    private TextView tv_failstr;

    private EditText text_ssid;
    private EditText text_password;
    private LinearLayout ib_wifi_username_del;
    private ImageView ib_wifi_password_del;
    private LinearLayout lay_wifi_username_del;
    private Button btn_wifi_enter;

    /**
     * Whether the WiFi password is shown in clear text; reset to hidden each time the WiFi dialog
     * opens.
     */
    private boolean isShowPassword;

    /**
     * Set by either button on the connected panel; while true, an idle timeout shows no error
     * dialog.
     */
    private boolean bind_ok;


    public static Intent getLaunchIntent(Context mContext) {
        return new Intent(mContext, DetailConnectActivity.class);
    }

    public static Intent getLaunchIntent(Context mContext, String devType) {
        Intent intent = new Intent(mContext, DetailConnectActivity.class);
        intent.putExtra("devType", devType);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail_connect;
    }

    @Override
    protected void init() {
        // Keeps the display on for the whole scan, connect and bind flow.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created before initView and the scan, because scanLeDevice posts its delayed runnable to
        // this handler.
        mHandler = new DetailConnectHandler(this);
        initView();
        scanLeDevice(true);
        if (DevicesServiceUtil.getInstance() != null) {
            // Drops the service's current scale connection before another scale is paired.
            DevicesServiceUtil.getInstance().disConnectScale();
        }
    }

    @Override
    protected void doDestroy() {
        // Stops the idle thread so that it cannot disconnect the scale or post a timeout after the
        // screen is gone.
        stopTimeoutChecker();
        // The scan's delayed connect must not run for a closed screen.
        mHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Dispatches every message code to the matching activity method on the main thread; unknown
     * codes are ignored.
     */
    static class DetailConnectHandler extends BaseHandler<DetailConnectActivity> {
        private DetailConnectHandler(DetailConnectActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            // When getSolid yields null the message is dropped without any effect.
            DetailConnectActivity solid = getSolid();
            if (solid == null)
                return;
            switch (msg.what) {
                case MSG_SCAN_NO_DEVICES: {
                    solid.toScanNoDevices();
                    break;
                }
                case MSG_CONNECT_NET_TIMEOUT: {
                    solid.toConnectNetTimeout();
                    break;
                }
                case MSG_CONNECT_SUCCEED: {
                    solid.toConnectSucceed();
                    break;
                }
                case MSG_RECONNECT: {
                    solid.toReConnect();
                    break;
                }
                case MSG_SCALE_BIND_CONNECT_FAIL: {
                    solid.toConnectFail(msg);
                    break;
                }
                case MSG_SCALE_GET_SECRETKEY: {
                    solid.toGetSecretkey();
                    break;
                }
                case MSG_SCALE_GET_SECRETKEY_TIMEOUT: {
                    solid.toGetSecretkeyTimeout();
                    break;
                }
                case MSG_KNOW: {
                    solid.toknow();
                    break;
                }
                case MSG_SCALE_BIND_SUCCEED: {
                    solid.toBindSucceed();
                    break;
                }
                case MSG_SCALE_IS_BINDED: {
                    solid.toIsBinded();
                    break;
                }
                case MSG_SCALE_BIND_NET_TIMEOUT: {
                    solid.toBindNetTimeout();
                    break;
                }
                case MSG_SCALE_BIND_FAIL: {
                    solid.toBindFail();
                    break;
                }
                case MSG_SCALE_BIND_FINSH: {
                    solid.toBindFinsh();
                    break;
                }
                case MSG_SCALE_BIND_TIMEOUT: {
                    solid.toBindTimeout();
                    break;
                }
                case MSG_WIFI_CONFIG: {
                    solid.toWifiConfig();
                    break;
                }
                case MSG_WIFI_CONFIG_FAIL: {
                    solid.toWifiConfigFail();
                    break;
                }
            }

        }
    }

    /**
     * Leaves the WiFi dialog open so the user can correct the input and send again.
     */
    private void toWifiConfigFail() {
        hideLoading();
        ToastUtils.showTextToast("配置WIFI失败");
    }

    /**
     * On success the dialog is closed and BIND_FINSH ends the screen, the same end as a bind
     * without WiFi.
     */
    private void toWifiConfig() {
        hideLoading();
        if (wifiConfigDialog != null) {
            wifiConfigDialog.dismiss();
        }
        ToastUtils.showTextToast("配置WIFI成功");
        mHandler.sendEmptyMessage(MSG_SCALE_BIND_FINSH);
    }

    /**
     * Closes the success dialog if one was built, then ends the screen with a fade.
     */
    private void toBindFinsh() {
        if (bindSucceedDialog != null) {
            bindSucceedDialog.dismiss();
        }
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Chooses the next step from devinfo: 0x13 & 0x10 = 0x10, so the WiFi dialog opens; for 0x03
     * the result is 0, so the success dialog shows and BIND_FINSH closes the screen 1000 ms later.
     */
    private void toBindSucceed() {
        hideLoading();
        if ((devinfo & 0x10) == 0x10) {
            showWifiConfigDialog();
        } else {
            showBindSucceedDialog();
            mHandler.sendEmptyMessageDelayed(MSG_SCALE_BIND_FINSH, 1000);
        }
    }

    /**
     * The bind failures and the idle timeout all share one error dialog, whose buttons either
     * rescan or leave the screen.
     */
    private void toBindFail() {
        hideLoading();
        showBindErrorDialog("绑定收银秤失败请重试");
    }

    /**
     * The idle thread has already closed the connection; the dialog only tells the user, and only
     * if neither button set bind_ok.
     */
    private void toBindTimeout() {
        if (!bind_ok) {
            showBindErrorDialog("长时间未操作请重新绑定");
        }
    }

    private void toIsBinded() {
        hideLoading();
        showBindErrorDialog("该收银秤已被其他用户绑定\n如需继续绑定请先解绑");
    }

    private void toBindNetTimeout() {
        hideLoading();
        showBindErrorDialog("无法连接到服务器(^_^)\n请检测网络重试");
    }


    /**
     * Reached once the key is set. A failed service connect is a counted retry of the same
     * candidate; otherwise BtConnectThread does the blocking connect off the main thread. With no
     * service instance the thread still starts and reports that case as a retry itself.
     */
    private void toGetSecretkey() {
        if (DevicesServiceUtil.getInstance() != null) {
            if (!DevicesServiceUtil.getInstance().connect(id)) {
                sendReConnectMessage(true);
                return;
            }
        }
        new BtConnectThread(id).start();
    }

    private void toGetSecretkeyTimeout() {
        // Post-increment compares the old value: errors seen at counts 0, 1 and 2 re-request the
        // key for the same candidate, and the fourth error (old value 3) ends on the server-error
        // screen.
        if (timeouttimes++ > 2) {
            LogUtils.d(TAG, "获取加密key失败，检查网络");
            img_waiting.clearAnimation();
            mHandler.sendEmptyMessage(MSG_CONNECT_NET_TIMEOUT);
        } else {
            // Repeats the whole attempt for the current candidate, including the key request.
            startBluetoothConnect(infoIds.get(index).getValue());
        }
    }

    /**
     * Moves through infoIds. With isNeedReConnect false the next candidate is tried at once; with
     * true the same one is retried until trytimes passes 2.
     */
    private void toConnectFail(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle != null) {
            boolean isreconn = bundle.getBoolean("isNeedReConnect");
            if (!isreconn) {
                index++;
                timeouttimes = 0;
                trytimes = 0;
            } else {
                trytimes++;
                // Trace: the first failure sets trytimes to 1 and the second sets it to 2, and
                // both retry the same MAC; the third sets it to 3, so index advances and both
                // counters return to 0.
                if (trytimes > 2) {
                    index++;
                    timeouttimes = 0;
                    trytimes = 0;
                }
            }
            // All service connections are closed before the next attempt, so the old link is gone
            // before a new one opens.
            if (index < infoIds.size()) {
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().disconnectAll();
                    DevicesServiceUtil.getInstance().closeAll();
                }
                startBluetoothConnect(infoIds.get(index).getValue());
            } else {
                LogUtils.d(TAG, "没有下一个蓝牙了！");
                img_waiting.clearAnimation();
                mHandler.sendEmptyMessage(MSG_SCAN_NO_DEVICES);
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().disconnectAll();
                    DevicesServiceUtil.getInstance().closeAll();
                }
            }
        }
    }

    /**
     * Shows the connected panel, where the live weight appears, and starts the idle timer that
     * waits for confirm or retry.
     */
    private void toConnectSucceed() {
        rel_search.setVisibility(View.GONE);
        lay_connect.setVisibility(View.VISIBLE);
        lay_no_device.setVisibility(View.GONE);
        timeoutChecker();
    }

    /**
     * Uses the same panel as the network-error case but shows the second tip and the power
     * reminder.
     */
    private void toScanNoDevices() {
        rel_search.setVisibility(View.GONE);
        lay_connect.setVisibility(View.GONE);
        lay_no_device.setVisibility(View.VISIBLE);
        tv_numb2.setVisibility(View.VISIBLE);
        tv_connect2.setVisibility(View.VISIBLE);
        tv_connect1.setText("请确保电子秤已经开机、电量充足；");
    }

    /**
     * Hides the second tip and replaces the first one with the server-error text.
     */
    private void toConnectNetTimeout() {
        rel_search.setVisibility(View.GONE);
        lay_connect.setVisibility(View.GONE);
        lay_no_device.setVisibility(View.VISIBLE);
        tv_numb2.setVisibility(View.GONE);
        tv_connect2.setVisibility(View.GONE);
        tv_connect1.setText("无法连接到服务器(^_^)请检测网络重试");
    }

    /**
     * The animation is loaded again because earlier paths cleared it. scanLeDevice then resets the
     * list and the counters, so the candidate walk starts fresh.
     */
    private void toReConnect() {
        rel_search.setVisibility(View.VISIBLE);
        lay_connect.setVisibility(View.GONE);
        lay_no_device.setVisibility(View.GONE);
        circle_anim = AnimationUtils.loadAnimation(getContext(), R.anim.xuanzhuan);
        LinearInterpolator interpolator = new LinearInterpolator();
        circle_anim.setInterpolator(interpolator);
        img_waiting.startAnimation(circle_anim);
        scanLeDevice(true);
    }

    /**
     * Asks the service to check its device connections, then leaves; the error dialog's confirm
     * button leads here.
     */
    private void toknow() {
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().doCheckDevicesConnect();
        }
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Starts on the search panel with the spinner running; the back, retry, again and confirm
     * buttons all go through onClick.
     */
    private void initView() {
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_numb2 = (TextView) findViewById(R.id.tv_numb2);
        tv_connect1 = (TextView) findViewById(R.id.tv_connect1);
        tv_connect2 = (TextView) findViewById(R.id.tv_connect2);
        rel_search = (RelativeLayout) findViewById(R.id.rel_search);
        lay_connect = (LinearLayout) findViewById(R.id.lay_connect);
        lay_no_device = (LinearLayout) findViewById(R.id.lay_no_device);
        rel_search.setVisibility(View.VISIBLE);
        lay_connect.setVisibility(View.GONE);
        lay_no_device.setVisibility(View.GONE);

        img_waiting = (ImageView) findViewById(R.id.img_waiting);
        circle_anim = AnimationUtils.loadAnimation(getContext(), R.anim.xuanzhuan);
        LinearInterpolator interpolator = new LinearInterpolator();
        circle_anim.setInterpolator(interpolator);
        img_waiting.startAnimation(circle_anim);//播放动画
        btn_back.setOnClickListener(this);
        Button btn_retry = (Button) findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);

        Button btn_angin = (Button) findViewById(R.id.btn_angin);
        Button btn_true = (Button) findViewById(R.id.btn_true);
        tv_wegit = (TextView) findViewById(R.id.tv_wegit);
        btn_angin.setOnClickListener(this);
        btn_true.setOnClickListener(this);


        ImageView image_type = (ImageView) findViewById(R.id.image_type);
        ImageView image_type_no_device = (ImageView) findViewById(R.id.image_type_no_device);
        ImageView iamge_search = (ImageView) findViewById(R.id.iamge_search);
        TextView text_top = (TextView) findViewById(R.id.text_top);

        // Fixed images and titles for the scale search.
        image_type.setBackgroundResource(R.mipmap.scale_dev_online);
        image_type_no_device.setBackgroundResource(R.mipmap.scale_dev);
        iamge_search.setBackgroundResource(R.mipmap.scale_dev_search);
        tv_title.setText("搜索智能电子秤");
        text_top.setText("未搜索到智能电子秤");


    }

    @Override
    protected void onResume() {
        super.onResume();
        isExit = false;
        // The service pushes weight to doShowWieght only while this screen is resumed; onPause
        // clears the listener.
        DevicesServiceUtil.getInstance().btScaleUtils.setShowWieghtListener(this);
        // Matched by unregisterReceiver in onPause, so broadcasts are handled only while resumed.
        registerReceiver(mReceiver, makeBroadcastFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isExit = true;
        DevicesServiceUtil.getInstance().btScaleUtils.setShowWieghtListener(null);
        unregisterReceiver(mReceiver);
    }

    // 接收服务广播的称重数据和电池状态
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's data broadcast: weight updates change the label, and status
            // updates set devinfo for BtConnectThread.
            if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA".equals(intent.getAction())) {
                String data = intent.getStringExtra("data");
                try {
                    JSONObject json = new JSONObject(data);
                    String cmd = json.getString("CMD");
                    switch (cmd) {
                        case "wightData":
                            String wight = json.getString("RESULT");
                            // Units 0, 1 and 2 map to the three suffixes; any other unit leaves
                            // the label unchanged.
                            int unit = json.getInt("unit");
                            if (unit == 0) {//千克
                                tv_wegit.setText(ScaleUtil.formatWeightValue(wight) + "千克");
                            } else if (unit == 1) {//斤
                                tv_wegit.setText(ScaleUtil.formatWeightValue(wight) + "斤");
                            } else if (unit == 2) {//磅
                                tv_wegit.setText(ScaleUtil.formatWeightValue(wight) + "磅");
                            }
                            break;
                        case "getBatteryStatus":
                            // The string value of info is parsed to an int; this write is what
                            // lets BtConnectThread see a value of 0 or more.
                            devinfo = Integer.parseInt(json.getString("info"));
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private IntentFilter makeBroadcastFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA");
        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Marks the user's choice, stops the idle timer and rescans, abandoning the connected
            // candidate.
            case R.id.btn_angin: {
                bind_ok = true;
                stopTimeoutChecker();
                mHandler.sendEmptyMessage(MSG_RECONNECT);
                break;
            }
            // Stops the scan and the spinner and asks the service to check its connections before
            // leaving.
            case R.id.btn_back: {
                img_waiting.clearAnimation();
                scanLeDevice(false);
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().doCheckDevicesConnect();
                }
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            // From the no-device screen, runs a new scan.
            case R.id.btn_retry: {
                mHandler.sendEmptyMessage(MSG_RECONNECT);
                break;
            }
            // Confirms the connected scale: the idle timer stops and the server bind starts under
            // a loading view.
            case R.id.btn_true: {
                bind_ok = true;
                stopTimeoutChecker();
                showLoading();
                doScaleBind();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same cleanup as the back button; super still handles the key, which closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            img_waiting.clearAnimation();
            scanLeDevice(false);
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().doCheckDevicesConnect();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With true, starts a timed scan that connects on its own when it ends; with false, only stops
     * scanning.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {


            // Posted before the scan starts; it runs on the main thread SCAN_PERIOD ms later,
            // after the resets below have happened.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, " ------------------------ > start connect ble device ... size = " + btlist.size());
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (btlist.size() > 0) {
                        // Copying the entries freezes the order, so late scan results cannot
                        // change the list being walked.
                        infoIds = new ArrayList<>(btlist.entrySet());
                        Collections.sort(infoIds, new Comparator<Map.Entry<String, BluetoothData>>() {
                            @Override
                            public int compare(Map.Entry<String, BluetoothData> obj1, Map.Entry<String, BluetoothData> obj2) {
                                // Descending RSSI: for -70 and -50, -50 - (-70) = 20 > 0, so -50,
                                // the stronger signal, comes first.
                                return obj2.getValue().getRssi() - obj1.getValue().getRssi();
                            }
                        });
                        // index is 0 here because it was reset before the scan started.
                        startBluetoothConnect(infoIds.get(index).getValue());
                        LogUtils.d(TAG, " frist connet mac = " + infoIds.get(index).getValue().getMacaddr() + " rssi = " + infoIds.get(index).getValue().getRssi());
                    } else {
                        LogUtils.d(TAG, "没有搜索到合适的蓝牙");
                        img_waiting.clearAnimation();
                        mHandler.sendEmptyMessage(MSG_SCAN_NO_DEVICES);
                    }
                }
            }, SCAN_PERIOD);
            // Counters, list and connections are reset before scanning, so each scan starts from a
            // clean candidate walk.
            timeouttimes = 0;
            trytimes = 0;
            index = 0;
            btlist.clear();
            if (infoIds != null) infoIds.clear();
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().disconnectAll();
                DevicesServiceUtil.getInstance().closeAll();
            }
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // 搜索蓝牙设备，结果通过mLeScanCallback返回
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String nam = device.getName();
                    String addr = device.getAddress().toUpperCase();
                    // Devices with no name are ignored.
                    if (ScaleUtil.isStringEmpty(nam)) {
                        return;
                    }

                    // Only names starting with these two exact spellings are candidates.
                    if (nam.startsWith("DALTALIA") || nam.startsWith("daltalia")) {
                        if (OrmliteDatabaseHandler.getInstance() != null) {
                            try {
                                OrmliteDevicesDao dao = new OrmliteDevicesDao();
                                // Already stored MACs are skipped; a database error falls through,
                                // and the device is still listed.
                                if (dao.isContains(addr)) {
                                    return;
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        // Check and put run under the map's own lock (synchronizedMap locks on
                        // itself), so two threads seeing the same address insert it once.
                        synchronized (btlist) {
                            if (!btlist.containsKey(addr)) {
                                // The scan record is kept from the first sighting only; later
                                // sightings refresh only the RSSI used for sorting.
                                String str = ScaleUtil.bytesToHexString(scanRecord).toUpperCase();
                                BluetoothData btData = new BluetoothData(nam, addr, rssi, str);
                                btlist.put(addr, btData);
                                LogUtils.d(TAG, " bt mac = " + addr + " rssi = " + rssi);
                            } else {
                                btlist.get(addr).setRssi(rssi);
                                LogUtils.d(TAG, " update rssi mac = " + addr + " rssi = " + rssi);
                            }
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * true means retry the same candidate, within the trytimes limit; false means go straight to
     * the next one.
     */
    private void sendReConnectMessage(boolean isfrequently) {
        Message msg = new Message();
        msg.what = MSG_SCALE_BIND_CONNECT_FAIL;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNeedReConnect", isfrequently);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads the identifier from the advertising data, then asks the server for this scale's key;
     * every result comes back as a handler message.
     */
    protected void startBluetoothConnect(final BluetoothData btData) {
        if (btData.getScanRecord() != null) {
            String Company_Data = "0BFF";
            // Finds the Company_Data marker in the hex scan record; without it the candidate is
            // skipped.
            int start = btData.getScanRecord().indexOf(Company_Data);
            if (start == -1) {// 未匹配到
                sendReConnectMessage(false);
                return;
            }
            // Takes the 16 hex characters right after the marker; the record must hold at least
            // that many after it.
            String imei = btData.getScanRecord().substring(start + Company_Data.length(), start + Company_Data.length() + 16);

            // An identifier starting with FFFFFFFF is not accepted, and the next candidate is
            // tried.
            if (imei.startsWith("FFFFFFFF")) {
                sendReConnectMessage(false);
                return;
            }
            // The saved login token, null if none is stored, goes into the key request.
            String token = (String) SPHelper.get(getContext(), "loginToken", null);
            String urlStr = ScaleOkHttpUtils.getScaleSecretKey(getContext(), imei, token);
            OkHttpUtils.get().url(urlStr).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    // A request error takes the counted key-retry path in toGetSecretkeyTimeout.
                    mHandler.sendEmptyMessage(MSG_SCALE_GET_SECRETKEY_TIMEOUT);
                }

                @Override
                public void onResponse(String str, int reqId) {
                    if (!ScaleUtil.isStringEmpty(str)) {
                        try {
                            JSONObject json = new JSONObject(str);
                            int codeId = json.getInt("codeId");
                            // Only codeId 1 counts as success; any other code, an empty body or
                            // bad JSON skips to the next candidate.
                            if (codeId == 1) {
                                JSONObject dataObject = json.getJSONObject("dataObject");
                                secretKey = dataObject.getString("secretKey");

                                // Builds 2 + 8 + 22 = 32 characters from fixed positions, so the
                                // server key must be at least 86 characters long.
                                String tmpStr = secretKey.substring(10, 12) + secretKey.substring(5, 13) + secretKey.substring(64, 86);
                                // The hash's absolute value has at most 10 digits (2147483647), so
                                // the loop always pads: 12345 becomes "000000012345".
                                String secretkey = String.valueOf(Math.abs(tmpStr.hashCode()));
                                while (secretkey.length() < 12) {
                                    secretkey = "0" + secretkey;
                                }
                                // The protocol key is installed before the connect that uses it.
                                ProtocolNative.setEncryptionKey(ScaleUtil.hexStringToBytes(secretkey));
                                // These fields are written only on success, so toGetSecretkey
                                // connects to the candidate whose key was just installed.
                                id = btData.getMacaddr();
                                name = btData.getName();
                                scaleid = imei;
                                mHandler.sendEmptyMessage(MSG_SCALE_GET_SECRETKEY);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    sendReConnectMessage(false);
                }
            });
        }
    }

    @Override
    public void doShowWieght(final String mac) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(mac);
                    String cmd = json.getString("CMD");
                    int cmdId = -1;
                    // Only wightData maps to an action; every other CMD is ignored.
                    switch (cmd) {
                        case "wightData":
                            cmdId = 0;
                            break;
                    }
                    switch (cmdId) {
                        case 0:
                            String wight = json.getString("RESULT");
                            int unit = json.getInt("unit");
                            if (unit == 0) {//千克
                                tv_wegit.setText(ScaleUtil.formatWeightValue(wight) + "千克");
                            } else if (unit == 1) {//斤
                                tv_wegit.setText(ScaleUtil.formatWeightValue(wight) + "斤");
                            } else if (unit == 2) {//磅
                                tv_wegit.setText(ScaleUtil.formatWeightValue(wight) + "磅");
                            }
                            break;
                        default:

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Stops any running checker before starting a new one, so at most one thread counts toward the
     * timeout.
     */
    private void timeoutChecker() {
        if (mTimeOutCheckThread != null) {
            mTimeOutCheckThread.stopThread();
            mTimeOutCheckThread = null;
        }
        mTimeOutCheckThread = new TimeOutCheckThread();
        mTimeOutCheckThread.start();
    }

    private void stopTimeoutChecker() {
        if (mTimeOutCheckThread != null) {
            mTimeOutCheckThread.stopThread();
            mTimeOutCheckThread = null;
        }
    }

    /**
     * Counts one-second ticks after a connection; reaching TIMEOUT_VALUE closes all connections
     * and posts MSG_SCALE_BIND_TIMEOUT.
     */
    public class TimeOutCheckThread extends Thread {
        // Set here, not in run(), so that a stop right after start() is not undone by run().
        private boolean isStart = true;
        private int count;

        /**
         * The interrupt wakes the sleep; the exception is caught, and the loop then sees the
         * cleared flag and exits.
         */
        public void stopThread() {
            isStart = false;
            interrupt();
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "等待无操作超时线程开启...");
            // Trace: count becomes 1 and the thread sleeps, and so on, so count reaches 60 after
            // 59 sleeps, about 59 seconds.
            while (isStart) {
                count++;
                if (count == TIMEOUT_VALUE) {
                    // Checked again so that a stop arriving near the end does not disconnect or
                    // post.
                    if (isStart) {
                        if (DevicesServiceUtil.getInstance() != null) {
                            LogUtils.d(TAG, "无操作超时，断开连接");
                            DevicesServiceUtil.getInstance().disconnectAll();
                            DevicesServiceUtil.getInstance().closeAll();
                        }
                        mHandler.sendEmptyMessage(MSG_SCALE_BIND_TIMEOUT);
                    }
                    LogUtils.d(TAG, "等待无操作超时线程退出");
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d(TAG, "等待无操作超时线程退出");
        }
    }

    /**
     * Connects to one MAC off the main thread, then reads status; success requires both steps.
     */
    private class BtConnectThread extends Thread {
        private String mac;

        public BtConnectThread(String str) {
            this.mac = str;
        }

        @Override
        public void run() {
            if (DevicesServiceUtil.getInstance() != null) {
                // 0 is ret for success, -1 asks for a retry of the same MAC, and any other value
                // skips to the next candidate.
                int ret = DevicesServiceUtil.getInstance().doConnectScale(mac, 0);
                LogUtils.d(TAG, "connect bluetooth address = " + mac + " ret =" + ret);
                if (ret == 0) {
                    // Sentinel: only a status written during the call below lifts devinfo to 0 or
                    // more.
                    devinfo = -1;
                    DevicesServiceUtil.getInstance().getScaleBatteryStatus(mac);
                    // Success only if devinfo was written, for example by the receiver's
                    // getBatteryStatus case, by the time getScaleBatteryStatus returns; otherwise
                    // the same MAC is retried.
                    if (devinfo >= 0) {
                        mHandler.sendEmptyMessage(MSG_CONNECT_SUCCEED);
                    } else {
                        sendReConnectMessage(true);
                    }
                } else if (ret == -1) {
                    sendReConnectMessage(true);
                } else {
                    sendReConnectMessage(false);//停止连接
                }
            } else {
                LogUtils.d(TAG, "service is null");
                sendReConnectMessage(true);
            }
        }
    }

    /**
     * Runs on the bind thread; the SQLException reaches doScaleBind's catch.
     */
    private void saveData() throws SQLException {
        OrmliteDevicesDao dao = new OrmliteDevicesDao();
        OrmliteDevices device = new OrmliteDevices();
        device.setIsConnect(1);
        device.setIsOnline(1);
        device.setName(name);
        device.setDefname(name);
        device.setMacAddress(id);
        device.setId(devid);
        device.setInfo(devinfo);
        device.setNumber(scaleid);
        device.setSecretKey(secretKey);
        device.setType("btScale");
        // Marks every stored btScale and wirelessScale row as not connected, so that after the add
        // the new scale is the only connected one of these types.
        List<OrmliteDevices> lso1 = dao.queryDevicesByTpye("btScale");
        List<OrmliteDevices> lso2 = dao.queryDevicesByTpye("wirelessScale");
        if (lso1 != null && lso1.size() > 0) {
            for (int i = 0; i < lso1.size(); i++) {
                OrmliteDevices so = lso1.get(i);
                so.setIsConnect(0);
                dao.devicesUpdateConnectStatus(so);
            }
        }
        if (lso2 != null && lso2.size() > 0) {
            for (int i = 0; i < lso2.size(); i++) {
                OrmliteDevices so = lso2.get(i);
                so.setIsConnect(0);
                dao.devicesUpdateConnectStatus(so);
            }
        }
        dao.devicesAdd(device);
        LogUtils.d(TAG, "size = " + dao.queryAllDevices().size());
    }

    /**
     * Sends the bind request on its own thread, because execute() blocks; each outcome reaches the
     * UI as a handler message.
     */
    private void doScaleBind() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/bindAScale";
                String json = ScaleOkHttpUtils.registerScale(getContext(), token, id, name, "0", scaleid, "btScale", String.valueOf(devinfo));
                try {
                    Response response = OkHttpUtils.post().url(url).addParams("json", json).build().execute();
                    // A response that is not successful is closed, and control falls to
                    // MSG_SCALE_BIND_FAIL.
                    if (response != null && response.isSuccessful()) {
                        String value = response.body().string();
                        if (!ScaleUtil.isStringEmpty(value)) {
                            JSONObject js = new JSONObject(value);
                            int codeId = js.getInt("codeId");
                            // codeId 1 stores the server id, saves the device and has the service
                            // reload devices and connect before success is reported.
                            if (codeId == 1) {
                                JSONObject dataObject = js.getJSONObject("dataObject");
                                devid = dataObject.getInt("id");
                                saveData();
                                Thread.sleep(100);
                                if (DevicesServiceUtil.getInstance() != null) {
                                    DevicesServiceUtil.getInstance().binderUpdateDevice();
                                    DevicesServiceUtil.getInstance().connectScale();
                                    // With no service instance there is no return here, so control
                                    // reaches MSG_SCALE_BIND_FAIL.
                                    mHandler.sendEmptyMessage(MSG_SCALE_BIND_SUCCEED);
                                    return;
                                }
                            } else {
                                // Any codeId other than 1 is shown as the scale being bound to
                                // another user.
                                mHandler.sendEmptyMessage(MSG_SCALE_IS_BINDED);
                                return;
                            }
                        }
                    } else if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_SCALE_BIND_NET_TIMEOUT);
                }
                mHandler.sendEmptyMessage(MSG_SCALE_BIND_FAIL);
            }
        }).start();
    }

    /**
     * Built once, with no buttons and not cancelable; later calls show the same dialog again.
     */
    private void showBindSucceedDialog() {
        if (isExit) return;
        if (bindSucceedDialog == null) {
            bindSucceedDialog = new AlertDialog.Builder(getContext()).create();
            bindSucceedDialog.setCanceledOnTouchOutside(false);//点击dialog外部不取消
            bindSucceedDialog.setCancelable(false);
            bindSucceedDialog.show();//在show之后写入
            Window window = bindSucceedDialog.getWindow();
            window.setContentView(R.layout.dialog_bindedsuccess);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
        } else {
            bindSucceedDialog.show();
        }
    }

    /**
     * The dialog and its listeners are built once; later calls reuse it and only replace the
     * message, since tv_failstr was found during the first build.
     */
    private void showBindErrorDialog(String str) {
        if (isExit) return;
        if (bindErrorDialog == null) {
            bindErrorDialog = new AlertDialog.Builder(getContext()).create();
            bindErrorDialog.setCanceledOnTouchOutside(false);//点击dialog外部不取消
            bindErrorDialog.setCancelable(false);
            bindErrorDialog.show();//在show之后写入
            Window window = bindErrorDialog.getWindow();
            window.setContentView(R.layout.dialog_bindedfail);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_angin = (Button) window.findViewById(R.id.btn_angin);
            Button btn_sure = (Button) window.findViewById(R.id.btn_sure);
            tv_failstr = (TextView) window.findViewById(R.id.tv_failstr);

            btn_angin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry rescans from the start; the confirm button below leaves through
                    // toknow.
                    mHandler.sendEmptyMessage(MSG_RECONNECT);
                    bindErrorDialog.dismiss();
                }
            });

            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(MSG_KNOW);
                    bindErrorDialog.dismiss();

                }
            });
        } else {
            bindErrorDialog.show();
        }
        tv_failstr.setText(str);
    }

    /**
     * Builds the WiFi dialog once, then on every call resets its fields and prefills the SSID.
     */
    private void showWifiConfigDialog() {
        if (wifiConfigDialog == null) {
            wifiConfigDialog = new AlertDialog.Builder(getContext()).create();
            // A text-input view given before show keeps AlertDialog from blocking the soft
            // keyboard on its window, which the EditTexts in the replaced content need.
            wifiConfigDialog.setView(new EditText(getContext()));
            wifiConfigDialog.setCanceledOnTouchOutside(false);//点击dialog外部不取消
            wifiConfigDialog.show();//在show之后写入
            Window window = wifiConfigDialog.getWindow();
            window.setContentView(R.layout.window_bind_wifi_bt_config);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal1);
            ib_wifi_username_del = (LinearLayout) window.findViewById(R.id.ib_wifi_username_del);
            lay_wifi_username_del = (LinearLayout) window.findViewById(R.id.lay_wifi_username_del);
            ib_wifi_password_del = (ImageView) window.findViewById(R.id.ib_wifi_password_del);

            btn_wifi_enter = (Button) window.findViewById(R.id.btn_wifi_enter);
            text_ssid = (EditText) window.findViewById(R.id.text_ssid);
            text_password = (EditText) window.findViewById(R.id.text_password);


            // Enter is enabled only while the SSID is not empty, and the clear icon follows the
            // same rule.
            text_ssid.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0) {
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
                public void onClick(View view) {
                    text_ssid.setText("");
                }
            });

            // This layout toggles password visibility and swaps the eye icon to match.
            lay_wifi_username_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!isShowPassword) {
                        isShowPassword = true;
                        ib_wifi_password_del.setBackgroundResource(R.mipmap.login_show);
                        text_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        isShowPassword = false;
                        ib_wifi_password_del.setBackgroundResource(R.mipmap.login_no_show);
                        text_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // Changing the transformation method moves the cursor, so it is put back at
                    // the end of the text.
                    text_password.setSelection(text_password.getText().length());

                }
            });

            btn_wifi_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The SSID is trimmed but the password is used exactly as typed.
                    String str_name = text_ssid.getText().toString().trim();
                    String str_password = text_password.getText().toString();

                    if (TextUtils.isEmpty(text_password.getText())) {
                        ToastUtils.showTextToast("请输入路由器密码");
                        return;
                    }
                    try {
                        // Limits are on GBK bytes: a two-byte character counts twice, so 10 such
                        // characters (20 bytes) pass and 11 fail.
                        if (str_name.getBytes("GBK").length > 20) {
                            ToastUtils.showTextToast("路由器名称超过长度");
                            return;
                        }

                        if (str_password.getBytes("GBK").length > 20) {
                            ToastUtils.showTextToast("路由器密码不能超过20个字符");
                            return;
                        }

                        // The loading view stays until MSG_WIFI_CONFIG or MSG_WIFI_CONFIG_FAIL
                        // hides it.
                        showLoading();
                        doConfigWifi(str_name, str_password);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Cancel skips WiFi setup but still closes the screen, since the bind has already
            // succeeded.
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiConfigDialog.dismiss();
                    mHandler.sendEmptyMessage(MSG_SCALE_BIND_FINSH);
                }
            });

            // Focuses the SSID and opens the keyboard when shown; the dismiss listener below hides
            // it again.
            wifiConfigDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    text_ssid.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });

            wifiConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });


        } else {
            wifiConfigDialog.show();
        }

        // Fields are reset on every show, so a reopened dialog never keeps an old password.
        isShowPassword = false;
        String str = ScaleUtil.getWifiSSid(this);
        if(!ScaleUtil.isStringEmpty(str)){
            text_ssid.setText(str);
            text_ssid.setSelection(str.length());
        }else {
            text_ssid.setText("");
        }
        text_password.setText("");


        ib_wifi_username_del.setVisibility(View.INVISIBLE);
        ib_wifi_password_del.setBackgroundResource(R.mipmap.login_no_show);
        text_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

    }


    /**
     * Waits for the scale to be online, builds the fixed-length WiFi frame and sends it through
     * the service.
     */
    private void doConfigWifi(final String ssid, final String wifiPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms, first for a service instance and then for isScaleOnline;
                // onPause ends the thread through isExit.
                while (true) {
                    if (DevicesServiceUtil.getInstance() != null) {
                        while (!DevicesServiceUtil.isScaleOnline) {
                            if (isExit) return;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    } else {
                        if (isExit) return;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If encoding fails, both strings stay empty and are sent as padding only.
                String ssidHex = "";
                String passwordHex = "";
                try {
                    ssidHex = ScaleUtil.bytesToHexString(ssid.getBytes("GBK"));
                    passwordHex = ScaleUtil.bytesToHexString(wifiPassword.getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Each field is padded to 40 hex characters: a 4-character hex value gets 18 "00"
                // pairs.
                while (ssidHex.length() < 40) {
                    ssidHex = ssidHex + "00";
                }
                while (passwordHex.length() < 40) {
                    passwordHex = passwordHex + "00";
                }
                ssidHex = ssidHex + passwordHex;
                // The 80-character SSID-plus-password hex is followed by its checksum from
                // NettyProtocolNative.
                String wifiConfigHex = ssidHex + NettyProtocolNative.getCheckSum(ssidHex);
                if (DevicesServiceUtil.getInstance() != null) {
                    // Only a true return from the service reports success; a false return or a
                    // missing instance reports failure.
                    if (DevicesServiceUtil.getInstance().sendConfigWifiCmd(id, wifiConfigHex)) {
                        mHandler.sendEmptyMessage(MSG_WIFI_CONFIG);
                        return;
                    }
                }
                mHandler.sendEmptyMessage(MSG_WIFI_CONFIG_FAIL);
            }
        }).start();
    }
}
