/*
 * Hosts the five tab pages of the signed-in app and starts the shared services they rely on. init
 * starts the speech helper and DevicesServiceUtil, opens the shop database on a worker thread, and
 * registers a receiver that toasts the "name" extra of ACTION_SHOW_DEV_NAME. It then builds the
 * tabs, shows the first one and fetches the shop profile. getUserInfo retries every five seconds
 * through MainHandler until the server answers with codeId 1. saveUserInfo then stores the
 * employee and shop records in SPHelper, and only after that calls DevicesServiceUtil.onStart and
 * starts the goods sync. A scanned QR code waits in qrcode until DevicesFragment reads it and
 * clears it.
 */
package com.android.bt.rc.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.collect.CollectFragment;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.ActivityManager;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SpeechUtils;
import com.android.bt.scale.common.utils.SyncGoodData;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.device.DevicesFragment;
import com.android.bt.scale.good.GoodFragment;
import com.android.bt.scale.my.MyFragment;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.statistics.StatisticsFragment;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONObject;

import okhttp3.Call;

/**
 * 主界面：收银、商品、设备、统计、我的五个标签页。
 * 登录后进入这里，打开登录店铺的数据库，启动设备服务和语音播报，并从服务器取店铺资料
 * （员工登录时还有员工资料）保存到 SPHelper 的 "userInfo"/"employeeInfo"，之后开启订单同步和商品同步。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    /** 扫描4G秤二维码的请求码，由 DevicesFragment 以它启动扫描，结果回到本界面 */
    private static final int REQUEST_CODE_SCAN_ONE = 1;

    /**
     * The message MainHandler turns into a getUserInfo call; retryGetUserInfo posts it with a
     * delay.
     */
    private static final int MSG_GET_USER_INFO = 101;
    /** 取店铺资料失败后重试的间隔 */
    private static final long GET_USER_INFO_RETRY_TIME = 5000L;

    /**
     * The action the receiver listens for; its intent carries the text in the "name" extra, and a
     * null or empty name shows no toast.
     */
    private static final String ACTION_SHOW_DEV_NAME = "com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SHOW_DEV_NAME";

    /**
     * Each page is added to main_container under its tag here, and the array order is the tab
     * index shared by showTab, fragments and tabViews: 0 is collect and 4 is my.
     */
    private static final String[] FRAGMENT_TAGS = {"tab_collect", "tab_good", "tab_devices", "tab_statistics", "tab_my"};

    /**
     * Filled in initView, from the FragmentManager when it still holds the page and with a new
     * instance otherwise; slot i always belongs to FRAGMENT_TAGS[i].
     */
    private final Fragment[] fragments = new Fragment[FRAGMENT_TAGS.length];
    private TextView[] tabViews;
    private ImageView img_sync_good;
    /**
     * Index of the page on screen; it starts at -1 so that the first showTab(0) from init is not
     * skipped as a repeat.
     */
    private int nowIndex = -1;

    /** 最近一次扫描到的二维码内容，DevicesFragment 在 onResume 中取走 */
    private String qrcode;

    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private long exitTime = 0;
    private MainHandler mHandler;

    /**
     * Runs delayed retries against the activity passed to BaseHandler; when getSolid returns null
     * the message is dropped and nothing is fetched.
     */
    static class MainHandler extends BaseHandler<MainActivity> {
        private MainHandler(MainActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_USER_INFO:
                    activity.getUserInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param isClear true 时在新的任务中打开主界面，清掉之前打开的界面
     */
    public static Intent getLaunchIntent(Context context, boolean isClear) {
        Intent intent = new Intent(context, MainActivity.class);
        if (isClear) {
            // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are set; the main
            // screen then becomes the only activity in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHOW_DEV_NAME.equals(intent.getAction())) {
                String name = intent.getStringExtra("name");
                if (!ScaleUtil.isStringEmpty(name)) {
                    ToastUtils.showTextToast(name);
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void init() {
        // Created before getUserInfo, whose failure path posts retries to this handler.
        mHandler = new MainHandler(this);
        Context appContext = getApplicationContext();

        // The services come first: CollectFragment.onResume uses DevicesServiceUtil right away.
        SpeechUtils.getInstance(appContext);
        DevicesServiceUtil.init(appContext);
        // Returns at once, because the database opens on its own thread; init goes on without
        // waiting.
        openDatabase();

        // Registered here and unregistered in doDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, new IntentFilter(ACTION_SHOW_DEV_NAME));

        initView();
        // Must come after initView, because showTab reads the fragments and tabViews arrays that
        // initView fills.
        showTab(0);

        getUserInfo();
    }

    private void initView() {
        TextView tab_collect = findViewById(R.id.tab_collect);
        TextView tab_good = findViewById(R.id.tab_good);
        TextView tab_devices = findViewById(R.id.tab_devices);
        TextView tab_statistics = findViewById(R.id.tab_statistics);
        TextView tab_my = findViewById(R.id.tab_my);
        img_sync_good = findViewById(R.id.img_sync_good);
        tabViews = new TextView[]{tab_collect, tab_good, tab_devices, tab_statistics, tab_my};

        tab_collect.setOnClickListener(this);
        tab_good.setOnClickListener(this);
        findViewById(R.id.lay_tab_devices).setOnClickListener(this);
        tab_statistics.setOnClickListener(this);
        tab_my.setOnClickListener(this);

        // Fragments kept by the FragmentManager after a recreation are reused, not added twice.
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < FRAGMENT_TAGS.length; i++) {
            fragments[i] = fm.findFragmentByTag(FRAGMENT_TAGS[i]);
        }
        // Any page not found under its tag is created new; showTab adds it the first time it is
        // displayed.
        if (fragments[0] == null) {
            fragments[0] = new CollectFragment();
        }
        if (fragments[1] == null) {
            fragments[1] = new GoodFragment();
        }
        if (fragments[2] == null) {
            fragments[2] = new DevicesFragment();
        }
        if (fragments[3] == null) {
            fragments[3] = new StatisticsFragment();
        }
        if (fragments[4] == null) {
            fragments[4] = new MyFragment();
        }
    }

    /**
     * Opens the logged-in shop's database on a worker thread; the threads that wait for
     * OrmliteDatabaseHandler.getInstance() go on once it is open.
     */
    private void openDatabase() {
        final Context appContext = getApplicationContext();
        // The shop id saved at login under "loginID", with 0 as the default passed to SPHelper.
        final int shopId = (int) SPHelper.get(appContext, "loginID", 0);
        // init does not join this thread, so the database may still be opening when the first page
        // resumes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OrmliteDatabaseHandler.ormliteRegister(appContext, shopId);
            }
        }).start();
    }

    /**
     * Shows the page at index and hides the others. Hidden pages are held at STARTED, so they get
     * onPause when left and onResume when shown again, as their broadcast receivers and scale
     * reading expect. A page is added on its first showing.
     */
    private void showTab(int index) {
        // Tapping the current tab again does nothing, so no empty transaction is committed and the
        // page is not resumed a second time.
        if (index == nowIndex) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment fragment = fragments[i];
            if (i == index) {
                // A page is added only once; after that, switching tabs just shows or hides it.
                if (!fragment.isAdded()) {
                    ft.add(R.id.main_container, fragment, FRAGMENT_TAGS[i]);
                }
                ft.show(fragment);
                // Raises the cap back to RESUMED, undoing the STARTED cap set when this page was
                // last hidden.
                ft.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
                tabViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            } else {
                // Pages that have never been shown are left out of the transaction, so they are
                // not created early.
                if (fragment.isAdded()) {
                    ft.hide(fragment);
                    ft.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                }
                // Every label is recoloured on each switch: the chosen tab gets the accent colour
                // and the rest get the text colour.
                tabViews[i].setTextColor(ContextCompat.getColor(this, R.color.text));
            }
        }
        // Allowing state loss lets a switch made after onSaveInstanceState go through instead of
        // throwing, though such a switch can be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        nowIndex = index;
    }

    @Override
    public void onClick(View v) {
        // The devices tab is wired through lay_tab_devices rather than tab_devices, so its case
        // checks the layout id.
        switch (v.getId()) {
            case R.id.tab_collect:
                showTab(0);
                break;
            case R.id.tab_good:
                showTab(1);
                break;
            case R.id.lay_tab_devices:
                showTab(2);
                break;
            case R.id.tab_statistics:
                showTab(3);
                break;
            case R.id.tab_my:
                showTab(4);
                break;
            default:
                break;
        }
    }

    /**
     * 取登录者的店铺资料（员工登录时附带员工资料）并保存，成功后开启订单同步和商品同步。
     * 失败时隔5秒重试，订单上传和商品同步都要等这份资料。
     */
    private void getUserInfo() {
        // Without a stored "loginToken" nothing is sent and no retry is scheduled.
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        if (token == null) {
            return;
        }
        String url = ScaleOkHttpUtils.getSellerInfo(getContext(), token);
        // The request is tagged with this activity so that doDestroy can cancel it with cancelTag.
        OkHttpUtils
                .get()
                .url(url)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.e(TAG, "获取店铺信息失败：" + e.getMessage());
                        retryGetUserInfo();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // A reply that is empty, is not JSON, lacks codeId or has a codeId other
                        // than 1 falls through to a retry, and so does an exception thrown inside
                        // saveUserInfo.
                        if (!ScaleUtil.isStringEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.getInt("codeId") == 1) {
                                    JSONObject dataObject = object.getJSONObject("dataObject");
                                    saveUserInfo(dataObject);
                                    // Returning here skips the retry, so a good profile ends the
                                    // loop.
                                    return;
                                }
                                LogUtils.e(TAG, "获取店铺信息失败：" + object.optString("message"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        retryGetUserInfo();
                    }
                });
    }

    private void retryGetUserInfo() {
        // A finishing activity schedules no more retries; any message already queued is removed in
        // doDestroy.
        if (!isFinishing()) {
            // Example: a failure at t=0 queues MSG_GET_USER_INFO for t=5000 ms, and MainHandler
            // then calls getUserInfo again.
            mHandler.sendEmptyMessageDelayed(MSG_GET_USER_INFO, GET_USER_INFO_RETRY_TIME);
        }
    }

    private void saveUserInfo(JSONObject dataObject) {
        // The whole dataObject is mapped onto UserInfo; the nested "employee" object is parsed
        // separately below.
        UserInfo userInfo = JSON.parseObject(dataObject.toString(), UserInfo.class);
        // Defaults to true when nothing was saved, so employee data is stored only when login
        // saved false.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (!isBossLogin && dataObject.has("employee")) {
            // Saved before userInfo, which the sync threads wait for, so an employee's orders
            // never go out without the employee.
            EmployeeInfo employeeInfo = JSON.parseObject(dataObject.optJSONObject("employee").toString(),
                    EmployeeInfo.class);
            SPHelper.saveObject(getContext(), employeeInfo, "employeeInfo");
        }
        SPHelper.saveObject(getContext(), userInfo, "userInfo");
        // Only positive ids are written, so 0 leaves any earlier "defaultPlatformId" in place.
        if (userInfo.getDefaultPlatformId() > 0) {
            // the wallet pages read the shop's default collection channel from here
            SPHelper.put(getContext(), "defaultPlatformId", userInfo.getDefaultPlatformId());
        }
        LogUtils.d(TAG, "获取店铺信息成功：" + userInfo.getShopName());

        // Both starts come only after userInfo has been saved; the device step is skipped if
        // getInstance returns null.
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().onStart();
        }
        SyncGoodData.getInstance(getApplicationContext()).startSyncGoods();
    }

    /**
     * 商品有改动还没同步到秤时，在设备标签上显示提示点
     */
    public void showSyncGoodImage(boolean isShow) {
        // img_sync_good is set in initView, so calling this before init has run fails.
        img_sync_good.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Null until a scan succeeds, and null again after cleanQrCode.
     */
    public String getQrcode() {
        return qrcode;
    }

    /**
     * Clearing after use stops the same scan from being handled again on the next resume.
     */
    public void cleanQrCode() {
        qrcode = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands results of requests started by a fragment back to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans, other request codes and missing data all leave qrcode unchanged.
        if (requestCode == REQUEST_CODE_SCAN_ONE && resultCode == RESULT_OK && data != null) {
            HmsScan obj = data.getParcelableExtra(ScanUtil.RESULT);
            if (obj != null) {
                // getOriginalValue gives the raw text encoded in the scanned code.
                qrcode = obj.getOriginalValue();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken over by the double-press exit check instead of closing this screen.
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
        // Two presses within 2000 ms exit. Presses at 10000 and 11500 ms exit; presses at 10000
        // and 12500 ms (2500 apart) only show the hint again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showTextToast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            // Speech is shut down before appExit closes the activities.
            if (SpeechUtils.getInstance() != null) {
                SpeechUtils.getInstance().shutdown();
            }
            ActivityManager.getAppManager().appExit();
        }
    }

    @Override
    protected void doDestroy() {
        // Clearing queued messages stops a pending retry from calling getUserInfo after destroy;
        // the in-flight request and the receiver from init are released next.
        mHandler.removeCallbacksAndMessages(null);
        OkHttpUtils.getInstance().cancelTag(this);
        unregisterReceiver(mReceiver);
    }
}
