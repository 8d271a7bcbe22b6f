/*
 * Lists the orders for one id and time range, lets the user tick some of them, and then either
 * settles the ticked ones on the server or exports them to an .xls file and shares it. Loading and
 * exporting run on plain background threads, which send their results to CustomEditHandler; the
 * handler then calls the matching to* method on the UI thread. The displayed list, the ticked
 * subset in chanageList and the running sum of settled amounts are shared by the click handlers,
 * the settle callback and goToFinish. When the screen closes, goToFinish returns that sum to the
 * caller as result code 2.
 */
package com.android.bt.scale.statistics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.StatisticBean;
import com.android.bt.scale.common.utils.AndroidShare;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ExcelOptUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.CustomEditAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomEditActivity extends BaseActivity implements CustomEditAdapter.OnItemClickListener {
    /**
     * Page size sent with every order-list request; getData keeps requesting pages of this many
     * orders until the server's page total is reached.
     */
    private static final int GET_ORDERS_LEN = 20;
    /**
     * The three what codes sent from the worker threads to CustomEditHandler. Each code selects
     * the UI-thread method that applies the result.
     */
    private static final int MSG_GET_DETAIL_SUCCEED = 3901;
    private static final int MSG_GET_DETAIL_FAIL = 3902;
    private static final int MSG_EXPORT_DATA = 3903;
    private CustomEditHandler mHandler;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomEditAdapter mAdapter;
    private CheckBox ckbox_all;
    private TextView tv_delete;
    private LinearLayout lay_no_data;
    private RelativeLayout lay_ndata;
    /**
     * Read from the launch intent in init, with 0 as the default. They are later passed to the
     * list request and used in the export file name. startTime and endTime are in seconds, since
     * they are multiplied by 1000 before being formatted as dates.
     */
    private int id;
    private String name = "";
    private long startTime, endTime;
    private AlertDialog deleteDialog;
    /**
     * Backs the adapter and holds every order shown. chanageList is the ticked subset; it is kept
     * in step by onItemClickListener and showCheckAll and is emptied on each reload or after a
     * successful settle.
     */
    private List<SalesStatisticData> list = new ArrayList<SalesStatisticData>();
    private List<SalesStatisticData> chanageList = new ArrayList<SalesStatisticData>();
    /**
     * Formatted day strings already seen while parsing. The first order of each day gets show=true
     * and later orders of the same day get false, so the adapter can display one date header per
     * day.
     */
    private List<String> dateList = new ArrayList<String>();
    private String fileUrl;
    private AndroidShare mAndroidShare;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_custom_edit;
    }

    @Override
    protected void init() {
        // The handler must exist before getData starts, because the worker thread posts its result
        // through it. The extra keys read here match the ones written by getLaunchIntent.
        mHandler = new CustomEditHandler(this);
        id = getIntent().getIntExtra("id", 0);
        name = getIntent().getStringExtra("name");
        startTime = getIntent().getLongExtra("startTime", 0);
        endTime = getIntent().getLongExtra("endTime", 0);


        initView();
        // The loading view stays up until toGetDetailSucceed or toGetDetailFail hides it.
        showLoading();
        getData();
    }

    /**
     * Running total of closeMoney for orders settled during this visit. getSum adds to it after
     * each successful settle, and goToFinish sends it back if it is above zero.
     */
    private long sum;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through goToFinish so that the settled sum is delivered as the activity
        // result, not dropped by the default finish. Returning false stops the base class from
        // handling the key as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToFinish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void doDestroy() {

    }


    private void initView() {
        mAndroidShare = new AndroidShare(this);
        ((LinearLayout) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFinish();

            }
        });

        AutoLoadRecyclerView recyclerView = (AutoLoadRecyclerView) findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());//设置增加或删除条目的动画
        // Pull-to-refresh is disabled, so the isRefreshing checks in the result handlers only
        // matter if refreshing is turned on elsewhere.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built over the same list field that the other methods change in place.
        // After any change they call notifyDataSetChanged rather than making a new adapter.
        mAdapter = new CustomEditAdapter(list, this);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settling needs at least one ticked order; otherwise only a toast is shown. The
                // confirm dialog leads to doChanageOrderStatus.
                if (chanageList.size() > 0) {
                    showCustomChanageDialog();
                } else {
                    ToastUtils.showTextToast("请选择要结款的订单");
                }
            }
        });
        ((TextView) findViewById(R.id.btn_change)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export also works only on the ticked orders. showLoading here is matched by
                // hideLoading in toExportData once the file name comes back.
                if (chanageList.size() > 0) {
                    showLoading();
                    doExportOrder();
                } else {
                    ToastUtils.showTextToast("请选择要分享的未结款订单");
                }
            }
        });

        ckbox_all = (CheckBox) findViewById(R.id.ckbox_all);
        ckbox_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state after the click decides whether every row is ticked or every
                // row is cleared.
                showCheckAll(ckbox_all.isChecked());
            }
        });


        lay_no_data = (LinearLayout) findViewById(R.id.lay_no_data);
        lay_ndata = (RelativeLayout) findViewById(R.id.lay_ndata);
        // All three areas stay hidden until the first load finishes; toGetDetailSucceed then shows
        // either the list or the empty view.
        lay_no_data.setVisibility(View.GONE);
        lay_ndata.setVisibility(View.GONE);
        tv_delete.setVisibility(View.GONE);
    }

    @Override
    public void onItemClickListener(int pos, boolean isCheck) {
        SalesStatisticData data = list.get(pos);
        data.setCheck(isCheck);
        if (!isCheck) {
            if (chanageList.size() > 0) {
                // remove finds the entry by the list's normal equality lookup, and the size guard
                // just skips that lookup when nothing is ticked.
                chanageList.remove(data);
            }
        } else {
            chanageList.add(data);
        }
        if (list.size() == chanageList.size()) {
            ckbox_all.setChecked(true);
        } else {
            ckbox_all.setChecked(false);
        }
    }

    private void showCheckAll(boolean isCheck) {
        for (SalesStatisticData data : list) {
            data.setCheck(isCheck);
        }
        // The selection is cleared first so that ticking all after a partial selection does not
        // add duplicates. When unticking, the cleared list is the final state.
        chanageList.clear();
        if (isCheck) {
            chanageList.addAll(list);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void doExportOrder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ticked orders' closeMoney values are added up here and used both in the file
                // name and in the exported sheet.
                int sum = 0;
                for (SalesStatisticData data : chanageList) {
                    sum += data.getCloseMoney();
                }
                // The name is built as the stored name, then the start and end days as yyyyMMdd,
                // then the order count and the total passed through DoubleOperation.div by 100 at
                // two places. For example, 3 orders whose closeMoney adds to 12345 give a count of
                // 3 and the div result of 12345 by 100 in the name.
                String excelName = name + "_" + TimeUlit.timeMillisToDateStr(startTime * 1000, "yyyyMMdd") + "_"
                        + TimeUlit.timeMillisToDateStr(endTime * 1000, "yyyyMMdd") + "_(共" + chanageList.size() + "笔"
                        + DoubleOperation.div(sum, 100.0, 2) + "元)未结款记录.xls";
                // Runs before the export so that SOC_EXCEL_DIR is set up; the shared path is then
                // built from that directory and the same excelName.
                SdcardUtils.init();
                ExcelOptUtils.exportOrderData1(sum, chanageList, SdcardUtils.SOC_EXCEL_DIR, excelName);
                String url = SdcardUtils.SOC_EXCEL_DIR + "/" + excelName;
                Message msg = new Message();
                msg.what = MSG_EXPORT_DATA;
                msg.obj = url;
                // The full file path goes back to the UI thread as msg.obj, where toExportData
                // opens the share sheet.
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Fetches every page of orders on a worker thread, turns each JSON order into a
     * SalesStatisticData with its goods lines, and posts the whole list as MSG_GET_DETAIL_SUCCEED.
     * An empty body, a failed HTTP response or any exception posts MSG_GET_DETAIL_FAIL instead. A
     * codeId other than 1 ends paging, and the orders gathered so far are still reported as a
     * success.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<SalesStatisticData> list1 = new ArrayList<SalesStatisticData>();
                    String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    // pages is 1-based, and total is read only from the first page's pageTotal.
                    // With total 3, pages 1, 2 and 3 are requested and the loop then breaks. With
                    // total 0 or 1, the loop stops after page 1.
                    int pages = 1;
                    int total = 0;
                    while (true) {
                        String url = ScaleOkHttpUtils.listSolidiGuestOrder(getContext(), loginToken, startTime, endTime, pages, GET_ORDERS_LEN, id, 3);
                        OrmliteGoodDao goodDao = new OrmliteGoodDao();
                        Response response = OkHttpUtils.get().url(url).build().execute();
                        if (response != null && response.isSuccessful()) {
                            String returnDesc = response.body().string();
                            if (!ScaleUtil.isStringEmpty(returnDesc)) {
                                JSONObject object = new JSONObject(returnDesc);
                                int codeId = object.getInt("codeId");
                                if (codeId == 1) {
                                    JSONObject datas = object.getJSONObject("dataObject");
                                    if (pages == 1) {
                                        total = datas.getInt("pageTotal");
                                    }
                                    JSONArray jsonArray = datas.getJSONArray("data");
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            StringBuilder builder = null;
                                            boolean isUppDown = false;
                                            // An order number of exactly 20 characters switches on
                                            // the other handling below: each goods name may be
                                            // decoded, and the order name is rebuilt from the
                                            // goods names gathered in builder.
                                            if (jsonObject.getString("orderNo").length() == 20) {
                                                builder = new StringBuilder();
                                                isUppDown = true;
                                            }
                                            SalesStatisticData data = new SalesStatisticData();
                                            data.setCheck(false);
                                            if (jsonObject.has("discount")) {
                                                data.setDiscount(jsonObject.getInt("discount"));
                                            }
                                            // orderFee arrives as a string and is parsed as a
                                            // long. orderDiscountPrice is read as a number, and
                                            // that value is what the export and the settle sum add
                                            // up.
                                            data.setMoney(Long.parseLong(jsonObject.getString("orderFee")));
                                            data.setCloseMoney(jsonObject.getLong("orderDiscountPrice"));
                                            data.setName(ScaleUtil.formatOrderName(jsonObject.getString("orderName")));
                                            data.setOrderNo(jsonObject.getString("orderNo"));
                                            if (jsonObject.has("orderStatus")) {
                                                data.setStatus(jsonObject.getInt("orderStatus"));
                                            }
                                            if (jsonObject.has("preferentialPrice")) {
                                                data.setDiscountMoney(jsonObject.getLong("preferentialPrice"));
                                            }
                                            try {
                                                // updateTime is in seconds and is multiplied to
                                                // milliseconds for formatting, and setTime divides
                                                // it back. For example, "1700000000" becomes
                                                // 1700000000000 ms for the date string and
                                                // 1700000000 for setTime. If parsing fails, continue
                                                // skips the order completely, so it is never added
                                                // to list1.
                                                long timeMul = 1000 * Long.parseLong(jsonObject.getString("updateTime"));
                                                String date = TimeUlit.timeMillisToDateStr(timeMul, "yyyy年MM月dd日");
                                                if (dateList.contains(date)) {
                                                    data.setShow(false);
                                                } else {
                                                    dateList.add(date);
                                                    data.setShow(true);
                                                }
                                                data.setDate(date);
                                                data.setTime(timeMul / 1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            // fromPlatform is a string holding a number and
                                            // becomes the pay type; a value that is not numeric
                                            // throws and fails the whole load.
                                            data.setPayType(Integer.parseInt(jsonObject.getString("fromPlatform")));
                                            if (jsonObject.has("employeeId")) {
                                                data.setEmployeeId(jsonObject.getInt("employeeId"));
                                            }
                                            if (jsonObject.has("guestId")) {
                                                data.setGuestId(jsonObject.getInt("guestId"));
                                            }
                                            // orderDetails holds a JSON array encoded as a string,
                                            // so it is parsed a second time. An empty array leaves
                                            // the order with no beans and no size set.
                                            String s = jsonObject.getString("orderDetails");
                                            JSONArray details = new JSONArray(s);
                                            if (details.length() > 0) {
                                                List<StatisticBean> beans = new ArrayList<StatisticBean>();
                                                for (int j = 0; j < details.length(); j++) {
                                                    JSONObject jsonObject1 = details.getJSONObject(j);
                                                    StatisticBean bean = new StatisticBean();
                                                    bean.setClosePrice(jsonObject1.getInt("closePrices"));
                                                    if (jsonObject1.has("oldPrices")) {
                                                        bean.setOldPrice(jsonObject1.getInt("oldPrices"));
                                                    }
                                                    bean.setNumber(jsonObject1.getInt("count"));
                                                    bean.setGoodid(jsonObject1.getInt("goodsId"));
                                                    if (isUppDown) {
                                                        String goodname;
                                                        // When ScaleUtil.isStringAllNumber accepts the goods
                                                        // name, the bytes returned by
                                                        // ScaleUtil.hexStringToBytes are decoded as GBK.
                                                        // Otherwise the name is used as given. Each resolved
                                                        // name is added to builder followed by a space.
                                                        if (ScaleUtil.isStringAllNumber(jsonObject1.getString("goodsName"))) {
                                                            goodname = new String(ScaleUtil.hexStringToBytes(jsonObject1.getString("goodsName")), "GBK");
                                                        } else {
                                                            goodname = jsonObject1.getString("goodsName");
                                                        }
                                                        bean.setName(goodname);
                                                        builder.append(goodname + " ");
                                                    } else {
                                                        bean.setName(jsonObject1.getString("goodsName"));
                                                    }
                                                    bean.setMoney(jsonObject1.getLong("money"));
                                                    bean.setPrice(jsonObject1.getInt("prices"));
                                                    bean.setNuit(jsonObject1.getInt("unit"));
                                                    bean.setWeight(jsonObject1.getInt("weight"));
                                                    // The image lookup resolves the name the same way as
                                                    // above and then asks the local goods table for an
                                                    // image. If there is none but
                                                    // ScaleUtil.findDefGoodIndex returns an index, a
                                                    // bundled file name is used; for example, index 4
                                                    // gives "def_4.png". If neither gives a result, the
                                                    // image stays null.
                                                    if (jsonObject1.has("goodsName")) {
                                                        String name;
                                                        if (isUppDown) {
                                                            if (ScaleUtil.isStringAllNumber(jsonObject1.getString("goodsName"))) {
                                                                name = new String(ScaleUtil.hexStringToBytes(jsonObject1.getString("goodsName")), "GBK");
                                                            } else {
                                                                name = jsonObject1.getString("goodsName");
                                                            }
                                                        } else {
                                                            name = jsonObject1.getString("goodsName");
                                                        }
                                                        String uri = goodDao.queryGoodImgOnName(name);
                                                        if (uri == null) {
                                                            int index = -1;
                                                            if ((index = ScaleUtil.findDefGoodIndex(name)) >= 0) {
                                                                uri = "def_" + index + ".png";
                                                            }
                                                        }
                                                        bean.setImgurl(uri);
                                                    }
                                                    beans.add(bean);
                                                }
                                                data.setSize(beans.size());
                                                data.setBeans(beans);
                                            }
                                            if (isUppDown) {
                                                // For 20-character order numbers, the order name
                                                // taken from orderName is replaced by the
                                                // space-joined goods names, trimmed and passed
                                                // through formatOrderName.
                                                data.setName(ScaleUtil.formatOrderName(builder.toString().trim()));
                                            }

                                            list1.add(data);
                                        }
                                    }
                                    if (pages < total) {
                                        pages += 1;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                                return;
                            }
                        } else {
                            // On a failed HTTP status the response is closed before failure is
                            // reported, and return skips the success message.
                            if (response != null) {
                                response.close();
                            }
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                    }
                    Message msg = new Message();
                    msg.obj = list1;
                    msg.what = MSG_GET_DETAIL_SUCCEED;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                }

            }
        }).start();

    }

    /**
     * Builds the settle request body by hand as {"token":"…","orderList":[{"createTime":"<now
     * ms>","orderNo":"…"},…]}. A comma goes between entries but not after the last one, and an
     * empty list gives "orderList":[]. The finished string is passed through
     * ScaleOkHttpUtils.getSignNoUrlDecode, and its result is what gets sent.
     */
    private String packageChanageOrderJsonParams(String token, List<SalesStatisticData> list) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"token\":\"");
        builder.append(token);
        builder.append("\",");
        builder.append("\"orderList\":[");
        for (int i = 0; i < list.size(); i++) {
            SalesStatisticData data = list.get(i);
            builder.append("{\"createTime\":\"");
            // createTime is the current time in milliseconds, taken again for each entry when the
            // body is built, not any time from the order.
            builder.append(System.currentTimeMillis());
            builder.append("\",");
            builder.append("\"orderNo\":\"");
            builder.append(data.getOrderNo());
            builder.append("\"}");
            if (i != list.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]}");
        return ScaleOkHttpUtils.getSignNoUrlDecode(getContext(), builder.toString());
    }


    /**
     * Posts the ticked order numbers to payCreditOrders as the form field "json". The callback
     * then updates the list and the sum.
     */
    private void doChanageOrderStatus() {
        if (chanageList.size() > 0) {
            String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
            showLoading();
            String url = ScaleOkHttpConstants.SERVER_IP + "orderService/payCreditOrders";
            String json = packageChanageOrderJsonParams(loginToken, chanageList);
            OkHttpUtils.post().url(url).addParams("json", json).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                    hideLoading();
                }

                @Override
                public void onResponse(String response, int id) {
                    hideLoading();
                    if (!ScaleUtil.isStringEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int code = object.getInt("codeId");
                            if (code == 1) {
                                ToastUtils.showTextToast("结账成功");
                                // The steps run in this order on purpose: settled orders leave the
                                // shown list, getSum adds their closeMoney while chanageList still
                                // holds them, and only then is the selection cleared. If nothing
                                // is left, goToFinish closes the screen and returns the total.
                                list.removeAll(chanageList);
                                getSum();
                                chanageList.clear();
                                ckbox_all.setChecked(false);
                                if (list.size() == 0) {
                                    goToFinish();
                                } else {
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // A non-1 codeId shows the server's message. The return that
                                // follows means the generic error toast below appears only for an
                                // empty response or a body that cannot be parsed.
                                ToastUtils.showTextToast(object.getString("message"));
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ToastUtils.showTextToast("服务器异常，请稍后重试");
                }
            });
        }
    }

    /**
     * Adds each ticked order's closeMoney to the running sum field. It must run before chanageList
     * is cleared.
     */
    private void getSum() {
        for (SalesStatisticData data : chanageList) {
            sum += data.getCloseMoney();
        }
    }

    private void goToFinish() {
        // A positive sum is returned with result code 2 under the extra "sum". If nothing was
        // settled, the screen finishes without setting a result. Both paths use a fade transition.
        if (sum > 0) {
            Intent intent = new Intent(this, CustomOneActivity.class);
            intent.putExtra("sum", sum);
            setResult(2, intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * 确认结款弹框
     */
    private void showCustomChanageDialog() {
        // The dialog is built once and then reused by calling show(). The content view is set
        // after the first show(), because an AlertDialog sets up its own layout when first shown,
        // and that would replace a view set before then.
        if (deleteDialog == null) {
            deleteDialog = new AlertDialog.Builder(this).create();
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.show();
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_custom_chanage);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                    showLoading();
                    // doChanageOrderStatus calls showLoading again itself, and hideLoading runs in
                    // both of its callbacks.
                    doChanageOrderStatus();
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                }
            });
        } else {
            deleteDialog.show();
        }
    }

    /**
     * Replaces the contents of list in place, so the reference given to the adapter stays valid,
     * and drops any old selection. A null or empty result shows the empty view and hides the list
     * and the settle button.
     */
    private void toGetDetailSucceed(List<SalesStatisticData> list1) {
        hideLoading();
        list.clear();
        chanageList.clear();
        if (list1 != null && list1.size() > 0) {
            list.addAll(list1);
            lay_no_data.setVisibility(View.GONE);
            lay_ndata.setVisibility(View.VISIBLE);
            tv_delete.setVisibility(View.VISIBLE);
        } else {
            lay_no_data.setVisibility(View.VISIBLE);
            lay_ndata.setVisibility(View.GONE);
            tv_delete.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void toGetDetailFail() {
        hideLoading();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A non-null path opens the system share sheet for the exported file and keeps the path in
     * fileUrl. A null path shows a toast saying the export failed.
     */
    private void toExportData(Message msg) {
        hideLoading();
        if (msg.obj != null) {
            fileUrl = (String) msg.obj;
            mAndroidShare.systemShareFile(fileUrl, "交易记录");
        } else {
            ToastUtils.showTextToast("导出未结款订单失败,请重试");
        }
    }

    /**
     * Builds the intent that init reads; the extra keys must match the names used there.
     */
    public static Intent getLaunchIntent(Context context, long startTime, long endTime, int id, String name) {
        Intent intent = new Intent(context, CustomEditActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        return intent;
    }

    static class CustomEditHandler extends BaseHandler<CustomEditActivity> {

        private CustomEditHandler(CustomEditActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler reaches the activity through getSolid and drops the message when that
            // returns null. The to* methods therefore never run once the activity is gone.
            CustomEditActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DETAIL_SUCCEED:
                    activity.toGetDetailSucceed((List<SalesStatisticData>) msg.obj);
                    break;
                case MSG_GET_DETAIL_FAIL:
                    activity.toGetDetailFail();
                    break;
                case MSG_EXPORT_DATA:
                    activity.toExportData(msg);
                    break;
            }
        }
    }
}
