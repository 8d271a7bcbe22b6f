/*
 * Lets the user pick a Bluetooth printer from a live discovery list and bind it. Discovery starts
 * in init, and found devices arrive through a broadcast receiver that is registered only between
 * onResume and onPause. That receiver fills two matching lists: one of addresses for duplicate
 * checks and one of devices for the adapter. Tapping a row cancels discovery, arms a 30-second
 * timeout and asks the device service to connect, passing the handler so results come back as
 * messages. On success the address and name are saved on a background thread, which then posts a
 * close or failure message. Failure and timeout both drop the connection and show a reusable
 * dialog whose retry restarts discovery.
 */
package com.android.bt.scale.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.servies.BtPrintfUtils;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.PrintListAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
此界面 仅用于绑定蓝牙打印机 获取蓝牙打印机名称和地址
 */
public class PrintActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PrintActivity";

    /**
     * Screen-local message codes; PrintfHandler sorts them in the same switch as the connect
     * result codes from BtPrintfUtils.
     */
    private static final int MSG_PRINT_RESCAN = 2001;
    private static final int MSG_BIND_END = 2002;
    /**
     * Connect timeout in milliseconds: 30000 gives 30 seconds before toBindTimeout runs, unless
     * success, failure or back removes the callback first.
     */
    private static final int BIND_TIME = 30000;
    private Button btn_angin;
    private ImageView img_waiting;
    private TextView tv_edit;
    private BluetoothAdapter mBluetoothAdapter;
    private PrintListAdapter mAdapter;
    private Animation circle_anim;          // 动画, 圆圈动画
    private AlertDialog connectFailDialog;  // 弹框, 连接设备失败弹框
    /**
     * Set when discovery is started and cleared by the stop button or by the discovery-finished
     * broadcast; it decides which way the scan button toggles.
     */
    private boolean scanFlag; //是否正在扫描
    /**
     * True from onPause until the next onResume; showConnectFailDialog checks it so no dialog
     * opens while the screen is not in the foreground.
     */
    private boolean isExit;  //是否退出
    private PrintfHandler mHandler;
    /**
     * Grows in step with printlist, index for index. It holds addresses only so that repeat
     * ACTION_FOUND broadcasts for one device are rejected; printlist is what the adapter shows and
     * what a row tap reads by position.
     */
    private List<String> list = new ArrayList<>();    //已发现设备的地址列表
    private List<BluetoothDevice> printlist = new ArrayList<>(); //蓝牙设备列表


    /**
     * 启动activity跳转的intent
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PrintActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_printf_connect;
    }

    @Override
    protected void init() {
        // Created first because both the row click listener and timeoutRunnable post to this
        // handler.
        mHandler = new PrintfHandler(PrintActivity.this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout btn_back = findViewById(R.id.btn_back);
        img_waiting = findViewById(R.id.img_waiting);
        btn_angin = findViewById(R.id.btn_angin);
        btn_back.setOnClickListener(this);
        btn_angin.setOnClickListener(this);
        circle_anim = AnimationUtils.loadAnimation(getContext(), R.anim.xuanzhuan);
        LinearInterpolator interpolator = new LinearInterpolator();
        circle_anim.setInterpolator(interpolator);
        // The spinner starts here because discovery is started at the end of init.
        img_waiting.startAnimation(circle_anim);
        ListView lv_print = findViewById(R.id.lv_prints);
        mAdapter = new PrintListAdapter(printlist, getContext());
        lv_print.setAdapter(mAdapter);
        lv_print.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mBluetoothAdapter != null) {
                    // Discovery is stopped before connecting, since an ongoing scan competes with
                    // the connection for the Bluetooth radio.
                    mBluetoothAdapter.cancelDiscovery();
                }
                showLoading();
                BluetoothDevice device = printlist.get(position);
                if (device != null) {
                    LogUtils.d(TAG, "connect bt print  address = " + device.getAddress() + " name = " + device.getName());
                    // The timeout is armed even if no service instance exists; in that case
                    // toBindTimeout later just hides the loading view.
                    mHandler.postDelayed(timeoutRunnable, BIND_TIME);
                    if (DevicesServiceUtil.getInstance() != null) {
                        // The address is upper-cased before it is passed on. The handler lets the
                        // service answer with MSG_PRINT_CONNECT_SUCCEED or MSG_PRINT_CONNECT_FAIL.
                        DevicesServiceUtil.getInstance().connectPrint(device.getAddress().toUpperCase(), device.getName(), mHandler);
                    }
                }
            }
        });
        // Puts the screen into the same scanning state that toReScanDevices and the restart branch
        // of the button set.
        btn_angin.setText("停止扫描");
        scanFlag = true;
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }

    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        isExit = false;

        // Broadcasts sent while paused are not received, but rows found earlier stay in the list.
        registerReceiver(mReceiver, makeBroadcastFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isExit = true;
        unregisterReceiver(mReceiver);
    }

    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return intentFilter;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Does the same teardown as the back button, then leaves closing the screen to the default
        // key handling instead of calling finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().clearHandler();
                DevicesServiceUtil.getInstance().disConnectPrint();
            }
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mHandler.removeCallbacks(timeoutRunnable);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().clearHandler();
                    DevicesServiceUtil.getInstance().disConnectPrint();
                }
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                mHandler.removeCallbacks(timeoutRunnable);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_angin:
                // Stopping keeps the rows already found. Restarting clears both lists together so
                // list stays in step with printlist before a new scan fills them.
                if (scanFlag) {
                    scanFlag = false;
                    btn_angin.setText("重新扫描");
                    img_waiting.clearAnimation();
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                } else {
                    scanFlag = true;
                    btn_angin.setText("停止扫描");
                    img_waiting.startAnimation(circle_anim);
                    printlist.clear();
                    list.clear();
                    mAdapter.notifyDataSetChanged();
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.startDiscovery();
                    }
                }
                break;
        }
    }

    /**
     * Posted once per row tap. It is removed on success, failure and back, so it runs only when
     * none of those came within BIND_TIME.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            toBindTimeout();
        }
    };

    /**
     * 创建一个显示蓝牙设备的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // One scan can report the same device more than once. For example, a printer reported
            // twice adds one row, because its address is already in list on the second report.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // 只添加有名称的设备, 并且确保不会出现重复数据
                    if (!ScaleUtil.isStringEmpty(device.getName())) {

                        if (!list.contains(device.getAddress())) {
                            list.add(device.getAddress());
                            printlist.add(device);
                            LogUtils.d(TAG, "发现蓝牙设备 name = " + device.getName() + " address =" + device.getAddress());
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtils.d(TAG, "发现设备结束...");
                // Only resets the UI if scanning is still marked active; if the user already
                // pressed stop, the button and spinner already show the stopped state.
                if (scanFlag) {
                    scanFlag = false;
                    btn_angin.setText("重新扫描");
                    img_waiting.clearAnimation();
                }
            }
        }
    };

    static class PrintfHandler extends BaseHandler<PrintActivity> {
        private PrintfHandler(PrintActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // When getSolid yields no activity, the message is dropped.
            PrintActivity activity = getSolid();
            if (activity == null)
                return;
            switch (msg.what) {
                case BtPrintfUtils.MSG_PRINT_CONNECT_SUCCEED: // 打印机连接成功
                    activity.toBindSucceed(msg);
                    break;
                case BtPrintfUtils.MSG_PRINT_CONNECT_FAIL: // 打印机连接失败
                    activity.toConnectFail();
                    break;
                case MSG_PRINT_RESCAN:
                    activity.toReScanDevices();
                    break;
                case MSG_BIND_END:
                    activity.toBindEnd();
                    break;
            }
        }
    }

    /**
     * Reached only through MSG_BIND_END, which saveData sends after the row is stored.
     */
    private void toBindEnd() {   //连接成功 绑定成功 finish

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ToastUtils.showTextToast("绑定成功");
    }

    private void toConnectFail() {
        hideLoading();
        // Stops the pending timeout so a second failure dialog does not follow this one.
        mHandler.removeCallbacks(timeoutRunnable);
        if (DevicesServiceUtil.getInstance() != null) {
            // Drops the connection before detaching the handler from the service.
            DevicesServiceUtil.getInstance().disConnectPrint();
            DevicesServiceUtil.getInstance().clearHandler();
        }
        showConnectFailDialog("连接失败");
    }
    /**
     * 绑定连接成功
     *
     * @param msg 接收的数据
     */
    private void toBindSucceed(Message msg) {
        hideLoading();
        mHandler.removeCallbacks(timeoutRunnable);
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().clearHandler();
        }
        // The keys "address" and "name" are read as sent by the service; a missing key gives null,
        // which is passed to saveData unchanged.
        Bundle bundle = msg.getData();
        if (bundle != null) {
            String address = bundle.getString("address");
            String name = bundle.getString("name");
            saveData(address, name);
        }
    }
    private void saveData(final String address, final String name) { //绑定后 将数据存在表中  ORM
        // The database and preference writes run off the main thread. Outcomes return through
        // mHandler, so finish and the dialog run on the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao dao = new OrmliteDevicesDao();
                    OrmliteDevices ormliteDevices = new OrmliteDevices();
                    ormliteDevices.setMacAddress(address);
                    // The row is stored with the fixed type string used for the bound printer,
                    // with both name fields set to the discovered name.
                    ormliteDevices.setNew(false);
                    ormliteDevices.setSyncIng(0);
                    ormliteDevices.setType("zBtprintf");
                    ormliteDevices.setName(name);
                    ormliteDevices.setDefname(name);
                    dao.devicesAdd(ormliteDevices);
                    // These preferences are written only after devicesAdd returns without
                    // throwing. They record that a printer is bound and not stopped, and store its
                    // name and address.
                    SPHelper.put(getContext(), "isStopBtPrintf", false);
                    SPHelper.put(getContext(), "isHaveBtPrintf", true);
                    SPHelper.put(getContext(), "btPrintfName", name);
                    SPHelper.put(getContext(), "btPrintfAddress", address);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // Nothing was saved, so the connect-failure path is taken instead.
                    mHandler.sendEmptyMessage(BtPrintfUtils.MSG_PRINT_CONNECT_FAIL);
                    return;
                }
                // This is sent only when devicesAdd succeeds, so the screen closes with the success
                // toast only then.
                mHandler.sendEmptyMessage(MSG_BIND_END);
            }
        }).start();
    }
    /**
     * Unlike toConnectFail, this path does not remove a callback because it is the callback. The
     * dialog appears only when a service instance exists.
     */
    private void toBindTimeout() {
        hideLoading();
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().clearHandler();
            DevicesServiceUtil.getInstance().disConnectPrint();
            showConnectFailDialog("连接超时");
        }
    }

    /**
     * Mirrors the restart branch of the scan button and is reached from the dialog's retry button
     * through MSG_PRINT_RESCAN.
     */
    private void toReScanDevices() {
        scanFlag = true;
        btn_angin.setText("停止扫描");
        img_waiting.startAnimation(circle_anim);
        list.clear();
        printlist.clear();
        mAdapter.notifyDataSetChanged();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 显示 连接机器失败 弹框
     */
    private void showConnectFailDialog(String msg) {
        // Skipped while paused, so a timeout or failure that arrives in the background shows
        // nothing.
        if (isExit) {
            return;
        }
        // The dialog is built once and reused; later calls only show it again and replace its
        // text. tv_edit is assigned inside this first build, so it is set before the setText below
        // on every path.
        if (connectFailDialog == null) {
            connectFailDialog = new AlertDialog.Builder(getContext()).create();
            connectFailDialog.setCanceledOnTouchOutside(false);

            connectFailDialog.show();
            Window window = connectFailDialog.getWindow();
            window.setContentView(R.layout.dialog_printconnectfail);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle); // 添加动画
            // 重新扫描
            Button btnSure = window.findViewById(R.id.btn_sure);
            // 关闭弹框
            Button btnBack = window.findViewById(R.id.btn_back);
            tv_edit = window.findViewById(R.id.tv_edit);

            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry is posted through the handler instead of rescanning directly.
                    mHandler.sendEmptyMessage(MSG_PRINT_RESCAN);
                    connectFailDialog.dismiss();
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectFailDialog.dismiss();
                }
            });
        } else {
            connectFailDialog.show();
        }
        // Sets the reason text, for example the connect-failure text from toConnectFail or the
        // timeout text from toBindTimeout, on both the new and the reused dialog.
        tv_edit.setText(msg);
    }
}
