/*
 * Shows one sales order passed in through the launch intent, lets a boss-mode user edit item unit
 * prices and upload the revised totals, and sends the order to a Bluetooth printer. init reads the
 * serialized order, initView wires the list adapter and click handlers, and showView fills the
 * labels and copies the item rows into the shared list. That list is read by the adapter, the
 * running-total listener, the price-edit upload and the JSON builder. Printing and price updates
 * run on plain background threads and report back through OrderDetailHandler messages, which hide
 * the loading indicator and reset edit mode on the main thread. Money fields are integers scaled
 * by 100 and are divided by 100 only for display.
 */
package com.android.bt.scale.statistics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.StatisticBean;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.PerTodayAloneAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Item rows shown by the adapter. showView fills it from the order, the edit listener sums it,
     * and updateGood rewrites its prices and money before packageOrderJsonParams serializes it.
     */
    private List<StatisticBean> list = new ArrayList<>();

    /**
     * Message codes posted from the worker threads to OrderDetailHandler, which switches on them
     * to pick the main-thread callback.
     */
    private static final int MSG_GET_GUEST_INFO = 4301;
    private static final int MSG_UPDATE_INFO = 4302;
    private static final int MSG_UPDATE_INFO_FAIL = 4303;


    private OrderDetailHandler mHandler;
    /**
     * Set once in init from the "info" extra. When it is null, showView skips every label and the
     * list stays empty.
     */
    private SalesStatisticData oldData;
    private TextView button_text;
    private TextView tv_worker;
    private TextView tv_money;
    private TextView tv_dist_money;
    private TextView text_pay_type;
    private TextView autofit_money;
    private ImageView image_no_pay;
    private ImageView iamge_pay_type;
    private PerTodayAloneAdapter mAdapter;

    /**
     * Edit-mode flag for the price button. When it is false, a tap enters edit mode; when it is
     * true, a tap uploads the new prices. showView and toUpdateInfo set it back to false.
     */
    private boolean isChanage;

    private LinearLayout lay_chanage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    /**
     * Stores the order under the "info" key, which is the same key init reads back with
     * getSerializable.
     */
    public static Intent getLaunchIntent(Context context, SalesStatisticData orderInfo) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", orderInfo);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected void init() {
        // The handler is created before any button can start a worker thread, so the threads
        // always have a target to post to.
        mHandler = new OrderDetailHandler(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oldData = (SalesStatisticData) bundle.getSerializable("info");
        }
        // initView has to run before showView, because showView writes to the views and the
        // adapter that initView looks up and creates.
        initView();
        showView();
    }

    private void initView() {
        button_text = (TextView) findViewById(R.id.button_text);
        lay_chanage = (LinearLayout) findViewById(R.id.lay_chanage);

        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        TextView btn_printf = (TextView) findViewById(R.id.btn_printf);
        tv_worker = (TextView) findViewById(R.id.tv_worker);
        autofit_money = (TextView) findViewById(R.id.autofit_money);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_dist_money = (TextView) findViewById(R.id.tv_dist_money);
        text_pay_type = (TextView) findViewById(R.id.text_pay_type);
        iamge_pay_type = (ImageView) findViewById(R.id.iamge_pay_type);
        image_no_pay = (ImageView) findViewById(R.id.image_no_pay);
        ListView listView = (ListView) findViewById(R.id.listview);
        mAdapter = new PerTodayAloneAdapter(list, getContext());
        // Called by the adapter when a row's money changes while editing. It rebuilds the shown
        // total from every row's newMoney. For example, rows with 12.5 and 3.25 give 15.75, which
        // is shown as "15.75".
        mAdapter.setOrderMoneyListener(new PerTodayAloneAdapter.IOrderMoneyListener() {
            @Override
            public void onUpdate() {
                double orderMoney = 0.0;
                for (StatisticBean bean : list) {
                    orderMoney = DoubleOperation.add(orderMoney, bean.getNewMoney());
                }
                autofit_money.setText(ScaleUtil.getTwoValidDecimal(orderMoney, "###,###.##"));
            }
        });
        listView.setAdapter(mAdapter);
        lay_chanage.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_printf.setOnClickListener(this);

        // If the preference is missing, the default is true, so the price-edit button stays
        // visible.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (isBossLogin) {
            lay_chanage.setVisibility(View.VISIBLE);
        } else {
            lay_chanage.setVisibility(View.GONE);
        }
    }

    private void showView() {
        if (oldData != null) {
            if (oldData.getBeans() != null && oldData.getBeans().size() > 0) {
                list.addAll(oldData.getBeans());
            }
            // A positive close money means a paid order and picks a payment label from payType.
            // Zero or a negative value shows the refund label and icon instead.
            if (oldData.getCloseMoney() > 0) {
                int payType = oldData.getPayType();
                switch (payType) {
                    case 0:
                    // default shares the cash branch, so any code other than 1 or 2 (for example
                    // 7) shows cash.
                    default:
                        text_pay_type.setText("现金支付");
                        iamge_pay_type.setBackgroundResource(R.mipmap.icon_pay_xj);
                        break;
                    case 1:
                        text_pay_type.setText("微信支付");
                        iamge_pay_type.setBackgroundResource(R.mipmap.icon_pay_wx);
                        break;
                    case 2:
                        text_pay_type.setText("支付宝支付");
                        iamge_pay_type.setBackgroundResource(R.mipmap.icon_pay_zfb);
                        break;
                }
            } else {
                text_pay_type.setText("退款订单");
                iamge_pay_type.setBackgroundResource(R.mipmap.icon_pay_back);
            }

            // Stored amounts are divided by 100 with two decimals. For example, 1234 becomes 12.34
            // and is shown as "¥12.34".
            tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(oldData.getMoney(), 100, 2), "#.##"));
            tv_dist_money.setText("¥" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(oldData.getDiscountMoney(), 100, 2), "#.##"));
            // The grouped pattern adds thousands separators. For example, 123456 becomes 1234.56
            // and is shown as "1,234.56".
            autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(oldData.getCloseMoney(), 100, 2), "###,###.##"));
            boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
            if (isBossLogin) {
                tv_worker.setVisibility(View.VISIBLE);
                int employeeId = oldData.getEmployeeId();
                // Employee id 0, or an id with no stored name, falls back to the owner label.
                if (employeeId != 0) {
                    String employeeName = SPHelper.getEmployeeName(getContext(), employeeId);
                    if (ScaleUtil.isStringEmpty(employeeName)) {
                        tv_worker.setText("店主");
                    } else {
                        tv_worker.setText(employeeName);
                    }
                } else {
                    tv_worker.setText("店主");
                }
                lay_chanage.setVisibility(View.VISIBLE);
                // The edit button is kept only for orders with positive close money, so refund
                // orders cannot be repriced.
                if (oldData.getCloseMoney() > 0) {
                    lay_chanage.setVisibility(View.VISIBLE);
                } else {
                    lay_chanage.setVisibility(View.GONE);
                }
            } else {
                // A non-boss user sees the nickname of the logged-in employee from preferences,
                // not the employee stored on the order, and never gets the edit button.
                EmployeeInfo info = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
                if (info != null) {
                    tv_worker.setText(info.getNickname());
                }
                lay_chanage.setVisibility(View.GONE);
            }
            // The marker image is shown only when the order has a guest and status 3. Both
            // conditions must hold.
            if (oldData.getGuestId() != 0 && oldData.getStatus() == 3) {
                image_no_pay.setVisibility(View.VISIBLE);
            } else {
                image_no_pay.setVisibility(View.GONE);
            }
            isChanage = false;
            button_text.setText("修改商品单价");
        }
        // Each row's newMoney is seeded as money/100 (for example, 1400 becomes 14.0). This is the
        // value the adapter's listener sums, so the recalculated total starts equal to the stored
        // one.
        mAdapter.notifyDataSetChanged();
        for (StatisticBean bean : list) {
            bean.setNewMoney(DoubleOperation.div(bean.getMoney(), 100, 2));
        }
    }

    /**
     * Returns true as soon as any row holds a non-empty new price string. An empty list returns
     * false.
     */
    private boolean isNeedChanage() {
        for (StatisticBean bean : list) {
            if (!ScaleUtil.isStringEmpty(bean.getNewPrice())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_printf:
                // Each printer precondition shows its own toast and returns before showLoading, so
                // no loading indicator is left on screen for these early exits.
                boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false);
                if (!isHaveBtPrintf) {
                    ToastUtils.showTextToast("您还没有绑定蓝牙打印机");
                    return;
                }
                if (!DevicesServiceUtil.isPrintfOnline) {
                    ToastUtils.showTextToast("蓝牙打印机未连接");
                    return;
                }
                boolean isStopBtPrintf = (boolean) SPHelper.get(getContext(), "isStopBtPrintf", false);
                if (isStopBtPrintf) {
                    ToastUtils.showTextToast("蓝牙打印机未启用");
                    return;
                }
                showLoading();
                doPrintfOrder();
                break;
            case R.id.lay_chanage:
                // The first tap switches the adapter into edit mode and relabels the button as the
                // confirm label. The second tap uploads only if at least one new price was typed;
                // otherwise it asks for a price and stays in edit mode.
                if (!isChanage) {
                    isChanage = true;
                    button_text.setText("确定");
                    mAdapter.setEdit(true);
                } else {
                    if (!isNeedChanage()) {
                        ToastUtils.showTextToast("请输入新的单价");
                        return;
                    }
                    showLoading();
                    doChanageOrderPrice();
                }
                break;
        }
    }

    private void doPrintfOrder() {
        // Network I/O and printing run off the main thread. The thread reads the printer
        // preferences and online flag again and returns without printing if one of its checks
        // fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false);
                if (!isHaveBtPrintf) {
                    return;
                }
                boolean isStopBtPrintf = (boolean) SPHelper.get(getContext(), "isStopBtPrintf", true);
                if (isStopBtPrintf) {
                    return;
                }
                if (!DevicesServiceUtil.isPrintfOnline) {
                    return;
                }
                OrmliteOrder ormliteOrder = new OrmliteOrder();
                // Customer contact fields are filled only when the guest lookup succeeds with
                // codeId 1. Any exception or other reply is printed to the log, and printing goes
                // on with those fields unset.
                try {
                    String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    String url = ScaleOkHttpUtils.getDaltaliaGuestById(getContext(), loginToken, oldData.getGuestId());
                    Response response = OkHttpUtils.get().url(url).build().execute();
                    if (response != null && response.isSuccessful()) {
                        String json = response.body().string();
                        if (!ScaleUtil.isStringEmpty(json)) {
                            JSONObject jsonObject = new JSONObject(json);
                            int codeId = jsonObject.getInt("codeId");
                            if (codeId == 1) {
                                JSONObject dataObject = jsonObject.getJSONObject("dataObject");
                                ormliteOrder.setCustomPhone(dataObject.getString("phoneNumber"));
                                ormliteOrder.setCustomName(dataObject.getString("name"));
                                ormliteOrder.setCustomAddress(dataObject.getString("address"));
                                if (dataObject.has("comment")) {
                                    ormliteOrder.setCustomComment(dataObject.getString("comment"));
                                }
                            }
                        }
                    } else if (response != null) {
                        // On a non-successful reply the body is closed without being read. On
                        // success, string() consumes the body.
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The loading indicator is hidden once the guest lookup ends, before the printer
                // call below runs.
                mHandler.sendEmptyMessage(MSG_GET_GUEST_INFO);

                ormliteOrder.setEmployeeId(oldData.getEmployeeId());
                ormliteOrder.setGuestId(oldData.getGuestId());

                ormliteOrder.setOrderClosingPrices(oldData.getCloseMoney());
                ormliteOrder.setOrderDiscount(oldData.getDiscount());
                ormliteOrder.setOrderDiscountMoney(oldData.getDiscountMoney());
                ormliteOrder.setOrderGoodsName(oldData.getName());
                ormliteOrder.setOrderGoodsSum(oldData.getSize());
                ormliteOrder.setOrderKey(oldData.getOrderNo());
                ormliteOrder.setOrderTimestamp(oldData.getTime());
                ormliteOrder.setOrderTotalPrices(oldData.getMoney());
                ormliteOrder.setPayType(oldData.getPayType());
                ormliteOrder.setGuestId(oldData.getGuestId());
                // Orders with status 3 are printed with money type 1. Every other status leaves
                // the money type at the OrmliteOrder default.
                if (oldData.getStatus() == 3) {
                    ormliteOrder.setMoneyType(1);
                }
                List<OrmliteOrderDetail> ormliteOrderDetails = new ArrayList<>();
                if (oldData.getBeans() != null) {
                    // Each item row is copied field by field into a print detail. The scaled
                    // integer values are passed as they are, without the /100 display conversion.
                    for (StatisticBean item : oldData.getBeans()) {
                        OrmliteOrderDetail orderDetail = new OrmliteOrderDetail();
                        orderDetail.setGoodImg(item.getImgurl());
                        orderDetail.setGoodName(item.getName());
                        orderDetail.setGoodNumber(item.getGoodid());
                        orderDetail.setOrderClosePrices(item.getClosePrice());
                        orderDetail.setOrderGoodCount(item.getNumber());
                        orderDetail.setOrderGoodPrices(item.getPrice());
                        orderDetail.setOrderGoodUnit(item.getNuit());
                        orderDetail.setOrderGoodWeight(item.getWeight());
                        orderDetail.setOrderMoney(item.getMoney());
                        ormliteOrderDetails.add(orderDetail);
                    }
                }
                PrintUtil.getInstance().newPrintOrderData(1, ormliteOrder, ormliteOrderDetails);
            }
        }).start();
    }

    private void doOnlineOrderRefund() {
        String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
        String url = ScaleOkHttpUtils.getOnlineRefund(getContext(), loginToken, oldData.getOrderNo(), oldData.getCloseMoney());
        StringCallback callback = new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                hideLoading();
                String text = "无法连接到服务器(^_^)请检测网络重试";
                ToastUtils.showTextToast(text);
            }

            @Override
            public void onResponse(String s, int i) {
                hideLoading();
                if (!ScaleUtil.isStringEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int codeId = jsonObject.getInt("codeId");
                        if (codeId == 1) {
                            ToastUtils.showTextToast("退款成功");
                        } else {
                            String message = jsonObject.getString("message");
                            ToastUtils.showTextToast(message);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String text = "服务器异常，请稍后重试";
                ToastUtils.showTextToast(text);
            }
        };
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /**
     * Builds the update request body by hand in the form {"token":..., "orderDetails":[{...},...],
     * "orderDiscountPrice":..., "orderFee":..., "orderNo":...}, then passes the text to
     * getSignNoUrlDecode and returns what that call produces. Only the image URL, name, order
     * number and token are quoted as strings; the rest are written as bare values.
     */
    private String packageOrderJsonParams(final String token) {
        StringBuilder sBuild = new StringBuilder();
        sBuild.append("{");
        sBuild.append("\"token\":\"").append(token).append("\"");
        sBuild.append(",\"orderDetails\":");
        sBuild.append("[");
        for (int i = 0; i < list.size(); i++) {
            StatisticBean orderBean = list.get(i);
            sBuild.append("{");
            sBuild.append("\"closePrices\":").append(orderBean.getClosePrice());
            sBuild.append(",\"count\":").append(orderBean.getNumber());
            sBuild.append(",\"goodsId\":").append(orderBean.getGoodid());
            sBuild.append(",\"goodsImg\":\"").append(jsonText(orderBean.getImgurl())).append("\"");
            sBuild.append(",\"goodsName\":\"").append(jsonText(orderBean.getName())).append("\"");
            sBuild.append(",\"money\":").append(orderBean.getMoney());
            sBuild.append(",\"oldPrices\":").append(orderBean.getOldPrice());
            sBuild.append(",\"prices\":").append(orderBean.getPrice());
            sBuild.append(",\"unit\":").append(orderBean.getNuit());
            sBuild.append(",\"weight\":").append(orderBean.getWeight());
            sBuild.append("}");
            // A comma is placed between array elements but not after the last one. An empty list
            // produces "[]".
            if (i != list.size() - 1) {
                sBuild.append(",");
            }
        }
        sBuild.append("]");
        // These totals are read after updateGood has rewritten them, so the request carries the
        // recalculated order amounts.
        sBuild.append(",\"orderDiscountPrice\":").append(oldData.getCloseMoney());
        sBuild.append(",\"orderFee\":").append(oldData.getMoney());
        sBuild.append(",\"orderNo\":\"").append(oldData.getOrderNo()).append("\"");
        sBuild.append("}");

        String json = ScaleOkHttpUtils.getSignNoUrlDecode(getContext(), sBuild.toString());
        return json;
    }

    private String jsonText(Object value) {
        // Backslashes are escaped before quotes, so the backslash added for each quote is not
        // doubled. For example, a"b\c becomes a\"b\\c.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void doChanageOrderPrice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                // Without a stored login token, the fail message is posted at once and nothing is
                // changed or sent.
                if (token == null) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_INFO_FAIL);
                    return;
                }
                // The local rows and order totals are updated before the request is built, because
                // packageOrderJsonParams reads those updated values.
                updateGood();
                try {
                    String url = ScaleOkHttpConstants.SERVER_IP + "orderService/updateProfit";
                    String json = packageOrderJsonParams(token);
                    Response response = OkHttpUtils.post().url(url).addParams("json", json).build().execute();
                    if (response != null && response.isSuccessful()) {
                        String result = response.body().string();
                        if (!ScaleUtil.isStringEmpty(result)) {
                            JSONObject obj = new JSONObject(result);
                            int codeId = obj.getInt("codeId");
                            // Only codeId 1 counts as success. Any other code, an empty body, a
                            // failed reply or an exception falls through to the fail message
                            // below.
                            if (codeId == 1) {
                                mHandler.sendEmptyMessage(MSG_UPDATE_INFO);
                                return;
                            }
                        }
                    } else if (response != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_INFO_FAIL);
            }

            // Applies each typed new price to its row and then recomputes the order totals on
            // oldData. This runs on the worker thread.
            private void updateGood() {
                for (StatisticBean bean : list) {
                    if (!ScaleUtil.isStringEmpty(bean.getNewPrice())) {
                        //修改为新商品单价
                        double newPrice = Double.parseDouble(bean.getNewPrice());
                        // The typed price is scaled by 100 and truncated by the int cast. For
                        // example, "3.5" becomes 350.
                        bean.setClosePrice((int) DoubleOperation.mul(newPrice, 100));
                        // Unit code 5 multiplies the price by the count and scales by 100, so 3.5
                        // × 4 gives 1400. Any other unit multiplies by the weight and divides by
                        // 10 with zero decimals, so 3.5 × 2000 gives 700.
                        if (bean.getNuit() == 5) {
                            //数量
                            bean.setMoney((int) DoubleOperation.mul(DoubleOperation.mul(newPrice, bean.getNumber()), 100));
                        } else {
                            //重量
                            bean.setMoney((int) DoubleOperation.div(DoubleOperation.mul(newPrice, bean.getWeight()), 10, 0));
                        }
                    }
                }
                // The new close money is the sum of every row's money, including rows whose price
                // was not changed. For example, 1400 + 700 gives 2100.
                int closeMoney = 0;
                for (StatisticBean bean : list) {
                    closeMoney += bean.getMoney();
                }
                long newCloseMoney = closeMoney;
                oldData.setCloseMoney(newCloseMoney);
                // The order total is the close money plus the unchanged discount money. For
                // example, 2100 + 100 gives 2200.
                oldData.setMoney(newCloseMoney + oldData.getDiscountMoney());
            }
        }).start();
    }

    /**
     * Runs on success. It leaves edit mode and restores the button label, but it does not reload
     * the views.
     */
    private void toUpdateInfo() {
        hideLoading();
        isChanage = false;
        button_text.setText("修改商品单价");
        mAdapter.setEdit(false);
    }

    /**
     * Runs on failure. It only hides the loading indicator, so edit mode and the typed prices stay
     * in place for another try.
     */
    private void toUpdateInfoFail() {
        hideLoading();
    }

    private void toGetGuestInfo() {
        hideLoading();
    }

    /**
     * Delivers worker-thread results to the activity on the handler's thread. The activity is
     * reached through getSolid.
     */
    static class OrderDetailHandler extends BaseHandler<OrderDetailActivity> {

        private OrderDetailHandler(OrderDetailActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderDetailActivity context = getSolid();
            // When getSolid yields no activity, the message is dropped.
            if (context == null) return;
            switch (msg.what) {
                case MSG_GET_GUEST_INFO:
                    context.toGetGuestInfo();
                    break;
                case MSG_UPDATE_INFO:
                    context.toUpdateInfo();
                    break;
                case MSG_UPDATE_INFO_FAIL:
                    context.toUpdateInfoFail();
                    break;
            }
        }
    }
}
