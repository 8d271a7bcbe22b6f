/*
 * Shows one employee's sales for a time range: a summary of total amount, order count and unpaid
 * amount, above an order list that loads page by page through pull-to-refresh and
 * scroll-to-load-more. Each getData call starts a worker thread that requests the summary and then
 * one page of orders. It turns the order JSON into SalesStatisticData items with StatisticBean
 * line items and posts the result to DayDetailHandler, which calls toGetDetailSucceed or
 * toGetDetailFail. The fields dataIndex, totalPage and the summary numbers are shared between the
 * worker thread and those callbacks. A result that arrives while the screen is paused is dropped
 * and requested again in onResume.
 */
package com.android.bt.scale.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.StatisticBean;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.LoadFinishCallBack;
import com.android.bt.scale.widget.adapter.PerTodayDetailAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeDetailActivity extends BaseActivity implements PerTodayDetailAdapter.OnItemClickListener {

    public static final String TAG = "EmployeeDetailActivity";
    /**
     * The success message carries the requested page number in arg1 and the parsed order list in
     * obj, and the failure message carries nothing.
     */
    private static final int MSG_GET_DETAIL_SUCCEED = 4101;
    private static final int MSG_GET_DETAIL_FAIL = 0x1006;
    private DayDetailHandler mHandler;
    /**
     * The 1-based number of the next page to request. loadFirst resets it to 1 and each displayed
     * success increments it, and the handler also uses it to reject results for any other page.
     */
    private int dataIndex = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private List<SalesStatisticData> list = new ArrayList<>();
    private PerTodayDetailAdapter mAdapter;
    private LoadFinishCallBack mLoadFinisCallBack;
    private TextView tv_times, tv_no_check;
    private TextView autofit_money;
    /**
     * True from onPause until the next onResume, and while it is set both result callbacks skip
     * all view updates.
     */
    private boolean isclose;
    // A result dropped while paused is asked for again on resume.
    private boolean reloadOnResume;
    private AnimationDrawable animationDrawable;
    private LinearLayout lay_waiting, lay_have;
    /**
     * Holds pageTotal from the latest orders response and is written on the worker thread.
     * loadFirst resets it to 0, so no next page is requested before page 1 has answered.
     */
    private int totalPage;
    /**
     * The page size sent with every orders request.
     */
    private final static int GET_ORDERS_LEN = 20;
    private int timetype, employeeId;
    /**
     * Summary figures that the worker thread writes and toGetDetailSucceed reads to fill the
     * header. The amounts are integers that are later passed through DoubleOperation.div with 100
     * and 2 before formatting.
     */
    private long startTime, endTime, offline, openAccount;
    private int offlineCount;
    private String employeeName;

    /**
     * The extra keys must match the ones read in init. timetype 4 makes getData ignore the time
     * range and the employee id.
     */
    public static Intent getLaunchIntent(Context from, int empoyeeId, String employeeName, int timetype, long startTime, long endTime) {
        Intent intent = new Intent(from, EmployeeDetailActivity.class);
        intent.putExtra("employeeId", empoyeeId);
        intent.putExtra("name", employeeName);
        intent.putExtra("timetype", timetype);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_employee_detail;
    }

    @Override
    protected void init() {
        mHandler = new DayDetailHandler(this);
        // Any missing extra reads as -1, or null for the name, which leaves tv_worker with its
        // layout text.
        timetype = getIntent().getIntExtra("timetype", -1);
        employeeId = getIntent().getIntExtra("employeeId", -1);
        startTime = getIntent().getLongExtra("startTime", -1);
        endTime = getIntent().getLongExtra("endTime", -1);
        employeeName = getIntent().getStringExtra("name");
        initView();
    }

    @Override
    protected void doDestroy() {
        // Both requests in getData are tagged with TAG, so this cancels any that are still in
        // flight. A message posted later is ignored once getSolid yields null.
        OkHttpUtils.getInstance().cancelTag(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        isclose = false;
        // The page that was dropped did not advance dataIndex, so this fetches the same page
        // again.
        if (reloadOnResume) {
            reloadOnResume = false;
            getData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isclose = true;
    }

    private void initView() {
        TextView tv_worker = findViewById(R.id.tv_worker);
        autofit_money = findViewById(R.id.autofit_money);
        lay_have = findViewById(R.id.lay_have);
        lay_waiting = findViewById(R.id.lay_waiting);
        tv_times = findViewById(R.id.tv_times);
        tv_no_check = findViewById(R.id.tv_no_check);
        ImageView animationIV = findViewById(R.id.animationIV);
        animationIV.setImageResource(R.drawable.anim_list);
        // The cast needs the resource set on the line above to be an animation drawable.
        animationDrawable = (AnimationDrawable) animationIV.getDrawable();
        //刷新数据
        AutoLoadRecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The recycler view also serves as the load-finish callback, and each result calls
        // loadFinish(false) so that another load-more can start.
        mLoadFinisCallBack = mRecyclerView;
        mRecyclerView.setLoadMoreListener(new AutoLoadRecyclerView.onLoadMoreListener() {

            @Override
            public void loadMore() {
                //加载下一页
                loadNextPage();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirst();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is given this same list instance, so later changes to it appear after
        // notifyDataSetChanged.
        mAdapter = new PerTodayDetailAdapter(list, this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        // The waiting animation stays visible until the first result, success or failure, arrives.
        lay_waiting.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.start();
        loadFirst();
        if (employeeName != null) {
            tv_worker.setText(employeeName);
        }
        LinearLayout btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    public void onItemClickListener(int pos) {
        // pos indexes the list shared with the adapter, so the opened order is the one displayed
        // in that row.
        startActivity(OrderDetailActivity.getLaunchIntent(this, list.get(pos)));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onItemLongClickListener(int position, View v, int pos) {
    }

    /**
     * 加载第一页
     */
    private void loadFirst() {
        // Because the page counter goes back to 1, toGetDetailSucceed clears the list when this
        // page arrives, and the refresh replaces the old content.
        dataIndex = 1;
        totalPage = 0;
        getData();
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // For example, with totalPage 3, once pages 1 to 3 have been shown dataIndex is 4 and
        // scrolling to the end sends no more requests.
        if (dataIndex <= totalPage) {
            getData();
        }
    }

    static class DayDetailHandler extends BaseHandler<EmployeeDetailActivity> {
        private DayDetailHandler(EmployeeDetailActivity fragment) {
            super(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            EmployeeDetailActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DETAIL_FAIL:
                    activity.toGetDetailFail();
                    break;
                case MSG_GET_DETAIL_SUCCEED:
                    // This check drops stale or duplicate pages. If a refresh sets dataIndex to 1
                    // while page 3 is loading, page 3 arrives with arg1 3 and is ignored. If two
                    // load-more calls both request page 2, the first raises dataIndex to 3 and the
                    // second is dropped.
                    if (msg.arg1 == activity.dataIndex) {
                        activity.toGetDetailSucceed((List<SalesStatisticData>) msg.obj);
                    }
                    break;
            }
        }
    }

    private void toGetDetailSucceed(List<SalesStatisticData> tmpList) {
        // Returning early here leaves dataIndex and the list unchanged, so the reload in onResume
        // repeats the same request.
        if (isclose) {
            reloadOnResume = true;
            return;
        }
        // Page 1 replaces the old rows and later pages are appended.
        if (dataIndex == 1) {
            list.clear();
        }
        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();
        if (tmpList != null && tmpList.size() > 0) {
            list.addAll(tmpList);
        }
        mAdapter.notifyDataSetChanged();
        // 更新数据后让进度条消失
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // 完成加载完成回调，也就是恢复为刚开始的状态
        mLoadFinisCallBack.loadFinish(false);
        // Only a displayed success advances the page, so a failure leaves the same page to be
        // retried by the next load-more.
        dataIndex++;
        // The header shows the summary fields as the worker thread last set them. If the summary
        // request failed or returned a codeId other than 1, these are the values from an earlier
        // call.
        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline, 100, 2), "###,###.##"));
        tv_times.setText(offlineCount + "笔");
        tv_no_check.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount, 100, 2), "#.##") + "元");
    }


    private void toGetDetailFail() {
        // A failure while paused also asks for a reload on resume instead of showing the toast.
        if (isclose) {
            reloadOnResume = true;
            return;
        }
        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();
        // 让进度条消失
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // 完成加载完成回调，也就是恢复为刚开始的状态
        mLoadFinisCallBack.loadFinish(false);
    }


    private void getData() {
        // Captured before the thread starts, so the page number sent back in arg1 is the one
        // requested even if dataIndex changes meanwhile.
        final int pageIndex = dataIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = (String) SPHelper.get(getContext(), "loginToken", null);
                    //获取营收总数和平均消费
                    String url = (timetype == 4) ? ScaleOkHttpUtils.getSalesStatisticsSum(EmployeeDetailActivity.this, token) : ScaleOkHttpUtils.getSalesStatisticsSum(EmployeeDetailActivity.this, token, startTime, endTime, employeeId);
                    Response response = OkHttpUtils.get().tag(TAG).url(url).build().execute();
                    if (response != null && response.isSuccessful()) {
                        String info = response.body().string();
                        if (ScaleUtil.isStringEmpty(info)) {
                            //获取营收错误。
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        JSONObject object = new JSONObject(info);
                        int state = object.getInt("codeId");
                        // The figures are reset only on codeId 1. On any other code, or on an
                        // unsuccessful response, the old values remain and the method still goes
                        // on to load the orders.
                        if (state == 1) {
                            offline = 0;
                            offlineCount = 0;
                            openAccount = 0;
                            JSONObject object1 = object.getJSONObject("dataObject");
                            if (object1.has("offline")) {
                                offline = object1.getLong("offline");
                            }
                            if (object1.has("offlineCount")) {
                                offlineCount = object1.getInt("offlineCount");
                            }
                            if (object1.has("unPayCount")){
                                offlineCount += object1.getInt("unPayCount");
                            }
                            // The unpaid amount is kept on its own for tv_no_check and also added
                            // into the total. For example, offline 5000 with unPay 1200 gives a
                            // total of 6200 and an open amount of 1200.
                            if (object1.has("unPay")) {
                                //未结账订单金额
                                openAccount = object1.getInt("unPay");
                                offline += openAccount;
                            }
                        }
                    } else if (response != null) {
                        // An unsuccessful summary response is closed here and the orders request
                        // still follows.
                        response.close();
                    }
                   //获取营收记录表
                    String Surl = (timetype == 4) ? ScaleOkHttpUtils.getOrdersByPage(EmployeeDetailActivity.this, token, pageIndex, GET_ORDERS_LEN) : ScaleOkHttpUtils.getOrdersByPage(EmployeeDetailActivity.this, token, pageIndex, startTime, endTime, GET_ORDERS_LEN, employeeId);
                    OrmliteGoodDao daoName = new OrmliteGoodDao();
                    List<SalesStatisticData> tmpList = new ArrayList<>();
                    response = OkHttpUtils.get().tag(TAG).url(Surl).build().execute();
                    if (response != null && response.isSuccessful()) {
                        String info = response.body().string();
                        if (ScaleUtil.isStringEmpty(info)) {
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        JSONObject json = new JSONObject(info);
                        int state = json.getInt("codeId");
                        if (state != 1) {
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        JSONObject jsonarray = json.getJSONObject("dataObject");
                        // Written before the page's rows are parsed, so it is updated even if a
                        // later parse error turns the whole page into a failure.
                        totalPage = jsonarray.getInt("pageTotal");
                        JSONArray jsonarr = jsonarray.getJSONArray("data");
                        if (jsonarr.length() > 0) {
                            for (int i = 0; i < jsonarr.length(); i++) {
                                JSONObject object1 = jsonarr.getJSONObject(i);
                                boolean is20 = false;
                                StringBuilder sb = null;
                                // For orders whose orderNo is exactly 20 characters, goods names
                                // may be hex-encoded GBK bytes, and the order name is rebuilt from
                                // the goods names.
                                if (object1.getString("orderNo").length() == 20) {
                                    is20 = true;
                                    sb = new StringBuilder();
                                }
                                SalesStatisticData loginBean = new SalesStatisticData();
                                if (object1.has("discount")) {
                                    loginBean.setDiscount(object1.getInt("discount"));
                                }
                                loginBean.setMoney(Long.parseLong(object1.getString("orderFee")));
                                loginBean.setCloseMoney(object1.getLong("orderDiscountPrice"));
                                loginBean.setName(ScaleUtil.formatOrderName(object1.getString("orderName")));
                                loginBean.setOrderNo(object1.getString("orderNo"));
                                if (object1.has("orderStatus")) {
                                    loginBean.setStatus(object1.getInt("orderStatus"));
                                }
                                if (object1.has("preferentialPrice")) {
                                    loginBean.setDiscountMoney(object1.getLong("preferentialPrice"));
                                }
                                long time;
                                // A row whose updateTime is not a number is skipped on its own.
                                // Other missing keys or bad numbers in a row throw to the outer
                                // catch and fail the whole page.
                                try {
                                    time = Long.parseLong(object1.getString("updateTime"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                loginBean.setTime(time);
                                loginBean.setPayType(Integer.parseInt(object1.getString("fromPlatform")));
                                if (object1.has("employeeId")) {
                                    loginBean.setEmployeeId(object1.getInt("employeeId"));
                                }
                                if (object1.has("guestId")) {
                                    loginBean.setGuestId(object1.getInt("guestId"));
                                }
                                String orderDetail = object1.getString("orderDetails");
                                // orderDetails is a string that holds a JSON array, so it is
                                // parsed again. An empty array leaves the order without line
                                // items, size or changed-price flag.
                                JSONArray array = new JSONArray(orderDetail);

                                if (array.length() > 0) {
                                    List<StatisticBean> detailList = new ArrayList<>();
                                    boolean changePrices = false;
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject json1 = array.getJSONObject(j);
                                        StatisticBean detailBean = new StatisticBean();
                                        detailBean.setClosePrice(json1.getInt("closePrices"));
                                        if (json1.has("oldPrices")) {
                                            detailBean.setOldPrice(json1.getInt("oldPrices"));
                                        }
                                        detailBean.setNumber(json1.getInt("count"));
                                        if (json1.has("goodsId")) {
                                            detailBean.setGoodid(json1.getInt("goodsId"));
                                        }
                                        if (is20) {
                                            String name;
                                            // When ScaleUtil.isStringAllNumber accepts the name,
                                            // it is converted with hexStringToBytes and decoded as
                                            // GBK. Otherwise the raw text is used.
                                            if (ScaleUtil.isStringAllNumber(json1.getString("goodsName"))) {
                                                name = new String(ScaleUtil.hexStringToBytes(json1.getString("goodsName")), "GBK");
                                            } else {
                                                name = json1.getString("goodsName");
                                            }
                                            detailBean.setName(name);
                                            sb.append(name + " ");
                                        } else {
                                            detailBean.setName(json1.getString("goodsName"));
                                        }
                                        detailBean.setMoney(json1.getLong("money"));
                                        detailBean.setPrice(json1.getInt("prices"));
                                        detailBean.setNuit(json1.getInt("unit"));
                                        detailBean.setWeight(json1.getInt("weight"));
                                        // The image lookup repeats the same name decoding so that
                                        // the local goods table is searched by the displayed name.
                                        if (json1.has("goodsName")) {
                                            String name;
                                            if (is20) {
                                                if (ScaleUtil.isStringAllNumber(json1.getString("goodsName"))) {
                                                    name = new String(ScaleUtil.hexStringToBytes(json1.getString("goodsName")), "GBK");
                                                } else {
                                                    name = json1.getString("goodsName");
                                                }
                                            } else {
                                                name = json1.getString("goodsName");
                                            }
                                            String imgurl = daoName.queryGoodImgOnName(name);
                                            // When the goods table has no image for this name, a
                                            // built-in image is used if findDefGoodIndex finds
                                            // one. For example, index 3 gives def_3.png, and a
                                            // negative index leaves imgurl null.
                                            if (imgurl == null) {
                                                int index = ScaleUtil.findDefGoodIndex(name);
                                                if (index >= 0) {
                                                    imgurl = "def_" + index + ".png";
                                                }
                                            }
                                            detailBean.setImgurl(imgurl);
                                        }
                                        //判断单内包含改价商品
                                        if (!changePrices && detailBean.getOldPrice() > 0) {
                                            // The order is marked as having a changed price as
                                            // soon as any line item has a positive oldPrice.
                                            changePrices = true;
                                        }
                                        detailList.add(detailBean);
                                    }
                                    //存储单内包含改价商品的标志
                                    loginBean.setChanagePrices(changePrices);
                                    // The size and beans are set only when the order has line
                                    // items.
                                    loginBean.setSize(detailList.size());
                                    loginBean.setBeans(detailList);
                                }

                                // For 20-character orders, the goods names collected in sb, each
                                // followed by a space and then trimmed, replace the orderName set
                                // earlier. For example, items "A" and "B" give "A B" before
                                // formatOrderName.
                                if (is20) {
                                    String name = sb.toString().trim();
                                    name = ScaleUtil.formatOrderName(name);
                                    loginBean.setName(name);
                                }
                                tmpList.add(loginBean);
                            }
                        }
                        // An empty or fully skipped page is still sent as a success, so it
                        // replaces the list on page 1 or appends nothing to later pages.
                        Message msg = new Message();
                        msg.what = MSG_GET_DETAIL_SUCCEED;
                        msg.obj = tmpList;
                        msg.arg1 = pageIndex;
                        mHandler.sendMessage(msg);
                        return;
                    } else if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is reached after an unsuccessful orders response or after any exception
                // thrown in the try block.
                mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
            }
        }).start();

    }
}
