/*
 * Shows a sales-statistics detail screen with totals in cents (offline sales, order count,
 * unreconciled amount, profit, unpaid profit) and a newest-first list of per-day or per-month
 * entries that combine offline and online amounts. The owner calls initData to seed the totals and
 * the period. initView then shows them and starts getdata, which runs the network requests on a
 * new thread and writes the totals straight into the fields. Results come back as handler messages
 * to toGetDetailSucceed or toGetDetailFail, which redraw the views. While the fragment is paused,
 * results are dropped and a reload is queued for onResume, and a load that changes the order count
 * from the seeded one notifies the registered listener.
 */
package com.android.bt.scale.statistics;

import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.TotalSunBean;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.MonthDetailAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthDetailFragment extends BaseFragment {
    /**
     * Frame animation taken from animationIV's drawable; it runs while lay_waiting is shown and is
     * stopped by either result handler.
     */
    private AnimationDrawable animationDrawable;
    /**
     * lay_waiting is the loading panel and lay_have the content panel; each shown transition makes
     * one visible and hides the other.
     */
    private LinearLayout lay_have, lay_waiting;
    private TextView autofit_money, tv_interest, tv_interest1, tv_times, tv_no_check;
    public static final String TAG = "MonthDetailFragment";
    private MonthDetailHandler mHandler;
    private MonthDetailAdapter mAdapter;
    //未结款利润
    private long unPayProfit = 0;
    //利润
    private long interestRate = 0;
    //未对账金额，以分为单位
    private long openAccount;
    //线下orderCount
    private int offlineCount;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Rows for the adapter; cleared and refilled in place on each successful load, and the field
     * is never reassigned.
     */
    private ArrayList<TotalSunBean> list = new ArrayList<>();
    /**
     * Offline sales in cents; after a summary fetch it also includes the unreconciled amount, e.g.
     * offline 1000 plus unPay 250 gives 1250, shown as 12.5.
     */
    private long offline;
    private RelativeLayout rel;
    //2：月 3：年 4全部
    private int timetype;
    /**
     * nowTime is in milliseconds and is divided by 1000 for the chart request; startTime and
     * endTime go unchanged into the summary request when timetype is not 4.
     */
    private long nowTime, startTime, endTime;
    private IOrederChanageListener mListener;
    /**
     * True from onPause until the next onResume; both result handlers check it before touching any
     * view.
     */
    private boolean isclose;
    /**
     * Set when a result arrives while paused, so onResume starts a fresh load instead of showing a
     * result that was dropped.
     */
    private boolean reloadOnResume;
    /**
     * Order count as given to initData; it is not updated after loads, so every successful load
     * whose count differs from this seeded value notifies the listener.
     */
    private int offlineCount_old;

    /**
     * Message codes passed from the worker thread to MonthDetailHandler.
     */
    private static final int MSG_GET_DATA_SUCCEED = 4201;
    private static final int MSG_GET_DATA_FAIL = 4202;

    /**
     * Routes worker-thread results to the fragment; when getSolid yields null there is no fragment
     * to update, so the message is ignored.
     */
    static class MonthDetailHandler extends BaseHandler<MonthDetailFragment> {

        private MonthDetailHandler(MonthDetailFragment solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            MonthDetailFragment fragment = getSolid();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA_SUCCEED:
                    // obj is the per-period map on the chart path, or null when only totals apply
                    // (sendEmptyMessage), which toGetDetailSucceed treats as an empty list.
                    fragment.toGetDetailSucceed((HashMap<String, TotalSunBean>) msg.obj);
                    break;
                case MSG_GET_DATA_FAIL:
                    fragment.toGetDetailFail();
                    break;
            }
        }
    }

    /**
     * Applies a finished load: hides the loader, rebuilds the sorted list, stops the
     * pull-to-refresh spinner, and redraws every total from the fields getdata just wrote. If
     * paused, it only queues a reload for onResume.
     */
    private void toGetDetailSucceed(HashMap<String, TotalSunBean> tempMap) {
        if (isclose) {
            reloadOnResume = true;
            return;
        }
        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();
        list.clear();
        if (tempMap != null && tempMap.size() > 0) {
            Collection<TotalSunBean> temp = tempMap.values();
            List<TotalSunBean> list1 = new ArrayList<>(temp);
            // Values of a HashMap come in no fixed order, so they are sorted newest first before
            // being shown.
            onListTimeSort(list1);
            list.addAll(list1);
        }
        mAdapter.notifyDataSetChanged();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Cents to yuan with two decimals and grouping, e.g. 123456 becomes 1234.56 and is shown
        // as 1,234.56.
        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline, 100.0, 2), "###,###.##"));
        tv_times.setText(offlineCount + "笔");
        tv_no_check.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount, 100.0, 2), "#.##") + "元");
        showProfitText();

        // mListener is called without a null check, so a listener must be set before any load that
        // changes the count.
        if (offlineCount != offlineCount_old)
            mListener.onMonthOrederChanage();
    }

    /**
     * On failure the previous list and totals stay on screen; only the loader and refresh spinner
     * are cleared and a toast is shown.
     */
    private void toGetDetailFail() {
        if (isclose) {
            reloadOnResume = true;
            return;
        }
        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void init() {
        // The handler must exist before initView calls getdata, since the worker thread posts to
        // it.
        mHandler = new MonthDetailHandler(this);
    }

    /**
     * Shows the totals seeded by initData at once, then switches to the loading panel and starts a
     * full load.
     */
    @Override
    protected void initView(View view) {
        initView1(view);
        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline, 100.0, 2), "###,###.##"));
        tv_times.setText(offlineCount + "笔");
        tv_no_check.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount, 100.0, 2), "#.##") + "元");
        showProfitText();
        lay_waiting.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.start();
        getdata(true);

        // true is passed as the default, so the boss layout is the fallback; for staff rel is
        // INVISIBLE, which keeps its space in the layout.
        if (!(Boolean) SPHelper.get(getContext(), "isBossLogin", true)) {
            rel.setVisibility(View.INVISIBLE);
        } else {
            rel.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Both amounts are in cents and are formatted as yuan without grouping, e.g. 5050 gives
     * 利润：50.5元.
     */
    private void showProfitText() {
        tv_interest.setText("利润：" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(interestRate, 100.0, 2), "#.##") + "元");
        tv_interest1.setText("未结款利润：" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(unPayProfit, 100.0, 2), "#.##") + "元");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_month_detail;
    }

    /**
     * Cancels in-flight requests tagged TAG; a cancelled call makes execute throw, and getdata's
     * catch turns that into a failure message.
     */
    @Override
    protected void doDestroy() {
        OkHttpUtils.getInstance().cancelTag(TAG);
    }

    /**
     * isclose is cleared before the reload starts, so the reload's results are shown when they
     * arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        isclose = false;
        if (reloadOnResume) {
            reloadOnResume = false;
            getdata(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isclose = true;
    }

    /**
     * Binds views, takes the loading animation from the image's drawable, and sets up the recycler
     * list and pull-to-refresh; pulling down reruns a full load.
     */
    private void initView1(View view) {
        rel = (RelativeLayout) view.findViewById(R.id.rel);
        autofit_money = (TextView) view.findViewById(R.id.autofit_money);
        lay_have = (LinearLayout) view.findViewById(R.id.lay_have);
        lay_waiting = (LinearLayout) view.findViewById(R.id.lay_waiting);
        tv_interest1 = (TextView) view.findViewById(R.id.tv_interest1);
        tv_interest = (TextView) view.findViewById(R.id.tv_interest);
        tv_times = (TextView) view.findViewById(R.id.tv_times);
        tv_no_check = (TextView) view.findViewById(R.id.tv_no_check);
        ImageView animationIV = (ImageView) view.findViewById(R.id.animationIV);
        animationIV.setImageResource(R.drawable.anim_list);
        animationDrawable = (AnimationDrawable) animationIV.getDrawable();

        AutoLoadRecyclerView mRecyclerView = (AutoLoadRecyclerView) view.findViewById(R.id.recycler_view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getdata(true);
            }
        });
        //色盘
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // specify an adapter
        mAdapter = new MonthDetailAdapter(list, getActivity());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Seeds the totals (all in cents except offlineCount) and the period before the view is built;
     * timetype 2 is month, 3 year, 4 all, and it decides which requests getdata makes.
     */
    public void initData(long unPayProfit, long interestRate, long openAccount, int offlineCount, long offline, int timetype, long nowTime, long startTime, long endTime) {
        this.unPayProfit = unPayProfit;
        this.interestRate = interestRate;
        this.openAccount = openAccount;
        this.offlineCount = offlineCount;
        this.offline = offline;
        this.timetype = timetype;
        this.nowTime = nowTime;
        this.startTime = startTime;
        this.endTime = endTime;

        this.offlineCount_old = offlineCount;
    }


    /**
     * Sorts by millis descending, newest first; in year mode millis holds the month number, so
     * month 12 comes before month 3.
     */
    private void onListTimeSort(List<TotalSunBean> tempList) {
        Collections.sort(tempList, new Comparator<TotalSunBean>() {

            @Override
            public int compare(TotalSunBean s1, TotalSunBean s2) {
                if (s1.getMillis() > s2.getMillis()) {
                    return -1;
                } else if (s1.getMillis() == s2.getMillis()) {
                    return 0;
                }
                return 1;
            }
        });
    }

    /**
     * Marks the entry with the largest online plus offline total with flag 1 and the smallest with
     * flag 2, e.g. sums 5, 9 and 3 flag 9 as 1 and 3 as 2. Fewer than two entries, or exactly two
     * with equal sums, get no flags; on ties the first entry in map order is kept.
     */
    private void getMapMaxAndMin(HashMap<String, TotalSunBean> tempMap) {
        //标记最大值，最小值
        if (tempMap.size() >= 2) {
            List<TotalSunBean> list1 = new ArrayList<TotalSunBean>(tempMap.values());
            if (tempMap.size() == 2 && (list1.get(0).getOnline() + list1.get(0).getOffline()) == (list1.get(1).getOnline() + list1.get(1).getOffline())) {
                return;
            }
            TotalSunBean temp1 = list1.get(0);
            for (int i = 1; i < list1.size(); i++) {
                TotalSunBean temp2 = list1.get(i);
                if (temp2.getOffline() + temp2.getOnline() > temp1.getOffline() + temp1.getOnline()) {
                    temp1 = temp2;
                }
            }
            temp1.setFlag(1);
            TotalSunBean temp3 = list1.get(0);
            for (int i = 1; i < list1.size(); i++) {
                TotalSunBean temp4 = list1.get(i);
                if (temp4.getOffline() + temp4.getOnline() < temp3.getOffline() + temp3.getOnline()) {
                    temp3 = temp4;
                }
            }
            temp3.setFlag(2);
        }
    }


    /**
     * Runs both requests on a new thread and reports only through mHandler; the totals fields are
     * written here directly, off the handler's thread. With isClear it first reloads the totals,
     * then, for month or year, the per-period amounts. Any exception, including JSON or number
     * parsing errors and cancelled requests, ends in MSG_GET_DATA_FAIL.
     */
    private void getdata(final boolean isClear) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    //线下总额，线下总订单条数
                    String salesSumUrl = "";
                    // Chart endpoints take the reference time in seconds.
                    long nowSeconds = nowTime / 1000;
                    String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    //老板登录或员工登录
                    boolean isLoginedBoss = (Boolean) SPHelper.get(getContext(), "isBossLogin", true);
                    // A failed or non-success summary reply is not reported; the code goes on to
                    // the chart request with the totals left as they were.
                    if (isClear) {
                        if (isLoginedBoss) {
                            //老板登录
                            if (timetype == 4) {
                                //老板，综合（不带时间参数）
                                salesSumUrl = ScaleOkHttpUtils.getSalesStatisticsSum(getActivity(), loginToken);
                            } else {
                                //老板，按时间（带时间参数,查看某个时间段）
                                salesSumUrl = ScaleOkHttpUtils.getSalesStatisticsSum(getActivity(), loginToken, startTime, endTime);
                            }
                        } else {
                            //员工登录
                            if (timetype == 4) {
                                //员工，综合
                                salesSumUrl = ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getActivity(), loginToken);
                            } else {
                                //员工，按时间（带时间参数,查看某个时间段）
                                salesSumUrl = ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getActivity(), loginToken, startTime, endTime);
                            }
                        }
                        Response execute1 = OkHttpUtils.get().tag(TAG).url(salesSumUrl).build().execute();
                        if (execute1 != null && execute1.isSuccessful()) {
                            // string() reads the whole body and closes it, so only the
                            // unsuccessful branch below needs an explicit close.
                            String jsonString = execute1.body().string();
                            if (ScaleUtil.isStringEmpty(jsonString)) {
                                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                                return;
                            }
                            JSONObject jsonObject1 = new JSONObject(jsonString);
                            //1代表成功
                            int codeId = jsonObject1.getInt("codeId");
                            if (codeId == 1) {
                                JSONObject jsonArray1 = jsonObject1.getJSONObject("dataObject");
                                // These four are reset so missing keys read as zero; unPayProfit
                                // is not reset and keeps its earlier value when its key is absent.
                                offline = 0;
                                offlineCount = 0;
                                openAccount = 0;
                                interestRate = 0;
                                //@param offline  线下
                                //@param unPay    未对账
                                if (jsonArray1.has("offline")) {
                                    offline = jsonArray1.getLong("offline");
                                }
                                if (jsonArray1.has("profit")) {
                                    interestRate = jsonArray1.getInt("profit");
                                }
                                if (jsonArray1.has("unPayProfit")) {
                                    unPayProfit = jsonArray1.getInt("unPayProfit");
                                }
                                if (jsonArray1.has("offlineCount")) {
                                    offlineCount = jsonArray1.getInt("offlineCount");
                                }
                                if (jsonArray1.has("unPayCount")) {
                                    // Unreconciled orders are counted with the offline ones, e.g.
                                    // offlineCount 8 and unPayCount 2 show 10笔.
                                    offlineCount += jsonArray1.getInt("unPayCount");
                                }
                                if (jsonArray1.has("unPay")) {
                                    openAccount = jsonArray1.getInt("unPay");
                                    offline += openAccount;
                                }
                            }
                        } else if (execute1 != null) {
                            execute1.close();
                        }
                    }

                    //图表数据
                    String url = "";
                    if (timetype == 2) {
                        if (isLoginedBoss) {
                            //按月，老板
                            url = ScaleOkHttpUtils.getSalesStatisticsSumOnMonth(getActivity(), loginToken, nowSeconds);
                        } else {
                            //按月，员工
                            url = ScaleOkHttpUtils.getEmployeeSalesStatisticsSumOnMonth(getActivity(), loginToken, nowSeconds);
                        }
                    } else if (timetype == 3) {
                        if (isLoginedBoss) {
                            //按年，老板
                            url = ScaleOkHttpUtils.getSalesStatisticsSumOnYear(getActivity(), loginToken, nowSeconds);
                        } else {
                            //按年，员工
                            url = ScaleOkHttpUtils.getEmployeeSalesStatisticsSumOnYear(getActivity(), loginToken, nowSeconds);
                        }
                    }
                    // An empty URL here means no chart request applies to this combination of
                    // isClear and timetype. The overall view then shows only the totals.
                    if (ScaleUtil.isStringEmpty(url)) {
                        // With isClear false and timetype 4 no request was made at all, so that
                        // case is reported as a failure.
                        mHandler.sendEmptyMessage(isClear && timetype == 4 ? MSG_GET_DATA_SUCCEED : MSG_GET_DATA_FAIL);
                        return;
                    }
                    Response execute = OkHttpUtils.get().tag(TAG).url(url).build().execute();
                    // The response is closed here because its body is not read on this path.
                    if (execute == null || !execute.isSuccessful()) {
                        if (execute != null) {
                            execute.close();
                        }
                        mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                        return;
                    }
                    String jsonString = execute.body().string();
                    if (ScaleUtil.isStringEmpty(jsonString)) {
                        mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(jsonString);
                    //1代表成功
                    int codeId = jsonObject.getInt("codeId");
                    if (codeId != 1) {
                        mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                        return;
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("dataObject");
                    // An empty array counts as a failure, so the previous list stays on screen
                    // rather than being cleared.
                    if (jsonArray == null || jsonArray.length() <= 0) {
                        mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                        return;
                    }
                    HashMap<String, Long> offlineMap = new HashMap<>();
                    //key:时间, fromPlatform=0为线下，其他为线上
                    HashMap<String, Long> onlineMap = new HashMap<>();
                    // Rows are keyed by their month string in year view and by their day string
                    // otherwise.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        String time = "";
                        if (timetype == 3) {
                            time = jsonObject1.getString("month");
                        } else {
                            time = jsonObject1.getString("day");
                        }
                        // Offline rows are stored with put, keeping one value per key (the last
                        // row seen), while online rows for one key are summed, e.g. 300 and 200
                        // give 500.
                        if (jsonObject1.getInt("fromPlatform") == 0) {
                            //线下
                            offlineMap.put(time, jsonObject1.getLong("orderDiscountPrice"));
                        } else {
                            //其他为线上
                            if (onlineMap.containsKey(time)) {
                                //总额
                                long price = onlineMap.get(time) + jsonObject1.getLong("orderDiscountPrice");
                                //叠加和
                                onlineMap.put(time, price);
                            } else {
                                //总额
                                onlineMap.put(time, jsonObject1.getLong("orderDiscountPrice"));
                            }

                        }
                    }
                    // Merges both maps into one bean per key; a key present only in onlineMap gets
                    // a new bean with no offline amount set.
                    HashMap<String, TotalSunBean> countMap = new HashMap<>();
                    for (String key : offlineMap.keySet()) {
                        TotalSunBean temp = new TotalSunBean();
                        if (timetype == 3) {
                            temp.setTime(key + "月");
                            // Month keys must be integers; a non-numeric key throws and the whole
                            // load fails.
                            temp.setMillis(Integer.parseInt(key));
                        } else {
                            // Day keys are parsed as yyyy-MM-dd into milliseconds for sorting,
                            // while the label keeps the raw string.
                            long millis = TimeUlit.dateStrToTimeMillis(key, "yyyy-MM-dd");
                            temp.setTime(key);
                            temp.setMillis(millis);
                        }
                        temp.setOffline(offlineMap.get(key));
                        countMap.put(key, temp);
                    }
                    for (String key : onlineMap.keySet()) {
                        TotalSunBean temp;
                        if (countMap.containsKey(key)) {
                            temp = countMap.get(key);
                        } else {
                            temp = new TotalSunBean();
                        }
                        // Time and millis are set again for beans made in the offline loop; the
                        // values match, since both come from the same key.
                        if (timetype == 3) {
                            temp.setTime(key + "月");
                            temp.setMillis(Integer.parseInt(key));
                        } else {
                            long millis = TimeUlit.dateStrToTimeMillis(key, "yyyy-MM-dd");
                            temp.setTime(key);
                            temp.setMillis(millis);
                        }
                        temp.setOnline(onlineMap.get(key));
                        countMap.put(key, temp);
                    }
                    // Flags are set before the map is posted, so the rows carry them when the list
                    // is rebuilt.
                    getMapMaxAndMin(countMap);
                    Message msg = new Message();
                    msg.what = MSG_GET_DATA_SUCCEED;
                    msg.obj = countMap;
                    mHandler.sendMessage(msg);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only after an exception, since every other path returns after posting
                // its own message.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        }).start();
    }


    interface IOrederChanageListener {
        void onMonthOrederChanage();
    }

    /**
     * The listener is invoked from toGetDetailSucceed when the loaded order count differs from the
     * seeded one.
     */
    public void setOrederChanageListener(IOrederChanageListener listener) {
        this.mListener = listener;
    }
}
