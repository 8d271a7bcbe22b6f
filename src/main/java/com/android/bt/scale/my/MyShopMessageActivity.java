/*
 * Shows a message list that holds at most one entry: a server maintenance notice built from a time
 * stored in shared preferences, shown only while that time is still ahead. Each onResume and each
 * swipe-to-refresh rebuild the list through loadFirst. loadFirst switches between the recycler
 * view and the empty placeholder and always stops the refresh spinner. Tapping an entry opens
 * MessageDailgActivity with its text, and for notice type 1 it also stores false under
 * isHaveServerMessage.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.bean.MessageBean;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.ShopMessageAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息界面
 *
 */

public class MyShopMessageActivity extends BaseActivity implements View.OnClickListener, ShopMessageAdapter.OnItemClickListener {

    /**
     * Item list given to the adapter in initView; every change clears or fills this same instance
     * and is followed by notifyDataSetChanged.
     */
    private ArrayList<MessageBean> freshNewses = new ArrayList<MessageBean>();
    private AutoLoadRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ShopMessageAdapter mAdapter;
    /**
     * Placeholder that is shown instead of the recycler view when there is no message to list.
     */
    private LinearLayout img_no_message;


    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, MyShopMessageActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mymessage;
    }

    @Override
    protected void init() {
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Emptying first means the old notice disappears even when a parse failure in loadFirst
        // leaves the list untouched; mAdapter must already exist here, so initView has to have run
        // before this.
        freshNewses.clear();
        mAdapter.notifyDataSetChanged();
        loadFirst();
    }

    private void initView() {
        img_no_message = (LinearLayout) findViewById(R.id.img_no_message);
        final LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        final TextView tv_change = (TextView) findViewById(R.id.tv_change);
        btn_back.setOnClickListener(this);
        tv_change.setOnClickListener(this);
        mRecyclerView = (AutoLoadRecyclerView) findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLoadMoreListener(new AutoLoadRecyclerView.onLoadMoreListener() {
            @Override
            public void loadMore() {
                loadNextPage();
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirst();
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_orange_light
        );

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ShopMessageAdapter(this, freshNewses);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(this);
    }

    public void loadFirst() {
        //若有服务器升级通知，则显示
        long currentServerTime = System.currentTimeMillis();
        // The default null covers a missing key and leads to the else branch; the stored string
        // lacks seconds, which is why ":00" is appended before parsing with the yyyy/MM/dd
        // HH:mm:ss pattern.
        String serverUpdateTime = (String) SPHelper.get(getContext(), "serverUpdateTime", null);
        try {
            // The notice is built only while the current time is still before the maintenance
            // time; once that time has passed, the else branch empties the list and shows the
            // placeholder.
            if (serverUpdateTime != null&&currentServerTime<TimeUlit.dateStrToTimeMillis(serverUpdateTime+":00","yyyy/MM/dd HH:mm:ss")) {
                MessageBean messageBean = new MessageBean();
                // Type 1 marks the maintenance notice, and onItemClickListener checks for this
                // value.
                messageBean.setMessageType(1);
                messageBean.setMessage("服务器更新通知：服务器将会在" + serverUpdateTime + "进行升级维护，短时间内将无法查看交易记录、无法编辑商品；对您的使用带来了不便，深表歉意！");
                freshNewses.clear();
                freshNewses.add(messageBean);
                mAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.VISIBLE);
                img_no_message.setVisibility(View.GONE);
            } else {
                freshNewses.clear();
                mAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.GONE);
                img_no_message.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // On a parse failure neither branch runs, so the list and the view visibility stay as
            // they were, but the spinner below is still stopped.
            e.printStackTrace();
        }
        // Reached on every path, including the parse failure, so a swipe-to-refresh always ends
        // with the spinner stopped.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void loadNextPage() {

    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Clicks from both views registered in initView arrive here, but only btn_back has a case,
        // and any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                MyShopMessageActivity.this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClickListener(int position, List<MessageBean> datas) {
        // The check only guards against a null or empty list; position is not range-checked, so it
        // must index the list the adapter currently shows.
        if(datas!=null&&datas.size()>0){
            MessageBean messageBean = datas.get(position);
            if(messageBean.getMessageType()==1){
                // Only opening a type-1 notice sets the isHaveServerMessage preference to false,
                // and other message types leave it unchanged.
                SPHelper.put(getContext(),"isHaveServerMessage",false);
            }
            Intent intent = new Intent(this,MessageDailgActivity.class);
            intent.putExtra("message",messageBean.getMessage());
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
