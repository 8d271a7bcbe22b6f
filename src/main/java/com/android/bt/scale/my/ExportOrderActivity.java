/*
 * Lets the user pick a date range and then either export that range's orders to an Excel file or
 * print a sales summary on a Bluetooth printer. Both actions run doGetData on a new thread. It
 * pages through customers, fetches the summary totals and per-goods sales, pages the orders into
 * the shared exportData, and then tallies sales and refunds. The worker reports back to the screen
 * through ExportOrderHandler messages, which update the loading dialog's progress and show the
 * result. The start and end strings, set by the range buttons or the time popup, feed every
 * request and the file name. Exporting also requires the MANAGE_EXTERNAL_STORAGE permission before
 * anything is fetched.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.bean.EmmBackData;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.ExportData;
import com.android.bt.scale.common.bean.OrderPrintBean;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.StatisticBean;
import com.android.bt.scale.common.utils.AndroidShare;
import com.android.bt.scale.common.utils.ExcelOptUtils;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.popwindow.TimePopupwindow;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click in one onClick switch and receives the custom range from TimePopupwindow
 * through onSelectTime.
 */
public class ExportOrderActivity extends BaseActivity implements View.OnClickListener, TimePopupwindow.ISelectTime {
    /**
     * start_exprot is the range selection pane and end_exprot is the result pane;
     * toExportOrderSucceed hides the first and shows the second.
     */
    private LinearLayout start_exprot;
    private LinearLayout end_exprot;
    private LinearLayout lay_export_data;
    private LinearLayout tv_today_view;
    private LinearLayout tv_a_month_view;
    private LinearLayout tv_usertime_view;
    private TextView tv_today;
    private TextView tv_a_month;
    private TextView tv_usertime;
    private TextView tv_date;
    private TextView tv_size;
    private TextView tv_path;
    private TextView text_1;
    private TextView text_2;
    private TextView window_quit;
    private TextView tv_no_export;
    private TextView tv_edit;
    private AlertDialog requestPermissionDialog;
    private TimePopupwindow timePopupwindow;
    /**
     * Message codes posted from the worker threads; ExportOrderHandler.handleMessage maps each
     * code to one to* method.
     */
    private static final int MSG_EXPORT_SUCCEED = 3201;
    private static final int MSG_EXPORT_FAIL = 3202;
    private static final int MSG_PRINT_ORDER = 3203;
    private static final int MSG_ALL_COUNT = 3204;
    private static final int MSG_UPDATE_COUNT = 3205;
    private static final int MSG_PRINT_ORDER_FAIL = 3206;
    /**
     * Set true only by doDestroy. The order paging loop in doGetData checks it between pages and
     * turns it into a thrown exception, so the worker of a destroyed screen ends with a failure
     * message.
     */
    private boolean isQuit;
    private ExportOrderHandler mHandler;
    private AndroidShare mAndroidShare;
    /**
     * Dates formatted as "yyyy年MM月dd日". The range buttons and onSelectTime write them; isTimeOk
     * and doGetData read them with a time of day appended, and doExpoxtToExcel reads them to build
     * the file name.
     */
    private String start;
    private String end;
    /**
     * Full path of the last Excel file written. It is set on the export thread before the success
     * message is sent, and the share button passes it on.
     */
    private String fileUrl;
    /**
     * Customers loaded by the first paging loop of doGetData. getCustomerName searches them while
     * orders are parsed, and the list is cleared at the start of every run.
     */
    private List<CustomerInfo> templist = new  ArrayList<>();
    /**
     * One accumulator shared by the print and export paths. doGetData calls clean() on it and then
     * fills it, and the handler methods read its counts afterwards.
     */
    ExportData exportData = new ExportData();

    //每次获取20条
    private static final int GET_ORDERS_LEN = 20;

    //180天时间
    private static final long DIFF_MAX = 180 * 24 * 3600;

    /**
     * Called once the summary totals are known. The total is offlineCount, which doGetData has
     * already increased by the unpaid order count.
     */
    private void toPrintShowAllCount() {
        setLoadingDialogMessage("导出中... 1/"+exportData.getOfflineCount());
    }

    /**
     * Converts a page number into orders fetched, capped at the total. With offlineCount 45, page
     * 2 shows 40/45 and page 3 shows 45/45 instead of 60/45.
     */
    private void toPrintUpdateCount(int size) {
        setLoadingDialogMessage("导出中... " + (size*GET_ORDERS_LEN>exportData.getOfflineCount()?exportData.getOfflineCount():size*GET_ORDERS_LEN) + "/"+exportData.getOfflineCount());
    }

    /**
     * Ends a print run whether or not anything was printed; the toast appears when no goods
     * statistics ended up in printList.
     */
    private void toPrintEnd() {
        hideLoading();
        setLoadingDialogMessage(null);
        if (exportData.getPrintList().size()==0){
            ToastUtils.showTextToast("没有任何交易记录");
        }
    }

    /**
     * Reached when doGetData threw during a print run, including a network failure or a run
     * aborted by isQuit.
     */
    private void toPrintEndFail() {
        hideLoading();
        setLoadingDialogMessage(null);
        ToastUtils.showTextToast("打印交易记录失败");
    }

    /**
     * count is the number of parsed orders. When it is above zero, the path, count, share and
     * close controls appear; when it is zero, only tv_no_export is shown and tv_edit is not
     * touched here.
     */
    private void toExportOrderSucceed(int count,String url) {
        hideLoading();
        setLoadingDialogMessage(null);
        start_exprot.setVisibility(View.GONE);
        end_exprot.setVisibility(View.VISIBLE);
        if (count>0){
            tv_edit.setVisibility(View.VISIBLE);
            lay_export_data.setVisibility(View.VISIBLE);
            tv_path.setVisibility(View.VISIBLE);
            window_quit.setVisibility(View.VISIBLE);
            tv_no_export.setVisibility(View.GONE);
            // A null url keeps the previous path text; the success path always supplies a non-null
            // string.
            if (url!=null){
                tv_path.setText(url);
            }
            tv_size.setText(String.valueOf(count));
        }else {
            lay_export_data.setVisibility(View.GONE);
            tv_path.setVisibility(View.GONE);
            window_quit.setVisibility(View.GONE);
            tv_no_export.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Reached when doGetData threw during an export; no file has been written in that case.
     */
    private void toExportOrderFail() {
        hideLoading();
        setLoadingDialogMessage(null);
        ToastUtils.showTextToast("导出交易记录失败");
    }

    /**
     * Plain explicit intent for launching this screen.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, ExportOrderActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_export_order;
    }

    @Override
    protected void init() {
        // The handler is created before the views are wired, so any worker started from a click
        // already has a handler to post to.
        mHandler = new ExportOrderHandler(this);
        initView();
    }

    @Override
    protected void doDestroy() {
        // Signals the running order loop to stop at its next page boundary.
        isQuit = true;
    }

    /**
     * Builds the collaborators, binds views and listeners, and applies the defaults: selection
     * pane visible, result pane and share hidden, and the "today" tab highlighted. start and end
     * both become today, so exporting without touching the tabs covers only today's orders.
     */
    private void initView() {
        mAndroidShare = new AndroidShare(this);
        timePopupwindow = new TimePopupwindow(this);
        timePopupwindow.setSelectTime(this);
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        start_exprot = (LinearLayout) findViewById(R.id.start_exprot);
        LinearLayout lay_export_button = (LinearLayout) findViewById(R.id.lay_export_button);
        LinearLayout lay_print = (LinearLayout) findViewById(R.id.lay_print);
        end_exprot = (LinearLayout) findViewById(R.id.end_exprot);
        lay_export_data = (LinearLayout) findViewById(R.id.lay_export_data);
        tv_today = (TextView) findViewById(R.id.tv_today);
        tv_a_month = (TextView) findViewById(R.id.tv_a_month);
        tv_usertime = (TextView) findViewById(R.id.tv_usertime);
        tv_today_view = (LinearLayout) findViewById(R.id.tv_today_view);
        tv_a_month_view = (LinearLayout) findViewById(R.id.tv_a_month_view);
        tv_usertime_view = (LinearLayout) findViewById(R.id.tv_usertime_view);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_path = (TextView) findViewById(R.id.tv_path);
        window_quit = (TextView) findViewById(R.id.window_quit);
        tv_no_export = (TextView) findViewById(R.id.tv_no_export);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        lay_print.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        tv_today.setOnClickListener(this);
        tv_a_month.setOnClickListener(this);
        tv_usertime.setOnClickListener(this);
        lay_export_button.setOnClickListener(this);
        window_quit.setOnClickListener(this);
        tv_edit.setOnClickListener(this);
        start_exprot.setVisibility(View.VISIBLE);
        end_exprot.setVisibility(View.GONE);
        tv_edit.setVisibility(View.GONE);
        tv_today.setTextColor(getResources().getColor(R.color.colorAccent));
        tv_a_month.setTextColor(getResources().getColor(R.color.export_text));
        tv_usertime.setTextColor(getResources().getColor(R.color.export_text));
        tv_today_view.setVisibility(View.VISIBLE);
        tv_a_month_view.setVisibility(View.INVISIBLE);
        tv_usertime_view.setVisibility(View.INVISIBLE);
        lay_export_button.setEnabled(true);
        String  getStrTime =TimeUlit.timeMillisToDateStr(System.currentTimeMillis(),"yyyy年MM月dd日");
        tv_date.setText(getStrTime);
        start = getStrTime;
        end = getStrTime;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the quit flag on every pause, so only doDestroy leaves it set.
        isQuit = false;
    }

    @Override
    public void onClick(View v) {
        String getStrTime;
        switch (v.getId()) {
            case R.id.btn_back:
                // Back closes the screen with a fade; a worker that is still running is not
                // stopped here.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                isQuit = false;
                break;
            case R.id.lay_export_button:
                // Export always goes through the permission check first; the two strings are the
                // dialog's title and explanation.
                showRequestPermissionDialog("申请文件管理权限", "用于保存导出的交易记录文件");
                break;
            case R.id.lay_print:
                //打印
                boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(),"isHaveBtPrintf",false);
                // The stored flags are checked in order: a printer is bound, it is not stopped,
                // and the live connection flag is on. Only when all three pass do the loading
                // dialog and the print worker start.
                boolean isStopBtPrintf = (boolean) SPHelper.get(getContext(),"isStopBtPrintf",false);
                if (!isHaveBtPrintf){
                    ToastUtils.showTextToast("你还没有绑定蓝牙打印机");
                }else if(isStopBtPrintf){
                    ToastUtils.showTextToast("蓝牙打印机已经停止使用");
                }else {
                    if (!DevicesServiceUtil.isPrintfOnline){//未连接
                        ToastUtils.showTextToast("蓝牙打印机还未连接");
                    }else {
                        //打印数据
                        showLoading();
                        setLoadingDialogMessage("打印中...");
                        doPrintOrderInfo();
                    }
                }
                break;
            // The "today" tab highlights itself, moves the indicator, and sets a one-day range.
            case R.id.tv_today:
                tv_today.setTextColor(getResources().getColor(R.color.colorAccent));
                tv_a_month.setTextColor(getResources().getColor(R.color.export_text));
                tv_usertime.setTextColor(getResources().getColor(R.color.export_text));
                tv_today_view.setVisibility(View.VISIBLE);
                tv_a_month_view.setVisibility(View.INVISIBLE);
                tv_usertime_view.setVisibility(View.INVISIBLE);
                getStrTime =TimeUlit.timeMillisToDateStr(System.currentTimeMillis(),"yyyy年MM月dd日");
                tv_date.setText(getStrTime);
                start = getStrTime;
                end = getStrTime;
                break;
            // The "one month" tab takes its start from TimeUlit.getLastMonth of the current time
            // and its end from today, and displays them joined with " 至 ".
            case R.id.tv_a_month:
                tv_today.setTextColor(getResources().getColor(R.color.export_text));
                tv_a_month.setTextColor(getResources().getColor(R.color.colorAccent));
                tv_usertime.setTextColor(getResources().getColor(R.color.export_text));
                tv_today_view.setVisibility(View.INVISIBLE);
                tv_a_month_view.setVisibility(View.VISIBLE);
                tv_usertime_view.setVisibility(View.INVISIBLE);
                String getStrTimtEnd = TimeUlit.timeMillisToDateStr(System.currentTimeMillis(),"yyyy年MM月dd日");
                String getStrTimeStart =  TimeUlit.getLastMonth(System.currentTimeMillis(),"yyyy年MM月dd日");
                String sttime = getStrTimeStart +" 至 "+ getStrTimtEnd;
                tv_date.setText(sttime);
                start = getStrTimeStart;
                end = getStrTimtEnd;
                break;
            // Opens the picker and immediately resets the range to today..today. The range changes
            // again only if onSelectTime is called.
            case R.id.tv_usertime:
                tv_today.setTextColor(getResources().getColor(R.color.export_text));
                tv_a_month.setTextColor(getResources().getColor(R.color.export_text));
                tv_usertime.setTextColor(getResources().getColor(R.color.colorAccent));
                tv_today_view.setVisibility(View.INVISIBLE);
                tv_a_month_view.setVisibility(View.INVISIBLE);
                tv_usertime_view.setVisibility(View.VISIBLE);
                timePopupwindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                timePopupwindow.clearView();
                String getStrTimeS = TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy年MM月dd日");
                String endTime = getStrTimeS +" 至 "+ getStrTimeS;
                tv_date.setText(endTime);
                start = getStrTimeS;
                end = getStrTimeS;
                break;
            case R.id.tv_edit:
                //分享
                mAndroidShare.systemShareFile(fileUrl,"交易记录");
                break;
            case R.id.window_quit:
                // Same exit as the back button, shown on the result pane.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    /**
     * Rejects the range using isTimeOk's codes (1 means start after end, 2 means too long);
     * otherwise it shows the loading dialog and starts the export worker.
     */
    private void doExport(){
        int time = isTimeOk();
        if (time == 1){
            ToastUtils.showTextToast("开始日期必须少于结束日期");
            return;
        }
        if (time == 2){
            ToastUtils.showTextToast("开始日期同结束日期间隔不能超过180天");
            return;
        }
        showLoading();
        setLoadingDialogMessage("导出中...");
        doExpoxtToExcel();
    }

    /**
     * 是否已获取文件管理权限
     */
    private boolean isGetPermission() {
        // True only when the single permission in GET_PERMISSION is granted.
        return XXPermissions.isGranted(getContext(),GET_PERMISSION);
    }

    /**
     * 显示申请权限说明对话框
     */
    private void showRequestPermissionDialog(String text1, String text2) {
        // When the permission is already held, it calls SdcardUtils.init() and then exports, the
        // same order the granted callback uses. Otherwise it shows an explanation dialog that is
        // built once and reused on later calls.
        if (isGetPermission()) {
            //已有权限直接导出
            SdcardUtils.init();
            doExport();
        } else {
            if (requestPermissionDialog == null) {
                requestPermissionDialog = new AlertDialog.Builder(this).create();
                requestPermissionDialog.setCanceledOnTouchOutside(false);
                requestPermissionDialog.setCancelable(false);
                // show() comes before setContentView so that the custom layout replaces the
                // content the AlertDialog installs when it is first shown.
                requestPermissionDialog.show();
                Window window = requestPermissionDialog.getWindow();
                window.setContentView(R.layout.dialog_request_camare_permission);
                window.setBackgroundDrawableResource(R.color.transparent);
                window.setWindowAnimations(R.style.dialogstyle);
                Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
                Button btn_next = (Button) window.findViewById(R.id.btn_next);
                text_1 = (TextView) window.findViewById(R.id.text_1);
                text_2 = (TextView) window.findViewById(R.id.text_2);
                // Cancel only dismisses the dialog; no request or export follows.
                btn_cancal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //关闭对话框
                        requestPermissionDialog.dismiss();
                    }
                });
                // Next dismisses the dialog first and then starts the system permission request.
                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //关闭对话框
                        requestPermissionDialog.dismiss();
                        //申请权限
                        requestPermission();
                    }
                });
            } else {
                requestPermissionDialog.show();
            }
            // The text views are kept from the first build, so both a new and a reused dialog get
            // the current texts.
            text_1.setText(text1);
            text_2.setText(text2);
        }
    }

    /**
     * An instance field initialised at construction, so it is ready before isGetPermission uses
     * it, even though it is declared below that method.
     */
    private final String[] GET_PERMISSION = {"android.permission.MANAGE_EXTERNAL_STORAGE"};

    /**
     * Runs the permission request and starts the export only from the granted callback.
     */
    private void requestPermission() {
        XXPermissions.with(this)
                .permission(GET_PERMISSION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        // Exports only when every requested permission was granted.
                        if (allGranted) {
                            SdcardUtils.init();
                            doExport();
                        }
                    }
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        // A toast appears only for a permanent denial; an ordinary denial returns
                        // silently to the screen.
                        if (doNotAskAgain) {
                            ToastUtils.showTextToast("该功能无法使用，请先开启存储权限");
                        }
                    }
                });
    }


    /**
     * Returns 0 when the range is acceptable, 1 when start is after end, and 2 when the span
     * reaches DIFF_MAX. Both dates are parsed at midnight, so the same day gives a gap of 0.
     */
    private int isTimeOk(){
        try {
            long time1 = TimeUlit.dateStrToTimeMillis(start+" 00:00:00","yyyy年MM月dd日 HH:mm:ss");
            long time2 = TimeUlit.dateStrToTimeMillis(end+" 00:00:00","yyyy年MM月dd日 HH:mm:ss");
            if (time1>time2){
                return 1;
            }
            // Example: start and end 179 days apart give 15,465,600 seconds, which is below
            // 15,552,000, so the range passes. Exactly 180 days apart equals DIFF_MAX and returns
            // 2.
            if ((time2-time1)/(1000) >= DIFF_MAX){
                return 2;
            }
            return 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure the range counts as valid; doGetData parses the same strings again
        // and its exception then ends in the failure message.
        return 0;
    }

    /**
     * 获取客户名字
     */
    private String getCustomerName(int id){
        // A guestId of 0 means no customer. Otherwise it does a linear scan that returns the first
        // matching name, or null when the customer was not loaded.
        if (id==0) return null;
        for (CustomerInfo customerInfo : templist) {
            if (customerInfo.getId()==id)
                return customerInfo.getName();
        }
        return null;
    }
    /**
     * Excel导出数据 只要这个日期时间段的数据
     */
    private void doGetData() throws Exception {
        // Resets the shared data and customers so that a print after an export, or a repeat run,
        // does not add to earlier totals.
        this.exportData.clean();
        this.templist.clear();
        // Without a stored token every request is skipped, and exportData keeps only the cashier
        // and the range.
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        // Defaults to the store-owner login. The flag selects the owner or employee endpoints and
        // whether per-cashier totals are kept.
        boolean isBoss = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (isBoss){
            exportData.setCashier("店主");
        }else {
            EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(),"employeeInfo");
            if (employeeInfo!=null){
                exportData.setCashier(employeeInfo.getNickname());
            }
        }
        exportData.setStart(start);
        exportData.setEnd(end);
        // The server window is in seconds, from 00:00:00 of the start date to 23:59:59 of the end
        // date; a single day spans 86,399 seconds.
        long startTime = TimeUlit.dateStrToTimeMillis(start+" 00:00:00","yyyy年MM月dd日 HH:mm:ss")/1000;
        //统一获取当天的
        long endTime = TimeUlit.dateStrToTimeMillis(end+" 23:59:59","yyyy年MM月dd日 HH:mm:ss")/1000;
        if (token != null){
            // Customer paging. totalPage is read from page 1 only and then drives the stop check.
            int currentPage = 1;
            int totalPage = 0;
            do {
                String  url = ScaleOkHttpUtils.getDaltaliaGuestByPage(getContext(),token,currentPage,GET_ORDERS_LEN);
                // execute() is synchronous, which is why doGetData must run on the worker threads.
                Response response = OkHttpUtils.get().url(url).build().execute();
                if (response!=null&&response.isSuccessful()){
                    String data = response.body().string();
                    if (!ScaleUtil.isStringEmpty(data)){
                        JSONObject jsonObject = new JSONObject(data);
                        int codeId = jsonObject.getInt("codeId");
                        if (codeId==1){  //服务器返回正常   开始解析数据
                            String dataObject = jsonObject.getString("dataObject");
                            jsonObject = new JSONObject(dataObject);
                            if (currentPage==1){
                                totalPage = jsonObject.getInt("pageTotal");
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if(jsonArray.length()>0){
                                for (int j = 0; j < jsonArray.length(); j++) {//获得客户列表
                                    CustomerInfo dataBean = JSON.parseObject(jsonArray.getString(j), CustomerInfo.class);
                                    templist.add(dataBean);
                                }
                            }
                        }else {
                            // A non-1 codeId or an empty body ends customer paging without an
                            // error and keeps the customers already loaded; the later requests
                            // throw in the same situation instead.
                            break;
                        }
                    }else {
                        break;
                    }
                }else {
                    if (response!=null){
                        response.close();
                    }
                    // The response is closed before throwing, and the worker's catch posts the
                    // failure message.
                    throw  new Exception("网络请求失败");
                }
                // Example: with pageTotal 3, pages 1, 2 and 3 are fetched, then 4>3 stops. With
                // pageTotal 0 or 1, it stops after page 1.
                if (currentPage+1>totalPage){
                    break;
                }
                currentPage++;
            }while (true);
            //获取总统计
            String url;
            // Owners get store-wide totals; employees get only their own.
            if (isBoss){
                url = ScaleOkHttpUtils.getSalesStatisticsSum(getContext(),token,startTime,endTime);
            }else {
                url =ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getContext(),token,startTime,endTime);
            }
            Response response = OkHttpUtils.get().url(url).build().execute();
            if (response!=null&&response.isSuccessful()){
                String data = response.body().string();
                if (!ScaleUtil.isStringEmpty(data)){
                    JSONObject jsonObject = new JSONObject(data);
                    int codeId = jsonObject.getInt("codeId");
                    if (codeId==1){  //服务器返回正常   开始解析数据
                        jsonObject = jsonObject.getJSONObject("dataObject");
                        // Every summary field is optional and is copied only when present.
                        if (jsonObject.has("offline"))
                            exportData.setOffline(jsonObject.getLong("offline"));
                        if (jsonObject.has("offlineCount"))
                            exportData.setOfflineCount(jsonObject.getInt("offlineCount"));
                        // Unpaid orders are added to the order count, so offlineCount 10 with
                        // unPayCount 2 gives 12. This must come after offlineCount is set or the
                        // sum would be overwritten.
                        if (jsonObject.has("unPayCount"))//挂账单数量
                            exportData.setOfflineCount(exportData.getOfflineCount()+jsonObject.getInt("unPayCount"));
                        if (jsonObject.has("unPay"))//挂账金额
                        {
                            // The unpaid amount is kept as openAccount and also added to offline,
                            // so the total includes unpaid orders.
                            exportData.setOpenAccount(jsonObject.getInt("unPay"));
                            exportData.setOffline(exportData.getOffline() + exportData.getOpenAccount());
                        }
                        if (jsonObject.has("profit"))//毛利润
                            exportData.setInterestRate(jsonObject.getInt("profit"));
                        if (jsonObject.has("unPayProfit"))//挂账毛利润
                            exportData.setUnPayProfit(jsonObject.getInt("unPayProfit"));
                    }else {
                        // A non-1 codeId aborts the run, but an empty body falls through and
                        // leaves the totals as they were after clean().
                        throw  new Exception("网络请求失败");
                    }
                }
            }else {
                if (response!=null){
                    response.close();
                }
                throw  new Exception("网络请求失败");
            }

            // With no orders in range, the goods and order requests and the progress messages are
            // skipped; the caller still treats this as success.
            if (exportData.getOfflineCount() == 0){
                return;
            }

            //获取商品总跟售出列表
            if (isBoss){
                url = ScaleOkHttpUtils.getSalesStatistics(getContext(),token,startTime,endTime);
            }else {
                url =ScaleOkHttpUtils.getEmployeeSalesStatistics(getContext(),token,startTime,endTime);
            }
            response = OkHttpUtils.get().url(url).build().execute();
            if (response!=null&&response.isSuccessful()){
                String data = response.body().string();
                if (!ScaleUtil.isStringEmpty(data)){
                    JSONObject jsonObject = new JSONObject(data);
                    int codeId = jsonObject.getInt("codeId");
                    if (codeId==1){  //服务器返回正常   开始解析数据
                        // money, goodsName and sales are required for each goods entry. A missing
                        // key throws a JSONException, and the whole run fails.
                        JSONArray jsonArray = jsonObject.getJSONObject("dataObject").getJSONArray("goodsCount");
                        if(jsonArray.length()>0){
                            for (int j = 0; j < jsonArray.length(); j++) {//获得商品列表
                                JSONObject items = jsonArray.getJSONObject(j);
                                OrderPrintBean orderPrintBean = new OrderPrintBean();
                                //实收
                                orderPrintBean.setMoney(items.getLong("money"));
                                //商品名字
                                orderPrintBean.setGoodName(items.getString("goodsName"));
                                //商品售卖量
                                orderPrintBean.setTimes(items.getInt("sales"));

                                // count and weight are optional per goods entry.
                                if (items.has("count"))
                                    orderPrintBean.setCount(items.getInt("count"));

                                if (items.has("weight"))
                                    orderPrintBean.setWight(items.getInt("weight"));

                                exportData.getPrintList().add(orderPrintBean);
                            }
                        }
                    }else {
                        throw  new Exception("网络请求失败");
                    }
                }
            }else {
                if (response!=null){
                    response.close();
                }
                throw  new Exception("网络请求失败");
            }
            // The progress total is posted only after the summary and goods lists have succeeded.
            mHandler.sendEmptyMessage(MSG_ALL_COUNT);
            // The counters are reused for order paging, which unlike customer paging throws on any
            // bad page.
            currentPage = 1;
            totalPage = 0;
            do {
                if (isBoss){
                    url = ScaleOkHttpUtils.getOrdersByPage(getContext(),token,currentPage,startTime,endTime,GET_ORDERS_LEN);
                }else {
                    url = ScaleOkHttpUtils.getEmployeeOrdersByPage(getContext(),token,currentPage,startTime,endTime,GET_ORDERS_LEN);
                }
                response = OkHttpUtils.get().url(url).build().execute();
                if (response!=null&&response.isSuccessful()){
                    String data = response.body().string();
                    if (!ScaleUtil.isStringEmpty(data)){
                        JSONObject jsonObject = new JSONObject(data);
                        int codeId = jsonObject.getInt("codeId");
                        if (codeId==1){  //服务器返回正常   开始解析数据
                            jsonObject = jsonObject.getJSONObject("dataObject");
                            if (currentPage==1){
                                totalPage = jsonObject.getInt("pageTotal");
                            }
                            // Parsed orders are appended to dataList in server order.
                            doOptData(jsonObject.getJSONArray("data"),exportData.getDataList());
                            //更新数量
                            sendUpdateMessage(currentPage);
                            // currentPage is incremented only after the progress message, so the
                            // message carries the number of the page just fetched.
                            currentPage++;
                        }else {
                            throw  new Exception("网络请求失败");
                        }
                    }else {
                        throw  new Exception("网络请求失败");
                    }
                    // Paces requests by 100 ms between pages; an interruption here throws and ends
                    // as a failure.
                    Thread.sleep(100);
                }else {
                    if (response!=null){
                        response.close();
                    }
                    throw  new Exception("网络请求失败");
                }
                // Example: with pageTotal 2, after page 2 currentPage is 3 and 2<3 stops. The loop
                // condition also ends paging once isQuit is set.
                if (totalPage<currentPage){
                    break;
                }
            }while (!isQuit);
            // Leaving the loop because of isQuit is reported as a failure, so no file or printout
            // is produced.
            if (isQuit) throw  new Exception("网络请求失败");
            //数据获取完了处理数据
            for (SalesStatisticData data : exportData.getDataList()) {
                if (data.getCloseMoney()<0){
                    exportData.addBackMoney(data.getCloseMoney());
                    exportData.addBackCount();
                }else {
                    exportData.addMoney(data.getCloseMoney());
                    exportData.addCount();
                }
                //店主登陆
                if (isBoss){
                    // Per-cashier totals are keyed by the cashier string doOptData assigned, and
                    // an entry is created on first sight. Example: a cashier with orders of 500
                    // and -200 gets count 1 and money 500 plus backCount 1 and backMoney -200.
                    EmmBackData emmBackData;
                    if (!exportData.getEmmMap().containsKey(data.getCashier())){
                        emmBackData = new EmmBackData();
                        exportData.getEmmMap().put(data.getCashier(),emmBackData);
                    }else {
                        emmBackData = exportData.getEmmMap().get(data.getCashier());
                    }
                    // Here, as in the overall totals above, a closeMoney of exactly zero counts
                    // as a normal sale.
                    if (data.getCloseMoney()>=0){
                        emmBackData.addCount();
                        emmBackData.addMoney(data.getCloseMoney());
                    }else {
                        emmBackData.addBackCount();
                        emmBackData.addBackMoney(data.getCloseMoney());
                    }
                }
            }
        }
    }

    /**
     * 发送更新进度消息
     */
    private void sendUpdateMessage(int currentPage) {
        // arg1 carries the page number that toPrintUpdateCount multiplies by GET_ORDERS_LEN.
        Message message = new Message();
        message.arg1  = currentPage;
        message.what = MSG_UPDATE_COUNT;
        mHandler.sendMessage(message);
    }

    /**
     * 打印这个日期时间段的交易统计
     */
    private void doPrintOrderInfo() {
        // Print worker. Any exception from doGetData posts the print failure message and stops.
        // After a successful fetch, the printer flags and connection are checked again, since they
        // can change during the download. MSG_PRINT_ORDER is posted whether or not anything was
        // printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doGetData();
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_PRINT_ORDER_FAIL);
                    return;
                }
                /**
                 * 获取到了数据
                 */
                if (exportData.getPrintList().size() > 0) {
                    boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false);
                    boolean isStopBtPrintf = (boolean) SPHelper.get(getContext(), "isStopBtPrintf", false);
                    if (isHaveBtPrintf && !isStopBtPrintf) {
                        if (DevicesServiceUtil.isPrintfOnline){
                            PrintUtil.getInstance().printOrderInfo(exportData);
                        }
                    }
                }
                mHandler.sendEmptyMessage(MSG_PRINT_ORDER);
            }
        }).start();
    }

    /**
     * Export worker. A fetch failure posts MSG_EXPORT_FAIL; otherwise it always posts
     * MSG_EXPORT_SUCCEED, with the order count in arg1.
     */
    private void doExpoxtToExcel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doGetData();
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_EXPORT_FAIL);
                    return;
                }
                //保存到Excel
                if (!exportData.getDataList().isEmpty()) {
                    // The file name is built from the raw date strings, so a one-day range repeats
                    // the same date on both sides of the underscore.
                    String url = start+"_"+end+"交易记录.xls";
                    ExcelOptUtils.exportOrderData(exportData, SdcardUtils.SOC_EXCEL_DIR, url);
                    //记录本地文件路径
                    fileUrl = SdcardUtils.SOC_EXCEL_DIR + "/" + url;
                    Message message = new Message();
                    message.what = MSG_EXPORT_SUCCEED;
                    message.obj ="已保存到：\nxiaochengjiang/" + url;
                    message.arg1 = exportData.getDataList().size();
                    mHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = MSG_EXPORT_SUCCEED;
                    message.obj ="";
                    message.arg1 = 0;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }



    /**
     * Converts one page of order JSON into SalesStatisticData entries appended to list. Missing
     * required keys or non-numeric text in orderFee or fromPlatform throw, and the run fails. Only
     * an unparsable updateTime skips a single order.
     */
    private void doOptData(JSONArray js,List<SalesStatisticData> list) throws JSONException, UnsupportedEncodingException {
        if (js != null&&js.length()>0) {
            for (int i = 0; i < js.length(); i++) {
                //获取数据实例
                JSONObject jsonObject = js.getJSONObject(i);
                boolean isTQ = false;
                StringBuilder sb = null;
                // Orders whose orderNo has exactly 20 characters take their display name from
                // their goods names, collected in sb.
                if (jsonObject.getString("orderNo").length() == 20) {
                    isTQ = true;
                    sb = new StringBuilder();
                }
                SalesStatisticData salesData = new SalesStatisticData();
                if (jsonObject.has("discount")) {
                    salesData.setDiscount(jsonObject.getInt("discount"));
                }
                // orderFee arrives as text and is parsed to a long; orderDiscountPrice is read
                // directly as a number.
                salesData.setMoney(Long.parseLong(jsonObject.getString("orderFee")));
                salesData.setCloseMoney(jsonObject.getLong("orderDiscountPrice"));
                //订单名字格式化
                salesData.setName(ScaleUtil.formatOrderName(jsonObject.getString("orderName")));
                salesData.setOrderNo(jsonObject.getString("orderNo"));
                if (jsonObject.has("orderStatus")) {
                    salesData.setStatus(jsonObject.getInt("orderStatus"));
                }
                if (jsonObject.has("preferentialPrice")) {
                    salesData.setDiscountMoney(jsonObject.getLong("preferentialPrice"));
                }
                // The skip happens before list.add, so the partly filled object is dropped and the
                // loop moves to the next order.
                try {
                    //获取更新时间戳
                    salesData.setTime(Long.parseLong(jsonObject.getString("updateTime")));
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;//错误就跳过
                }
                salesData.setPayType(Integer.parseInt(jsonObject.getString("fromPlatform")));
                if (jsonObject.has("employeeId")) {
                    salesData.setEmployeeId(jsonObject.getInt("employeeId"));
                }
                //添加客户
                if (jsonObject.has("guestId")){
                    // The customer name comes from templist and stays null when the id is 0 or the
                    // customer was not loaded.
                    salesData.setGuestId(jsonObject.getInt("guestId"));
                    salesData.setGuestName(getCustomerName(jsonObject.getInt("guestId")));
                }
                //获取订单的数据
                String details = jsonObject.getString("orderDetails");
                JSONArray jr = new JSONArray(details);

                // size and beans are set only when the order has at least one detail line.
                if (jr.length() > 0) {
                    List<StatisticBean> statisticBeans = new ArrayList<>();
                    for (int j = 0; j < jr.length(); j++) {
                        JSONObject jsonObject1 = jr.getJSONObject(j);
                        StatisticBean statisticBean = new StatisticBean();
                        statisticBean.setClosePrice(jsonObject1.getInt("closePrices"));
                        if (jsonObject1.has("oldPrices")) {
                            statisticBean.setOldPrice(jsonObject1.getInt("oldPrices"));
                        }
                        statisticBean.setNumber(jsonObject1.getInt("count"));
                        statisticBean.setGoodid(jsonObject1.getInt("goodsId"));
                        if (isTQ) {
                            String name;
                            // In these orders an all-digit goodsName is treated as hex text,
                            // converted to bytes and decoded as GBK; any other name is used as is.
                            // Each name is appended with a trailing space.
                            if (ScaleUtil.isStringAllNumber(jsonObject1.getString("goodsName"))){
                                name = new String(ScaleUtil.hexStringToBytes(jsonObject1.getString("goodsName")),"GBK");
                            }else {
                                name = jsonObject1.getString("goodsName");
                            }
                            statisticBean.setName(name);
                            sb.append(name+" ");
                        } else {
                            statisticBean.setName(jsonObject1.getString("goodsName"));
                        }
                        statisticBean.setMoney(jsonObject1.getLong("money"));
                        statisticBean.setPrice(jsonObject1.getInt("prices"));
                        statisticBean.setNuit(jsonObject1.getInt("unit"));
                        statisticBean.setWeight(jsonObject1.getInt("weight"));
                        statisticBeans.add(statisticBean);
                    }
                    salesData.setSize(statisticBeans.size());
                    salesData.setBeans(statisticBeans);
                }
                // Replaces the orderName set earlier with the trimmed, formatted list of goods
                // names. Example: goods "A" and "B" give "A B" before formatting.
                if (isTQ) {
                    String name = ScaleUtil.formatOrderName(sb.toString().trim());
                    salesData.setName(name);
                }
                // For an owner login, the cashier is the stored employee name for employeeId,
                // falling back to "店主" when the id is 0 or no name is stored. For an employee
                // login, it is the stored nickname, and it is left unset when no employeeInfo is
                // stored.
                boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
                if (isBossLogin) {
                    int id = salesData.getEmployeeId();
                    if (id != 0) {
                        String name = SPHelper.getEmployeeName(getContext(), id);
                        if (ScaleUtil.isStringEmpty(name)) {
                            salesData.setCashier("店主");
                        } else {
                            salesData.setCashier(name);
                        }
                    } else {
                        salesData.setCashier("店主");
                    }
                } else {
                    EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
                    if (employeeInfo != null) {
                        salesData.setCashier(employeeInfo.getNickname());
                    }
                }
                list.add(salesData);
            }
        }
    }

    @Override
    public void onSelectTime(String startTime, String endTime) {
        String startS;
        String endS;
        try {
            long unixStart = TimeUlit.dateStrToTimeMillis(startTime,"yyyy.MM.dd");
            long unixEnd = TimeUlit.dateStrToTimeMillis(endTime,"yyyy.MM.dd");
            startS = TimeUlit.timeMillisToDateStr(unixStart,"yyyy年MM月dd日");
            endS = TimeUlit.timeMillisToDateStr(unixEnd,"yyyy年MM月dd日");
            tv_date.setText(startS + " 至 " + endS);
            start = startS;
            end = endS;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each worker message code to one activity method; unknown codes are ignored.
     */
    static class ExportOrderHandler extends BaseHandler<ExportOrderActivity> {

        private ExportOrderHandler(ExportOrderActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            ExportOrderActivity solid = getSolid();
            // When getSolid() gives null, the message is dropped.
            if (solid == null) {
                return;
            }
            switch (msg.what) {
                case MSG_EXPORT_SUCCEED:
                    // arg1 is the parsed order count and obj is the path text shown on the result
                    // pane.
                    solid.toExportOrderSucceed(msg.arg1,(String)msg.obj);
                    break;
                case MSG_EXPORT_FAIL:
                    solid.toExportOrderFail();
                    break;
                case MSG_PRINT_ORDER:
                    solid.toPrintEnd();
                    break;
                case MSG_ALL_COUNT:
                    solid.toPrintShowAllCount();
                    break;
                case MSG_UPDATE_COUNT:
                    solid.toPrintUpdateCount(msg.arg1);
                    break;
                case MSG_PRINT_ORDER_FAIL:
                    solid.toPrintEndFail();
                    break;
            }
        }
    }
}
