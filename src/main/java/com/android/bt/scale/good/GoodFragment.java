/*
 * Shows the goods stored in the local database and lets the user filter them, open one for
 * editing, add one, or pull down to request a goods sync. Each resume, and each return from the
 * edit screen with result 1, calls getGoodsData. That method loads every good on a worker thread
 * and counts the scale devices that need a sync, then posts MSG_GET_GOODS_SUCCEED so that
 * toGetDataSucceed can update the views through GoodHandler. goodList holds the full query result,
 * and goodViewList, handed to GoodsAdapter, holds the rows shown; the search watcher and showGoods
 * rebuild it from goodList. A pull-to-refresh arms a 60-second timeout, and the sync broadcast
 * cancels that timeout and reloads the data.
 */
package com.android.bt.scale.good;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.PinYinUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.SyncGoodData;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.GoodsAdapter;
import com.android.bt.scale.widget.uitls.IMEUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary 商品设置的碎片
 */
public class GoodFragment extends BaseFragment implements View.OnClickListener, GoodsAdapter.OnItemClickListener {

    private final static String TAG = "GoodFragment";
    private TextView tv_edit;
    private LinearLayout img_add, img_nogood;
    private EditText edt_search;
    private GoodsAdapter mAdapter;
    private AutoLoadRecyclerView mRecyclerView;
    /**
     * 60 * 1000 = 60000 ms, the delay passed to postDelayed for syncGoodTimeout when a refresh
     * starts.
     */
    private static final int GET_GOODS_TIME = 60 * 1000; // 碎片发出同步商品请求到获取商品列表的最长时间
    /**
     * The worker in getGoodsData writes this count, and toGetDataSucceed reads it to decide
     * whether MainActivity shows the sync icon.
     */
    private int needSyncGoodDev = 0;//需要同步商品的设备个数
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Each load replaces this list from the worker thread, and it stays null until the first query
     * succeeds, so every reader checks it for null first.
     */
    private ArrayList<OrmliteGood> goodList;//商品的所有数据
    /**
     * Never reassigned: it is cleared and refilled in place, and notifyDataSetChanged follows each
     * refill.
     */
    private ArrayList<OrmliteGood> goodViewList = new ArrayList<OrmliteGood>();//商品的显示数据，用户在搜索框搜索后，过滤没搜到的数据
    private GoodHandler mHandler;
    /**
     * The three codes below are the only ones GoodHandler.handleMessage acts on; any other code is
     * ignored.
     */
    private final static int MSG_GET_GOODS_SUCCEED = 0x0a8d;
    private final static int MSG_SYNC_GOODS_TIMEOUT = 0x0a8e;
    private final static int MSG_PRINT_GOOD = 0x0a8f;

    /**
     * onResume registers this receiver and onPause unregisters it, so sync results are handled
     * only while the fragment is resumed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.android.bt.scale.common.utils.SyncGoodData.ACTION_SYNC_GOOD_DATA".equals(action)) {
                // Cancels the pending timeout, so a finished sync does not later end in
                // stopSyncGoods.
                mHandler.removeCallbacks(syncGoodTimeout);
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // Reloads from the database so the list and the sync icon reflect the synced
                // goods.
                getGoodsData();
            }
        }
    };

    /**
     * The refresh listener posts this with a GET_GOODS_TIME delay; it only sends a message, and
     * the stop work runs in toSyncGoodsTimeout.
     */
    Runnable syncGoodTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG, "goodFragment 同步商品超时");
            mHandler.sendEmptyMessage(MSG_SYNC_GOODS_TIMEOUT);
        }
    };

    /**
     * Static, so it holds no implicit reference to the fragment; it reaches the fragment only
     * through getSolid.
     */
    static class GoodHandler extends BaseHandler<GoodFragment> {
        private GoodHandler(GoodFragment solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            GoodFragment solid = getSolid();
            // A message that arrives after getSolid yields null is dropped without effect.
            if (solid == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_GOODS_SUCCEED:
                    solid.toGetDataSucceed();
                    break;
                case MSG_SYNC_GOODS_TIMEOUT:
                    solid.toSyncGoodsTimeout();
                    break;
                case MSG_PRINT_GOOD:
                    solid.toPrintGood();
                    break;
                default:
                    break;
            }
        }
    }

    private void toPrintGood() {
        hideLoading();
        setLoadingDialogMessage(null);
    }

    /**
     * Runs when no sync broadcast arrived within 60 s: it ends the refresh spinner and asks
     * SyncGoodData to stop syncing.
     */
    private void toSyncGoodsTimeout() {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        SyncGoodData.getInstance(getContext()).stopSyncGoods();
    }

    private void toGetDataSucceed() {
        // The worker thread can finish after the fragment has detached; in that case there is no
        // activity to update, so the result is skipped.
        if (getActivity() == null) {
            return;
        }
        // 当需要商品同步的设备个数大于0时，首页任务栏显示同步图标，否则不显示。
        if (needSyncGoodDev > 0) {
            ((MainActivity) getActivity()).showSyncGoodImage(true);
        } else {
            ((MainActivity) getActivity()).showSyncGoodImage(false);
        }

        // A null or empty goodList shows the no-goods placeholder and hides both the list and the
        // edit entry.
        if (goodList != null && goodList.size() > 0) {
            img_nogood.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            tv_edit.setVisibility(View.VISIBLE);
        } else {
            img_nogood.setVisibility(View.VISIBLE);
            tv_edit.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
        }
        // When a search is active, clearing the text fires afterTextChanged, which re-enables
        // refresh and calls showGoods(goodList), so the new data appears unfiltered in either
        // branch.
        if (TextUtils.isEmpty(edt_search.getText())) {
            goodViewList.clear();
            if (goodList != null && goodList.size() > 0) {
                goodViewList.addAll(goodList);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            edt_search.setText("");
        }
        // SPHelper is given true as its default, so the boss controls stay visible if no value is
        // stored. This check runs again here because the branch above can make tv_edit visible
        // again.
        if (!((Boolean) SPHelper.get(getContext(), "isBossLogin", true))) {//判断当前为员工账号 进行权限控制
            tv_edit.setVisibility(View.GONE);
            img_add.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_good;
    }

    @Override
    protected void init() {
        mHandler = new GoodHandler(this);
        mAdapter = new GoodsAdapter(getContext(), goodViewList);
        mAdapter.setOnItemClickListener(this);
        // The list here is display-only, so item checkboxes are hidden and onCheckBoxListener has
        // nothing to do.
        mAdapter.setShowCheckBox(false);
    }

    @Override
    protected void initView(View view) {
        tv_edit = (TextView) view.findViewById(R.id.tv_edit);
        img_add = (LinearLayout) view.findViewById(R.id.img_add);
        edt_search = (EditText) view.findViewById(R.id.edt_search);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (AutoLoadRecyclerView) view.findViewById(R.id.recycler_view);
        img_nogood = (LinearLayout) view.findViewById(R.id.img_nogood);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The timer is armed before the sync starts; the ACTION_SYNC_GOOD_DATA broadcast
                // or toSyncGoodsTimeout then ends the spinner.
                mHandler.postDelayed(syncGoodTimeout, GET_GOODS_TIME); // 发出同步商品请求，开启同步计时器。
                SyncGoodData.getInstance(getContext()).startSyncGoods();//开始同步商品数据
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        tv_edit.setOnClickListener(this);
        img_add.setOnClickListener(this);
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                // Three search modes are tried in order. Text that PatternUtil accepts as a good
                // number, such as "12", lists at most the first good numbered 12. A single
                // character accepted as a name lists every good whose pinyin starts with that
                // letter, ignoring case. Any other text matches goods whose name contains it.
                if (!TextUtils.isEmpty(et)) {
                    mSwipeRefreshLayout.setEnabled(false);// 搜索时禁用下拉刷新
                    // Trimmed before matching, although the emptiness test above uses the
                    // untrimmed text, so a spaces-only entry still counts as a search.
                    String text = et.toString().trim();
                    List<OrmliteGood> viewList = new ArrayList<OrmliteGood>();
                    if (goodList != null && PatternUtil.isValidGoodNumber(text)) {//搜索号数商品
                        for (OrmliteGood good : goodList) {
                            if (good.getGoodNumber() == Integer.parseInt(text)) {
                                viewList.add(good);
                                // Stops at the first match, so a number search shows one good at
                                // most.
                                break;
                            }
                        }
                    } else if (goodList != null && PatternUtil.isValidGoodName(text) && text.length() == 1) {//搜索首字母
                        String preWord = "";
                        for (OrmliteGood good : goodList) {
                            // Takes the first character of the name's pinyin and compares it with
                            // the typed letter ignoring case, so "a" and "A" select the same
                            // goods.
                            preWord = PinYinUtils.getPinYin(good.getGoodName()).substring(0, 1);//判断单个首字母
                            if (preWord.equalsIgnoreCase(text)) {//判断商品名称的首拼
                                viewList.add(good);
                            }
                        }
                    } else {//搜索内容
                        if (goodList != null) {
                            for (OrmliteGood good : goodList) {
                                // Plain String.contains, so this match is case-sensitive and uses
                                // the trimmed text.
                                if (good.getGoodName().contains(text)) {//判断商品名称的包含文字
                                    viewList.add(good);
                                }
                            }
                        }
                    }
                    showGoods(viewList);
                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                    // Empty text restores the full list, or an empty view if goodList is still
                    // null.
                    showGoods(goodList);
                }
            }
        });
        // Applies the staff-account restriction as soon as the views exist, before any data load
        // finishes.
        if (!((Boolean) SPHelper.get(getContext(), "isBossLogin", true))) {//判断当前为员工账号 进行权限控制
            tv_edit.setVisibility(View.GONE);
            img_add.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list leaves the view list empty; the adapter is notified in both cases so
     * stale rows disappear.
     */
    private void showGoods(List<OrmliteGood> list) {
        goodViewList.clear();
        if (list != null && list.size() > 0) {
            goodViewList.addAll(list);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, since the edit and add screens can change goods while this
        // fragment is paused.
        getGoodsData();
        getActivity().registerReceiver(mReceiver, makeBroadcastFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume; both run on each pause and resume cycle.
        getActivity().unregisterReceiver(mReceiver);
    }

    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.common.utils.SyncGoodData.ACTION_SYNC_GOOD_DATA");
        return intentFilter;
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_edit:
                IMEUtil.closeIME(v, getActivity());
                startActivity(GoodListEditActivity.getLaunchIntent(getActivity()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.img_add:
                IMEUtil.closeIME(v, getActivity());
                // Request code 1 is shared with item clicks; here 0 is passed where an item click
                // passes the good's number.
                startActivityForResult(GoodDataActivity.getLaunchIntent(getActivity(), 0), 1);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClickListener(int pos) {
        // pos indexes goodViewList, the filtered list, so a click during a search opens the good
        // that is shown rather than the one at that index in goodList.
        OrmliteGood good = goodViewList.get(pos);
        startActivityForResult(GoodDataActivity.getLaunchIntent(getActivity(), good.getGoodNumber()), 1);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCheckBoxListener(int pos, boolean isCheck) {
    }

    /**
     * 数据库查询所有商品，并判断需要同步商品数据的设备
     */
    private void getGoodsData() {
        // The count is reset here on the calling thread. Each worker counts into a local and
        // stores its finished count before its message is sent, so toGetDataSucceed sees a
        // finished count.
        needSyncGoodDev = 0;// 放到线程外
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The count is kept local so that needSyncGoodDev takes only the finished total.
                int syncDevCount = 0;
                // 等待数据库初始化完成
                while (OrmliteDatabaseHandler.getInstance() == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    // Written straight into the field that toGetDataSucceed and the search watcher
                    // read.
                    goodList = (ArrayList<OrmliteGood>) goodDao.queryAllGoods();//显示数据

                    OrmliteDevicesDao deviceDao = new OrmliteDevicesDao();
                    List<OrmliteDevices> deviceList = deviceDao.queryAllDevices();
                    int lastUpdateTime = goodDao.getLastUpdateTime();
                    List<OrmliteGood> deleteGoodList = goodDao.queryDeleteGoods();
                    // 判断需要同步商品的设备个数
                    for (OrmliteDevices dev : deviceList) {
                        if (dev.getType().equals("btScale") || dev.getType().equals("netScale")) {
                            if (dev.getLastSyncTime() == 0) {
                                syncDevCount++;
                            } else if (deleteGoodList == null || deleteGoodList.size() == 0) {
                                if (lastUpdateTime > 0 && dev.getLastSyncTime() < lastUpdateTime) {
                                    syncDevCount++;
                                }
                            } else {
                                syncDevCount++;
                            }
                        }
                    }
                } catch (SQLException e) {
                    // On a query failure the count reached so far is kept and the success message
                    // is still sent, so the views refresh with whatever goodList holds.
                    e.printStackTrace();
                }
                needSyncGoodDev = syncDevCount;
                mHandler.sendEmptyMessage(MSG_GET_GOODS_SUCCEED);
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the add and item-click launches use request code 1; a result of 1 from
        // GoodDataActivity triggers a reload, and any other result leaves the list as it is.
        if (requestCode == 1) {
            if (resultCode == 1) {
                getGoodsData();
            }
        }
    }
}
