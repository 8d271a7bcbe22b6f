/*
 * Shows sales statistics for a chosen time range as totals, a pie chart of each goods item's share
 * of the money, and a goods list that can be sorted or narrowed to one item. doGetData shows the
 * waiting layout, takes a new loadSeq number and, on a single shared worker thread, requests a
 * summary and then per-goods figures. The worker fills dataList, chartList and the total fields,
 * then posts a message tagged with that number through StatisticsHandler. The handler drops any
 * load message whose number is no longer current, and toGetDataSucceed copies the results into the
 * view lists, sorts them and renders them. The time popups set timetype, nowTime and the range
 * before each load, while onPause and onResume decide whether results are posted and whether a
 * load is repeated.
 */
package com.android.bt.scale.statistics;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.PieChartListBean;
import com.android.bt.scale.common.bean.StatisticGoodData;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.adapter.ChartListAdapter;
import com.android.bt.scale.widget.adapter.DataAdapter;
import com.android.bt.scale.widget.popwindow.CustomTimePopwindow;
import com.android.bt.scale.widget.popwindow.OrderGoodwindow;
import com.android.bt.scale.widget.popwindow.StatisticsTimePopwindow;
import com.android.bt.scale.widget.popwindow.TimePopupwindow;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.github.mikephil.chart_3_0_1v.charts.PieChart;
import com.github.mikephil.chart_3_0_1v.data.PieData;
import com.github.mikephil.chart_3_0_1v.data.PieDataSet;
import com.github.mikephil.chart_3_0_1v.data.PieEntry;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener and the callback target for the time popups, which reach
 * it through onSelectTime and both onCustomSelectTime overloads.
 */
public class StatisticsFragment extends BaseFragment implements View.OnClickListener, TimePopupwindow.ISelectTime, CustomTimePopwindow.ISelectTime {

    /**
     * Public so code given mHandler can send it. It is the one message the handler accepts without
     * a matching load number, because a goods search is not tied to any load.
     */
    public static final int MSG_SEARCH_GOOD = 4503;
    /**
     * Both load results carry the load number in arg1, and StatisticsHandler compares it with
     * loadSeq before acting.
     */
    private static final int MSG_GET_DATA_SUCCEED = 4501;
    private static final int MSG_GET_DATA_FAIL = 4502;

    private RelativeLayout rel;
    private LinearLayout lay_nothave;
    private LinearLayout lay_have;
    private LinearLayout lay_waiting;
    private TextView tv_by_amount;
    private TextView tv_by_number;
    private TextView tv_screen;
    private TextView autofit_money;
    private TextView tv_times;
    private TextView tv_no_check;
    private ImageView img_tv_by_amount;
    private ImageView img_tv_by_number;
    private PieChart piechart_money;
    private TextView text_statis_time;

    private AnimationDrawable animationDrawable;

    /**
     * After each path that sets them, at most one of isSelectAmount, isSelectNumber and
     * isSelectSrccen is true, and onClick uses them to decide whether a tap switches the sort mode
     * or only reverses it.
     */
    private boolean isSelectAmount;//按金额选择
    private boolean isSelectNumber;//按销量选择
    private boolean isSelectSrccen;//按商品选择
    /**
     * Sort direction for whichever of amount or sales is active: true is descending. Each switch
     * of mode resets it to true.
     */
    private boolean isDwon;
    /**
     * Marks that a load must be repeated on the next onResume. onPause sets it for an interrupted
     * load, onActivityResult sets it for result 2, and either load outcome clears it.
     */
    private boolean isReflush;

    private DataAdapter mDataAdapter;//数据
    private ChartListAdapter mChartAdapter;//图表列表

    /**
     * Filled by the worker thread on each load. The goods filter and the sort buttons always
     * restore the view list from here, so it is never sorted or filtered itself.
     */
    private List<StatisticGoodData> dataList = new ArrayList<>();
    /**
     * The list the goods adapter displays. It is a sorted or filtered copy of dataList.
     */
    private List<StatisticGoodData> viewDataList = new ArrayList<>();

    /**
     * Holds only entries with positive money and at least a 0.1% share. viewChartList is its
     * sorted copy, shown in the chart list and the pie.
     */
    private List<PieChartListBean> chartList = new ArrayList<>();
    private List<PieChartListBean> viewChartList = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TimePopupwindow timePopupwindow;
    private StatisticsTimePopwindow statisticsTimePopwindow;
    private CustomTimePopwindow customTimePopwindow;

    /**
     * Created lazily on the first tv_screen tap with the current dataList. It is set to null after
     * each load and whenever the goods filter is left, so the next tap builds it from fresh data.
     */
    private OrderGoodwindow popupwindowUtil;//筛选商品下拉列表

    /**
     * 1 while the fragment is paused and 0 otherwise. The worker posts its result only when this
     * is not 1.
     */
    private int closedStatus;

    /**
     * All five totals come from the summary response and are shown after dividing by 100. The
     * worker resets them to zero at the start of every load.
     */
    private int offlineCount = 0;
    private long offline = 0;
    private long openAccount = 0;
    private long interestRate = 0;
    private long unPayProfit = 0;

    private TextView tv_interest;//利润
    private TextView tv_interest1;//未结款利润
    private TextView tv_edit;
    private StatisticsHandler mHandler;

    /**
     * Reference instant from which the worker derives the day, month or year range. It is set to 0
     * when an explicit custom range is chosen.
     */
    private long nowTime = System.currentTimeMillis();
    /**
     * 1 day, 2 month and 3 year make the worker compute the range from nowTime. 4 uses request
     * variants without a range. 5 keeps the startTime and endTime set by the custom range
     * callbacks.
     */
    private int timetype = 1;

    private String oldTitle = "今日";
    private long startTime;
    private long endTime;

    private static final String TAG = "StatisticsFragment";

    /**
     * Static, so loads from every instance of this fragment run one at a time, in submission
     * order, on the same thread.
     */
    private static final ExecutorService LOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Incremented on the UI thread for each new load and by onPause. A message whose arg1 differs
     * from it is stale.
     */
    private volatile int loadSeq;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_statistics;
    }

    @Override
    protected void init() {
        // Created before anything that can post to it: the goods popup and the load worker both
        // use mHandler.
        mHandler = new StatisticsHandler(this);
        timePopupwindow = new TimePopupwindow(getActivity());
        timePopupwindow.setSelectTime(this);

        customTimePopwindow = new CustomTimePopwindow(getActivity());
        customTimePopwindow.setSelectTime(this);

        // The fragment is passed in as the listener. The tv_day, tv_month, tv_year and tv_other
        // cases in onClick dismiss this popup.
        statisticsTimePopwindow = new StatisticsTimePopwindow(getActivity(), this);

    }

    private void showProfitText() {
        // Profit values are divided by 100.0 and rounded to two places. For example, an
        // interestRate of 12350 becomes 123.5 before it is formatted with "#.##".
        tv_interest.setText("利润：" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(interestRate, 100.0, 2), "#.##") + "元");
        tv_interest1.setText("未结款利润：" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(unPayProfit, 100.0, 2), "#.##") + "元");
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected void initView(View root) {
        rel = (RelativeLayout) root.findViewById(R.id.rel);
        LinearLayout lay_statis_title = (LinearLayout) root.findViewById(R.id.rel_titile);
        text_statis_time = (TextView) root.findViewById(R.id.text_statis_time);
        tv_edit = (TextView) root.findViewById(R.id.tv_edit);
        tv_interest = (TextView) root.findViewById(R.id.tv_interest);
        tv_interest1 = (TextView) root.findViewById(R.id.tv_interest1);
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);

        tv_edit.setOnClickListener(this);

        lay_statis_title.setOnClickListener(this);
        // Must run before the network check below, because the offline branch uses lay_nothave and
        // animationDrawable, which this call binds.
        initView1(root);
        text_statis_time.setText(oldTitle);

        int netWorkType = ScaleUtil.getNetWorkType(getActivity());
        // A positive network type is taken as connected. Otherwise no load starts and the empty
        // layout is shown.
        if (netWorkType > 0) {
            doGetData();
        } else {
            ToastUtils.showTextToast("请先连接网络^_^");
            lay_nothave.setVisibility(View.VISIBLE);
            lay_have.setVisibility(View.GONE);
            lay_waiting.setVisibility(View.GONE);
            animationDrawable.stop();
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears a paused state so the refreshed result is actually posted to the handler.
                closedStatus = 0;
                doGetData();
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Defaults to boss mode when the key is absent. For employees the rel view is made
        // INVISIBLE, so it still takes up its space in the layout.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (!isBossLogin) {
            rel.setVisibility(View.INVISIBLE);
        } else {
            rel.setVisibility(View.VISIBLE);
        }
    }

    private void initView1(View p) {
        lay_nothave = (LinearLayout) p.findViewById(R.id.lay_nothave);
        lay_have = (LinearLayout) p.findViewById(R.id.lay_have);
        lay_waiting = (LinearLayout) p.findViewById(R.id.lay_waiting);
        ImageView animationIV = (ImageView) p.findViewById(R.id.animationIV);
        img_tv_by_amount = (ImageView) p.findViewById(R.id.img_tv_by_amount);
        img_tv_by_number = (ImageView) p.findViewById(R.id.img_tv_by_number);
        tv_by_amount = (TextView) p.findViewById(R.id.tv_by_amount);
        tv_by_number = (TextView) p.findViewById(R.id.tv_by_number);
        tv_screen = (TextView) p.findViewById(R.id.tv_screen);
        autofit_money = (TextView) p.findViewById(R.id.autofit_money);
        piechart_money = (PieChart) p.findViewById(R.id.piechart_money);
        tv_times = (TextView) p.findViewById(R.id.tv_times);
        tv_no_check = (TextView) p.findViewById(R.id.tv_no_check);
        ListView listview_chart = (ListView) p.findViewById(R.id.listview_chart);
        ListView listview_goods = (ListView) p.findViewById(R.id.listview_goods);

        // Both adapters are bound to the view lists themselves, so later edits to those lists only
        // need notifyDataSetChanged, not a new adapter.
        mChartAdapter = new ChartListAdapter(viewChartList, getActivity());
        listview_chart.setAdapter(mChartAdapter);

        mDataAdapter = new DataAdapter(viewDataList, getActivity());
        listview_goods.setAdapter(mDataAdapter);

        tv_by_amount.setOnClickListener(this);
        tv_by_number.setOnClickListener(this);
        tv_screen.setOnClickListener(this);

        animationIV.setImageResource(R.drawable.anim_list);
        // Started by doGetData and stopped by both result handlers and by the offline branch of
        // initView.
        animationDrawable = (AnimationDrawable) animationIV.getDrawable();
    }

    /**
     * Runs on the UI thread for a current successful load. It resets the sort to amount
     * descending, drops the goods popup so it is rebuilt with the new dataList, and fills the view
     * lists from the worker's lists.
     */
    private void toGetDataSucceed() {
        isReflush = false;
        tv_edit.setVisibility(View.VISIBLE);
        isSelectAmount = true;
        isDwon = true;
        isSelectNumber = false;
        isSelectSrccen = false;
        tv_by_amount.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
        tv_by_number.setTextColor(getActivity().getResources().getColor(R.color.text));
        tv_screen.setTextColor(getActivity().getResources().getColor(R.color.text));
        img_tv_by_amount.setBackgroundResource(R.mipmap.bottom_top);
        img_tv_by_number.setBackgroundResource(R.mipmap.not_bottom_top);

        popupwindowUtil = null;
        viewDataList.clear();
        viewChartList.clear();

        // Copies rather than sorting dataList in place, so the full unfiltered list stays
        // available for the filter and the sort buttons.
        if (dataList != null && dataList.size() > 0) {
            viewDataList.addAll(dataList);
            onListMoneySort(viewDataList, isDwon);
        }

        if (chartList != null && chartList.size() > 0) {
            viewChartList.addAll(chartList);
            onListMoneySort(viewChartList);
        }

        lay_waiting.setVisibility(View.GONE);
        lay_nothave.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();

        // offlineCount already includes unPayCount, and offline already includes unPay, because
        // the worker adds them in.
        tv_times.setText(offlineCount + "笔");
        tv_no_check.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount, 100.0, 2), "#.##") + "元");
        showProfitText();

        // Grouped with thousands separators: for example, 1234567 becomes 12345.67 after the
        // division and is shown as 12,345.67.
        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline, 100.0, 2), "###,###.##"));

        mDataAdapter.notifyDataSetChanged();
        mChartAdapter.notifyDataSetChanged();

        // Drawn from the list sorted by descending money, so the first colours go to the largest
        // items. If there are more items than colours, the smallest ones are left out.
        showPieChart(viewChartList);
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Code 2 shows a connection toast. Code 1 (no transactions) and code 0 (unsuccessful response
     * or non-success codeId) only show the empty layout.
     */
    private void toGetDataFail(Bundle data) {
        isReflush = false;
        tv_edit.setVisibility(View.GONE);
        lay_waiting.setVisibility(View.GONE);
        lay_nothave.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.stop();
        if (data != null) {
            int code = data.getInt("code");
            if (code == 2) {
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }
        }

        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Handles a MSG_SEARCH_GOOD choice. A null bundle only dismisses the popup. The "全部" name
     * restores the full list sorted by amount descending. Any other name shows the first dataList
     * entry with that exact name, or an empty list if there is none.
     */
    private void toSearchGood(Bundle data) {
        if (popupwindowUtil != null) {
            popupwindowUtil.dismiss();
        }

        if (data != null) {
            viewDataList.clear();
            String checkName = data.getString("checkName");

            if (!checkName.equals("全部")) {
                isSelectNumber = false;
                isSelectAmount = false;
                isSelectSrccen = true;
                tv_screen.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                tv_by_amount.setTextColor(getActivity().getResources().getColor(R.color.text));
                tv_by_number.setTextColor(getActivity().getResources().getColor(R.color.text));
                img_tv_by_amount.setBackgroundResource(R.mipmap.not_bottom_top);
                img_tv_by_number.setBackgroundResource(R.mipmap.not_bottom_top);
                StatisticGoodData searchGood = getSearchGood(checkName);
                if (searchGood != null) {
                    viewDataList.add(searchGood);
                }
            } else {
                isSelectAmount = true;
                isDwon = true;
                tv_by_amount.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                tv_by_number.setTextColor(getActivity().getResources().getColor(R.color.text));
                tv_screen.setTextColor(getActivity().getResources().getColor(R.color.text));
                img_tv_by_amount.setBackgroundResource(R.mipmap.bottom_top);
                img_tv_by_number.setBackgroundResource(R.mipmap.not_bottom_top);

                if (dataList != null && dataList.size() > 0) {
                    viewDataList.addAll(dataList);
                    onListMoneySort(viewDataList, isDwon);
                }

                // Read before the flag is cleared just below: leaving the filter drops the popup
                // so the next tv_screen tap rebuilds it.
                if (isSelectSrccen) {
                    popupwindowUtil = null;
                }
                isSelectSrccen = false;
                isSelectNumber = false;
            }
            mDataAdapter.notifyDataSetChanged();
        }
    }

    static class StatisticsHandler extends BaseHandler<StatisticsFragment> {

        /**
         * getSolid can return null, and handleMessage then ignores the message.
         */
        private StatisticsHandler(StatisticsFragment solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            StatisticsFragment solid = getSolid();
            if (solid == null) {
                return;
            }
            // For example, load 3 is running when the user picks another period and starts load 4.
            // A late success carrying arg1 3 is dropped, so old figures never replace the waiting
            // layout of load 4.
            if (msg.what != MSG_SEARCH_GOOD && msg.arg1 != solid.loadSeq) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA_SUCCEED:
                    solid.toGetDataSucceed();
                    break;

                case MSG_GET_DATA_FAIL:
                    solid.toGetDataFail(msg.getData());
                    break;
                case MSG_SEARCH_GOOD:
                    solid.toSearchGood(msg.getData());
                    break;
            }
        }
    }

    /**
     * Takes at most COLORS.length entries from the front of the list, with one colour per slice in
     * order. Slice labels and values are hidden and the legend is off, so names and percentages
     * appear only in the chart list.
     */
    private void showPieChart(List<PieChartListBean> chartList) {

        piechart_money.setNoDataText("暂无数据");
        piechart_money.getDescription().setEnabled(false);
        piechart_money.getLegend().setEnabled(false);
        piechart_money.setHoleColor(getActivity().getResources().getColor(R.color.transparent));

        int qty = chartList.size();
        if (chartList.size() > ScaleConstants.COLORS.length) {
            qty = ScaleConstants.COLORS.length;
        }

        List<PieEntry> pieEntries = new ArrayList<>();

        for (int i = 0; i < qty; i++) {
            // Money is divided by 100 and rounded to two places, matching the totals shown above
            // the chart.
            double ff = DoubleOperation.div(chartList.get(i).getMoney(), 100.0, 2);
            pieEntries.add(new PieEntry((float) ff, ""));
        }

        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < qty; i++) {
            colors.add(ScaleConstants.COLORS[i]);
        }

        PieDataSet dataSet = new PieDataSet(pieEntries, "");

        dataSet.setColors(colors);//添加颜色
        dataSet.setDrawValues(false);//不需要显示数量

        PieData pieData = new PieData(dataSet);

        piechart_money.animateXY(1000, 1000);
        piechart_money.setData(pieData);
        piechart_money.invalidate();
    }

    /**
     * 按金额进行降序排序
     */
    private void onListMoneySort(List<PieChartListBean> dataList) {
        if (dataList != null && dataList.size() > 1) {
            Collections.sort(dataList, new Comparator<PieChartListBean>() {
                @Override
                public int compare(PieChartListBean o1, PieChartListBean o2) {
                    if(o1.getMoney() > o2.getMoney()){ //降序
                        return -1;
                    } else if(o1.getMoney() == o2.getMoney()){
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    /**
     * 按金额排序
     * down  true降序   false升序
     */
    private void onListMoneySort(List<StatisticGoodData> dataList, final boolean down) {
        if (dataList != null && dataList.size() > 1) {
            Collections.sort(dataList, new Comparator<StatisticGoodData>() {
                @Override
                public int compare(StatisticGoodData o1, StatisticGoodData o2) {
                    if (down) {
                        if(o1.getMoney() > o2.getMoney()){ //降序
                            return -1;
                        } else if(o1.getMoney() == o2.getMoney()){
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        if(o1.getMoney() > o2.getMoney()){ //升序
                            return 1;
                        } else if(o1.getMoney() == o2.getMoney()){
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                }
            });
        }
    }

    /**
     * 按销量排序
     * down  true降序   false升序 */
    private void onListSalesSort(List<StatisticGoodData> dataList, final boolean down) {
        if (dataList != null && dataList.size() > 1) {
            Collections.sort(dataList, new Comparator<StatisticGoodData>() {
                @Override
                public int compare(StatisticGoodData o1, StatisticGoodData o2) {
                    if (down) {
                        if(o1.getSales() > o2.getSales()){ //降序
                            return -1;
                        } else if(o1.getSales() == o2.getSales()){
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        if(o1.getSales() > o2.getSales()){ //升序
                            return 1;
                        } else if(o1.getSales() == o2.getSales()){
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                }
            });
        }
    }

    /**
     * 搜索商品
     */
    private StatisticGoodData getSearchGood(String name) {
        if (dataList != null && dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getName().equals(name)) {
                    return dataList.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables posting for a worker that is still running, so its result reaches the handler
        // after the pause.
        closedStatus = 0;

        // Refetches only after AloneStatistcsActivity returned result 2 or after onPause cut a
        // load short, not on every resume.
        if (isReflush) {
            doGetData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Aborts requests tagged with TAG. The worker then ends in its catch block, and its
        // failure message is held back because closedStatus is 1.
        OkHttpUtils.getInstance().cancelTag(TAG);
        closedStatus = 1;
        // A load still showing the waiting layout is dropped and marked for onResume to refetch.
        if (lay_waiting.getVisibility() == View.VISIBLE) {
            isReflush = true;
            loadSeq++;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one used when AloneStatistcsActivity is started from tv_edit.
        if (requestCode == 2 && resultCode == 2) {
            isReflush = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_edit:
                // Opens the detail screen only when there is at least one transaction. It passes
                // the current totals and the range settings so the screen can show the same
                // period.
                if (offlineCount > 0) {
                    Intent intent = AloneStatistcsActivity.getLaunchIntent(getContext(), unPayProfit, interestRate, openAccount, offlineCount, offline, timetype, startTime, endTime, nowTime);
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            case R.id.rel_titile:
                if (getActivity() != null) {
                    // init already creates the popup; this rebuild covers the case where the field
                    // is null.
                    if (statisticsTimePopwindow == null) {
                        statisticsTimePopwindow = new StatisticsTimePopwindow(getActivity(), this);
                    }
                    statisticsTimePopwindow.showAsDropDown(view, 0, 5);
                }
                break;

            case R.id.tv_day:
                statisticsTimePopwindow.dismiss();
                // Day, month and year reset the reference instant to now. The worker turns it into
                // a concrete range, so startTime and endTime are not set here.
                nowTime = System.currentTimeMillis();
                timetype = 1;
                oldTitle = "今日";
                text_statis_time.setText("今日");
                doGetData();
                break;

            case R.id.tv_month:
                statisticsTimePopwindow.dismiss();
                nowTime = System.currentTimeMillis();
                timetype = 2;
                oldTitle = "本月";
                text_statis_time.setText("本月");
                doGetData();
                break;

            case R.id.tv_year:
                statisticsTimePopwindow.dismiss();
                nowTime = System.currentTimeMillis();
                timetype = 3;
                oldTitle = "本年";
                text_statis_time.setText("本年");
                doGetData();

                break;
            case R.id.tv_other:
                statisticsTimePopwindow.dismiss();
                // The custom range popup is cleared before it opens. Its dates come back through
                // onCustomSelectTime(String, String).
                customTimePopwindow.clearView();
                customTimePopwindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                break;

            case R.id.tv_by_amount:
                // Tapping the active amount button only reverses the order of the current list.
                // Tapping it from another mode selects amount descending. Coming from the goods
                // filter, it first refills the list from dataList.
                if (isSelectAmount) {
                    if (isDwon) {
                        isDwon = false;
                        img_tv_by_amount.setBackgroundResource(R.mipmap.top_bottom);
                        onListMoneySort(viewDataList, isDwon);
                        mDataAdapter.notifyDataSetChanged();
                    } else {
                        isDwon = true;
                        img_tv_by_amount.setBackgroundResource(R.mipmap.bottom_top);
                        onListMoneySort(viewDataList, isDwon);
                        mDataAdapter.notifyDataSetChanged();
                    }

                } else {
                    isSelectAmount = true;
                    isDwon = true;
                    tv_by_amount.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                    tv_by_number.setTextColor(getActivity().getResources().getColor(R.color.text));
                    tv_screen.setTextColor(getActivity().getResources().getColor(R.color.text));
                    img_tv_by_amount.setBackgroundResource(R.mipmap.bottom_top);
                    img_tv_by_number.setBackgroundResource(R.mipmap.not_bottom_top);

                    if (isSelectSrccen) {
                        viewDataList.clear();
                        if (dataList != null && dataList.size() > 0) {
                            viewDataList.addAll(dataList);
                        }
                        popupwindowUtil = null;
                    }
                    isSelectSrccen = false;
                    isSelectNumber = false;
                    onListMoneySort(viewDataList, isDwon);
                    mDataAdapter.notifyDataSetChanged();
                }

                break;
            // Mirrors the amount button but sorts by sales. Its direction is also kept in isDwon,
            // so each switch of mode starts descending again.
            case R.id.tv_by_number:
                if (isSelectNumber) {
                    if (isDwon) {
                        isDwon = false;
                        img_tv_by_number.setBackgroundResource(R.mipmap.top_bottom);
                        onListSalesSort(viewDataList, isDwon);
                        mDataAdapter.notifyDataSetChanged();
                    } else {
                        isDwon = true;
                        img_tv_by_number.setBackgroundResource(R.mipmap.bottom_top);
                        onListSalesSort(viewDataList, isDwon);
                        mDataAdapter.notifyDataSetChanged();
                    }
                } else {
                    isSelectNumber = true;
                    isDwon = true;
                    tv_by_number.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                    tv_by_amount.setTextColor(getActivity().getResources().getColor(R.color.text));
                    tv_screen.setTextColor(getActivity().getResources().getColor(R.color.text));
                    img_tv_by_amount.setBackgroundResource(R.mipmap.not_bottom_top);
                    img_tv_by_number.setBackgroundResource(R.mipmap.bottom_top);

                    if (isSelectSrccen) {
                        viewDataList.clear();
                        if (dataList != null && dataList.size() > 0) {
                            viewDataList.addAll(dataList);
                        }
                        popupwindowUtil = null;
                    }
                    isSelectSrccen = false;
                    isSelectAmount = false;
                    onListSalesSort(viewDataList, isDwon);
                    mDataAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.tv_screen:
                int location[] = new int[2];
                tv_screen.getLocationInWindow(location);
                // Built once per load with mHandler and dataList, and dismissed when its content
                // loses focus. Later taps reuse it until a load or a change of mode sets it to
                // null.
                if (popupwindowUtil == null) {
                    popupwindowUtil = new OrderGoodwindow(getActivity(), mHandler, dataList);
                    popupwindowUtil.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (!hasFocus) {
                                popupwindowUtil.dismiss();
                            }
                        }
                    });
                }
                popupwindowUtil.showAsDropDown(view, 0, 20);

                popupwindowUtil.update();
                break;
        }
    }

    @Override
    public void onSelectTime(String starttime, String endTime) {
        String title = starttime + " - " + endTime;
        timetype = 5;
        nowTime = 0;
        try {
            startTime = TimeUlit.dateStrToTimeMillis(starttime + " 00:00:00", "yyyy.MM.dd HH:mm:ss") / 1000;
            this.endTime = TimeUlit.dateStrToTimeMillis(endTime + " 23:59:59", "yyyy.MM.dd HH:mm:ss") / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        // Choosing the range that is already shown, judged by the title text, does not start a new
        // load.
        if (!text_statis_time.getText().toString().equals(title)) {
            oldTitle = title;
            text_statis_time.setText(title);
            doGetData();
        }

    }

    @Override
    public void onCustomSelectTime(String starttime, String endTime) {
        String title = starttime + " - " + endTime;
        timetype = 5;
        nowTime = 0;
        try {
            startTime = TimeUlit.dateStrToTimeMillis(starttime + " 00:00:00", "yyyy.MM.dd HH:mm:ss") / 1000;
            this.endTime = TimeUlit.dateStrToTimeMillis(endTime + " 23:59:59", "yyyy.MM.dd HH:mm:ss") / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        if (!text_statis_time.getText().toString().equals(title)) {
            oldTitle = title;
            text_statis_time.setText(title);
            doGetData();
        }
    }

    @Override
    public void onCustomSelectTime(int type, String title, long mils) {
        // The incoming type is shifted by one. For example, type 0 gives timetype 1 (day), and
        // type 3 gives timetype 4, which makes the worker call the request variants without a
        // range.
        timetype = type + 1;
        nowTime = mils;
        if (!text_statis_time.getText().toString().equals(title)) {
            oldTitle = title;
            text_statis_time.setText(title);
            doGetData();
        }
    }

    /**
     * State and totals are reset by the worker before it sends its requests, so a failed request
     * never leaves stale figures behind. Loads run one at a time on LOAD_EXECUTOR.
     */
    private void doGetData() {
        // Runs on the UI thread. It switches to the waiting layout first, and the matching result
        // later replaces it with the content or the empty layout.
        tv_edit.setVisibility(View.GONE);
        lay_waiting.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        lay_nothave.setVisibility(View.GONE);
        animationDrawable.start();
        // Captured per load, so a result is accepted only while no newer load and no onPause has
        // changed loadSeq.
        final int seq = ++loadSeq;

        LOAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                dataList.clear();
                chartList.clear();
                offlineCount = 0;
                offline = 0;
                openAccount = 0;
                interestRate = 0;
                unPayProfit = 0;
                int code = 0;
                String error = "";
                try {

                    // Only timetype 1 to 3 compute a range from nowTime here. For 5 the range
                    // comes from the custom callbacks, and for 4 it is not sent.
                    switch (timetype) {

                        case 1:// 天
                            endTime = TimeUlit.getDateEndTime(nowTime);
                            startTime = TimeUlit.getDateStartTime(nowTime);
                            break;

                        case 2:// 月
                            endTime = TimeUlit.getMonthEndTime(nowTime);
                            startTime = TimeUlit.getMonthStartTime(nowTime);
                            break;

                        case 3:// 年
                            endTime = TimeUlit.getYearEndTime(nowTime);
                            startTime = TimeUlit.getYearStartTime(nowTime);
                            break;
                    }
                    // The token and role are read on the worker thread. The role chooses between
                    // boss and employee endpoints for both requests.
                    String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    boolean bossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    String statisticsSumURL;
                    if (bossLogin) {
                        if (timetype == 4) {
                            statisticsSumURL = ScaleOkHttpUtils.getSalesStatisticsSum(getActivity(), loginToken);
                        } else {
                            statisticsSumURL = ScaleOkHttpUtils.getSalesStatisticsSum(getActivity(), loginToken, startTime, endTime);
                        }
                    } else {
                        if (timetype == 4) {
                            statisticsSumURL = ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getActivity(), loginToken);
                        } else {
                            statisticsSumURL = ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getActivity(), loginToken, startTime, endTime);
                        }
                    }

                    // The call runs synchronously on the worker thread. The TAG lets onPause
                    // cancel it.
                    Response sumResp = OkHttpUtils.get().tag(TAG).url(statisticsSumURL).build().execute();
                    if (sumResp != null && sumResp.isSuccessful()) {
                        String sumRespRet = sumResp.body().string();
                        if (!ScaleUtil.isStringEmpty(sumRespRet)) {
                            JSONObject sumRespObjs = new JSONObject(sumRespRet);
                            // Only codeId 1 counts as success. Any other value falls through to
                            // the shared failure message with code 0.
                            if (sumRespObjs.getInt("codeId") == 1) {
                                JSONObject sumDataObj = sumRespObjs.getJSONObject("dataObject");
                                // Every summary field is optional and stays zero when absent.
                                if (sumDataObj.has("offline")) {
                                    offline = sumDataObj.getLong("offline");
                                }
                                if (sumDataObj.has("offlineCount")) {
                                    offlineCount = sumDataObj.getInt("offlineCount");
                                }
                                if (sumDataObj.has("unPayProfit")) {
                                    unPayProfit = sumDataObj.getInt("unPayProfit");
                                }

                                if (sumDataObj.has("profit")) {
                                    interestRate = sumDataObj.getInt("profit");
                                }
                                // Unpaid orders are folded into the totals. For example,
                                // offlineCount 3 and unPayCount 2 give 5, and offline 5000 with
                                // unPay 1200 gives offline 6200 and openAccount 1200.
                                if (sumDataObj.has("unPayCount")) {
                                    offlineCount += sumDataObj.getInt("unPayCount");
                                }
                                if (sumDataObj.has("unPay")) {
                                    openAccount = sumDataObj.getInt("unPay");
                                    offline += openAccount;
                                }
                                // With no transactions the second request is skipped, and the UI
                                // gets a code 1 failure, which shows the empty layout without a
                                // toast.
                                if (offlineCount == 0) {
                                    Message msg = new Message();
                                    msg.what = MSG_GET_DATA_FAIL;
                                    Bundle data = new Bundle();
                                    data.putString("error", "没有数据");
                                    data.putInt("code", 1);
                                    msg.setData(data);
                                    msg.arg1 = seq;
                                    if (closedStatus != 1) {
                                        mHandler.sendMessage(msg);
                                    }
                                    return;
                                }

                                String statisticsURL;
                                if (bossLogin) {
                                    if (timetype == 4) {
                                        statisticsURL = ScaleOkHttpUtils.getSalesStatistics(getActivity(), loginToken);
                                    } else {
                                        statisticsURL = ScaleOkHttpUtils.getSalesStatistics(getActivity(), loginToken, startTime, endTime);
                                    }
                                } else {
                                    if (timetype == 4) {
                                        statisticsURL = ScaleOkHttpUtils.getEmployeeSalesStatistics(getActivity(), loginToken);
                                    } else {
                                        statisticsURL = ScaleOkHttpUtils.getEmployeeSalesStatistics(getActivity(), loginToken, startTime, endTime);
                                    }
                                }

                                Response resp = OkHttpUtils.get().url(statisticsURL).tag(TAG).build().execute();
                                if (resp != null && resp.isSuccessful()) {
                                    String respRet = resp.body().string();
                                    if (!ScaleUtil.isStringEmpty(respRet)) {
                                        JSONObject respObjs = new JSONObject(respRet);
                                        if (respObjs.getInt("codeId") == 1) {
                                            JSONObject dataObj = respObjs.getJSONObject("dataObject");
                                            // Each element must have money, goodsName and sales. A
                                            // missing key throws, and the catch block turns that
                                            // into a code 2 failure.
                                            JSONArray goodsCount = dataObj.getJSONArray("goodsCount");

                                            // The sum of positive money only. It is the
                                            // denominator for the pie percentages.
                                            long totalMoney = 0;

                                            if (goodsCount != null && goodsCount.length() > 0) {
                                                for (int i = 0; i < goodsCount.length(); i++) {
                                                    JSONObject goodsCountObj = goodsCount.getJSONObject(i);
                                                    long money = goodsCountObj.getLong("money");
                                                    // Items with zero money are skipped entirely.
                                                    // Negative amounts still appear in the goods list
                                                    // but count neither toward the total nor in the
                                                    // chart.
                                                    if (money == 0) {
                                                        continue;
                                                    }

                                                    if (money > 0) {
                                                        totalMoney += money;
                                                    }

                                                    StatisticGoodData statisticGoodData = new StatisticGoodData();
                                                    statisticGoodData.setMoney(goodsCountObj.getLong("money"));
                                                    statisticGoodData.setName(goodsCountObj.getString("goodsName"));
                                                    statisticGoodData.setSales(goodsCountObj.getInt("sales"));
                                                    String note = goodsCountObj.getInt("sales") + "笔";
                                                    int countGoods = 0;
                                                    if (goodsCountObj.has("count")) {
                                                        countGoods = goodsCountObj.getInt("count");
                                                    }

                                                    int weight = 0;
                                                    if (goodsCountObj.has("weight")) {
                                                        weight = goodsCountObj.getInt("weight");
                                                    }

                                                    statisticGoodData.setTimes("成交" + note);

                                                    String subtxt = "";
                                                    // The sign of weight chooses between the sold and
                                                    // returned wording, and the sign of count chooses
                                                    // the wording for pieces. For example, a positive
                                                    // weight with count -2 gives the weight sold
                                                    // followed by 2 returned pieces.
                                                    if (weight > 0) {
                                                        subtxt += "售出" + ScaleUtil.formatWeightValue(Math.abs(weight)) + "千克";
                                                        if (countGoods > 0) {
                                                            subtxt = subtxt + " " + Math.abs(countGoods) + "件";
                                                        } else if (countGoods < 0) {
                                                            subtxt = subtxt + " 退货" + Math.abs(countGoods) + "件";
                                                        }
                                                    } else if (weight < 0) {
                                                        subtxt += "退货" + ScaleUtil.formatWeightValue(Math.abs(weight)) + "千克";
                                                        if (countGoods > 0) {
                                                            subtxt = subtxt + " 售出" + Math.abs(countGoods) + "件";
                                                        } else if (countGoods < 0) {
                                                            subtxt = subtxt + " " + Math.abs(countGoods) + "件";
                                                        }
                                                    } else {
                                                        if (countGoods > 0) {
                                                            subtxt = "售出" + Math.abs(countGoods) + "件";
                                                        } else if (countGoods < 0) {
                                                            subtxt = "退货" + Math.abs(countGoods) + "件";
                                                        }
                                                    }

                                                    statisticGoodData.setSubText(subtxt);
                                                    // The image comes from the local goods table by
                                                    // name, then from a default image index derived from
                                                    // the name. It stays null if neither is found.
                                                    String imgURL = goodDao.queryGoodImgOnName(goodsCountObj.getString("goodsName"));
                                                    if (imgURL == null) {
                                                        int defImg = ScaleUtil.findDefGoodIndex(goodsCountObj.getString("goodsName"));
                                                        if (defImg >= 0) {
                                                            imgURL = "def_" + defImg + ".png";
                                                        }

                                                    }
                                                    statisticGoodData.setImgUrl(imgURL);
                                                    dataList.add(statisticGoodData);
                                                }

                                                // A second pass is needed because totalMoney is
                                                // known only after the first pass has finished.
                                                for (int i = 0; i < goodsCount.length(); i++) {
                                                    JSONObject goodsCountObj = goodsCount.getJSONObject(i);
                                                    if (goodsCountObj.getLong("money") > 0) {
                                                        PieChartListBean pieChartListBean = new PieChartListBean();
                                                        pieChartListBean.setMoney(goodsCountObj.getLong("money"));
                                                        pieChartListBean.setName(goodsCountObj.getString("goodsName"));
                                                        // The share is rounded to five places, and items
                                                        // under 0.001 are left out of the chart list but
                                                        // remain in the goods list. For example, money 250
                                                        // of a total of 1000 gives 0.25, which is stored as
                                                        // 25.0 before formatting.
                                                        double mul = DoubleOperation.div(goodsCountObj.getLong("money"), totalMoney, 5);

                                                        if (Double.valueOf(mul).compareTo(Double.valueOf(0.001)) >= 0) {
                                                            pieChartListBean.setPercent(ScaleUtil.getTwoValidDecimal(ScaleUtil.formatDouble(DoubleOperation.mul(mul, 100.0), 1), "#.#"));
                                                            chartList.add(pieChartListBean);
                                                        }
                                                    }
                                                }

                                                // A success message carries only the load number in
                                                // arg1: the handler reads dataList, chartList and the
                                                // totals that this thread filled in.
                                                if (closedStatus != 1) {
                                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_DATA_SUCCEED, seq, 0));
                                                }
                                                return;
                                            }
                                        }
                                        // Reached when the per-goods body is not empty but codeId
                                        // is not 1.
                                        code = 1;
                                        error = "没有数据";
                                    } else {
                                        // The per-goods response was successful but had an empty
                                        // body.
                                        code = 2;
                                        error = "服务器异常，请稍后重试";
                                    }
                                } else {
                                    if (resp != null) {
                                        LogUtils.d(TAG, "获取数据 code = " + resp.code());
                                        // Unsuccessful per-goods response: the body is closed and
                                        // the failure keeps code 0.
                                        resp.body().close();
                                    }
                                }
                            }
                        } else {
                            // The summary response was successful but had an empty body.
                            code = 2;
                            error = "服务器异常，请稍后重试";
                        }
                    } else if (sumResp != null) {
                        // Unsuccessful summary response: the body is closed and the failure keeps
                        // code 0.
                        sumResp.body().close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    code = 2;
                    error = "网络请求超时";
                }
                // Every path that did not return above ends here with exactly one failure message,
                // tagged with this load's number.
                Message msg = new Message();
                msg.what = MSG_GET_DATA_FAIL;
                Bundle data = new Bundle();
                data.putString("error", error);
                data.putInt("code", code);
                msg.setData(data);
                msg.arg1 = seq;
                if (closedStatus != 1) {
                    mHandler.sendMessage(msg);
                }
            }
        });
    }
}
