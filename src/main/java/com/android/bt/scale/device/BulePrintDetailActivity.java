/*
 * Shows and edits the settings of the bound Bluetooth printer: its connection state, its stored
 * name, and three on/off options kept in SPHelper preferences. Work that touches the ORMLite
 * database runs on short worker threads. Each worker reports back by posting a message id to
 * PrintDetailHandler, which calls a matching activity method to hide the loading indicator and
 * refresh the views or close the screen. A broadcast receiver, active only between onResume and
 * onPause, updates the online indicator, while showView rebuilds the rest of the screen from
 * preferences on each resume.
 */
package com.android.bt.scale.device;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each clickable row and checkbox on the screen shares the single onClick below, dispatched by
 * view id.
 */
public class BulePrintDetailActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "BulePrintDetailActivity";


    private TextView tv_connect,tv_name;

    private RelativeLayout rel_double,rel_print_good,rel_tag,rel_set;

    private CheckBox checkbox_printf,checkbox_double,checkbox_tag;



    /**
     * Receives completion messages from the worker threads started by doPrintGood,
     * doUnRegisterPrintf and doChanageName.
     */
    private PrintDetailHandler mHandler;
    /**
     * The three message ids only need to differ from each other, since PrintDetailHandler switches
     * on them.
     */
    private static final int MSG_PRINT_CHANGE_NAME = 0x0641;
    private static final int MSG_UNBIND_END = 0x0642;
    private static final int MSG_PRINT_GOOD = 0x0643;


    /**
     * Both dialogs are built on first use and reused on later opens, so their listeners are
     * attached only once.
     */
    private AlertDialog unRegisterDialog;
    private AlertDialog setNameDialog;//设置名称的提示框
    /**
     * Plain explicit intent with no extras, because the screen reads everything it shows from
     * preferences and static service state.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, BulePrintDetailActivity.class);

        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_buleprint_detail;
    }

    /**
     * The three rename-dialog views below stay null until showSetNameDialog builds the dialog for
     * the first time.
     */
    private LinearLayout ib_username_del;//用户名称后面的清空
    private Button btn_enter;//确定
    private EditText text_edit;//名称输入

    private ImageView img_scale;//连接状态图标
    @Override
    protected void init() {
        // Created first so the handler exists before any click can start a worker that posts to
        // it.
        mHandler = new PrintDetailHandler(this);
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        TextView tv_unbind = (TextView) findViewById(R.id.tv_unbind);
        LinearLayout lay_name_edit = (LinearLayout) findViewById(R.id.lay_name_edit);
        rel_double = (RelativeLayout) findViewById(R.id.rel_double);
        rel_set = (RelativeLayout) findViewById(R.id.rel_set);
        rel_print_good = (RelativeLayout) findViewById(R.id.rel_print_good);
        img_scale = (ImageView) findViewById(R.id.img_scale);
        tv_connect = (TextView) findViewById(R.id.tv_connect);
        tv_name = (TextView) findViewById(R.id.tv_name);

        checkbox_printf = (CheckBox) findViewById(R.id.checkbox_printf);
        checkbox_double = (CheckBox) findViewById(R.id.checkbox_double);
        checkbox_tag = (CheckBox) findViewById(R.id.checkbox_tag);

        rel_tag = (RelativeLayout) findViewById(R.id.rel_tag);

        // The rel_tag row opens the label-format screen, while checkbox_tag switches label mode on
        // or off.
        rel_tag.setOnClickListener(this);
        checkbox_tag.setOnClickListener(this);
        rel_print_good.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        tv_unbind.setOnClickListener(this);
        lay_name_edit.setOnClickListener(this);
        rel_set.setOnClickListener(this);
        checkbox_printf.setOnClickListener(this);
        checkbox_double.setOnClickListener(this);
        // Starts loading the device list that the rename duplicate check in isDeviceContain reads.
        getData();



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_tag:
                startActivity(BtLabelFormatActivity.getLaunchIntent(getContext()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_set:
                startActivity(BtPrintEditActivity.getLaunchIntent(getContext()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_unbind:
                showUnRegisterDialog();
                break;
            case R.id.lay_name_edit:
                showSetNameDialog(tv_name.getText().toString());
                break;
            case R.id.rel_print_good:
                // The stop flag is checked before the online flag. Both checks return before
                // showLoading, so a rejected tap never leaves the loading indicator open.
                if ((Boolean) SPHelper.get(getContext(),"isStopBtPrintf",false)) {
                    ToastUtils.showTextToast("蓝牙打印机已经停止使用");
                    return;
                }
                if (!DevicesServiceUtil.isPrintfOnline) {
                    ToastUtils.showTextToast("蓝牙打印机还未连接");
                    return;
                }
                // This showLoading is closed by toPrintGood once doPrintGood posts MSG_PRINT_GOOD.
                showLoading();
                doPrintGood();

                break;
            case R.id.checkbox_printf:
                // A CheckBox has already toggled when its click listener runs, so isChecked gives
                // the new value that is stored.
                SPHelper.put(getContext(),
                        "isStopBtPrintf", checkbox_printf.isChecked());
                break;
            case R.id.checkbox_double:
                SPHelper.put(getContext(),
                        "isPrintTwoTitick", checkbox_double.isChecked());
                break;
            case R.id.checkbox_tag:
                SPHelper.put(getContext(),
                        "isTagPrintf", checkbox_tag.isChecked());
                // Same visibility switch as in showView: label mode shows only the rel_tag row and
                // hides the double-ticket, settings and print-goods rows. Both copies must change
                // together.
                if (checkbox_tag.isChecked()){
                    rel_tag.setVisibility(View.VISIBLE);
                    rel_double.setVisibility(View.GONE);
                    rel_set.setVisibility(View.GONE);
                    rel_print_good.setVisibility(View.GONE);
                }else{
                    rel_tag.setVisibility(View.GONE);
                    rel_double.setVisibility(View.VISIBLE);
                    rel_set.setVisibility(View.VISIBLE);
                    rel_print_good.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /**
     * On a worker thread, waits until the database handler exists, queries every good, and passes
     * the list to PrintUtil for printing.
     */
    private void doPrintGood(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms with no upper limit, for as long as getInstance returns null.
                while (OrmliteDatabaseHandler.getInstance() == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                OrmliteGoodDao goodDao = null;
                try {
                    goodDao = new OrmliteGoodDao();

                    List<OrmliteGood> list = goodDao.queryAllGoods();
                    PrintUtil.getInstance().printGoodInfo(
                            (ArrayList<OrmliteGood>) list);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Posted outside the try block, so loading is hidden after a successful print and
                // after an SQLException alike.
                mHandler.sendEmptyMessage(MSG_PRINT_GOOD);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so status broadcasts only reach the screen
        // while it is in the foreground.
        registerReceiver(mReceiver, makeBroadcastFilter());
        // Reloads the checkboxes, layout mode, name and status on every resume, including after
        // returning from the screens opened by rel_tag and rel_set.
        showView();
    }

    private void showView(){
        // Every preference read here defaults to false when its key is absent, for example after
        // unbinding removes isStopBtPrintf.
        boolean isStopBtPrintf = (boolean) SPHelper.get(getContext(), "isStopBtPrintf", false);//停用蓝牙打印机？
        checkbox_printf.setChecked(isStopBtPrintf);

        boolean isPrintTwoTitick = (boolean) SPHelper.get(getContext(), "isPrintTwoTitick", false);//是否打印两份小票
        checkbox_double.setChecked(isPrintTwoTitick);

        boolean isTagPrintf = (boolean) SPHelper.get(getContext(), "isTagPrintf", false);//是否标签的格式打印
        checkbox_tag.setChecked(isTagPrintf);

        if (isTagPrintf){
            rel_tag.setVisibility(View.VISIBLE);
            rel_double.setVisibility(View.GONE);
            rel_set.setVisibility(View.GONE);
            rel_print_good.setVisibility(View.GONE);
        }else{
            rel_tag.setVisibility(View.GONE);
            rel_double.setVisibility(View.VISIBLE);
            rel_set.setVisibility(View.VISIBLE);
            rel_print_good.setVisibility(View.VISIBLE);
        }

        // Null when no name has been stored or after unbinding removes it. TextView treats null
        // text as empty.
        String printfName = (String) SPHelper.get(getContext(),
                "btPrintfName", null);

        tv_name.setText(printfName);


        // Starts from the static online flag. Later changes arrive through mReceiver.
        setCode(DevicesServiceUtil.isPrintfOnline);
    }




    /**
     * True shows the online icon and text in colorAccent. False shows the default icon and text in
     * the text color.
     */
    private void setCode(boolean isonlien){


        Resources res = getResources();
        ColorStateList textColor = res.getColorStateList(R.color.text);
        ColorStateList online = res.getColorStateList(R.color.colorAccent);
        if (isonlien){
            tv_connect.setText("已连接");
            img_scale.setBackgroundResource(R.mipmap.btprint_dev_online);
            tv_connect.setTextColor(online);
        }else{
            tv_connect.setText("未连接");
            img_scale.setBackgroundResource(R.mipmap.btprint_dev);
            tv_connect.setTextColor(textColor);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Reacts only to the printer-status action. A missing "online" extra reads as false and shows
     * the printer as disconnected.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //--- 打印机服务状态
            if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS".equals(action)) {
                boolean online = intent.getBooleanExtra(
                        "online", false);
                setCode(online);
            }

        }
    };

    /**
     * Runs through the handler after doChanageName. It takes the name from preferences, where the
     * worker stored it, rather than receiving it directly, then closes the rename dialog.
     */
    private void toChanageName(){
        hideLoading();
        String printfName = (String) SPHelper.get(getContext(),
                "btPrintfName", null);
        tv_name.setText(printfName);
        ToastUtils.showTextToast("修改名称成功");
        setNameDialog.dismiss();
    }
    /**
     * Order matters. The service is told to unregister, the device row keyed by btPrintfAddress is
     * deleted, and only then are the four printer keys removed. Removing btPrintfAddress first
     * would make the lookup query with null.
     */
    private void doUnRegisterPrintf() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().unRegisterPrint();

                }
                try {
                    OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
                    String btAddress = (String) SPHelper.get(getContext(),
                            "btPrintfAddress", null);
                    OrmliteDevices oDevices = ormliteDevicesDao
                            .queryDevicesById(btAddress);
                    // When no row matches the address, the delete is skipped but the preferences
                    // are still cleared.
                    if (oDevices != null) {
                        ormliteDevicesDao.devicesDelete(oDevices);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                SPHelper.remove(getContext(),
                        "isHaveBtPrintf");
                SPHelper.remove(getContext(),
                        "isStopBtPrintf");
                SPHelper.remove(getContext(),
                        "btPrintfAddress");
                SPHelper.remove(getContext(),
                        "btPrintfName");

                // Posted whether or not the database step threw, so the screen always closes.
                mHandler.sendEmptyMessage(MSG_UNBIND_END);

            }
        }).start();
    }

    /**
     * Closes loading and the confirm dialog, then finishes the activity, since no printer remains
     * bound.
     */
    private void toUnbindEnd() {
        hideLoading();
        unRegisterDialog.dismiss();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * On first use the dialog is shown before setContentView is called on its window, so the
     * custom layout replaces the content the dialog created when shown. Later calls only show it
     * again.
     */
    private void showUnRegisterDialog() {
        if (unRegisterDialog == null){
            unRegisterDialog = new android.app.AlertDialog.Builder(BulePrintDetailActivity.this).create();
            unRegisterDialog.setCanceledOnTouchOutside(false);
            unRegisterDialog.show();
            Window window = unRegisterDialog.getWindow();
            window.setContentView(R.layout.dialog_deletebind);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
            // The dialog stays open during unbinding. toUnbindEnd dismisses it after
            // MSG_UNBIND_END arrives.
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoading();
                    doUnRegisterPrintf();
                }
            });

            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unRegisterDialog.dismiss();
                }
            });
        }else{
            unRegisterDialog.show();
        }

    }

    /**
     * Builds the rename dialog once, wiring the text watcher, the clear button, the confirm and
     * cancel buttons, and the keyboard show and hide behaviour. Every open ends by clearing the
     * input field.
     */
    private void showSetNameDialog(String deviceName) {
        if (setNameDialog == null) {
            setNameDialog = new android.app.AlertDialog.Builder(getContext()).create();
            final EditText et = new EditText(getContext());
            setNameDialog.setView(et);
            setNameDialog.setCanceledOnTouchOutside(false);
            setNameDialog.show();
            Window window = setNameDialog.getWindow();
            window.setContentView(R.layout.window_edit_device_name);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            ib_username_del = (LinearLayout) window.findViewById(R.id.ib_username_del);
            btn_enter = (Button) window.findViewById(R.id.btn_enter);
            text_edit = (EditText) window.findViewById(R.id.text_edit);
            text_edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Enter is enabled for any non-empty text. Whitespace-only input still passes
                    // here but is rejected after the trim below.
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
                public void onClick(View view) {
                    text_edit.setText("");
                }
            });
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example with stored name "printer": entering "printer" just closes the
                    // dialog. "Printer" skips the duplicate check because it matches ignoring
                    // case, so it is saved. "scale" is saved only if no device in myDeviceList has
                    // that name, ignoring case.
                    String name = text_edit.getText().toString().trim();
                    if (ScaleUtil.isStringEmpty(name)) {
                        ToastUtils.showTextToast("请输入蓝牙打印机名称");
                    } else {
                        String printfName = (String) SPHelper.get(getContext(),
                                "btPrintfName", null);
                        if (name.equals(printfName)) {
                            setNameDialog.dismiss();
                        } else {
                            if (!name.equalsIgnoreCase(printfName) && isDeviceContain(name)) {
                                ToastUtils.showTextToast("该设备名已经存在");
                            } else {
                                // The keyboard is hidden before the loading indicator appears. The
                                // dialog stays open until toChanageName dismisses it.
                                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if(imm !=null) {
                                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                }
                                showLoading();
                                doChanageName(name);
                            }
                        }
                    }
                }
            });

            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNameDialog.dismiss();
                }
            });

            // Showing the dialog toggles the soft keyboard on. Dismissing it, by any button or by
            // toChanageName, hides the keyboard again.
            setNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null && inputMethodManager.isActive()) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            setNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });
        } else {
            setNameDialog.show();
        }

        // Clearing the field fires afterTextChanged with empty text, which disables btn_enter and
        // hides the clear button on each open.
        text_edit.setText("");

    }

    /**
     * Written by the getData and doChanageName worker threads, and read by isDeviceContain on the
     * click thread. It stays empty until the first query completes.
     */
    private List<OrmliteDevices> myDeviceList=new ArrayList<OrmliteDevices>();

    /**
     * Waits in 500 ms steps until the database handler exists, then loads every device. Any
     * exception leaves the previous list in place.
     */
    private void getData(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                OrmliteDevicesDao ormliteDevicesDao = null;
                try {
                    while (OrmliteDatabaseHandler.getInstance() == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ormliteDevicesDao = new OrmliteDevicesDao();
                    myDeviceList = ormliteDevicesDao.queryAllDevices();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Compares names ignoring case. A null or empty list means no duplicate.
     */
    private boolean isDeviceContain(String deviceName) {

        if (myDeviceList != null && myDeviceList.size() > 0) {
            for (OrmliteDevices devices : myDeviceList) {
                if (devices.getName().equalsIgnoreCase(deviceName)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Updates the name of the row for the stored address and reloads myDeviceList, so the next
     * duplicate check sees the new name. It then stores the name in preferences and posts
     * MSG_PRINT_CHANGE_NAME.
     */
    private void doChanageName(final String deviceName) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    String btAddress = (String) SPHelper.get(getContext(), "btPrintfAddress", null);

                    OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
                    OrmliteDevices oDevices = ormliteDevicesDao.queryDevicesById(btAddress);

                    if (oDevices != null) {
                        oDevices.setName(deviceName);
                        ormliteDevicesDao.devicesUpdate(oDevices);
                    }

                    myDeviceList = ormliteDevicesDao.queryAllDevices();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Stored outside the try block, so toChanageName shows the new name even if the
                // database update threw.
                SPHelper.put(getContext(), "btPrintfName", deviceName);
                // The message is delayed by 1000 ms, so the loading indicator remains for at least
                // a second before toChanageName hides it.
                mHandler.sendEmptyMessageDelayed(MSG_PRINT_CHANGE_NAME, 1000);
            }
        }).start();

    }

    /**
     * Printing needs no view change afterwards, so this only closes the loading shown by the
     * print-goods click.
     */
    private void toPrintGood(){
        hideLoading();
    }

    /**
     * Holds the single action string that mReceiver compares against. The two strings must stay
     * identical.
     */
    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        //---打印机服务状态
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS");

        return intentFilter;
    }

    @Override
    protected void doDestroy() {

    }

    /**
     * Maps each message id to its activity method. When getSolid returns null, the message is
     * dropped without touching any views.
     */
    static class PrintDetailHandler extends BaseHandler<BulePrintDetailActivity> {
        private PrintDetailHandler(BulePrintDetailActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BulePrintDetailActivity activity = getSolid();
            if (activity == null) return;

            switch (msg.what) {
                case MSG_PRINT_CHANGE_NAME:
                    activity.toChanageName();
                    break;
                case MSG_UNBIND_END:
                    activity.toUnbindEnd();
                    break;
                case MSG_PRINT_GOOD:
                    activity.toPrintGood();
                    break;
            }
        }
    }

}
