/*
 * Lists the user's bound weighing devices under a fixed four-tab type list, lets the user add a
 * device of the selected type, and picks which bound scale the background device service collects
 * from. Database reads, server calls and binding run on plain worker threads. Each worker reports
 * back through a DevicesHandler message, and the handler updates lists and dialogs on the UI
 * thread. After getData loads the tab's devices and the collectable scales, MSG_GET_SCALE_DATA
 * refreshes the list and calls connectDevice, which runs the permission dialog, Bluetooth enable
 * and service start in that order. A receiver registered in onResume and removed in onPause copies
 * the service's online state into two icons and passes wireless weight readings to the init check.
 */
package com.android.bt.scale.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.rc.application.ScaleApplication;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.GoodTypeBean;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.protocol.WirelessProtocolNative;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.DeviceNewAdapter;
import com.android.bt.scale.widget.adapter.GoodTypeAdapter;
import com.android.bt.scale.widget.popwindow.CollectDeviceWindow;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.zhy.http.okhttp.OkHttpUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the add button and the current-device bar, and as the
 * device list adapter's item listener, so onClick and onItemClick receive those UI events.
 */
public class DevicesFragment extends BaseFragment implements OnClickListener, DeviceNewAdapter.IonItemOnClickListener {
    private static final String TAG = "DevicesFragment";
    /**
     * Message codes that DevicesHandler maps one-to-one onto the to... methods below; worker
     * threads use them to hand results back to the UI thread.
     */
    private static final int MSG_GET_SCALE_DATA = 1801;
    private static final int MSG_GET_SCALE_DATA_FAIL = 1802;
    private static final int MSG_ADD_DEVICES = 1803;
    private static final int MSG_GET_WEIGTH_DATA = 1804;
    private static final int MSG_DELAY_TO_CHANAGE = 1805;
    private static final int MSG_SCALE_BIND_SUCCEED = 1806;
    private static final int MSG_SCALE_BIND_FAIL = 1807;
    private static final int MSG_SCALE_BIND_FINSH = 1808;
    private LinearLayout img_add;
    private LinearLayout img_nodevice;
    private GoodTypeAdapter typeAdapter;
    /**
     * Tab entries; onItemClick sets status 1 on the selected tab, 2 on the tab above it, 3 on the
     * tab below it and 0 on the rest.
     */
    private List<GoodTypeBean> typelist = new ArrayList<>();
    private ListView list_dev;
    /**
     * Backing list of mDragAdapter, holding the selected tab's devices; it is refilled only in
     * toGetDataSucceed, so adapter notification always happens on the UI thread.
     */
    private List<OrmliteDevices> myDeviceList = new ArrayList<>();
    /**
     * Every stored device regardless of type, reassigned by the getData and getScaleData workers;
     * isDeviceContain checks new wireless scale names against it.
     */
    private List<OrmliteDevices> allDeviceList = new ArrayList<>();
    /**
     * Collectable scales shown in the current-device dropdown, btScale entries first and then
     * wirelessScale; positions reported by CollectDeviceWindow clicks index into this list.
     */
    private List<OrmliteDevices> popWindowList = new ArrayList<>();
    private DeviceNewAdapter mDragAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scale currently chosen for collection, or null when none is bound; getData clears it and
     * later sets it again on the UI thread.
     */
    private OrmliteDevices nowdevice = null;
    private AlertDialog requestPermissionDialog;
    private AlertDialog requestCameraPermissionDialog;
    private AlertDialog setNameDialog;
    private AlertDialog bindErrorDialog;
    private AlertDialog bindSucceedDialog;
    /**
     * Type name of the selected tab; used as the database type filter and to pick the add flow in
     * onClick and connectDev.
     */
    private String devType;
    /**
     * Request code that ties the system enable-Bluetooth result back to onActivityResult.
     */
    private static final int REQUEST_OPEN_BLUETOOTH = 101;
    /**
     * Remembers which flow openBluetooth was called for while the system enable-Bluetooth screen
     * is open.
     */
    private boolean isOpenForAdd;
    private LinearLayout ib_code_del;
    private LinearLayout ib_username_del;
    private EditText text_edit;
    private EditText text_code;
    private TextView text_device_name;
    private TextView text_1;
    private TextView text_2;
    private TextView tv_failstr;
    private TextView text_3;
    private TextView text_4;
    /**
     * Last wireless scale seen as current; comparing its MAC address with nowdevice detects a
     * switch to another wireless scale, which resets WirelessProtocolNative and the init state.
     */
    private OrmliteDevices oldWirelessdevice;
    private DevicesHandler mHandler;
    /**
     * Becomes true once a wireless reading has a nonzero wight or zero field; until then
     * toGetWeightData keeps the init loading dialog up. Its value is also passed to
     * WirelessActivity.
     */
    private boolean isInit;
    /**
     * At most one live RestartBleScanThread is kept here; null when none runs.
     */
    private RestartBleScanThread restartThread;
    private CollectDeviceWindow collectDeviceWindow;
    private ImageView img_collect_bt;
    private ImageView img_collect_print;
    private View viewNull;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Count of btScale and netScale devices whose goods need syncing, computed in getData; a value
     * above zero makes MainActivity show its sync image.
     */
    private int needSyncGoodDev = 0;

    /**
     * Request code handed to ScanUtil.startScan when the QR scanner is launched.
     */
    public final static int REQUEST_CODE_SCAN_ONE = 1;
    /**
     * Only ever set to true; once the Bluetooth permission dialog has been shown, later calls skip
     * it and go straight to openBluetooth.
     */
    private boolean isShow;
    /**
     * Set on the first collect-mode permission request; later collect-mode requests skip the
     * system prompt and go to startConnectDev.
     */
    private boolean isRequest;
    /**
     * True between onPause and onResume; the bind result dialogs are not shown while it is set.
     */
    private boolean isExit;

    /**
     * Dispatches worker results to the fragment on the handler's thread; when getSolid returns
     * null the message is dropped.
     */
    static class DevicesHandler extends BaseHandler<DevicesFragment> {
        private DevicesHandler(DevicesFragment solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            DevicesFragment solid = getSolid();
            if (solid != null) {
                switch (msg.what) {
                    case MSG_GET_SCALE_DATA:
                        solid.toGetDataSucceed(msg);
                        break;
                    case MSG_GET_SCALE_DATA_FAIL:
                        solid.toGetDataFail();
                        break;
                    case MSG_ADD_DEVICES:
                        solid.toAddDevices();
                        break;
                    case MSG_GET_WEIGTH_DATA:
                        solid.toGetWeightData(msg);
                        break;
                    case MSG_DELAY_TO_CHANAGE:
                        solid.toDelayToChanage();
                        break;
                    case MSG_SCALE_BIND_SUCCEED:
                        solid.toBindNetScale();
                        break;
                    case MSG_SCALE_BIND_FAIL:
                        solid.toBindNetScaleFail(msg);
                        break;
                    case MSG_SCALE_BIND_FINSH:
                        solid.toBindEnd();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Closes the success dialog; MSG_SCALE_BIND_FINSH is posted one second after toBindNetScale
     * shows it.
     */
    private void toBindEnd() {
        if (bindSucceedDialog != null) {
            bindSucceedDialog.dismiss();
        }
    }

    /**
     * Hides the loading dialog that onResume showed before the bind started; each known arg1 code
     * selects the text for the error dialog, which is still skipped while the fragment is paused.
     */
    private void toBindNetScaleFail(Message msg) {
        hideLoading();
        int type = msg.arg1;
        if (type == 1) {
            showBindErrorDialog("该电子秤已被其他用户绑定\n如需继续绑定请先解绑");

        } else if (type == 2) {
            showBindErrorDialog("无法连接到服务器(^_^)\n请检测网络重试");
        } else if (type == 3) {
            showBindErrorDialog("请扫描电子秤上显示的二维码");
        }
    }

    /**
     * Reloads the lists so the newly saved netScale appears, then shows the success dialog and
     * schedules its dismissal after 1000 ms.
     */
    private void toBindNetScale() {
        hideLoading();
        getData();
        showBindSucceedDialog();
        mHandler.sendEmptyMessageDelayed(MSG_SCALE_BIND_FINSH, 1000L);
    }

    /**
     * Runs 2000 ms after a switch between wireless scales in the dropdown: clears isInit so the
     * next readings go through the init check again, and records the new scale as
     * oldWirelessdevice.
     */
    private void toDelayToChanage() {
        isInit = false;
        oldWirelessdevice = nowdevice;
    }

    /**
     * msg.obj is the JSON string from the ACTION_WIRELESS_VALUE broadcast, and both fields hold
     * decimal numbers as strings. Example: wight "0" with zero "0" shows the init dialog; wight
     * "120" hides it and sets isInit, after which readings are ignored until isInit is cleared
     * again.
     */
    private void toGetWeightData(Message msg) {
        if (msg.obj != null) {
            String forObj = (String) msg.obj;
            try {
                JSONObject json = new JSONObject(forObj);
                int wight = Integer.parseInt(json.getString("wight"));
                int zero = Integer.parseInt(json.getString("zero"));
                if (!isInit) {
                    if (wight == 0 && zero == 0) {
                        setLoadingDialogMessage("初始化 ...");
                        showLoading();
                    } else {
                        setLoadingDialogMessage(null);
                        hideLoading();
                        isInit = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs after doAddWirelessScale finishes, whether or not the insert worked: reloads the lists
     * and, when the service instance exists, asks it to recheck device connections.
     */
    private void toAddDevices() {
        hideLoading();
        getData();
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().doCheckDevicesConnect();
        }
    }

    /**
     * Only stops the pull-to-refresh spinner; the list on screen is left as it was.
     */
    private void toGetDataFail() {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs on the UI thread after getData or getScaleData. When it comes from getData, the
     * Runnable that getData posted earlier through the same handler has already run, so nowdevice
     * and needSyncGoodDev are current here.
     */
    private void toGetDataSucceed(Message msg) {
        if(getActivity() != null){
            // The host activity is cast to MainActivity; the sync image follows the count from the
            // last getData.
            if(needSyncGoodDev > 0){
                ((MainActivity) getActivity()).showSyncGoodImage(true);
            }else{
                ((MainActivity) getActivity()).showSyncGoodImage(false);
            }
        }
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // The list is cleared before refilling, so a null or empty result leaves no stale rows.
        myDeviceList.clear();
        if (msg.obj != null) {
            List<OrmliteDevices> list = (List<OrmliteDevices>) msg.obj;
            if (list.size() > 0) {
                myDeviceList.addAll(list);
            }
        }
        mDragAdapter.notifyDataSetChanged();
        // An empty list swaps the device list for the no-device placeholder.
        if (myDeviceList.size() == 0) {
            img_nodevice.setVisibility(View.VISIBLE);
            list_dev.setVisibility(View.GONE);
        } else {
            img_nodevice.setVisibility(View.GONE);
            list_dev.setVisibility(View.VISIBLE);
        }
        // Runs after every successful load, so each refresh retries the permission, Bluetooth and
        // collection steps for the current scale.
        connectDevice();
    }

    /**
     * Creates the handler and the four fixed tabs. Tab 0 (btScale) starts selected and tab 1 is
     * marked as the tab below it, the same status scheme onItemClick uses. getDefaultAdapter
     * returns null on phones without Bluetooth, which openBluetooth and connectDev check.
     */
    @Override
    protected void init() {
        mHandler = new DevicesHandler(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        typelist.add(new GoodTypeBean("智能电子秤", "btScale"));
        typelist.add(new GoodTypeBean("4G电子秤", "netScale"));
        typelist.add(new GoodTypeBean("蓝牙打印机", "zBtprintf"));
        typelist.add(new GoodTypeBean("无线电子秤", "wirelessScale"));
        typelist.get(0).setStatus(1);
        typelist.get(1).setStatus(3);
        devType = typelist.get(0).getTypename();
    }

    /**
     * With a current scale, shows its name, resets the wireless protocol on a switch between
     * wireless scales, forces the kg unit for btScale, and enters the permission chain in collect
     * mode. With no scale, the unit is reset to kg and the chain still runs if a Bluetooth printer
     * is bound.
     */
    private void connectDevice() {
        if (nowdevice != null) {
            text_device_name.setText(nowdevice.getName());
            if (nowdevice.getType().equals("wirelessScale")) {
                if (oldWirelessdevice != null) {
                    // A switch from wireless scale A to scale B resets the native protocol state
                    // and isInit, so B's first readings go through the init check again; the first
                    // wireless scale seen, with oldWirelessdevice still null, does not reset
                    // anything.
                    if (!oldWirelessdevice.getMacAddress().equals(nowdevice.getMacAddress())) {
                        isInit = false;
                        WirelessProtocolNative.reset();
                    }
                }
                oldWirelessdevice = nowdevice;
            }
            if (nowdevice.getType().equals("btScale")) {
                SPHelper.put(ScaleApplication.getInstance(), "checkboxUnit", "kg");
            }
            // isAdd false makes the chain end in startConnectDev rather than in the add flow.
            showRequestPermissionDialog("申请蓝牙、地理位置权限", "用于打开蓝牙、搜索连接蓝牙设备", false);
        } else {
            // isHaveBtPrintf defaults to false. With a printer bound, the chain only gets
            // permissions and Bluetooth on, because startConnectDev returns at once while
            // nowdevice is null.
            boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false);
            if (isHaveBtPrintf) {
                showRequestPermissionDialog("申请蓝牙、地理位置权限", "用于打开蓝牙、搜索连接蓝牙设备", false);
            }
            SPHelper.put(getContext(), "checkboxUnit", "kg");
            text_device_name.setText("请选择需要连接的设备");
        }
    }

    /**
     * Wires the type tabs, device list, pull-to-refresh and device dropdown. mDragAdapter wraps
     * myDeviceList itself, so later in-place changes to that list only need notifyDataSetChanged.
     */
    @Override
    protected void initView(View view) {
        LinearLayout lay_device = view.findViewById(R.id.lay_device);
        text_device_name = view.findViewById(R.id.text_device_name);
        img_collect_print = view.findViewById(R.id.img_collect_print);
        img_collect_bt = view.findViewById(R.id.img_collect_bt);
        lay_device.setOnClickListener(this);
        viewNull = view.findViewById(R.id.view);
        img_nodevice = view.findViewById(R.id.img_nodevice);
        img_add = view.findViewById(R.id.img_add);
        img_add.setOnClickListener(this);
        ListView list_type = view.findViewById(R.id.list_type);
        list_dev = view.findViewById(R.id.list_dev);
        //必须加入设置才能影藏滚动条
        list_type.setVerticalScrollBarEnabled(false);
        list_type.setFastScrollEnabled(false);
        mDragAdapter = new DeviceNewAdapter(myDeviceList, getActivity());
        mDragAdapter.setListener(this);
        list_dev.setVerticalScrollBarEnabled(false);
        list_dev.setAdapter(mDragAdapter);

        typeAdapter = new GoodTypeAdapter(typelist, getActivity(), new GoodTypeAdapter.IGoodTypeClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Example with pos 2: index 0 gets 0, index 1 gets 2, index 2 gets 1 and index 3
                // gets 3. With pos 0 the first branch is skipped, so no tab gets 2.
                for (int i = 0; i < typelist.size(); i++) {
                    if (pos != 0 && i == pos - 1) {
                        typelist.get(i).setStatus(2);
                    } else if (i == pos) {
                        typelist.get(i).setStatus(1);
                    } else if (i == pos + 1) {
                        typelist.get(i).setStatus(3);
                    } else {
                        typelist.get(i).setStatus(0);
                    }
                }
                // pos 3 is the last tab, and no tab below it gets status 3, so viewNull gets a
                // separate drawable instead of the status bar colour.
                if (pos == 3) {
                    //最后
                    viewNull.setBackgroundResource(R.drawable.defgood_type_3);
                } else {
                    viewNull.setBackgroundResource(R.color.status_bar);
                }
                devType = typelist.get(pos).getTypename();
                typeAdapter.notifyDataSetChanged();
                // isBossLogin defaults to true when unset; a non-boss login hides the add button
                // on the netScale and btScale tabs. onResume repeats the same check.
                boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
                if (devType != null) {
                    if (!isBossLogin && (devType.equals("netScale") || devType.equals("btScale"))) {
                        img_add.setVisibility(View.GONE);
                    } else {
                        img_add.setVisibility(View.VISIBLE);
                    }
                }
                // Reloads for the new devType; the getData worker reads devType when it runs its
                // queries.
                getData();
            }
        });

        list_type.setAdapter(typeAdapter);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh syncs from the server rather than only rereading the local
                // database.
                getScaleData();
            }
        });

        collectDeviceWindow = new CollectDeviceWindow(getActivity());
        // Picking a scale other than the current one makes it current and tells the service to
        // switch collection to its MAC address; picking the current scale does nothing. The scale
        // icon goes back to offline until a broadcast reports otherwise.
        collectDeviceWindow.setItemClickListener(new CollectDeviceWindow.OnDeviceItemClickListener() {
            @Override
            public void onDeviceItemClickListener(int pos) {
                OrmliteDevices device = popWindowList.get(pos);
                if (nowdevice == null || !device.getMacAddress().equals(nowdevice.getMacAddress())) {
                    nowdevice = popWindowList.get(pos);
                    text_device_name.setText(nowdevice.getName());
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
                    SPHelper.put(getContext(), "checkboxUnit", "kg");
                    if (nowdevice != null) {
                        if (DevicesServiceUtil.getInstance() != null) {
                            DevicesServiceUtil.getInstance().doDeviceCollectChanage(nowdevice.getMacAddress());
                            // The restart thread runs only for a wireless scale; any other type
                            // stops it.
                            if (nowdevice.getType().equals("wirelessScale")) {
                                doRestartBleScan();
                            } else {
                                stopRestartBleScan();
                            }
                        }
                    }
                    if (nowdevice.getType().equals("wirelessScale")) {
                        if (oldWirelessdevice != null) {
                            // Unlike in connectDevice, isInit is cleared here only 2000 ms later
                            // by MSG_DELAY_TO_CHANAGE, which also moves oldWirelessdevice to the
                            // new scale.
                            if (!oldWirelessdevice.getMacAddress().equals(nowdevice.getMacAddress())) {
                                WirelessProtocolNative.reset();
                                mHandler.sendEmptyMessageDelayed(MSG_DELAY_TO_CHANAGE, 2000);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * These action names match those tested in mReceiver; the filter is rebuilt for each onResume
     * registration.
     */
    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE");
        return intentFilter;
    }

    /**
     * Active only while registered between onResume and onPause. Both the Bluetooth scale status
     * and the wireless online and offline actions drive the same img_collect_bt icon.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS")) {
                // A missing online extra counts as offline.
                boolean status = intent.getBooleanExtra("online", false);
                if (status) {
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
                } else {
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
                }
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS")) {
                boolean status = intent.getBooleanExtra("online", false);
                if (status) {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
                } else {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
                }
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE".equals(action)) {
                img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE".equals(action)) {
                img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE")) {
                // Readings are passed through the handler rather than parsed here, which keeps the
                // init logic in toGetWeightData.
                String value = intent.getStringExtra("value");
                Message msg = new Message();
                msg.what = MSG_GET_WEIGTH_DATA;
                msg.obj = value;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Sets isExit so bind results arriving later open no dialogs, and unregisters the receiver
     * that onResume registered; these two lifecycle calls must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        isExit = true;
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * checkPermission needs every entry granted; openBluetooth and startConnectDev return early
     * otherwise.
     */
    private final String[] BT_PERMISSION = {Permission.BLUETOOTH_SCAN, Permission.BLUETOOTH_CONNECT, Permission.BLUETOOTH_ADVERTISE, Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_FINE_LOCATION};
    /**
     * Camera permission checked before the QR scanner is launched.
     */
    private final String[] BT_PERMISSION1 = {Permission.CAMERA};

    private boolean checkPermission() {
        return XXPermissions.isGranted(getActivity(), BT_PERMISSION);
    }

    private boolean checkPermission1() {
        return XXPermissions.isGranted(getActivity(), BT_PERMISSION1);
    }

    /**
     * isAdd selects the add flow for the current tab (connectDev) or connecting the current device
     * (startConnectDev). With Bluetooth off, the enable request is sent, and onActivityResult then
     * continues with the flow that isAdd selected.
     */
    private void openBluetooth(boolean isAdd) {
        // If any BT_PERMISSION entry is missing, the chain stops here with no message.
        if (!checkPermission()) {
            return;
        }
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                isOpenForAdd = isAdd;
                startActivityForResult(enableIntent, REQUEST_OPEN_BLUETOOTH);
            } else {
                if (isAdd) {
                    connectDev();
                } else {
                    startConnectDev();
                }
            }
        } else {
            // A null default adapter means the phone has no Bluetooth.
            ToastUtils.showTextToast("该手机不支持蓝牙功能，请更换可以使用蓝牙的手机！");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the enable request continues the flow saved in isOpenForAdd; a
        // cancel ends it with no message.
        if (requestCode == REQUEST_OPEN_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.enable();
                if (isOpenForAdd) {
                    connectDev();
                } else {
                    startConnectDev();
                }
            }
        }
    }

    /**
     * When the camera is already granted, skips the dialog: clears any old QR code held by
     * MainActivity and starts the scanner, and onResume later binds whatever getQrcode() returns.
     * Otherwise shows the explanation dialog, whose Next button asks for the permission.
     */
    private void showRequestCameraPermissionDialog(String title, String str) {
        if (checkPermission1()) {
            ((MainActivity) getActivity()).cleanQrCode();
            ScanUtil.startScan(getActivity(), REQUEST_CODE_SCAN_ONE, new HmsScanAnalyzerOptions.Creator().create());
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }
        // The dialog is built once and reused; show() comes before getWindow().setContentView so
        // the dialog exists before its content is replaced with the custom layout.
        if (requestCameraPermissionDialog == null) {
            requestCameraPermissionDialog = new AlertDialog.Builder(getActivity()).create();
            requestCameraPermissionDialog.setCanceledOnTouchOutside(false);
            requestCameraPermissionDialog.setCancelable(false);
            requestCameraPermissionDialog.show();
            Window window = requestCameraPermissionDialog.getWindow();
            window.setContentView(R.layout.dialog_request_camare_permission);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            Button btn_next = window.findViewById(R.id.btn_next);
            text_3 = window.findViewById(R.id.text_1);
            text_4 = window.findViewById(R.id.text_2);
            btn_cancal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermissionDialog.dismiss();
                }
            });
            btn_next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermissionDialog.dismiss();
                    requestCameraPermission();
                }
            });
        } else {
            requestCameraPermissionDialog.show();
        }
        // The texts are set on every call, since the cached dialog may be reused with other
        // wording.
        text_3.setText(title);
        text_4.setText(str);
    }

    /**
     * Goes straight to openBluetooth when permissions are already granted or the dialog has been
     * shown once. Otherwise shows the dialog, and Next requests the permissions for the given
     * mode.
     */
    private void showRequestPermissionDialog(String title, String str, boolean isAdd) {
        if (checkPermission() || isShow) {
            openBluetooth(isAdd);
            return;
        }
        isShow = true;
        if (requestPermissionDialog == null) {
            requestPermissionDialog = new AlertDialog.Builder(getActivity()).create();
            requestPermissionDialog.setCanceledOnTouchOutside(false);
            requestPermissionDialog.setCancelable(false);
            requestPermissionDialog.show();
            Window window = requestPermissionDialog.getWindow();
            window.setContentView(R.layout.dialog_request_camare_permission);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            Button btn_next = window.findViewById(R.id.btn_next);
            text_1 = window.findViewById(R.id.text_1);
            text_2 = window.findViewById(R.id.text_2);
            btn_cancal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissionDialog.dismiss();
                }
            });
            btn_next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissionDialog.dismiss();
                    requestPermission(isAdd);
                }
            });
        } else {
            requestPermissionDialog.show();
        }
        text_1.setText(title);
        text_2.setText(str);
    }

    /**
     * In collect mode only the first call reaches the system prompt; later calls go directly to
     * startConnectDev, which returns unless the permissions are granted. Add mode always prompts.
     */
    private void requestPermission(boolean isAdd) {
        if (!isAdd) {
            if (isRequest) {
                startConnectDev();
                return;
            }
            isRequest = true;
        }
        XXPermissions.with(this)
                .permission(Permission.Group.BLUETOOTH)
                .permission(Permission.ACCESS_COARSE_LOCATION)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Background location is requested after any grant, even a partial one;
                        // Bluetooth continues only when every requested permission was granted.
                        requestAccessBackGroundLocationPermission();
                        if (all) {
                            openBluetooth(isAdd);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never is true when the user has chosen not to be asked again, so only
                        // then does the toast point to manual settings.
                        if (never) {
                            ToastUtils.showTextToast("蓝牙和位置相关权限被拒绝，将无法连接设备接收数据，请手动开启所需权限");
                        }
                    }
                });
    }

    /**
     * Background location is a separate permission only from API 29, so older versions return at
     * once; both callbacks ignore the result.
     */
    private void requestAccessBackGroundLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        XXPermissions.with(this)
                .permission(Permission.ACCESS_BACKGROUND_LOCATION)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                    }
                });
    }

    /**
     * Last step of the collect chain: tells the service to start collecting from the current
     * scale's MAC address, then starts or stops the wireless restart thread to match its type.
     * Nothing happens without a current scale, granted permissions or a service instance.
     */
    private void startConnectDev() {
        if (nowdevice == null) {
            return;
        }
        if (!checkPermission()) {
            return;
        }
        if (nowdevice != null) {
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().doDeviceCollectStart(nowdevice.getMacAddress());
                if (nowdevice.getType().equals("wirelessScale")) {
                    doRestartBleScan();
                } else {
                    stopRestartBleScan();
                }
            }
        }
    }

    /**
     * A call made while a restart thread already exists does nothing.
     */
    private void doRestartBleScan() {
        if (restartThread == null) {
            restartThread = new RestartBleScanThread();
            restartThread.start();
        }
    }

    /**
     * The field is cleared so the next doRestartBleScan creates a new thread, since a Java thread
     * cannot be started twice.
     */
    private void stopRestartBleScan() {
        if (restartThread != null) {
            restartThread.stopThread();
        }
        restartThread = null;
    }

    /**
     * Add flow for the selected tab, reached after permissions and Bluetooth: a printer is refused
     * if one is already bound, btScale needs Bluetooth on and a network, and wirelessScale opens
     * the name and code dialog. netScale and unknown types fall to default and do nothing.
     */
    private void connectDev() {
        switch (devType) {
            case "zBtprintf":
                boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false);
                if (isHaveBtPrintf) {
                    ToastUtils.showTextToast("您已经绑定蓝牙打印机了");
                } else {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        startActivity(PrintActivity.getLaunchIntent(getActivity()));
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        ToastUtils.showTextToast("请先开启蓝牙");
                    }
                }
                break;
            case "btScale":
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    int nettype = ScaleUtil.getNetWorkType(getActivity());
                    // Network type 0 is treated as having no connection.
                    if (nettype == 0) {
                        ToastUtils.showTextToast("请先连接网络^_^");
                    } else {
                        startActivity(DetailConnectActivity.getLaunchIntent(getActivity()));
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } else {
                    ToastUtils.showTextToast("请先开启蓝牙");
                }

                break;
            case "wirelessScale":
                showBindWirelessScaleDialog();
                break;
            default:
                break;
        }
    }

    /**
     * On a full grant, starts the scanner the same way as the already-granted path in
     * showRequestCameraPermissionDialog.
     */
    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            ((MainActivity) getActivity()).cleanQrCode();
                            ScanUtil.startScan(getActivity(), REQUEST_CODE_SCAN_ONE, new HmsScanAnalyzerOptions.Creator().create());
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            ToastUtils.showTextToast("该功能无法使用，请先开启摄像头权限");
                        }
                    }
                });
    }

    /**
     * The add button picks a flow by devType: netScale needs a network and then the camera for its
     * QR code, and every other type goes through the Bluetooth permission chain in add mode. The
     * device bar opens the dropdown of collectable scales, or shows a toast when none is bound.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_add:
                if (devType == null) {
                    return;
                }
                if (devType.equals("netScale")) {
                    int nettype = ScaleUtil.getNetWorkType(getActivity());
                    if (nettype == 0) {
                        ToastUtils.showTextToast("请先连接网络^_^");
                    } else {
                        showRequestCameraPermissionDialog("申请使用摄像头权限", "用于扫描设备二维码完成设备绑定");
                    }

                } else {
                    showRequestPermissionDialog("申请蓝牙、地理位置权限", "用于打开蓝牙、搜索连接蓝牙设备", true);
                }

                break;
            case R.id.lay_device:
                if (popWindowList != null && popWindowList.size() > 0) {
                    collectDeviceWindow.setData(popWindowList);
                    // The dropdown is anchored 5 px below the tapped bar.
                    collectDeviceWindow.showAsDropDown(v, 0, 5);
                } else {
                    ToastUtils.showTextToast("请先绑定一个智能收银秤或者无线电子秤");
                }
                break;
        }
    }

    /**
     * Registers the receiver, reloads devices and updates the add button, then binds any QR code
     * MainActivity holds. cleanQrCode runs right after the bind starts, so the same code is not
     * bound again on the next resume. The icons are set from the service's static online flags,
     * since broadcasts sent while paused were not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        isExit = false;
        getActivity().registerReceiver(mReceiver, makeBroadcastFilter());
        getData();
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (devType != null) {
            if (!isBossLogin && (devType.equals("netScale") || devType.equals("btScale"))) {
                img_add.setVisibility(View.GONE);
            } else {
                img_add.setVisibility(View.VISIBLE);
            }
        }
        MainActivity activity = (MainActivity) getActivity();
        LogUtils.d("test", "CollectFragment = " + activity.getQrcode());
        if (activity.getQrcode() != null) {
            showLoading();
            doAddNetScales(activity.getQrcode());
            activity.cleanQrCode();
        }
        // Either scale type being online lights the same scale icon.
        if (!DevicesServiceUtil.isScaleOnline && !DevicesServiceUtil.isWirelessScaleOnline) {
            img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
        } else {
            img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
        }
        if (DevicesServiceUtil.isPrintfOnline) {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
        } else {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
        }
    }

    /**
     * Saves a bound netScale locally under the server's row id: the QR code becomes both MAC
     * address and number, and its last six characters become both names. Example: code ABC123456
     * gives the name 123456. info arrives here as a decimal string, so parseInt reads it back.
     */
    private void saveData(int id, String code, String info) throws SQLException {
        OrmliteDevicesDao devDao = new OrmliteDevicesDao();
        OrmliteDevices devices = new OrmliteDevices();
        devices.setName(code.substring(code.length() - 6));
        devices.setDefname(code.substring(code.length() - 6));
        devices.setMacAddress(code);
        devices.setId(id);
        devices.setInfo(Integer.parseInt(info));
        devices.setNumber(code);
        devices.setType("netScale");
        devDao.devicesAdd(devices);
    }

    /**
     * Binds a scanned netScale on a worker thread: splits the QR text, posts it to the bindAScale
     * endpoint as a form field named json, and on codeId 1 saves the returned id locally before
     * sending MSG_SCALE_BIND_SUCCEED; every other outcome sends MSG_SCALE_BIND_FAIL.
     */
    private void doAddNetScales(String str) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Failure codes for MSG_SCALE_BIND_FAIL: 2 stays when the request throws, 1 when
                // the server answers with a codeId other than 1, -1 for an unsuccessful or empty
                // response, and 3 when the QR text has no "_" or cannot be read. Only 1, 2 and 3 produce an error
                // dialog.
                int result = 2;
                String userToken = (String) SPHelper.get(getContext(), "loginToken", null);
                String url = ScaleOkHttpConstants.SERVER_IP + "scaleService/bindAScale";
                // Example: "ABC123456_1F" gives code "ABC123456" and info "31", since the part
                // after "_" is read as hex; anything after a second "_" is ignored.
                String[] split = str.split("_");
                if (split.length >= 2) {
                    String code = split[0].trim();
                    try {
                        String info = String.valueOf(Integer.parseInt(split[1].trim(), 16));
                        LogUtils.d("test", "扫码设备ID ：[" + code + "]");
                        LogUtils.d("test", "扫码设备信息 ：" + info);
                        // substring throws for a code shorter than six characters, so such a code
                        // reaches the code-3 catch before anything is sent.
                        String params = ScaleOkHttpUtils.registerScale(getContext(), userToken, code, code.substring(code.length() - 6), "0", code, "netScale", info);
                        LogUtils.d("test", "url ：" + url);
                        LogUtils.d("test", "params ：" + params);
                        Response response = OkHttpUtils.post().url(url).addParams("json", params).build().execute();
                        if (response != null && response.isSuccessful()) {
                            // string() reads and closes the body; a failed response is closed in
                            // the else branch instead.
                            String jsonString = response.body().string();
                            if (!ScaleUtil.isStringEmpty(jsonString)) {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                if (jsonObject.getInt("codeId") == 1) {
                                    JSONObject dataObject = jsonObject.getJSONObject("dataObject");
                                    int id = dataObject.getInt("id");
                                    // An exception while saving falls to the generic catch, which
                                    // keeps result code 2.
                                    saveData(id, code, info);
                                    mHandler.sendEmptyMessage(MSG_SCALE_BIND_SUCCEED);
                                    return;
                                } else {
                                    result = 1;
                                }
                            } else {
                                result = -1;
                            }
                        } else {
                            result = -1;
                            if (response != null) {
                                response.close();
                            }
                        }
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        result = 3;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    result = 3;
                }
                Message message = new Message();
                message.what = MSG_SCALE_BIND_FAIL;
                message.arg1 = result;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * nowdevice, popWindowList and the sync count are reset on the calling thread, and the worker's
     * results are set on the UI thread just before MSG_GET_SCALE_DATA, so connectDevice sees the
     * new selection only after MSG_GET_SCALE_DATA.
     * The worker polls every 500 ms until the database handler exists.
     */
    private void getData() {
        nowdevice = null;
        popWindowList.clear();
        needSyncGoodDev = 0;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The worker may start before the database handler exists; this loop holds the
                    // queries until it does.
                    while (OrmliteDatabaseHandler.getInstance() == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    OrmliteDevicesDao devDao = new OrmliteDevicesDao();
                    allDeviceList = devDao.queryAllDevices();
                    List<OrmliteDevices> list = devDao.queryDevicesByTpye(devType);
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    int lastTime = goodDao.getLastUpdateTime();
                    List<OrmliteGood> goodlists = goodDao.queryDeleteGoods();

                    // syncCount covers btScale and netScale devices of every tab, not only the
                    // selected one. A device counts if it has never synced, if any deleted goods
                    // exist, or if its last sync is older than the last goods edit. Example:
                    // lastTime 500 with no deleted goods counts a device synced at 400 but not one
                    // synced at 600.
                    int syncCount = 0;
                    for (OrmliteDevices device : allDeviceList) {
                        if (device.getType().equals("btScale") || device.getType().equals("netScale")) {
                            if (device.getLastSyncTime() == 0) {
                                syncCount++;
                            } else {
                                if (goodlists != null && goodlists.size() != 0) {
                                    //删除了商品了 但没有同步
                                    syncCount++;
                                } else {
                                    if (lastTime > 0) {
                                        if (device.getLastSyncTime() < lastTime) {
                                            //最后同步时间 小于商品最后编辑的时间
                                            syncCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //判断是否是待更新设备
                    if (devType.equals("btScale") || devType.equals("netScale")) {
                        // On a scale tab, the same three rules set each device's isNew flag and
                        // reset its sync-in-progress value to 0; on other tabs the devices are
                        // shown as loaded.
                        for (int i = 0; i < list.size(); i++) {
                            OrmliteDevices device = list.get(i);
                            device.setSyncIng(0);
                            if (device.getLastSyncTime() == 0) {
                                device.setNew(true);
                            } else {
                                if (goodlists != null && goodlists.size() != 0) {
                                    //删除了商品了 但没有同步
                                    device.setNew(true);
                                } else {
                                    if (lastTime > 0) {
                                        if (device.getLastSyncTime() < lastTime) {
                                            //最后同步时间 小于商品最后编辑的时间
                                            device.setNew(true);
                                        } else {
                                            device.setNew(false);
                                        }
                                    } else {
                                        device.setNew(false);
                                    }
                                }
                            }


                        }
                    }

                    // The collectable scales are btScale then wirelessScale, whatever tab is
                    // selected.
                    List<OrmliteDevices> btlist = devDao.queryDevicesByTpye("btScale");
                    List<OrmliteDevices> scalelist = devDao.queryDevicesByTpye("wirelessScale");
                    final List<OrmliteDevices> popList = new ArrayList<>();
                    if (btlist != null && !btlist.isEmpty()) {
                        popList.addAll(btlist);
                    }
                    if (scalelist != null && !scalelist.isEmpty()) {
                        popList.addAll(scalelist);
                    }
                    OrmliteDevices target_device = null;
                    // The first scale stored with isConnect 1 becomes current. If none is marked,
                    // the first collectable scale is marked and saved, so a single bound scale is
                    // chosen with no user action.
                    for (OrmliteDevices link_device : popList) {
                        if (link_device.getIsConnect() == 1) {
                            target_device = link_device;
                            break;
                        }
                    }
                    if (target_device == null) {
                        if (popList.size() > 0) {
                            target_device = popList.get(0);
                            target_device.setIsConnect(1);
                            devDao.devicesUpdate(target_device);
                        }
                    }
                    final OrmliteDevices selected = target_device;
                    final int syncTotal = syncCount;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            popWindowList.clear();
                            popWindowList.addAll(popList);
                            nowdevice = selected;
                            needSyncGoodDev = syncTotal;
                        }
                    });

                    Message message = new Message();
                    message.what = MSG_GET_SCALE_DATA;
                    message.obj = list;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_SCALE_DATA_FAIL);
                }
            }
        }).start();
    }

    /**
     * Pull-to-refresh path: fetches the user's scales from the server, merges them into the local
     * table, then reloads the selected tab like getData but leaves the sync count, dropdown list
     * and current scale alone. A codeId other than 1 skips the merge but still reloads. No token,
     * a failed request, an empty body or any exception ends in MSG_GET_SCALE_DATA_FAIL.
     */
    private void getScaleData() {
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
                    String userToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    // Without a saved login token nothing is fetched, and the spinner stops
                    // through the fail message.
                    if (userToken != null) {
                        String url = ScaleOkHttpUtils.getScalesDevInfo(getContext(), userToken);
                        Response response = OkHttpUtils.get().url(url).build().execute();
                        if (response != null && response.isSuccessful()) {
                            String jsonString = response.body().string();
                            if (!ScaleUtil.isStringEmpty(jsonString)) {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                OrmliteDevicesDao dao = new OrmliteDevicesDao();
                                if (jsonObject.getInt("codeId") == 1) {
                                    JSONArray array = jsonObject.getJSONArray("dataObject");
                                    doSaveDevciesInfo(dao, array);
                                }
                                // Read after the merge, so the list shows the server's devices.
                                allDeviceList = dao.queryAllDevices();
                                List<OrmliteDevices> list = dao.queryDevicesByTpye(devType);

                                //判断是否是待更新设备
                                if (devType.equals("btScale") || devType.equals("netScale")) {
                                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                                    int lastTime = goodDao.getLastUpdateTime();
                                    List<OrmliteGood> goodlists = goodDao.queryDeleteGoods();
                                    for (int i = 0; i < list.size(); i++) {
                                        OrmliteDevices device = list.get(i);
                                        device.setSyncIng(0);
                                        if (device.getLastSyncTime() == 0) {
                                            device.setNew(true);
                                        } else {
                                            if (goodlists != null && goodlists.size() != 0) {
                                                //删除了商品了 但没有同步
                                                device.setNew(true);
                                            } else {
                                                if (lastTime > 0) {
                                                    if (device.getLastSyncTime() < lastTime) {
                                                        //最后同步时间 小于商品最后编辑的时间
                                                        device.setNew(true);
                                                    } else {
                                                        device.setNew(false);
                                                    }
                                                } else {
                                                    device.setNew(false);
                                                }
                                            }
                                        }
                                    }
                                }

                                Message message = new Message();
                                message.what = MSG_GET_SCALE_DATA;
                                message.obj = list;
                                mHandler.sendMessage(message);
                                return;
                            }
                        } else if (response != null) {
                            response.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_GET_SCALE_DATA_FAIL);
            }
        }).start();
    }

    /**
     * Merges the server's device array into the local table, keyed by scaleMac. An empty array
     * clears every local device. Otherwise, devices from queryNetDevices that are missing from the
     * array are deleted, and each array entry is added or updated. An entry with a scaleMac
     * already in the map replaces the earlier one. A missing scaleMac, scaleName or id, or
     * malformed name JSON, throws and makes getScaleData report failure.
     */
    private void doSaveDevciesInfo(OrmliteDevicesDao dao, JSONArray array) throws Exception {
        if (array.length() == 0) {
            dao.clearDevicesData();
        } else {
            OrmliteDevices devices;
            HashMap<String, OrmliteDevices> hashMap = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                devices = new OrmliteDevices();

                //设备唯一标识
                String mca = obj.getString("scaleMac");
                //nike name
                String str_name = obj.getString("scaleName");
                //设备配对码
                String number = "";
                if (obj.has("secretId")) {
                    number = obj.getString("secretId");
                }
                //设备类型
                String type = devType;
                if (obj.has("scaleType")) {
                    type = obj.getString("scaleType");
                    if (type.equals("customScale")) {
                        type = "btScale";
                    }
                }
                //设备最后更新时间
                int utime = 0;
                // manufacturer holds the last sync time as a number, for example "120" gives 120;
                // a value containing Chinese characters leaves it at 0, meaning never synced.
                if (obj.has("manufacturer")) {
                    String updateTime = obj.getString("manufacturer");
                    if (!PatternUtil.isContainChinese(updateTime)) {
                        utime = Integer.parseInt(updateTime);
                    }
                }

                //表id
                int id = obj.getInt("id");
                // A name beginning with "{" is a JSON object holding nike_name, def_name and
                // optional version and info; for example a nike_name of A and a def_name of B give
                // name A and defname B. A plain name leaves defname unset.
                if (str_name.startsWith("{")) {
                    JSONObject nameObj = new JSONObject(str_name);
                    str_name = nameObj.getString("nike_name");//nike name
                    String defaultName = nameObj.getString("def_name");
                    devices.setDefname(defaultName);
                    if (nameObj.has("version")) {
                        devices.setVersion(nameObj.getString("version"));
                    }
                    if (nameObj.has("info")) {
                        devices.setInfo(nameObj.getInt("info"));
                    }
                }

                devices.setMacAddress(mca);
                devices.setName(str_name);
                devices.setId(id);
                devices.setNumber(number);
                devices.setLastSyncTime(utime);
                devices.setType(type);
                hashMap.put(mca, devices);
            }
            // When local devices of that kind exist, stale ones are removed and each server entry
            // is added or updated depending on isContains.
            List<OrmliteDevices> netlist = dao.queryNetDevices();
            if (netlist != null && netlist.size() > 0) {
                List<OrmliteDevices> removelist = new ArrayList<>();
                for (OrmliteDevices devices1 : netlist) {
                    if (!hashMap.containsKey(devices1.getMacAddress())) {
                        removelist.add(devices1);
                    }
                }
                if (removelist.size() > 0) {
                    netlist.removeAll(removelist);
                    dao.devicesDeleteList(removelist);
                }

                Iterator<String> iterator = hashMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String mca = iterator.next();
                    if (!dao.isContains(mca)) {
                        dao.devicesAdd(hashMap.get(mca));
                    } else {
                        dao.updateDevicesData(hashMap.get(mca));
                    }
                }
            } else {
                // With no local devices of that kind, every server entry is added in one batch
                // call.
                List<OrmliteDevices> nlist = new ArrayList<>();
                Iterator<String> iterator = hashMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String mca = iterator.next();
                    nlist.add(hashMap.get(mca));
                }
                //本地没数据直接更新
                dao.devicesAdd(nlist);
            }
        }
    }

    /**
     * index comes from mDragAdapter and indexes myDeviceList; each type opens its own detail
     * screen, and WirelessActivity also receives the current isInit value.
     */
    @Override
    public void onItemClick(int index) {
        OrmliteDevices device = myDeviceList.get(index);
        switch (device.getType()) {
            case "netScale":
                startActivity(NetScaleActivity.getLaunchIntent(getActivity(), device));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case "btScale":
                startActivity(BtScaleActivity.getLaunchIntent(getActivity(), device));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case "zBtprintf":
                startActivity(BulePrintDetailActivity.getLaunchIntent(getActivity()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case "wirelessScale":
                startActivity(WirelessActivity.getLaunchIntent(getActivity(), device, isInit));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the name and code dialog once and reuses it, clearing both fields on each open. Enter
     * checks, in order: name present, name accepted by PatternUtil.isValidScaleName, name unused
     * by any stored device, code present, and code unused by any wireless scale in the list on
     * screen. Only then does it close the dialog and start doAddWirelessScale.
     */
    private void showBindWirelessScaleDialog() {
        if (setNameDialog == null) {
            setNameDialog = new AlertDialog.Builder(getContext()).create();
            // Setting an EditText as the view before show() keeps the dialog window from blocking
            // the soft keyboard for the input fields in the custom layout.
            EditText editText = new EditText(getContext());
            setNameDialog.setView(editText);
            setNameDialog.setCanceledOnTouchOutside(false);
            setNameDialog.show();
            Window window = setNameDialog.getWindow();
            window.setContentView(R.layout.window_bind_wireless_scale);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);
            ib_username_del = window.findViewById(R.id.ib_username_del);
            ib_code_del = window.findViewById(R.id.ib_code_del);
            Button btn_enter = window.findViewById(R.id.btn_enter);
            text_code = window.findViewById(R.id.text_code);
            text_edit = window.findViewById(R.id.text_edit);
            text_edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        ib_username_del.setVisibility(View.VISIBLE);
                    } else {
                        ib_username_del.setVisibility(View.INVISIBLE);
                    }
                }
            });
            text_code.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        ib_code_del.setVisibility(View.VISIBLE);
                    } else {
                        ib_code_del.setVisibility(View.GONE);
                    }
                }
            });
            ib_username_del.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_edit.setText("");
                }
            });
            ib_code_del.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    text_code.setText("");
                }
            });
            btn_enter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(text_edit.getText())) {
                        ToastUtils.showTextToast("请输入设备名称");
                        return;
                    }
                    String devcieNmae = text_edit.getText().toString();
                    if (!PatternUtil.isValidScaleName(devcieNmae)) {
                        ToastUtils.showTextToast("设备名称由字母、数字、中文和下划线组成");
                        return;
                    }
                    if (isDeviceContain(devcieNmae)) {
                        ToastUtils.showTextToast("该设备名已经存在");
                        return;
                    }
                    if (TextUtils.isEmpty(text_code.getText())) {
                        ToastUtils.showTextToast("请输入地址码");
                        return;
                    }
                    String devcieeCode = text_code.getText().toString();
                    // Only myDeviceList is searched; this dialog opens from the wirelessScale tab,
                    // where that list holds the wireless scales.
                    if (isDeviceCodeContain(devcieeCode)) {
                        ToastUtils.showTextToast("该设备配对码已经存在");
                        return;
                    }
                    setNameDialog.dismiss();
                    showLoading();
                    // The name is checked untrimmed but saved trimmed.
                    doAddWirelessScale(devcieNmae.trim(), devcieeCode);
                }
            });
            btn_cancal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNameDialog.dismiss();
                }
            });
            // Both keyboard listeners are attached once when the dialog is built, so they apply to
            // every later show.
            setNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            setNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });
        } else {
            setNameDialog.show();
        }
        text_code.setText("");
        text_edit.setText("");
    }

    /**
     * Case-insensitive match against devices of every type, so "Scale1" and "scale1" clash; a null
     * or empty list finds no clash.
     */
    private boolean isDeviceContain(String name) {
        if (allDeviceList != null && allDeviceList.size() > 0) {
            for (OrmliteDevices devices : allDeviceList) {
                if (devices.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive match of the pairing code against wireless scales only; devices of other
     * types in the list are skipped.
     */
    private boolean isDeviceCodeContain(String code) {
        if (myDeviceList != null && myDeviceList.size() > 0) {
            for (OrmliteDevices devices : myDeviceList) {
                if (devices.getType().equals("wirelessScale")) {
                    if (devices.getCode().equalsIgnoreCase(code)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes the new wireless scale the only connected scale: every wireless and btScale row has
     * isConnect cleared before the new row is stored with isConnect 1, so the next getData selects
     * it as current. MSG_ADD_DEVICES is sent even after a database error, so the loading dialog
     * still closes.
     */
    private void doAddWirelessScale(final String name, final String code) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devDao = new OrmliteDevicesDao();
                    List<OrmliteDevices> wirelessdevList = devDao.queryDevicesByTpye("wirelessScale");
                    List<OrmliteDevices> btdevList = devDao.queryDevicesByTpye("btScale");
                    for (OrmliteDevices devices : wirelessdevList) {
                        devices.setIsConnect(0);
                        devDao.devicesUpdate(devices);
                    }
                    for (OrmliteDevices devices : btdevList) {
                        devices.setIsConnect(0);
                        devDao.devicesUpdate(devices);
                    }
                    OrmliteDevices devices = new OrmliteDevices();
                    devices.setName(name);
                    devices.setIsConnect(1);
                    devices.setDefname(name);
                    devices.setCode(code);
                    devices.setType("wirelessScale");
                    //设备唯一id
                    devices.setMacAddress(System.currentTimeMillis() + ":" + code);
                    devDao.devicesAdd(devices);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_ADD_DEVICES);
            }
        }).start();
    }

    /**
     * Skipped while paused, since the bind thread can finish after the user has left; otherwise
     * the dialog is built once and shown again with the new text.
     */
    private void showBindErrorDialog(String str) {
        if (isExit) {
            return;
        }
        if (bindErrorDialog == null) {
            bindErrorDialog = new AlertDialog.Builder(getContext()).create();
            bindErrorDialog.setCanceledOnTouchOutside(false);
            bindErrorDialog.setCancelable(false);
            bindErrorDialog.show();
            Window window = bindErrorDialog.getWindow();
            window.setContentView(R.layout.dialog_bindedfail1);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_sure = window.findViewById(R.id.btn_sure);
            tv_failstr = window.findViewById(R.id.tv_failstr);
            btn_sure.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindErrorDialog.dismiss();
                }
            });
        } else {
            bindErrorDialog.show();
        }
        tv_failstr.setText(str);
    }

    /**
     * Has no button and cannot be cancelled; toBindEnd dismisses it one second after
     * toBindNetScale shows it.
     */
    private void showBindSucceedDialog() {
        if (isExit) {
            return;
        }
        if (bindSucceedDialog == null) {
            bindSucceedDialog = new AlertDialog.Builder(getContext()).create();
            bindSucceedDialog.setCanceledOnTouchOutside(false);
            bindSucceedDialog.setCancelable(false);
            bindSucceedDialog.show();
            Window window = bindSucceedDialog.getWindow();
            window.setContentView(R.layout.dialog_bindedsuccess);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
        } else {
            bindSucceedDialog.show();
        }
    }

    /**
     * Keeps the wireless scan fresh: ticks once a second and, every RESTART_TIME * 30 = 300 ticks,
     * stops the service's wireless scan, waits a second, and restarts it with the current scale's
     * code. stopThread sets the quit flag and interrupts the sleep, so the loop ends within one
     * tick.
     */
    class RestartBleScanThread extends Thread {
        private static final int RESTART_TIME = 10;
        private int times;
        private boolean mIsQuit;

        public void stopThread() {
            mIsQuit = true;
            interrupt();
        }

        private void doRestart() {
            // Both the stop and the restart check the quit flag, so a stop requested during the
            // one-second pause prevents the restart; with no current scale nothing is restarted.
            if (!mIsQuit) {
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().toStopScanWireless();
                }
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (nowdevice != null && !mIsQuit) {
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().startScanWireless(nowdevice.getCode());
                }
            }
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "重新刷新线程开启....");
            while (!mIsQuit) {
                times++;
                // Example: after 300 one-second sleeps times reaches 300, a restart runs, and the
                // count starts again from 0.
                if (times >= RESTART_TIME * 30) {
                    doRestart();
                    times = 0;
                }
                try {
                    // An interrupt from stopThread ends this sleep early, and the loop condition
                    // then sees mIsQuit.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d(TAG, "重新刷新线程关闭");
        }
    }

    /**
     * Stops the restart thread so it no longer calls the service once the fragment is destroyed.
     */
    @Override
    protected void doDestroy() {
        stopRestartBleScan();
    }

    /**
     * The layout must contain every view id looked up in initView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_devices;
    }
}
