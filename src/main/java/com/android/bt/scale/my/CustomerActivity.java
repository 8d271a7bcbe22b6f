/*
 * Lists customers fetched page by page from a server, with pull-to-refresh, load-more on scroll
 * and a local search box. It lets the user add or edit customers, or, when opened with isGet, pick
 * one to return to the caller. getCustomerData runs the HTTP request on a plain thread and posts
 * the parsed list or an error to CustomerHandler, which calls back into the activity on the
 * handler's thread. Two lists are kept: cusList holds every loaded customer, and cusViewList, the
 * adapter's backing list, holds what is shown, so search filters cusList into cusViewList. nowPage
 * is the next page to fetch and allPage is the server's page total; results from the detail screen
 * either patch both lists or trigger a reload.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.collect.CollectFragment;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.LoadFinishCallBack;
import com.android.bt.scale.widget.adapter.CustomerAdapter;
import com.android.bt.scale.widget.popwindow.CustomUpdateWindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户列表页面
 */

public class CustomerActivity extends BaseActivity implements View.OnClickListener, CustomerAdapter.OnItemClickListener{
    /**
     * The worker thread sends these message codes, and CustomerHandler dispatches them to
     * toGetDataSucceed or toGetDataFail.
     */
    private static final int MSG_GET_DATA_SUCCESS = 3001;
    private static final int MSG_GET_DATA_ERROR = 3002;
    /**
     * 每页显示20条数据
     */
    private static final int DATA_LEN = 20;
    /**
     * 当前请求的页数
     */
    private int allPage = 1, nowPage = 1;
    private SwipeRefreshLayout mSwipeRefreshLayout;// 刷新
    private LoadFinishCallBack mLoadFinisCallBack;// 载入
    private CustomerAdapter mAdapter;
    private EditText edt_search;
    /**
     * cusList keeps every loaded customer. cusViewList is the list the adapter displays, so item
     * positions from clicks index into it and not into cusList.
     */
    private List<CustomerInfo> cusList = new ArrayList<>(), cusViewList = new ArrayList<>();
    private CustomUpdateWindow customUpdateWindow;
    private RelativeLayout rel;
    /**
     * True when the screen was opened to pick a customer; item taps then return that customer to
     * the caller.
     */
    private boolean isGet;

    private CustomerHandler mHandler;

    /**
     * getSolid() may return null, in which case handleMessage drops the message.
     */
    static class CustomerHandler extends BaseHandler<CustomerActivity> {

        private CustomerHandler(CustomerActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomerActivity activity = getSolid();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    activity.toGetDataSucceed(msg);
                    break;
                case MSG_GET_DATA_ERROR:
                    activity.toGetDataFail();
                    break;
            }
        }
    }

    /**
     * Ends the loading UI. On page 1 (the first load, a refresh, or the reload after adding) it
     * clears both lists so the new page replaces the old data; later pages are appended, and both
     * lists receive the same objects. nowPage advances after each success: after pages 1 and 2 it
     * is 3, the page load-more asks for next.
     */
    private void toGetDataSucceed(Message msg){
        hideLoading();
        if(mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Tells the recycler view the load has finished, so scrolling can trigger another
        // load-more.
        mLoadFinisCallBack.loadFinish(false);
        if(nowPage == 1){
            cusList.clear();
            cusViewList.clear();
        }
        if(msg.obj != null){
            List<CustomerInfo> customerList = (List<CustomerInfo>)msg.obj;
            cusList.addAll(customerList);
            cusViewList.addAll(customerList);
        }
        mAdapter.notifyDataSetChanged();
        nowPage++;
    }

    /**
     * A failure leaves nowPage unchanged, so the next refresh or load-more retries the same page.
     */
    private void toGetDataFail(){
        hideLoading();
        if(mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mLoadFinisCallBack.loadFinish(false);
        ToastUtils.showTextToast("获取客户数据失败！");
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, CustomerActivity.class);
    }


    public static Intent getLaunchIntent(Context context, boolean isGet) {
        Intent intent = new Intent(context, CustomerActivity.class);
        intent.putExtra("isGet", isGet);
        return intent;
    }

    private void initView(){
        rel = findViewById(R.id.rel);
        LinearLayout imgAdd = findViewById(R.id.img_add);
        LinearLayout btnBack = findViewById(R.id.btn_back);
        edt_search = findViewById(R.id.edt_search);
        //监听属性
        imgAdd.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        customUpdateWindow = new CustomUpdateWindow(this);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        final AutoLoadRecyclerView rv = findViewById(R.id.recycler_view);
        rv.setHasFixedSize(false);
        rv.setItemAnimator(new DefaultItemAnimator());
        mLoadFinisCallBack = rv;
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging from page 1; allPage is held at 1 until the response
                // supplies pageTotal.
                allPage = 1;
                nowPage = 1;
                getCustomerData(nowPage);
            }
        });
        rv.setLoadMoreListener(new AutoLoadRecyclerView.onLoadMoreListener() {
            @Override
            public void loadMore() {
                // Fetches the next page only while pages remain and the search box is empty. For
                // example, with pageTotal 3, once page 3 has loaded nowPage is 4 and nothing is
                // requested. While a search is active, the load is ended without fetching, so an
                // unfiltered page is never appended to the filtered view.
                if(allPage >= nowPage && TextUtils.isEmpty(edt_search.getText())){
                    getCustomerData(nowPage);
                }else if(allPage >= nowPage){
                    mLoadFinisCallBack.loadFinish(false);
                }
            }

        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        mAdapter = new CustomerAdapter(cusViewList, this);
        mAdapter.setOnItemClickListener(this);
        rv.setAdapter(mAdapter);

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable et) {
                // Non-empty text disables pull-to-refresh so a refresh cannot replace the filtered
                // view; clearing the text re-enables it and shows all loaded customers again.
                if (!TextUtils.isEmpty(et)) {
                    mSwipeRefreshLayout.setEnabled(false);
                    String searchText = et.toString().trim();
                    List<CustomerInfo> filterDateList = new ArrayList<>();
                    // Input made only of digits matches phone numbers by prefix, and any other
                    // input matches names by substring. For example, "138" keeps "13812345678" but
                    // not "01380000000". Only customers already loaded into cusList are searched.
                    if(PatternUtil.isNumeric(searchText)){
                        //数字
                        for (CustomerInfo product : cusList) {
                            if (product.getPhoneNumber().startsWith(searchText)) {
                                filterDateList.add(product);
                            }
                        }
                    }else {
                        //姓名
                        for (CustomerInfo product : cusList) {
                            if (product.getName().contains(searchText)) {
                                filterDateList.add(product);
                            }
                        }
                    }
                    showGoods(filterDateList);
                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                    showGoods(cusList);
                }
            }
        });
        // The add button is shown only for a boss login; if the preference was never written, the
        // default of true shows it.
        Boolean isBossLogin = (Boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if(isBossLogin){
            imgAdd.setVisibility(View.VISIBLE);
        }else {
            imgAdd.setVisibility(View.GONE);
        }
    }

    @Override
    protected void init() {
        mHandler = new CustomerHandler(this);
        initView();
        isGet = getIntent().getBooleanExtra("isGet", false);
        int networkType = ScaleUtil.getNetWorkType(this);
        if (networkType == 0) {
            ToastUtils.showTextToast("请先连接网络！");
            return;
        }
        showLoading();
        nowPage = 1;
        getCustomerData(1);
    }

    /**
     * Changes the contents of cusViewList rather than replacing the object, because the adapter
     * was built on that list instance.
     */
    private void showGoods(List<CustomerInfo> dateList) {
        cusViewList.clear();
        if (dateList != null && dateList.size() > 0) {
            cusViewList.addAll(dateList);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Removes pending messages and the delayed popup dismissal so none run after destruction, then
     * closes the popup directly.
     */
    @Override
    protected void doDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (customUpdateWindow != null) {
            customUpdateWindow.dismiss();
        }
    }


    /**
     * Runs the blocking request off the main thread, and each outcome ends in one message to
     * mHandler. A success carries the parsed list. An error is sent for a failed or empty
     * response, for a codeId other than 1, or for any exception, including JSON parsing.
     */
    private void getCustomerData(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    String url = ScaleOkHttpUtils.getDaltaliaGuestByPage(CustomerActivity.this,
                            loginToken, page, DATA_LEN);
                    Response response = OkHttpUtils.get().url(url).build().execute();
                    if (response == null || !response.isSuccessful()) {
                        // An unsuccessful response is closed before the error is reported.
                        if (response != null) response.close();
                        mHandler.sendEmptyMessage(MSG_GET_DATA_ERROR);
                        return;
                    }
                    List<CustomerInfo> customerList = new ArrayList<>();
                    String resStr = response.body().string();
                    if (ScaleUtil.isStringEmpty(resStr)) {
                        mHandler.sendEmptyMessage(MSG_GET_DATA_ERROR);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(resStr);
                    int codeId = jsonObject.getInt("codeId");
                    if (codeId == 1) {
                        // dataObject arrives as a string holding JSON, so it is parsed a second
                        // time. Its pageTotal sets the load-more limit, and fastjson maps each
                        // element of data to a CustomerInfo.
                        String dataObject = jsonObject.getString("dataObject");
                        JSONObject object = new JSONObject(dataObject);
                        allPage = object.getInt("pageTotal");
                        JSONArray jsonArray = object.getJSONArray("data");
                        if(jsonArray.length() > 0){
                            for (int i=0; i<jsonArray.length(); i++){
                                CustomerInfo customerInfo = JSON.parseObject(jsonArray.getString(i), CustomerInfo.class);
                                customerList.add(customerInfo);
                            }
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_GET_DATA_ERROR);
                        return;
                    }
                    // An empty data array still counts as a success and posts an empty list.
                    Message message = new Message();
                    message.what = MSG_GET_DATA_SUCCESS;
                    message.obj = customerList;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_DATA_ERROR);
                }
            }
        }).start();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_customer;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.img_add:
                // Request code 2 is shared by add and edit; onActivityResult tells them apart by
                // result code.
                startActivityForResult(CustomerDetailActivity.getLaunchIntent(this, null), 2);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onEditClickListener(int pos) {
        // The position indexes cusViewList, the list the adapter displays, so it stays correct
        // while a search filter is active.
        startActivityForResult(CustomerDetailActivity.getLaunchIntent(this, cusViewList.get(pos)), 2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onItemClickListener(int pos) {
        // Outside pick mode a tap does nothing. In pick mode the customer's fields are returned
        // with result code 3 and the screen closes.
        if(isGet){
            // 到 “销售” 界面
            CustomerInfo customerInfo = cusViewList.get(pos);
            Intent intent = new Intent(this, CollectFragment.class);
            intent.putExtra("id", customerInfo.getId());
            intent.putExtra("name", customerInfo.getName());
            intent.putExtra("phone", customerInfo.getPhoneNumber());
            intent.putExtra("address", customerInfo.getAddress());
            intent.putExtra("comment", customerInfo.getComment());
            this.setResult(3, intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Copies address, name, phone and comment onto the first entry with the same id. The two lists
     * share entry objects, so the second call may rewrite an object the first already updated,
     * which changes nothing.
     */
    private void updateList(List<CustomerInfo> dataList, CustomerInfo hostInfo){
        for (CustomerInfo info : dataList){
            if (info.getId() != hostInfo.getId()) continue;
            info.setAddress(hostInfo.getAddress());
            info.setName(hostInfo.getName());
            info.setPhoneNumber(hostInfo.getPhoneNumber());
            info.setComment(hostInfo.getComment());
            break;
        }
    }

    /**
     * Removes the first entry with the given id; if none matches, removeItem stays null and
     * remove(null) leaves the ArrayList unchanged.
     */
    private void removeList(List<CustomerInfo> dataList, int hostId){
        CustomerInfo removeItem = null;
        for (CustomerInfo info : dataList){
            if (info.getId() != hostId) continue;
            removeItem = info;
            break;
        }
        dataList.remove(removeItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2 (added) reloads from page 1 so the new customer comes from the server. Clearing
        // the search text fires afterTextChanged, which shows cusList and re-enables refresh
        // before the reload replaces it. Results 3 (edited) and 4 (deleted) patch both lists in
        // place by id without a request.
        if (requestCode == 2) {
            switch (resultCode) {
                case 2:
                    showLoading();
                    nowPage = 1;
                    allPage = 1;
                    edt_search.setText("");
                    getCustomerData(nowPage);
                    ToastUtils.showTextToast("添加客户信息成功");
                    showCustomUpdateWindow();
                    break;
                case 3:
                    CustomerInfo customerInfo = (CustomerInfo) data.getExtras().getSerializable("info");
                    updateList(cusViewList, customerInfo);
                    updateList(cusList, customerInfo);
                    mAdapter.notifyDataSetChanged();
                    ToastUtils.showTextToast("修改客户信息成功");
                    showCustomUpdateWindow();
                    break;
                case 4:
                    int id = data.getExtras().getInt("id");
                    removeList(cusViewList, id);
                    removeList(cusList, id);
                    mAdapter.notifyDataSetChanged();
                    ToastUtils.showTextToast("删除客户信息成功");
                    showCustomUpdateWindow();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Shows the popup below rel and schedules its dismissal 10 seconds later on mHandler;
     * doDestroy removes that pending task if the screen closes first.
     */
    private void showCustomUpdateWindow() {
        customUpdateWindow.showAsDropDown(rel, 0, 0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                customUpdateWindow.dismiss();
            }
        }, 10000);
    }
}
