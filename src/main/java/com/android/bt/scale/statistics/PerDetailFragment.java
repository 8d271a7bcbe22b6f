/*
 * Loads per-employee sales totals on a background thread, turns them into PieChartListBean items
 * with a money value and percent share, and passes the list to the UI thread through
 * PerDetailHandler. On the UI thread the fragment switches between a waiting, an empty and a
 * content layout, sorts the items by money from largest to smallest, and shows them in a list, a
 * pie chart and a scrollable bar chart. The list, the pie slices and the bars share one order, so
 * a tapped bar's x index selects the employee whose detail screen opens. The query fields that
 * initData sets are read by getdata when the view is built and again when a bar is tapped, so
 * initData should be called before the view is created; otherwise they keep their Java defaults of
 * zero.
 */
package com.android.bt.scale.statistics;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.PieChartListBean;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.adapter.ChartListAdapter;
import com.github.mikephil.chart_3_0_1v.charts.PieChart;
import com.github.mikephil.chart_3_0_1v.data.PieData;
import com.github.mikephil.chart_3_0_1v.data.PieDataSet;
import com.github.mikephil.chart_3_0_1v.data.PieEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人员详情 Fragment
 */
public class PerDetailFragment extends BaseFragment {
    private static final String TAG = "PerDetailFragment";

    /**
     * Message codes that getdata's thread sends to mHandler; handleMessage dispatches on them.
     */
    private static final int MSG_GET_DATA_SUCCEED = 4401;
    private static final int MSG_GET_DATA_FAIL = 4402;
    /**
     * Bar chart page size: getBarData pads the bars up to a multiple of this and zooms the x axis
     * by the page count.
     */
    private static final int SHOW_COUNT = 4;
    public BarChart barChart;
    private PieChart pieChart_worker;
    /**
     * The adapter is built on this list object itself, so refilling it in place and calling
     * notifyDataSetChanged refreshes the list view; bar taps also index into it.
     */
    private List<PieChartListBean> list = new ArrayList<>();
    private ChartListAdapter mAdapter;
    private PerDetailHandler mHandler;
    /**
     * Exactly one of these three layouts is visible at a time: waiting while loading, then either
     * content or nothing.
     */
    private LinearLayout lay_have,lay_nothave,lay_waiting;
    private AnimationDrawable animationDrawable;
    private int timetype;
    /**
     * Query range sent with the request unless timetype is 4, and forwarded to
     * EmployeeDetailActivity on a bar tap.
     */
    private long startTime,endTime;

    /**
     * Routes the worker thread's results back to the fragment; if getSolid returns null the
     * message is dropped.
     */
    static class PerDetailHandler extends BaseHandler<PerDetailFragment> {
        private PerDetailHandler(PerDetailFragment solid) {

            super(solid);

        }

        @Override
        public void handleMessage(Message msg) {
            PerDetailFragment solid = getSolid();
            if (solid == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA_SUCCEED:
                    // The cast is unchecked; obj is always the ArrayList built in getdata.
                    solid.toGetDetailSucceed((List<PieChartListBean>) msg.obj);
                    break;
                case MSG_GET_DATA_FAIL:
                    solid.toGetDetailFail();
                    break;

            }
        }
    }
    @Override
    protected void init() {
        // getdata's thread posts to mHandler, so it must be assigned before getdata runs.
        mHandler = new PerDetailHandler(this);
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_per_detail;
    }

    /**
     * Binds views, shows only the waiting layout with its frame animation running, and starts the
     * request; the animation is stopped by whichever result handler runs.
     */
    @Override
    protected void initView(View view) {
        barChart = (BarChart) view.findViewById(R.id.bar_chart);
        pieChart_worker = (PieChart) view.findViewById(R.id.pieChart_worker);
        ListView listView = (ListView) view.findViewById(R.id.listview_worker);
        mAdapter = new ChartListAdapter(list,getActivity());
        listView.setAdapter(mAdapter);
        lay_nothave = (LinearLayout)view.findViewById(R.id.lay_nothave);
        lay_have = (LinearLayout)view.findViewById(R.id.lay_have);
        lay_waiting = (LinearLayout)view.findViewById(R.id.lay_waiting);
        ImageView imageView = (ImageView)view.findViewById(R.id.animationIV);
        imageView.setImageResource(R.drawable.anim_list);

        // The drawable set from anim_list is cast so it can be started here and stopped when the
        // request finishes.
        animationDrawable = (AnimationDrawable)imageView.getDrawable();

        lay_waiting.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        lay_nothave.setVisibility(View.GONE);
        animationDrawable.start();
        getdata();
    }

    /**
     * Any failure in getdata ends here: the nothing layout replaces the waiting one.
     */
    private void toGetDetailFail(){
        lay_waiting.setVisibility(View.GONE);
        lay_nothave.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.stop();
    }

    /**
     * Only items with a non-null percent are kept; getdata sets a percent only when the share is
     * above 0.001, so with a total of 10000 an employee with 5 (share 0.0005) is dropped from the
     * list and both charts.
     */
    private void toGetDetailSucceed(List<PieChartListBean> temp){
        lay_waiting.setVisibility(View.GONE);
        animationDrawable.stop();
        list.clear();
        // A null or empty result, for example when codeId was not 1, shows the nothing layout.
        if(temp != null && temp.size() > 0){
            lay_nothave.setVisibility(View.GONE);
            lay_have.setVisibility(View.VISIBLE);
            for(int i = 0; i < temp.size(); i++){
                if(temp.get(i).getPercent() != null){
                    list.add(temp.get(i));
                }
            }
            // Sorting before the adapter refresh and both chart builds gives all three views the
            // same order, which the bar tap listener depends on.
            onListSalesSort(list, true);
            mAdapter.notifyDataSetChanged();
            showPieChart(list);
            showBarChart();
        }else{
            lay_nothave.setVisibility(View.VISIBLE);
            lay_have.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the bar chart, installs the tap listener and loads the padded data from getBarData;
     * scaling is off but dragging is on, so the user scrolls through the zoomed bars.
     */
    private void showBarChart(){
        barChart.setNoDataTextDescription("暂无数据");//没有数据时显示的文本
        barChart.setDrawBorders(false); //設置是否繪製圖表的邊框區域。
        barChart.setDescription("");//图表描述
        barChart.setDescriptionPosition(0, 0);//图表描述的位置
        barChart.setDescriptionColor(Color.RED);
        barChart.setDescriptionTextSize(30);
        barChart.setDrawGridBackground(false);//設置是否顯示表格顏色。
        barChart.setGridBackgroundColor(Color.BLUE);//設置用於網格背景顏色的顏色值。
        barChart.setBackgroundColor(getActivity().getResources().getColor(R.color.status_bar));
        barChart.setDrawBarShadow(false);//是否繪製輔助條陰影
        barChart.setScaleEnabled(false); //是否可通過捏在缩放图表
        barChart.setPinchZoom(false);//false：x軸y軸分別按比例縮放；true:x軸y軸同時縮放
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true); //是否可以拖拽
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawValueAboveBar(true);//数值是否显示在柱子上方
        barChart.animateXY(1000, 1000);
        barChart.getLegend().setEnabled(false);

        // 添加一个选择监听器
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Padding bars from getBarData have x indexes at or past list.size(), so tapping
                // them opens nothing.
                if (e.getXIndex() < list.size()) {
                    startActivity(EmployeeDetailActivity.getLaunchIntent(getActivity(),list.get(e.getXIndex()).getEmployeeId(),
                            list.get(e.getXIndex()).getName(), timetype, startTime, endTime));
                    getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });
        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(false);// 是否繪製网格
        xAxis.setLabelsToSkip(0);// 设置跳过标签数
        xAxis.setDrawLabels(true);// 是否画x轴标签
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);// 设置x轴标签位置
        xAxis.setDrawAxisLine(true);// 是否画x轴axisLine线
        xAxis.setTextSize(14);// 设置字体大小
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.text));// 设置字体颜色
        xAxis.setYOffset(15);// 设置y轴偏移

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawLabels(false);// 是否画y轴标签
        rightAxis.setEnabled(false);// 是否显示右侧y坐标
        rightAxis.setDrawAxisLine(false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextSize(14);// 设置字体大小
        leftAxis.setTextColor(getActivity().getResources().getColor(R.color.text));// 设置字体颜色

        BarData mBarData = getBarData();
        barChart.setData(mBarData);
        barChart.invalidate();
    }

    /**
     * Builds one label and one bar per employee, then pads both up to a multiple of SHOW_COUNT;
     * for 6 employees showCount is 8, index is 2, two empty labels and two bars at x 6 and 7 are
     * added, and the x axis is zoomed by 2.
     */
    private BarData getBarData() {
        ArrayList<String> xAxis = new ArrayList<>();
        int showCount;
        // For 4 employees showCount is 4 and index is 1, so nothing is padded and the zoom factor
        // is 1.
        if(list.size() % SHOW_COUNT == 0){
            showCount = list.size();
        }else{
            showCount = (list.size() / SHOW_COUNT + 1) * SHOW_COUNT;
        }
        int index;
        index =(list.size() % SHOW_COUNT == 0) ? (list.size()/SHOW_COUNT) : list.size()/SHOW_COUNT + 1;
        for (int i = 0; i < list.size(); i++) // x轴显示员工名称
        {
            xAxis.add(list.get(i).getName());
        }
        ArrayList<BarEntry> yAxis = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) // y轴显示的金额
        {
            // Money is held in hundredths; 12345 becomes 123.45 for the bar height.
            double value = DoubleOperation.div(list.get(i).getMoney(), 100, 2);

            yAxis.add(new BarEntry((float) value, i));
        }
        // 补足到 SHOW_COUNT 的整数倍，空位用空标签填充
        if(showCount > list.size()){
            for(int i = 0; i < (showCount - list.size()); i++){
                xAxis.add("");
            }
            for(int i = 0; i < (showCount - list.size()); i++){
                // Filler entries get the value -0.1 and use the x positions right after the real
                // bars, matching the empty labels added above.
                yAxis.add(new BarEntry(-0.1f, list.size()+i));
            }
        }
        BarDataSet barDataSet = new BarDataSet(yAxis, ""); // y轴的数值集合
        barDataSet.setLabel("我的大柱子");
        barDataSet.setBarSpacePercent(50);//柱子之间的距离
        barDataSet.setVisible(true);
        barDataSet.setColor(getActivity().getResources().getColor(R.color.colorAccent)); //设置柱子颜色
        barDataSet.setHighLightColor(getActivity().getResources().getColor(R.color.colorAccent));//设置柱子高亮颜色
        barDataSet.setDrawValues(true);
        barDataSet.setValueTextSize(12);
        barDataSet.setValueTextColor(getActivity().getResources().getColor(R.color.colorAccent));
        List<BarDataSet> barDataSets = new ArrayList<>();
        barDataSets.add(barDataSet);
        // Zooming x by the page count makes each screen width hold about SHOW_COUNT bars; the y
        // scale is left unchanged.
        barChart.zoom(index, 0, 0, 0);//根据所得数据可进行调整
        BarData barData = new BarData(xAxis, barDataSet);
        return barData;
    }

    /**
     * Draws one slice per employee, in the list's descending order, up to the number of entries in
     * ScaleConstants.COLORS; with more employees than colors only the largest ones get slices and
     * each slice uses the color at its index.
     */
    private void showPieChart(List<PieChartListBean> list){

        pieChart_worker.setNoDataText("暂无数据");
        pieChart_worker.getDescription().setEnabled(false);
        pieChart_worker.getLegend().setEnabled(false);
        pieChart_worker.setHoleColor(getActivity().getResources().getColor(R.color.transparent));

        int count = list.size();
        if(list.size() > ScaleConstants.COLORS.length){
            count = ScaleConstants.COLORS.length;
        }

        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Same hundredths-to-units division as the bar values, so the slice sizes keep the
            // same ratios as the money values.
            double value = DoubleOperation.div(list.get(i).getMoney(), 100, 2);
            entries.add(new PieEntry((float) (value), ""));
        }

        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            colors.add(ScaleConstants.COLORS[i]);
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);//不显示数值
        PieData data = new PieData(dataSet);
        pieChart_worker.animateXY(1000, 1000);
        pieChart_worker.setData(data);
        // refresh
        pieChart_worker.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the query parameters read by getdata and by the bar tap; a timetype of 4 selects the
     * request without a start and end time.
     */
    public void initData(int timetype, long startTime, long endTime){
        this.timetype = timetype;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * 根据销售金额对list进行排序
     * <p/>
     * mIsSortByTime true-按金额从大到小，false-按金额从小到大
     */
    private void onListSalesSort(List<PieChartListBean> list, final boolean mIsSortByTime) {
        if (list != null && list.size() != 0) {
            Collections.sort(list, new Comparator<PieChartListBean>() {
                @Override
                public int compare(PieChartListBean o1, PieChartListBean o2) {
                    if (mIsSortByTime) {
                        if (o1.getMoney() > o2.getMoney()) {
                            return -1;  // 最前面的是大值
                        } else if (o1.getMoney() == o2.getMoney()) {
                            return 0;
                        }
                        return 1;
                    } else {
                        if (o1.getMoney() > o2.getMoney()) {
                            return 1;  // 最后面的是大值
                        } else if (o1.getMoney() == o2.getMoney()) {
                            return 0;
                        }
                        return -1;
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs the request synchronously on a new thread and reports through mHandler: a successful
     * response with a non-empty body always sends MSG_GET_DATA_SUCCEED, and every other outcome,
     * including any exception, falls through to MSG_GET_DATA_FAIL.
     */
    private void getdata(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The token is read from shared preferences each time and passed into the URL
                    // builder; both URL variants use it.
                    String loginToken = (String)SPHelper.get(getContext(), "loginToken", null);
                    String url;
                    if (timetype == 4) {
                        url = ScaleOkHttpUtils.getEmployeeStatisticsSum(getActivity(),loginToken);
                    } else {
                        url = ScaleOkHttpUtils.getEmployeeStatisticsSum(getActivity(), loginToken, startTime, endTime);
                    }
                    Response response = OkHttpUtils.get().url(url).build().execute();

                    if(response != null && response.isSuccessful()) {
                        String result = response.body().string();
                        if(!ScaleUtil.isStringEmpty(result)) {
                            JSONObject dataObject = new JSONObject(result);
                            List<PieChartListBean> employeeStatisticsTempList = new ArrayList<>();
                            // Only codeId 1 fills the list; any other code still sends a success
                            // message with an empty list, which shows the nothing layout.
                            if(dataObject.getInt("codeId") == 1) {
                                JSONArray array = dataObject.getJSONArray("dataObject");
                                long total = 0;
                                if (array != null && array.length() > 0) {
                                    for(int i = 0; i < array.length(); i++){
                                        PieChartListBean listBean = new PieChartListBean();
                                        JSONObject manObject = array.getJSONObject(i);
                                        String name = manObject.getString("nickname");
                                        long p = manObject.getLong("orderDiscountPrice");
                                        int employeeId;
                                        // A record without employeeId is given the id 0, which is
                                        // what a bar tap would then pass on.
                                        if (manObject.has("employeeId")) {
                                            employeeId  = manObject.getInt("employeeId");
                                        } else {
                                            employeeId = 0;
                                        }

                                        // Records with zero or negative orderDiscountPrice are
                                        // skipped and left out of total, so the shares are
                                        // computed over positive amounts only.
                                        if(p > 0) {
                                            total += p;
                                            listBean.setEmployeeId(employeeId);
                                            listBean.setName(name);
                                            listBean.setMoney(p);
                                            employeeStatisticsTempList.add(listBean);
                                        }
                                    }
                                    for(int i = 0; i < employeeStatisticsTempList.size(); i++){
                                        PieChartListBean pie_beanTemp = employeeStatisticsTempList.get(i);
                                        // The share is computed to five decimals against the
                                        // positive total; with 2500 of a total of 10000 zb is
                                        // 0.25, which becomes 25.0 after multiplying by 100 and
                                        // rounding to one decimal, before formatting with the
                                        // pattern #.#.
                                        double zb = DoubleOperation.div(pie_beanTemp.getMoney(), total, 5);//占比
                                        // The comparison is strict, so a share of exactly 0.001
                                        // also gets no percent and is filtered out later in
                                        // toGetDetailSucceed.
                                        int c = Double.valueOf(zb).compareTo(0.001);
                                        if(c > 0){
                                            double p = DoubleOperation.mul(zb, 100);
                                            double p1 = ScaleUtil.formatDouble(p, 1);
                                            String pstring = ScaleUtil.getTwoValidDecimal(p1,"#.#");
                                            pie_beanTemp.setPercent(pstring);
                                        }
                                    }

                                }

                            }
                            Message msg = new Message();
                            msg.what = MSG_GET_DATA_SUCCEED;
                            msg.obj = employeeStatisticsTempList;
                            mHandler.sendMessage(msg);
                            // Returning here keeps the fall-through failure message from also
                            // being sent after a success.
                            return;
                        }
                    } else if (response != null) {
                        // An unsuccessful response's body is closed before the failure message is
                        // sent.
                        response.body().close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Reached after an exception, a null or unsuccessful response, or an empty
                // response body.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        }).start();
    }
}
