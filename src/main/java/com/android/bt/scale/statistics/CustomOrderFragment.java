/*
 * Shows one row per customer with their order totals for a time range set through initData. Every
 * onResume and every pull-to-refresh starts a worker thread. The thread pages through the same
 * server query twice, first with type 2 and then with type 3, and merges the two result sets by
 * customer id. It then posts a message to CustomOrderHandler, which refills the adapter's list and
 * shows one of three panels: waiting, empty or content. Tapping a row opens CustomOneActivity with
 * that customer's id, name and both amounts.
 */
package com.android.bt.scale.statistics;

import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.CustomerDataInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.CustomerOrderAdapter;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomOrderFragment extends BaseFragment implements CustomerOrderAdapter.OnItemClickListener {

    /**
     * After each state change exactly one of these panels is visible: lay_waiting while loading,
     * lay_have when rows exist, lay_nothave when there are none or the load failed.
     */
    private LinearLayout lay_nothave, lay_have, lay_waiting;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomerOrderAdapter mAdapter;
    private CustomOrderHandler mHandler;
    private AnimationDrawable animationDrawable;

    /**
     * The adapter holds this same object, so it is only cleared and refilled in place, never
     * reassigned. It is read by onItemClickListener by position.
     */
    private List<CustomerDataInfo> list = new ArrayList<>();

    /**
     * Message codes the loader thread sends to mHandler to report its outcome.
     */
    private static final int MSG_GET_DETAIL_SUCCEED = 4001;
    private static final int MSG_GET_DETAIL_FAIL = 4002;
    /**
     * Page size sent with every request in both paging loops.
     */
    private static final int GET_ORDERS_LEN = 20;

    /**
     * Query range passed to every request and to the detail activity. Both stay 0 unless initData
     * runs before the first onResume.
     */
    private long startTime;
    private long endTime;

    /**
     * Called through the handler with the merged list. Null or empty data leaves the list empty
     * and shows lay_nothave. For example, three merged records show lay_have with three rows.
     */
    private void toGetDetailSucceed(List<CustomerDataInfo> data) {

        lay_waiting.setVisibility(View.GONE);
        animationDrawable.stop();

        // Clearing first keeps a repeated load from duplicating the rows of the previous one.
        list.clear();
        if (data != null && data.size() > 0) {
            list.addAll(data);
        }

        if (list.size() > 0) {
            lay_nothave.setVisibility(View.GONE);
            lay_have.setVisibility(View.VISIBLE);
        } else {
            lay_nothave.setVisibility(View.VISIBLE);
            lay_have.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();

        // Only a pull-to-refresh load leaves the spinner running, so it is stopped here to end
        // that gesture.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * A failure looks the same as an empty result: the empty panel is shown and any rows already
     * in the list stay in the adapter.
     */
    private void toGetDetailFail() {
        lay_nothave.setVisibility(View.VISIBLE);
        lay_waiting.setVisibility(View.GONE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.stop();

        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void init() {
        // mHandler must exist before getData runs, since the worker thread posts every result
        // through it.
        mHandler = new CustomOrderHandler(this);
    }

    @Override
    protected void initView(View view) {

        AutoLoadRecyclerView recyclerView = (AutoLoadRecyclerView) view.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Pulling to refresh runs the same full load as onResume.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirst();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new CustomerOrderAdapter(list, getActivity());
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        lay_nothave = (LinearLayout) view.findViewById(R.id.lay_nothave);
        lay_have = (LinearLayout) view.findViewById(R.id.lay_have);
        lay_waiting = (LinearLayout) view.findViewById(R.id.lay_waiting);

        ImageView iv = (ImageView) view.findViewById(R.id.animationIV);
        iv.setImageResource(R.drawable.anim_list);
        animationDrawable = (AnimationDrawable) iv.getDrawable();

        // The fragment starts in the waiting state with the animation running until the first
        // result arrives.
        lay_nothave.setVisibility(View.GONE);
        lay_waiting.setVisibility(View.VISIBLE);
        lay_have.setVisibility(View.GONE);
        animationDrawable.start();
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_custom_order;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data reloads on every resume, so returning from the detail screen refetches the
        // whole range.
        loadFirst();
    }

    private void loadFirst() {
        getData();
    }

    public void initData(long startT, long endT) {
        startTime = startT;
        endTime = endT;
    }

    /**
     * Each call starts its own thread. Overlapping calls, such as a resume followed by a refresh,
     * each post their own result, and the message handled last decides what is shown.
     */
    private void getData() {
        new Thread(new Runnable() {
            // dataList collects the type 2 rows and openList the type 3 rows. openList then
            // becomes the merged result.
            List<CustomerDataInfo> dataList = new ArrayList<>();
            List<CustomerDataInfo> openList = new ArrayList<>();
            // Linear search by id that returns the first type 3 record with a matching id, or
            // null.
            private CustomerDataInfo find(CustomerDataInfo data) {
                for (CustomerDataInfo openData : openList) {
                    if (data.getId() == openData.getId()) {
                        return openData;
                    }
                }
                return null;
            }
            // Merges dataList into openList. A matching record takes the type 2 money and adds the
            // two visit counts. An unmatched record is appended without openMoney. Example: type 3
            // gives id 7, times 2, openMoney 500, and type 2 gives id 7, times 3, money 900. The
            // result is one record with id 7, times 5, money 900 and openMoney 500.
            private void doMuxData() {
                for (CustomerDataInfo data : dataList) {
                    CustomerDataInfo openData = find(data);
                    if (openData != null) {
                        openData.setMoney(data.getMoney());
                        openData.setTimes(openData.getTimes() + data.getTimes());
                    } else {
                        openList.add(data);
                    }
                }
            }
            @Override
            public void run() {
                try {
                    // The login token stored in preferences is sent with every request, and it is
                    // null if none was saved.
                    String login_token = (String) SPHelper.get(getContext(), "loginToken", null);
                    /**
                     * 1、（已开单）客户业绩排名接口 type=2
                     */
                    String orderUrl;
                    int pageNum = 1;
                    int pageTotal = 0;
                    // pageTotal is read only from page 1. The loop ends on an empty page, on a
                    // codeId other than 1, or once pageNum reaches pageTotal. With a pageTotal of
                    // 3 it fetches pages 1, 2 and 3. With a pageTotal of 0 or 1 it stops after
                    // page 1.
                    true_order: while (true) {
                        orderUrl = ScaleOkHttpUtils.listSolidiGuestOrderCount(getContext(), login_token, startTime, endTime, pageNum, GET_ORDERS_LEN, 2);
                        // The request runs synchronously, which is why the whole load sits on a
                        // worker thread.
                        Response response = OkHttpUtils.get().url(orderUrl).build().execute();
                        // a failed or empty response ends the load as a failure
                        if (response == null || !response.isSuccessful()) {
                            if (response != null)
                                response.close();
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        // A body that fails to read, or JSON that is missing a key, throws and
                        // lands in the catch below.
                        String json = response.body().string();
                        if (ScaleUtil.isStringEmpty(json)) {
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(json);
                        // A codeId other than 1 ends this loop without failing and keeps the rows
                        // collected from earlier pages.
                        if (jsonObject.getInt("codeId") == 1) {
                            JSONObject data = jsonObject.getJSONObject("dataObject");
                            if (pageNum == 1) {
                                pageTotal = data.getInt("pageTotal");
                            }
                            JSONArray orderList = data.getJSONArray("data");
                            int len = orderList.length();
                            if (len == 0)
                                break true_order;
                            for (int i = 0; i < orderList.length(); i++) {
                                JSONArray item = orderList.getJSONArray(i); // [据销次数、客户名称、客户Id、据销金额（分）
                                CustomerDataInfo dataInfo = new CustomerDataInfo();
                                // Each row is a positional array, so the columns are picked by
                                // index: id 2, amount 3, count 0, name 1.
                                dataInfo.setId(item.getInt(2));
                                dataInfo.setMoney(item.getLong(3));
                                dataInfo.setTimes(item.getInt(0));
                                dataInfo.setName(item.getString(1));
                                dataList.add(dataInfo);
                            }
                            if (pageNum < pageTotal)
                                pageNum++;
                            else
                                break true_order;
                        } else {
                            break true_order;
                        }
                    }
                    /**
                     * 2、（酒水开卡）客户业绩排名接口type=3
                     */
                    pageNum = 1;
                    // The second loop has the same paging rules but asks for type 3. It stores the
                    // amount as openMoney and fills openList.
                    pageTotal = 0;
                    open_card: while (true) {
                        orderUrl = ScaleOkHttpUtils.listSolidiGuestOrderCount(getContext(), login_token, startTime, endTime, pageNum, GET_ORDERS_LEN, 3);
                        Response response = OkHttpUtils.get().url(orderUrl).build().execute();
                        if (response == null || !response.isSuccessful()) {
                            if (response != null)
                                response.close();
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        String json = response.body().string();
                        if (ScaleUtil.isStringEmpty(json)) {
                            mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.getInt("codeId") == 1) {
                            JSONObject data = jsonObject.getJSONObject("dataObject");
                            if (pageNum == 1) {
                                pageTotal = data.getInt("pageTotal");
                            }
                            JSONArray orderList = data.getJSONArray("data");
                            int len = orderList.length();
                            if (len == 0)
                                break open_card;
                            for (int i = 0; i < orderList.length(); i++) {
                                JSONArray item = orderList.getJSONArray(i); // [据销次数、客户名称、客户Id、据销金额（分）
                                CustomerDataInfo dataInfo = new CustomerDataInfo();
                                dataInfo.setId(item.getInt(2));
                                dataInfo.setOpenMoney(item.getLong(3));
                                dataInfo.setTimes(item.getInt(0));
                                dataInfo.setName(item.getString(1));
                                openList.add(dataInfo);
                            }
                            if (pageNum < pageTotal)
                                pageNum++;
                            else
                                break open_card;
                        } else {
                            break open_card;
                        }
                    }

                    // The merge waits until both queries have finished, because it needs every
                    // type 3 record present before it looks up matches.
                    doMuxData();

                    Message msg = new Message();
                    msg.what = MSG_GET_DETAIL_SUCCEED;
                    // The handler copies these records into the shared list, so the worker never
                    // touches that list itself.
                    msg.obj = openList;
                    mHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception discards everything collected so far and reports a failure.
                    mHandler.sendEmptyMessage(MSG_GET_DETAIL_FAIL);
                }
            }
        }).start();
    }

    @Override
    public void onItemClickListener(int position) {
        // The position indexes the same list the adapter displays.
        CustomerDataInfo dataCustomerInfo = list.get(position);
        startActivity(CustomOneActivity.getLaunchIntent(getActivity(), startTime, endTime, dataCustomerInfo.getId(), dataCustomerInfo.getName(), dataCustomerInfo.getMoney(), dataCustomerInfo.getOpenMoney()));
        // Replaces the default activity transition with a fade.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Routes loader messages back to the fragment. If getSolid yields no fragment, the message is
     * dropped without touching any views.
     */
    static class CustomOrderHandler extends BaseHandler<CustomOrderFragment> {

        private CustomOrderHandler(CustomOrderFragment fragement) {
            super(fragement);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomOrderFragment fragment = getSolid();
            if (fragment == null)
                return;
            switch (msg.what) {
                case MSG_GET_DETAIL_FAIL:
                    fragment.toGetDetailFail();
                    break;
                case MSG_GET_DETAIL_SUCCEED:
                    // The cast holds because the only sender of this code puts openList, a list of
                    // CustomerDataInfo, in obj.
                    fragment.toGetDetailSucceed((List<CustomerDataInfo>) msg.obj);
                    break;
            }


        }
    }
}
