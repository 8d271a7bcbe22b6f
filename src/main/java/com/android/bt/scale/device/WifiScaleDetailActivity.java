/*
 * Shows one wireless scale device passed in through the launch intent and lets the user rename it,
 * change its pairing code or delete it. Each edit opens a lazily built dialog whose confirm button
 * checks the input against a device list loaded in the background by getData. The database write
 * then runs on a new worker thread. When it finishes, the thread posts a message to
 * WifiScaleDetailHandler, which calls back into the activity to hide the loading view, close the
 * dialog and show a toast or finish the screen. The fields device and myDeviceList are shared
 * between the UI thread and these worker threads.
 */
package com.android.bt.scale.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 无线秤详情页面
 */
public class WifiScaleDetailActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "WifiScaleDetailActivity";

    /**
     * Every stored device, filled by getData and refreshed after each rename or code change.
     * isDeviceContain and isDeviceCodeContain read it for duplicate checks. Until the first load
     * completes it is empty, so both checks return false.
     */
    private List<OrmliteDevices> myDeviceList = new ArrayList<>();

    /**
     * Message ids sent by the worker threads to mHandler and dispatched in
     * WifiScaleDetailHandler.handleMessage. Their values are 2401, 2402 and 2403.
     */
    private static final int MSG_UNREGISTER = 2400 + 1;
    private static final int MSG_CHANGE_NAME = 2400 + 2;
    private static final int MSG_CHANGE_CODE = 2400 + 3;

    /**
     * The device being shown, taken from the "info" extra in init. Its name and code are changed
     * in place by the worker threads before they are written to the database.
     */
    private OrmliteDevices device;

    private TextView tv_name;
    private WifiScaleDetailHandler mHandler;

    /**
     * Each dialog is built on its first use and kept, so later clicks only call show() again.
     */
    private AlertDialog unRegisterDialog;
    private AlertDialog setNameDialog;
    private AlertDialog editCodeDialog;
    private EditText text_edit;
    private EditText edit_code;
    private LinearLayout ib_username_del;
    private Button btn_enter;
    private LinearLayout ib_code_del;

    /**
     * Wraps the device as a Serializable extra under the key "info", the same key that init reads.
     * With a null device the intent carries no extras, so device stays null and onResume leaves
     * the name label alone.
     */
    public static Intent getLaunchIntent(Context context, OrmliteDevices info) {
        if (info != null) {
            Intent intent = new Intent(context, WifiScaleDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", info);
            intent.putExtras(bundle);
            return intent;
        } else {
            return new Intent(context, WifiScaleDetailActivity.class);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifiscale_detail;
    }

    @Override
    protected void init() {
        // The handler is created before any worker thread starts, because every worker posts its
        // result through mHandler.
        mHandler = new WifiScaleDetailHandler(this);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            device = (OrmliteDevices) bundle.getSerializable("info");
        }
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        TextView tv_unbind = (TextView) findViewById(R.id.tv_unbind);
        tv_name = (TextView) findViewById(R.id.tv_name);
        LinearLayout lay_name_edit = (LinearLayout) findViewById(R.id.lay_name_edit);
        RelativeLayout rel_set = (RelativeLayout) findViewById(R.id.rel_set);

        btn_back.setOnClickListener(this);
        tv_unbind.setOnClickListener(this);
        lay_name_edit.setOnClickListener(this);
        rel_set.setOnClickListener(this);

        // These two views are made visible here, so the layout may start with them hidden.
        tv_unbind.setVisibility(View.VISIBLE);
        lay_name_edit.setVisibility(View.VISIBLE);

        // Starts loading the device list in the background so it is ready for the duplicate checks
        // in the dialogs.
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label on each resume from the in-memory device. A rename done on this
        // screen is applied to that same object.
        if (device != null) {
            tv_name.setText(device.getName());
        }
    }

    /**
     * 初始数据项
     */
    private void getData() {
        // Runs on its own thread so that polling and the database query never block the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Waits in 500 ms steps until the database handler singleton exists. The loop
                    // has no limit, so the thread keeps polling while getInstance() returns null.
                    while (OrmliteDatabaseHandler.getInstance() == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    // Replaces the whole list reference rather than adding to the existing list.
                    myDeviceList = devicesDao.queryAllDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; the four ids are the listeners registered in init.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                break;
            case R.id.lay_name_edit:
                showSetNameDialog();
                break;
            case R.id.rel_set:
                showEditCodeDialog();
                break;
            case R.id.tv_unbind:
                showUnRegisterDialog();
                break;
        }
    }


    /**
     * Case-insensitive name match against every loaded device, whatever its type. With an empty or
     * unloaded list it returns false.
     */
    private boolean isDeviceContain(String aname) {
        if (myDeviceList != null && myDeviceList.size() > 0) {
            for (OrmliteDevices device : myDeviceList) {
                if (device.getName().equalsIgnoreCase(aname)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only devices whose type is exactly "wirelessScale" are compared, and the code match ignores
     * case. For example, a stored code "ab12" on a wireless scale makes "AB12" count as taken,
     * while the same code on another device type is ignored.
     */
    private boolean isDeviceCodeContain(String aCode) {
        if (myDeviceList != null && myDeviceList.size() > 0) {
            for (OrmliteDevices device : myDeviceList) {
                if (device.getType().equals("wirelessScale")) {
                    if (device.getCode().equalsIgnoreCase(aCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 显示修改名称对话框
     */
    private void showSetNameDialog() {
        // On first use the dialog is shown before its window is touched. The custom layout is then
        // set on that window, and the views inside it are looked up from it.
        if (setNameDialog == null) {
            setNameDialog = new AlertDialog.Builder(getContext())
                    .create();
            setNameDialog.setView(new EditText(getContext()));
            setNameDialog.setCanceledOnTouchOutside(false);
            setNameDialog.show();

            final Window window = setNameDialog.getWindow();
            window.setContentView(R.layout.window_edit_device_name);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button cancal = (Button) window.findViewById(R.id.btn_cancal);
            ib_username_del = (LinearLayout) window.findViewById(R.id.ib_username_del);
            btn_enter = (Button) window.findViewById(R.id.btn_enter);
            text_edit = (EditText) window.findViewById(R.id.text_edit);
            // Keeps the confirm button and the clear icon in step with the field. Any non-empty
            // text enables confirm and shows the clear icon; empty text disables confirm and hides
            // the icon.
            text_edit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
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
                    // Clearing the text fires afterTextChanged, which disables confirm and hides
                    // this icon again.
                    text_edit.setText("");

                }
            });

            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: format, then unchanged name, then duplicates. Only
                    // input that passes all three reaches the database write.
                    String name = text_edit.getText().toString();
                    /**
                     * 校验输入的字符中是否合法
                     */
                    if (!PatternUtil.isValidScaleName(name)) {
                        ToastUtils.showTextToast("设备名称由字母、数字、中文和下划线组成");
                        return;
                    }

                    // An exact match with the current name closes the dialog without writing
                    // anything.
                    if (name.equals(device.getName())) {
                        setNameDialog.dismiss();
                        return;

                    }
                    // When the new name differs from the current one only in letter case, the
                    // duplicate check is skipped. The device itself is in myDeviceList, so the
                    // check would otherwise always reject it. For example, "Scale" renamed to
                    // "SCALE" goes straight to the write.
                    if (!name.equalsIgnoreCase(device.getName()) && isDeviceContain(name)) {
                        ToastUtils.showTextToast("该设备名已经存在");
                        return;
                    }

                    //关闭软键盘，不关闭对话框
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
                    }

                    // The loading view stays up until toChanageName runs from the handler.
                    showLoading();
                    // The trimmed name is what gets stored. The format and duplicate checks above
                    // were applied to the untrimmed text.
                    doChanageName(name.trim());

                }
            });

            cancal.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setNameDialog.dismiss();
                }
            });
            // The listeners for the keyboard are attached after the first show() call, so on that
            // first opening the show listener is already past.
            setNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
            });

            setNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //关闭软键盘
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
                    }
                }
            });
        } else {
            setNameDialog.show();
        }
        // Runs on every opening, both the first and later reopenings. Through afterTextChanged it
        // leaves confirm disabled and the clear icon hidden until the user types.
        text_edit.setText("");
    }

    /**
     * Runs from the handler after the rename thread finishes. It reads the name from device, which
     * the worker thread has already changed.
     */
    private void toChanageName() {
        hideLoading();
        tv_name.setText(device.getName());
        setNameDialog.dismiss();
        ToastUtils.showTextToast("修改名称成功");
    }

    /**
     * Sets the new name on the shared device object, then writes it and reloads the list so later
     * duplicate checks see the new name. MSG_CHANGE_NAME is posted with a 1000 ms delay whether or
     * not the update threw. The success toast therefore appears about one second later in both
     * cases.
     */
    private void doChanageName(final String aname) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    device.setName(aname);
                    devicesDao.updateDevicesData(device);
                    myDeviceList = devicesDao.queryAllDevices();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE_NAME, 1000);
            }
        }).start();
    }

    private void showUnRegisterDialog() {
        if (unRegisterDialog == null) {
            // Unlike the other two dialogs, this one has no text field, so no placeholder view is
            // set.
            unRegisterDialog = new AlertDialog.Builder(this).create();
            unRegisterDialog.setCanceledOnTouchOutside(false);
            unRegisterDialog.show();
            final Window window = unRegisterDialog.getWindow();
            window.setContentView(R.layout.dialog_deletebind);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog closes before the loading view appears. Only the loading
                    // view stays on screen while the delete runs.
                    unRegisterDialog.dismiss();
                    showLoading();
                    doUnRegisterDevice();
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

    /**
     * Deletes the device on a worker thread. MSG_UNREGISTER is posted right away, even when the
     * delete throws SQLException.
     */
    private void doUnRegisterDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    devicesDao.devicesDelete(device);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_UNREGISTER);
            }
        }).start();
    }

    private void toUnRegister() {
        // The device service, when it exists, is asked to recheck its device connections after the
        // delete.
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().doCheckDevicesConnect();
        }
        hideLoading();
        // Result code 4 tells the calling screen that the device was removed.
        setResult(4);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 显示修改配对码对话框
     */
    private void showEditCodeDialog() {
        // Built the same way as the rename dialog, with the window content set only after the
        // first show().
        if (editCodeDialog == null) {
            editCodeDialog = new AlertDialog.Builder(getContext()).create();
            editCodeDialog.setView(new EditText(getContext()));
            editCodeDialog.setCanceledOnTouchOutside(false);
            editCodeDialog.show();
            final Window window = editCodeDialog.getWindow();
            window.setContentView(R.layout.window_edit_code);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button cancal = (Button) window.findViewById(R.id.btn_cancal);
            edit_code = (EditText) window.findViewById(R.id.edit_code);
            ib_code_del = (LinearLayout) window.findViewById(R.id.ib_code_del);
            Button enter = (Button) window.findViewById(R.id.btn_enter);
            edit_code.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // Only the clear icon follows the text here. Confirm stays enabled and instead
                // rejects empty input when clicked.
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        ib_code_del.setVisibility(View.VISIBLE);
                    } else {
                        ib_code_del.setVisibility(View.INVISIBLE);
                    }
                }
            });
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: empty input, then unchanged code, then a code
                    // already used by a wireless scale in the loaded list.
                    if (TextUtils.isEmpty(edit_code.getText())) {
                        ToastUtils.showTextToast("请输入地址码");
                        return;
                    }
                    String activeCode = edit_code.getText().toString();

                    //若新旧配对码相同，则关闭对话框
                    if (activeCode.equals(device.getCode())) {
                        editCodeDialog.dismiss();
                        return;
                    }

                    // No case-only exemption exists here, unlike the rename flow. Only an exact
                    // match with the device's own code is let through, by the check above.
                    if (isDeviceCodeContain(activeCode)) {
                        ToastUtils.showTextToast("该设备配对码已经存在");
                        return;
                    }

                    showLoading();
                    /**
                     * 修改配对码
                     */
                    doEditWirelessScale(activeCode);
                }
            });
            cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCodeDialog.dismiss();
                }
            });
            ib_code_del.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    edit_code.setText("");
                }
            });
            editCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
            });

            editCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
                    }
                }
            });
        } else {
            editCodeDialog.show();
        }
        // Clears any earlier input on every opening, which also hides the clear icon.
        edit_code.setText("");
    }

    /**
     * 修改设备配对码
     * @param code 设置的配对码
     */
    private void doEditWirelessScale(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    device.setCode(code);
                    devicesDao.devicesUpdate(device);
                    myDeviceList = devicesDao.queryAllDevices();

                    //将修改的配对码通知service
                    if (device.getIsConnect() == 1) {
                        if (DevicesServiceUtil.getInstance() != null) {
                            DevicesServiceUtil.getInstance().setScanPinCode(code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_CHANGE_CODE);
            }
        }).start();
    }

    /**
     * Runs from the handler after the code thread finishes. The dialog is closed and the toast
     * shown even if the write failed.
     */
    private void toChanageCode() {
        hideLoading();
        editCodeDialog.dismiss();
        ToastUtils.showTextToast("修改配对码成功");
    }

    @Override
    protected void doDestroy() {
    }

    /**
     * Carries the worker threads' results back to the activity, where the UI is updated.
     */
    static class WifiScaleDetailHandler extends BaseHandler<WifiScaleDetailActivity> {
        private WifiScaleDetailHandler(WifiScaleDetailActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // getSolid() may return null, and then the message is dropped without touching any
            // views. Unknown message ids are ignored as well.
            final WifiScaleDetailActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UNREGISTER:
                    activity.toUnRegister();
                    break;
                case MSG_CHANGE_NAME:
                    activity.toChanageName();
                    break;
                case MSG_CHANGE_CODE:
                    activity.toChanageCode();
                    break;
                default:
                    break;
            }
        }
    }
}
