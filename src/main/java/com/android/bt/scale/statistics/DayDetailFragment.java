/*
 * Shows sales totals and a paged order list for one period, and lets an order be deleted by
 * long-pressing it. initData supplies the starting totals and the time range. initView shows those
 * totals and calls loadFirst. getData runs on a worker thread: it can fetch the summary, then it
 * always fetches one page of orders, and it posts the parsed list to DayDetailHandler. The handler
 * calls toGetDetailSucceed or toGetDetailFail on the UI thread. dataIndex, totalPage and
 * loadGeneration are shared between the two threads and decide which page comes next and which
 * results still count.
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
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.StatisticBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.LoadFinishCallBack;
import com.android.bt.scale.widget.adapter.PerTodayDetailAdapter;
import com.android.bt.scale.widget.popwindow.OrderDeleteWindow;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the list adapter and the delete listener for the popup, so taps,
 * long-presses and confirmed deletes all come back to this fragment.
 */
public class DayDetailFragment extends BaseFragment implements PerTodayDetailAdapter.OnItemClickListener,OrderDeleteWindow.IOrderDeleteListener {
    public static final String TAG="DayDetailFragment";
    /**
     * Success messages carry the parsed page in obj and the loadGeneration that was current when
     * the request began in arg1; failure messages carry neither.
     */
    private static final int MSG_GET_DETAIL_SUCCEED=0x1005;
    private static final int MSG_GET_DETAIL_FAIL=0x1006;
    /**
     * Page size passed to every order-page request; the server's pageTotal is counted in pages of
     * this size.
     */
    private static  final int GET_ORDERS_LEN=20;
    private  DayDetailHandler mHandler;

    //开单金额
    private TextView autofit_money;
    //有结果
    private LinearLayout lay_have;
    //未开单
    private LinearLayout lay_waiting;
    private TextView tv_times;//总销售数
    private TextView tv_no_check;//未结款
    private TextView tv_interest;//利润
    private TextView tv_interest1;//未结算利润
    private RelativeLayout rel;//为了隐藏利润的东西

    /**
     * Number of the next page to request. loadFirst sets it to 1 and each successful page adds
     * one, so a value of 1 means the next success replaces the list instead of appending to it.
     */
    private int dataIndex=0;

    private List<SalesStatisticData> list=new ArrayList<>();
    private PerTodayDetailAdapter mAdapter;

    private LoadFinishCallBack mLoadFinisCallBack;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private AnimationDrawable animationDrawable;

    /**
     * Page count from the last orders response; loadFirst sets it to 0, which blocks load-more
     * until the first page has answered.
     */
    private int totalPage;
    //是否已经关闭本页面
    private boolean isclose;
    //利润
    private long interestRate=0;
    //未结款利润
    private long unPayProfit=0;
    //未结款
    private long openAccount;
    //总销售个数
    private int offlineCount;
    //原开单个数,实际开单个数不一样说明要刷新页面
    private int offlineCount_old;

    //总销售额
    private long offline;
    //时间类型
    private int timetype;

    /**
     * startTime and endTime go into the request URLs only when timetype is not 4.
     */
    private long startTime;

    private long endTime;

    //每次从第一页重新加载时递增，用于丢弃之前请求的结果
    private int loadGeneration;

    //暂停期间结果被丢弃，恢复时需要重新请求
    private boolean reloadOnResume;




    @Override
    protected int getLayoutId() {
        return R.layout.fragment_day_detail;
    }

    /**
     * The handler wraps this fragment so that the worker thread in getData can hand results back
     * to the UI thread.
     */
    @Override
    protected void init() {
        mHandler=new DayDetailHandler(this);
    }

    /**
     * Shows the totals given to initData straight away, shows the waiting layout with its
     * animation, and then loads both the summary and the first page.
     */
    @Override
    protected void initView(View view) {
        initView1(view);

        // Amounts are stored as whole hundredths. For example, offline 123456 divided by 100 to
        // two places is 1234.56, which the ###,###.## pattern shows as 1,234.56.
        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline,100,2),"###,###.##"));
        tv_times.setText(offlineCount + "笔");
        tv_no_check.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount,100,2),"#.##") +"元");

        showProfitText();

        lay_waiting.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.start();

        // true also refreshes the summary totals, not only the first page of orders.
        loadFirst(true);

        //判断是否老板身份
        boolean isBoss= (boolean) SPHelper.get(getContext(),"isBossLogin",true);
        if(!isBoss){
            rel.setVisibility(View.INVISIBLE);
        }else{
            rel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both GET requests in getData are tagged with TAG, so cancelTag stops any that are still in
     * flight.
     */
    @Override
    protected void doDestroy() {
        //关闭本页面时，停止没有执行完的网络请求
        OkHttpUtils.getInstance().cancelTag(TAG);
    }

    /**
     * Reloads results that were dropped while paused. If dataIndex is still 1, no first page was
     * ever shown, so the whole load, totals included, runs again. Otherwise the same next page is
     * requested again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isclose=false;
        if(reloadOnResume){
            reloadOnResume=false;
            if(dataIndex==1){
                loadFirst(true);
            }else{
                loadNextPage();
            }
        }
    }

    /**
     * While isclose is true, both result handlers drop their data and set reloadOnResume instead.
     */
    @Override
    public void onPause() {
        super.onPause();
        isclose=true;
    }

    /**
     * Must be called before initView so that the first display and the requests use these values.
     * offlineCount_old keeps the starting count, and toGetDetailSucceed compares against it.
     */
    public void initData(long unPayProfit,long interestRate,long openAccount,int offlineCount,long offline,int timetype,long startTime,long endTime){
        this.unPayProfit=unPayProfit;
        this.interestRate=interestRate;
        this.openAccount=openAccount;
        this.offlineCount=offlineCount;
        this.offline=offline;
        this.timetype=timetype;
        this.startTime=startTime;
        this.endTime=endTime;
        this.offlineCount_old=offlineCount;
    }
    private void initView1(View view) {
        rel= (RelativeLayout) view.findViewById(R.id.rel);
        autofit_money= (TextView) view.findViewById(R.id.autofit_money);
        lay_have= (LinearLayout) view.findViewById(R.id.lay_have);
        lay_waiting= (LinearLayout) view.findViewById(R.id.lay_waiting);

        tv_times= (TextView) view.findViewById(R.id.tv_times);
        tv_no_check= (TextView) view.findViewById(R.id.tv_no_check);
        tv_interest= (TextView) view.findViewById(R.id.tv_interest);
        tv_interest1= (TextView) view.findViewById(R.id.tv_interest1);

        ImageView iv_loading= (ImageView) view.findViewById(R.id.animationIV);
        iv_loading.setImageResource(R.drawable.anim_list);
        // The cast needs anim_list to be an animation-list drawable; any other drawable type
        // throws here.
        animationDrawable= (AnimationDrawable) iv_loading.getDrawable();

        AutoLoadRecyclerView recyclerView= (AutoLoadRecyclerView) view.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //设置刷新到底部时的完成回调接口
        mLoadFinisCallBack= recyclerView;
        // Scrolling to the bottom asks for the next page; loadNextPage ignores the request once
        // every page has been loaded.
        recyclerView.setLoadMoreListener(new AutoLoadRecyclerView.onLoadMoreListener() {
            @Override
            public void loadMore() {
                //执行加载更多
                loadNextPage();
            }
        });
        // Pull-to-refresh starts over at page 1 and also refetches the totals.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新数据
                loadFirst(true);
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is handed the same list object, so every change made to list is followed by
        // notifyDataSetChanged.
        mAdapter=new PerTodayDetailAdapter(list,getActivity());
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        // One popup is created per view and reused for every long-press.
        orderDeleteWindow=new OrderDeleteWindow(getActivity(),this);

    }

    @Override
    public void onItemClickListener(int pos) {
        // pos indexes list directly, so the adapter's positions must match the order of list.
        SalesStatisticData data=list.get(pos);
        startActivity(OrderDetailActivity.getLaunchIntent(getActivity(),data));
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Set on long-press and read later in onDelete and in the delete response callback; it stays
     * set after the delete finishes.
     */
    private SalesStatisticData deleteData;
    @Override
    public void onItemLongClickListener(int x, View v,int pos) {
        // location[1] is the item's top edge in window coordinates and is used to decide whether
        // the popup fits below the item.
        int[] location=new int[2];
        v.getLocationInWindow(location);

        deleteData=list.get(pos);

        int y;
        int height=ScaleUtil.getScreenHeight(getActivity());
        // When the space from the item's top to the screen bottom is no more than the item's
        // height, the popup is placed above the item. For example, an item 100 high with a popup
        // 80 high gives y = -(100+80)+20 = -160. Otherwise y is -20, which overlaps the item
        // slightly.
        if(height-location[1]<=v.getHeight()){
            y=-(v.getHeight()+orderDeleteWindow.getContentView().getHeight())+20;
        }else{
            y=-20;
        }
        orderDeleteWindow.showAsDropDown(v,x,y);
    }

    @Override
    public void onDelete() {
        doDeleteOrderData();
    }

    /**
     * 删除订单请求的签名参数
     */
    private String packageDeleteOrderJsonParams(String token,SalesStatisticData data){

        // Builds a JSON text by hand, shaped like
        // {"token":"abc","orderList":[{"operateType":"delete","orderNo":"123"}],"sellerId":5}. The
        // sellerId field is left out when no userInfo object is stored.
        UserInfo userInfo= (UserInfo) SPHelper.getObject(getActivity(),"userInfo");

        StringBuilder builder=new StringBuilder("");
        builder.append("{\"token\":");
        builder.append("\"");
        builder.append(token);
        builder.append("\"");

        builder.append(",\"orderList\":[");
        builder.append("{");
        builder.append("\"operateType\":\"delete\"");

        builder.append(",\"orderNo\":");
        builder.append("\"");
        builder.append(data.getOrderNo());
        builder.append("\"");

        builder.append("}");

        builder.append("]");

        if(userInfo!=null){
            builder.append(",\"sellerId\":");
            builder.append(userInfo.getSellerId());
        }

        builder.append("}");

        String temp=builder.toString();

        // The built text goes through ScaleOkHttpUtils.getSignNoUrlDecode, and its return value
        // becomes the json form parameter of the delete request.
        return ScaleOkHttpUtils.getSignNoUrlDecode(getActivity(),temp);
    }
    private void doDeleteOrderData() {
        // Does nothing unless a long-press has selected an order first. A missing login token
        // stops the delete before any request is sent.
        if(deleteData!=null){

            String token= (String) SPHelper.get(getActivity(),"loginToken",null);
            if(token==null){
                ToastUtils.showTextToast("删除订单失败");
                return;
            }

            // Every path through both callbacks below calls hideLoading, so the loading indicator
            // is always cleared.
            showLoading();

            // Deletion goes through the manual-account upload endpoint, with operateType set to
            // delete in the body.
            String url=ScaleOkHttpConstants.SERVER_IP+"orderService/uploadManualAccount";

            String jsonParams=packageDeleteOrderJsonParams(token,deleteData);

            OkHttpUtils.post()
                    .url(url)
                    .addParams("json",jsonParams)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                            hideLoading();
                        }
                        @Override
                        public void onResponse(String response, int id) {
                            hideLoading();
                            if(!ScaleUtil.isStringEmpty(response)){
                                try {
                                    JSONObject jsonObject=new JSONObject(response);
                                    int code=jsonObject.getInt("codeId");
                                    // On success, the order is removed from the list and the
                                    // totals are adjusted locally instead of being refetched.
                                    // list.remove matches the stored object itself.
                                    if(code==1){
                                        //从界面中删除，并更新数据
                                        list.remove(deleteData);
                                        mAdapter.notifyDataSetChanged();

                                        //刷新界面
                                        offline=offline-deleteData.getCloseMoney();
                                        offlineCount=offlineCount-1;

                                        // Orders with status 3 are taken off unPayProfit and
                                        // openAccount; orders with any other status are taken off
                                        // interestRate.
                                        if(deleteData.getStatus()==3){
                                            unPayProfit=unPayProfit-deleteData.getProfit();
                                            openAccount=openAccount-deleteData.getCloseMoney();
                                        }else{
                                            interestRate=interestRate-deleteData.getProfit();
                                        }

                                        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline,100,2),"###,###.##"));
                                        tv_times.setText(offlineCount + "笔");
                                        tv_no_check.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount,100,2),"#.##") +"元");
                                        showProfitText();

                                        // mListener is called without a null check, so
                                        // setOrederChanageListener must have been called before a
                                        // delete can succeed.
                                        mListener.onOrederChanage();
                                    }else{
                                        ToastUtils.showTextToast(jsonObject.getString("message"));
                                    }
                                    // Both server answers end here. Only an empty response or a
                                    // parse exception falls through to the generic toast below.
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


    private void showProfitText(){
        // Both profit fields are in hundredths, like the other totals, and are shown with up to
        // two decimals.
        tv_interest.setText("利润：" +
                (ScaleUtil.getTwoValidDecimal(DoubleOperation.div(interestRate,100,2),"#.##")) + "元");
        tv_interest1.setText("未结款利润：" +
                (ScaleUtil.getTwoValidDecimal(DoubleOperation.div(unPayProfit,100,2),"#.##")) + "元");
    }

    /**
     * 刷新时 仅获取第一页数据
     */
    private void loadFirst(boolean isGetAll){
        // Starting again at page 1 makes the next success clear the list. A totalPage of 0
        // disables load-more until the new first page arrives.
        dataIndex=1;
        totalPage=0;
        // Bumping the generation makes any success message from an earlier request fail the check
        // in DayDetailHandler, so stale pages are never shown.
        loadGeneration++;
        getData(isGetAll);
    }

    /**
     * 加载更多时 调用此函数加载更多的页数
     */
    private void loadNextPage(){
        // For example, with pageTotal 3, dataIndex is 2 after the first page and 4 after the
        // third, and 4 > 3 stops further requests.
        if(dataIndex<=totalPage){
            getData(false);
        }
    }

    /**
     * Runs both HTTP calls synchronously on a new thread and reports back only through mHandler.
     * The generation is captured before the thread starts so that the result can later be matched
     * against loadGeneration.
     */
    private void getData(final boolean isGetAll) {
        final int generation=loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token= (String) SPHelper.get(getContext(),"loginToken",null);
                    boolean isBoss= (boolean) SPHelper.get(getContext(),"isBossLogin",true);

                    // A failed or rejected summary request does not stop the method; it goes on to
                    // fetch the order page and leaves the totals as they were.
                    if(isGetAll){
                        //查询统计信息
                        String url="";
                        if(isBoss){
                            //时间类型为4时不带起止时间
                            if(timetype==4){
                                url= ScaleOkHttpUtils.getSalesStatisticsSum(getActivity(),token);
                            }
                            else{
                                url= ScaleOkHttpUtils.getSalesStatisticsSum(getActivity(),token,startTime,endTime);
                            }
                        }else{
                            if(timetype==4){
                                url= ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getActivity(),token);
                            }else{
                                url= ScaleOkHttpUtils.getEmployeeSalesStatisticsSum(getActivity(),token,startTime,endTime);
                            }
                        }

                        // execute() blocks this worker thread. The TAG lets doDestroy cancel the
                        // request.
                        Response response = OkHttpUtils.get().tag(TAG).url(url).build().execute();

                        if(response!=null&&response.isSuccessful()){
                            String responseStr=response.body().string();

                            if(ScaleUtil.isStringEmpty(responseStr)){
                                mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                                return;
                            }
                            JSONObject jsonObject=new JSONObject(responseStr);
                            int codeId= jsonObject.getInt("codeId");

                            if(codeId==1){

                                JSONObject dataObj = jsonObject.getJSONObject("dataObject");

                                //刷新后需要重新赋值
                                DayDetailFragment.this.offline=0;
                                DayDetailFragment.this.offlineCount=0;
                                DayDetailFragment.this.openAccount=0;
                                DayDetailFragment.this.interestRate=0;
                                DayDetailFragment.this.unPayProfit=0;

                                if(dataObj.has("offline")){
                                    offline=dataObj.getLong("offline");
                                }
                                if(dataObj.has("profit")){
                                    interestRate=dataObj.getInt("profit");
                                }
                                if(dataObj.has("unPayProfit")){
                                    unPayProfit=dataObj.getInt("unPayProfit");
                                }
                                if(dataObj.has("offlineCount")){
                                    DayDetailFragment.this.offlineCount=dataObj.getInt("offlineCount");
                                }
                                if(dataObj.has("unPayCount")){
                                    // The count adds both counts together. For example,
                                    // offlineCount 5 plus unPayCount 2 gives 7.
                                    DayDetailFragment.this.offlineCount = offlineCount + dataObj.getInt("unPayCount");
                                }
                                if(dataObj.has("unPay")){
                                    openAccount=dataObj.getInt("unPay");
                                    // The total sales figure includes the unpaid amount. For
                                    // example, offline 10000 plus unPay 3000 gives 13000.
                                    offline=offline + openAccount;
                                }
                            }
                        }else if(response!=null){
                            response.close();
                        }
                    }

                    //查询开单信息
                    String ordersUrl="";
                    // The page number sent is dataIndex as it stands when the thread runs; it only
                    // advances after toGetDetailSucceed accepts the result.
                    if(isBoss){
                        if(timetype==4){
                            ordersUrl= ScaleOkHttpUtils.getOrdersByPage(getActivity(),token,dataIndex,GET_ORDERS_LEN);
                        }else{
                            ordersUrl= ScaleOkHttpUtils.getOrdersByPage(getActivity(),token,dataIndex,startTime,endTime,GET_ORDERS_LEN);
                        }
                    }else{
                        if(timetype==4){
                            ordersUrl= ScaleOkHttpUtils.getEmployeeOrdersByPage(getActivity(),token,dataIndex,GET_ORDERS_LEN);
                        }else{
                            ordersUrl= ScaleOkHttpUtils.getEmployeeOrdersByPage(getActivity(),token,dataIndex,startTime,endTime,GET_ORDERS_LEN);
                        }
                    }

                    // Used only to look up a stored image for each goods name.
                    OrmliteGoodDao goodDao=new OrmliteGoodDao();
                    List<SalesStatisticData> laylist=new ArrayList<>();
                    Response response =OkHttpUtils.get().tag(TAG).url(ordersUrl).build().execute();

                    if(response!=null&&response.isSuccessful()){
                        String responseStr=response.body().string();

                        if(ScaleUtil.isStringEmpty(responseStr)){
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        JSONObject jsonObject=new JSONObject(responseStr);
                        int codeId= jsonObject.getInt("codeId");

                        if(codeId==1){

                            JSONObject dataObj = jsonObject.getJSONObject("dataObject");


                            // Updated from the worker thread on every successful page;
                            // loadNextPage reads it on the UI thread.
                            totalPage=dataObj.getInt("pageTotal");

                            JSONArray array=dataObj.getJSONArray("data");

                            if(array.length()>0){

                                for(int i=0;i<array.length();i++){
                                    JSONObject obj=array.getJSONObject(i);

                                    //解析订单编码,是手动开单还是其它开单
                                    String orderNo=obj.getString("orderNo");
                                    boolean isManualAccount=false;
                                    StringBuilder builder=null;
                                    // An orderNo of exactly 20 characters marks the order as
                                    // manual. Only then is the builder created, and it is used
                                    // only under the same flag.
                                    if(orderNo.length()==20){
                                        isManualAccount=true;
                                        builder=new StringBuilder("");
                                    }

                                    SalesStatisticData data=new SalesStatisticData();
                                    if(obj.has("discount")){
                                        data.setDiscount(obj.getInt("discount"));
                                    }
                                    if(obj.has("profit")){
                                        data.setProfit(obj.getInt("profit"));
                                    }


                                    // orderFee arrives as a string. A parse error here, or any
                                    // other missing required field, throws to the outer catch,
                                    // which fails the whole page.
                                    data.setMoney(Long.parseLong(obj.getString("orderFee")));
                                    data.setCloseMoney(obj.getLong("orderDiscountPrice"));
                                    data.setName(ScaleUtil.formatOrderName(obj.getString("orderName")));
                                    data.setOrderNo(obj.getString("orderNo"));
                                    if(obj.has("orderStatus")){
                                        data.setStatus(obj.getInt("orderStatus"));
                                    }
                                    if(obj.has("preferentialPrice")){
                                        data.setDiscountMoney(obj.getLong("preferentialPrice"));
                                    }

                                    // An unreadable updateTime skips just this order with
                                    // continue; the rest of the page is still parsed.
                                    try {
                                        data.setTime(Long.parseLong(obj.getString("updateTime")));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }


                                    data.setPayType(Integer.parseInt(obj.getString("fromPlatform")));

                                    if(obj.has("employeeId")){
                                        data.setEmployeeId(obj.getInt("employeeId"));
                                    }

                                    if(obj.has("guestId")){
                                        data.setGuestId(obj.getInt("guestId"));
                                    }

                                    // orderDetails is a string that holds a JSON array and is
                                    // parsed a second time. When it is empty, no beans, size or
                                    // price flag are set on the order.
                                    String orderDetails=obj.getString("orderDetails");
                                    JSONArray goodsObj=new JSONArray(orderDetails);
                                    int length=goodsObj.length();

                                    if(length>0){
                                        List<StatisticBean> listSub=new ArrayList<>();
                                        boolean changePrices=false;
                                        for(int j=0;j<length;j++){
                                            JSONObject jsonObject1=goodsObj.getJSONObject(j);
                                            StatisticBean bean=new StatisticBean();

                                            bean.setClosePrice(jsonObject1.getInt("closePrices"));
                                            if(jsonObject1.has("oldPrices")){
                                                bean.setOldPrice(jsonObject1.getInt("oldPrices"));
                                            }
                                            bean.setNumber(jsonObject1.getInt("count"));

                                            if(jsonObject1.has("goodsId")){
                                                bean.setGoodid(jsonObject1.getInt("goodsId"));
                                            }


                                            String goodName="";
                                            if(isManualAccount){
                                                //商品名字需要转GBK编码
                                                if(ScaleUtil.isStringAllNumber(jsonObject1.getString("goodsName"))){
                                                    goodName = new String(ScaleUtil.hexStringToBytes(jsonObject1.getString("goodsName")), "GBK");
                                                }else{
                                                    goodName = jsonObject1.getString("goodsName");
                                                }

                                                bean.setName(goodName);
                                                //更新订单名字
                                                builder.append(goodName + " ");
                                            }else{
                                                bean.setName(jsonObject1.getString("goodsName"));
                                            }

                                            bean.setMoney(jsonObject1.getLong("money"));
                                            bean.setPrice(jsonObject1.getInt("prices"));
                                            bean.setNuit(jsonObject1.getInt("unit"));
                                            bean.setWeight(jsonObject1.getInt("weight"));

                                            //填充商品图片
                                            if(jsonObject1.has("goodsName")){
                                                String goodName1;
                                                if(isManualAccount){
                                                    if(ScaleUtil.isStringAllNumber(jsonObject1.getString("goodsName"))){
                                                        goodName1 = new String(ScaleUtil.hexStringToBytes(jsonObject1.getString("goodsName")), "GBK");
                                                    }else{
                                                        goodName1 = jsonObject1.getString("goodsName");
                                                    }
                                                }else{
                                                    goodName1 = jsonObject1.getString("goodsName");
                                                }

                                                // The image is looked up by name in the local goods
                                                // table. If none is found, findDefGoodIndex may give
                                                // a default index, which becomes def_<index>.png.
                                                // Otherwise the image URL stays null.
                                                String url=goodDao.queryGoodImgOnName(goodName1);

                                                if(url==null){
                                                    //可能是默认图片
                                                    int defIndex=ScaleUtil.findDefGoodIndex(goodName1);

                                                    if(defIndex>=0){
                                                        url= "def_"+defIndex+".png";
                                                    }
                                                }
                                                bean.setImgurl(url);
                                            }

                                            // The order is flagged as having changed prices as
                                            // soon as any item has an oldPrice above 0.
                                            if (!changePrices) {
                                                if (bean.getOldPrice() > 0) {
                                                    changePrices = true;
                                                }
                                            }

                                            listSub.add(bean);
                                        }
                                        data.setChanagePrices(changePrices);
                                        data.setSize(listSub.size());
                                        data.setBeans(listSub);
                                    }

                                    if(isManualAccount){
                                        // Manual orders are renamed to their goods names joined by
                                        // spaces, with the trailing space trimmed off.
                                        data.setName(ScaleUtil.formatOrderName(builder.toString().trim()));
                                    }

                                    laylist.add(data);
                                }
                            }
                            // Sent even when the page is empty, so that paging and the loading
                            // state still finish.
                            Message msg=new Message();
                            msg.what=MSG_GET_DETAIL_SUCCEED;
                            msg.obj=laylist;
                            msg.arg1=generation;
                            mHandler.sendMessage(msg);
                            return;

                        }
                    }else if(response!=null){
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a non-success HTTP response, a codeId other than 1 on the orders
                // request, or any exception. A failed summary request alone does not lead here.
                mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
            }
        }).start();
    }

    /**
     * Runs on the UI thread via DayDetailHandler, after the generation check has passed.
     */
    private void toGetDetailSucceed(List<SalesStatisticData> tmp){
        // Results arriving while the page is paused are dropped. dataIndex does not advance, so
        // the same page is requested again when the page resumes.
        if(isclose){
            reloadOnResume=true;
            return;
        }

        // Page 1 replaces the list and later pages are appended, so a refresh never leaves old
        // rows behind.
        if(dataIndex==1){
            list.clear();
        }

        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();
        if(tmp!=null&&tmp.size()>0){
            list.addAll(tmp);
        }

        mAdapter.notifyDataSetChanged();

        if(mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Tells the recycler view that loading has finished so that it can start the next
        // load-more.
        mLoadFinisCallBack.loadFinish(false);
        //分页下标++
        dataIndex++;

        //更新统计数据 ，tmp中并没有统计信息，图方便只能在这里刷新统计信息了
        autofit_money.setText(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(offline,100,2),"###,###.##"));
        // The totals written by the worker thread are shown here, because the page list itself
        // carries no summary values.
        tv_times.setText(offlineCount + "笔");
        tv_no_check.setText( ScaleUtil.getTwoValidDecimal(DoubleOperation.div(openAccount,100,2),"#.##") +"元");

        showProfitText();

        //更新了统计数据就要刷新界面
        if(offlineCount !=offlineCount_old){
            // Called whenever the refreshed count differs from the count passed to initData.
            // offlineCount_old is never updated, so every later refresh that still differs calls
            // it again.
            mListener.onOrederChanage();
        }

    }

    /**
     * 出错了
     */
    private void toGetDetailFail(){
        // Failures while paused are also deferred, so the page is retried on resume without
        // showing a toast.
        if(isclose){
            reloadOnResume=true;
            return;
        }

        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");

        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.VISIBLE);
        animationDrawable.stop();

        if(mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Releases the recycler view's load-more state so that scrolling to the bottom can try the
        // same page again.
        mLoadFinisCallBack.loadFinish(false);
    }

    /**
     * Must be set before any delete or refresh can call onOrederChanage, because mListener is used
     * without a null check.
     */
    public void setOrederChanageListener(IOrederChanageListener mListener) {
        this.mListener = mListener;
    }

    private IOrederChanageListener mListener;
    private OrderDeleteWindow orderDeleteWindow;
    interface IOrederChanageListener{
        void onOrederChanage();
    }

    /**
     * Delivers worker-thread results on the thread the handler was created on, and ignores
     * messages when getSolid returns null.
     */
    static class DayDetailHandler extends BaseHandler<DayDetailFragment> {

        private DayDetailHandler(DayDetailFragment solid){
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            DayDetailFragment d=getSolid();
            if(d==null){
                return;
            }
            switch (msg.what){
                case MSG_GET_DETAIL_FAIL:
                    d.toGetDetailFail();
                    break;
                case MSG_GET_DETAIL_SUCCEED:
                    // Only success messages are matched against the generation; a failure message
                    // from an older request is still handled.
                    if(msg.arg1!=d.loadGeneration){
                        break;
                    }
                    d.toGetDetailSucceed((List<SalesStatisticData>) msg.obj);
                    break;
            }
        }
    }
}
