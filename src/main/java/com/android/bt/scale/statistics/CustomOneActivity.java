/*
 * Shows one customer's orders for a time range as a paged list with pull-to-refresh, plus two
 * amount totals at the top and an edit screen that moves an amount out of the open total. init
 * reads the launch extras, builds the views and starts loading the first page. getData fetches one
 * page on a background thread, parses the JSON orders into SalesStatisticData rows, and posts the
 * result to CustomOneHandler. The handler then runs toGetDetailSucceed or toGetDetailFail on its
 * own thread. Refresh resets dataIndex, totalPage and dateList; each accepted page advances
 * dataIndex; load-more only fires while dataIndex is not greater than totalPage.
 */
package com.android.bt.scale.statistics;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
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
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.LoadFinishCallBack;
import com.android.bt.scale.widget.adapter.PerTodayDetailAdapter;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomOneActivity extends BaseActivity implements PerTodayDetailAdapter.OnItemClickListener {
    /**
     * The two message codes are posted by getData and dispatched in
     * CustomOneHandler.handleMessage.
     */
    private static final int MSG_GET_DETAIL_SUCCEED = 3901;
    private static final int MSG_GET_DETAIL_FAIL = 3902;
    private CustomOneHandler mHandler;
    private static final int GET_ORDERS_LEN = 20;
    /**
     * Backing list shared with mAdapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<SalesStatisticData> list = new ArrayList<>();
    private PerTodayDetailAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadFinishCallBack mLoadFinisCallBack;
    private long startTime, endTime;
    /**
     * Dates already given a header row since the last refresh; getData uses it so only the first
     * order of each day has setShow(true).
     */
    private List<String> dateList = new ArrayList<>();
    /**
     * dataIndex is the next page number to request, starting at 1. totalPage is the page count
     * reported by the server, 0 until a response arrives.
     */
    private int dataIndex = 0,id,totalPage;
    private TextView text_money,text_open_money;

    /**
     * Amounts as received in the extras; the display divides them by 100 to two decimal places.
     */
    private long money,openMoney;
    private TextView btn_edit;
    private String name;
    /**
     * The extra keys written here must match the ones init reads back. id is the customer id sent
     * with every page request.
     */
    public static Intent getLaunchIntent(Context context, long st, long et, int id, String name, long money, long openMoney) {
        Intent intent = new Intent(context, CustomOneActivity.class);
        intent.putExtra("startTime", st);
        intent.putExtra("endTime", et);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        intent.putExtra("money",money);
        intent.putExtra("openMoney",openMoney);
        return intent;
    }

    @Override
    protected void init() {
        // The handler must exist before loadFristData, because the worker thread posts its results
        // to it.
        mHandler = new CustomOneHandler(this);
        id = getIntent().getIntExtra("id",0);
        startTime = getIntent().getLongExtra("startTime", 0);
        endTime = getIntent().getLongExtra("endTime", 0);
        name = getIntent().getStringExtra("name");
        money = getIntent().getLongExtra("money",0);
        openMoney = getIntent().getLongExtra("openMoney",0);
        initView();
        showLoading();
        loadFristData();

    }

    private void initView(){

        LinearLayout back = (LinearLayout) findViewById(R.id.btn_back);
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        // Without a name the title keeps whatever the layout defines.
        if(!ScaleUtil.isStringEmpty(name)){
            textTitle.setText("明细("+name+")");
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        AutoLoadRecyclerView mRecyclerView = (AutoLoadRecyclerView) findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The recycler view doubles as the load-finish callback, and every load result calls
        // loadFinish(false) on it.
        mLoadFinisCallBack = mRecyclerView;
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFristData();
            }
        });

        mRecyclerView.setLoadMoreListener(new AutoLoadRecyclerView.onLoadMoreListener() {
            @Override
            public void loadMore() {
                loadNextPage();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PerTodayDetailAdapter(list, this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        text_money = (TextView) findViewById(R.id.text_money);
        text_open_money = (TextView) findViewById(R.id.text_open_money);

        // For example, money 12345 passes through DoubleOperation.div with 100 and 2 and is
        // formatted with "#.##", which shows 123.45.
        text_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(money,100,2),"#.##"));
        text_open_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openMoney,100,2),"#.##"));

        btn_edit = findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is what onActivityResult checks for before applying the returned
                // sum.
                startActivityForResult(CustomEditActivity.getLaunchIntent(CustomOneActivity.this,startTime,endTime,id,name),2);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // The edit screen is only offered while some open amount remains.
        if(openMoney<=0){
            btn_edit.setVisibility(View.GONE);
        }else {
            btn_edit.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with both request code 2 and result code 2 is applied; any other result
        // leaves the totals unchanged.
        if(requestCode==2&&resultCode==2){
            if(data!=null){
                long sum = data.getLongExtra("sum",0);
                // The returned sum moves from the open total to the other total. For example,
                // money 5000, openMoney 3000 and sum 1000 give 6000 and 2000, and the edit button
                // stays. With a sum of 3000, openMoney drops to 0 and the button is hidden.
                money+=sum;
                openMoney-=sum;
                text_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(money,100,2),"#.##"));
                text_open_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openMoney,100,2),"#.##"));
                if(openMoney<=0){
                    btn_edit.setVisibility(View.GONE);
                }else {
                    btn_edit.setVisibility(View.VISIBLE);
                }
                // The list is reloaded from page 1 only when something was actually moved.
                if(sum>0){
                    showLoading();
                    loadFristData();
                }
            }
        }
    }

    @Override
    public void onItemClickListener(int position) {
        // position indexes list directly, so it relies on the adapter showing list in the same
        // order.
        startActivity(OrderDetailActivity.getLaunchIntent(this, list.get(position)));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onItemLongClickListener(int position, View view, int type) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_custom_one;
    }

    @Override
    protected void doDestroy() {
    }


    /**
     * Clearing dateList restarts the per-day header marking. Setting totalPage to 0 blocks
     * load-more until the first response reports the real count.
     */
    private void loadFristData() {
        dateList.clear();
        dataIndex = 1;
        totalPage = 0;
        getData();
    }

    private void loadNextPage() {
        // totalPage is 0 until a response sets it from pageTotal, so a load-more before then does
        // nothing. getData sends the current dataIndex, which each loaded page advances.
        if (dataIndex <= totalPage) {
            getData();
        }
    }

    private void getData() {
        // The page number is captured now, so the result message carries the page that was
        // requested even if dataIndex changes while the request runs.
        final int pageIndex = dataIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    // Page size is GET_ORDERS_LEN (20) and the page number is dataIndex when the load starts.
                    String url = ScaleOkHttpUtils.listSolidiGuestOrder(getContext(), accessToken,startTime,endTime,pageIndex,GET_ORDERS_LEN,id);

                    OrmliteGoodDao ormliteGoodDao = new OrmliteGoodDao();
                    List<SalesStatisticData> tList = new ArrayList<>();

                    Response response = OkHttpUtils
                            .get()
                            .url(url)
                            .build()
                            .execute();
                    // An unsuccessful response is closed here. It then skips the parse block and
                    // falls through to the failure message at the end.
                    if (response != null && !response.isSuccessful()) {
                        response.close();
                    }
                    if (response != null && response.isSuccessful()) {
                        String resultStr = response.body().string();
                        if (!ScaleUtil.isStringEmpty(resultStr)) {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            if (jsonObject.getInt("codeId") == 1) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("dataObject");
                                // totalPage is written from this worker thread and read by
                                // loadNextPage.
                                totalPage = jsonObject1.getInt("pageTotal");
                                JSONArray jsonArray = jsonObject1.getJSONArray("data");
                                // An empty data array posts a failure message instead. That only
                                // stops the loading indicators; list and dataIndex stay as they
                                // were.
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        // 20-digit order numbers carry goods names that may be hex-encoded GBK
                                        boolean isBt = false;
                                        StringBuilder sb = null;
                                        if (object.getString("orderNo").length() == 20) {
                                            sb = new StringBuilder();
                                            isBt = true;
                                        }
                                        SalesStatisticData sData = new SalesStatisticData();
                                        if (object.has("discount")) {
                                            sData.setDiscount(object.getInt("discount"));
                                        }
                                        sData.setMoney(Long.parseLong(object.getString("orderFee")));
                                        sData.setCloseMoney(object.getLong("orderDiscountPrice"));
                                        sData.setName(ScaleUtil.formatOrderName(object.getString("orderName")));
                                        sData.setOrderNo(object.getString("orderNo"));
                                        if (object.has("orderStatus")) {
                                            sData.setStatus(object.getInt("orderStatus"));
                                        }
                                        if (object.has("preferentialPrice")) {
                                            sData.setDiscountMoney(object.getLong("preferentialPrice"));
                                        }
                                        // An order whose updateTime is not a number, or whose date
                                        // cannot be formatted, is skipped entirely through
                                        // continue, so it never reaches tList.
                                        try {
                                            String updateTime = object.getString("updateTime");
                                            long time = Long.parseLong(updateTime);
                                            try {
                                                // updateTime is multiplied by 1000 before
                                                // formatting, so it is read as seconds. The date
                                                // string is also the key for the header check.
                                                String date = TimeUlit.timeMillisToDateStr(time * 1000, "yyyy年MM月dd日");
                                                // dateList persists across pages until refresh, so a
                                                // day that continues onto the next page gets no
                                                // second header.
                                                if (dateList.contains(date)) {
                                                    sData.setShow(false);
                                                } else {
                                                    dateList.add(date);
                                                    sData.setShow(true);
                                                }
                                                sData.setDate(date);
                                                sData.setTime(time);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        sData.setPayType(Integer.parseInt(object.getString("fromPlatform")));
                                        if (object.has("employeeId")) {
                                            sData.setEmployeeId(object.getInt("employeeId"));
                                        }
                                        if (object.has("guestId")) {
                                            sData.setGuestId(object.getInt("guestId"));
                                        }
                                        String orderDetails = object.getString("orderDetails");
                                        JSONArray orderDetailJsonArray = new JSONArray(orderDetails);
                                        if (orderDetailJsonArray.length() > 0) {
                                            List<StatisticBean> bList = new ArrayList<>();
                                            for (int j = 0; j < orderDetailJsonArray.length(); j++) {
                                                JSONObject detailsJsonObject = orderDetailJsonArray.getJSONObject(j);
                                                StatisticBean statisticBean = new StatisticBean();
                                                statisticBean.setClosePrice(detailsJsonObject.getInt("closePrices"));
                                                if (detailsJsonObject.has("oldPrices")) {
                                                    statisticBean.setOldPrice(detailsJsonObject.getInt("oldPrices"));
                                                }
                                                statisticBean.setNumber(detailsJsonObject.getInt("count"));
                                                statisticBean.setGoodid(detailsJsonObject.getInt("goodsId"));
                                                // For 20-character order numbers, every goods name
                                                // is also collected into sb, which later replaces
                                                // the order name.
                                                if (isBt) {
                                                    String name = "";
                                                    // A name made only of digits is turned into bytes
                                                    // with hexStringToBytes and read as GBK; any other
                                                    // name is used as it is.
                                                    if (ScaleUtil.isStringAllNumber(detailsJsonObject.getString("goodsName"))) {
                                                        name = new String(ScaleUtil.hexStringToBytes(detailsJsonObject.getString("goodsName")), "GBK");
                                                    } else {
                                                        name = detailsJsonObject.getString("goodsName");
                                                    }
                                                    statisticBean.setName(name);
                                                    sb.append(name + " ");
                                                } else {
                                                    statisticBean.setName(detailsJsonObject.getString("goodsName"));
                                                }
                                                statisticBean.setMoney(detailsJsonObject.getLong("money"));
                                                statisticBean.setPrice(detailsJsonObject.getInt("prices"));
                                                statisticBean.setNuit(detailsJsonObject.getInt("unit"));
                                                statisticBean.setWeight(detailsJsonObject.getInt("weight"));

                                                // The name is decoded a second time here using the
                                                // same rule, and the result is used only to look up
                                                // the image.
                                                if (detailsJsonObject.has("goodsName")) {
                                                    String goodName;
                                                    if (isBt) {
                                                        if (ScaleUtil.isStringAllNumber(detailsJsonObject.getString("goodsName"))) {
                                                            goodName = new String(ScaleUtil.hexStringToBytes(detailsJsonObject.getString("goodsName")), "GBK");
                                                        } else {
                                                            goodName = detailsJsonObject.getString("goodsName");
                                                        }
                                                    } else {
                                                        goodName = detailsJsonObject.getString("goodsName");
                                                    }
                                                    // The local goods table is searched by name first.
                                                    // If that finds nothing and findDefGoodIndex returns
                                                    // a non-negative index, the URL becomes
                                                    // "def_<index>.png"; otherwise it stays null.
                                                    String goodUrl = ormliteGoodDao.queryGoodImgOnName(goodName);
                                                    if (goodUrl == null) {
                                                        int defIndex = ScaleUtil.findDefGoodIndex(goodName);
                                                        if (defIndex >= 0) {
                                                            goodUrl = "def_" + defIndex + ".png";
                                                        }
                                                    }
                                                    statisticBean.setImgurl(goodUrl);

                                                }
                                                bList.add(statisticBean);
                                            }
                                            // Orders with an empty orderDetails array get no beans
                                            // and no size set.
                                            sData.setSize(bList.size());
                                            sData.setBeans(bList);
                                        }

                                        if (isBt) {
                                            // The goods names are joined with spaces and trimmed,
                                            // then passed through formatOrderName, overriding the
                                            // orderName set earlier.
                                            sData.setName(ScaleUtil.formatOrderName(sb.toString().trim()));
                                        }
                                        tList.add(sData);

                                    }
                                    Message msg = new Message();
                                    msg.obj = tList;
                                    msg.what = MSG_GET_DETAIL_SUCCEED;
                                    // arg1 carries the requested page so that the handler can drop
                                    // a result that no longer matches dataIndex.
                                    msg.arg1 = pageIndex;
                                    mHandler.sendMessage(msg);
                                    return;
                                } else {
                                    mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                                    return;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This line is reached on every path that does not return early, which excludes a
                // successful parse that has already posted MSG_GET_DETAIL_SUCCEED.
                mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);

            }
        }).start();
    }

    /**
     * Page 1 replaces the list and later pages append to it. dataIndex then moves on, so after
     * page 1 it is 2, and loadNextPage requests page 2 only if totalPage is at least 2.
     */
    private void toGetDetailSucceed(List<SalesStatisticData> msg) {
        hideLoading();
        if (dataIndex == 1) {
            list.clear();
        }

        if (msg != null && msg.size() > 0) {
            list.addAll(msg);
        }
        mAdapter.notifyDataSetChanged();
        dataIndex++;
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mLoadFinisCallBack.loadFinish(false);
    }

    /**
     * A failure leaves list and dataIndex untouched, so the next load-more asks for the same page
     * again.
     */
    private void toGetDetailFail() {
        hideLoading();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mLoadFinisCallBack.loadFinish(false);
    }

    /**
     * Carries worker-thread results to the activity and ignores them once getSolid returns no
     * activity.
     */
    static class CustomOneHandler extends BaseHandler<CustomOneActivity> {

        private CustomOneHandler(CustomOneActivity mActivity) {
            super(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomOneActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case MSG_GET_DETAIL_SUCCEED:
                    // Suppose a refresh resets dataIndex to 1 while page 3 is still loading: page
                    // 3's result arrives with arg1 3 and is dropped. Failure messages are not
                    // checked against the page in this way.
                    if (msg.arg1 == activity.dataIndex) {
                        activity.toGetDetailSucceed((List<SalesStatisticData>) msg.obj);
                    }
                    break;
                case MSG_GET_DETAIL_FAIL:
                    activity.toGetDetailFail();
                    break;
            }
        }
    }
}
