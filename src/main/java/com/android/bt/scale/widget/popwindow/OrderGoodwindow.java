/*
 * A grid popup for filtering by goods. It lists "全部" followed by each goods name from the given
 * data. A tap sends the chosen name to the caller's Handler as a message and highlights that cell.
 * The list is filled once, in the constructor.
 */
package com.android.bt.scale.widget.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.StatisticGoodData;
import com.android.bt.scale.statistics.StatisticsFragment;
import com.android.bt.scale.widget.adapter.OrderGoodAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品筛选
 */
public class OrderGoodwindow extends PopupWindow implements OrderGoodAdapter.OnItemClickListener {
    private Handler mFragmentHandler;
    /**
     * Names shown by the adapter. Index 0 is "全部", so grid position p matches dataList entry p −
     * 1.
     */
    private List<String> list = new ArrayList<>();
    private OrderGoodAdapter mAdapter;
    /**
     * Must not be null; initData reads its size in the constructor.
     */
    private List<StatisticGoodData> dataList;

    public OrderGoodwindow(Context context, Handler handler, List<StatisticGoodData> dataList) {
        super(context);
        this.mFragmentHandler = handler;
        this.dataList = dataList;
        View contentView = LayoutInflater.from(context).inflate(R.layout.pupopwindow_order_good, null);
        GridView gridView = contentView.findViewById(R.id.gridView);
        gridView.setVerticalScrollBarEnabled(false);
        mAdapter = new OrderGoodAdapter(context, list);
        mAdapter.setOnItemClickListener(this);
        gridView.setAdapter(mAdapter);
        setContentView(contentView);
        setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // Dismisses on any focus change of the content view, whether focus is gained or lost.
        contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dismiss();
            }
        });
        // Runs after the adapter exists, because initData notifies it.
        initData();
    }

    /**
     * Rebuilds the names from scratch, so calling it again does not add duplicates.
     */
    private void initData() {
        list.clear();
        list.add("全部");
        for (int i = 0; i < dataList.size(); i++) {
            list.add(dataList.get(i).getName());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClickListener(int position) {
        // The handler must recognise MSG_SEARCH_GOOD and read the name under "checkName". Picking
        // position 0 sends "全部".
        Message message = new Message();
        message.what = StatisticsFragment.MSG_SEARCH_GOOD;
        Bundle bundle = new Bundle();
        bundle.putString("checkName", list.get(position));
        message.setData(bundle);
        mFragmentHandler.sendMessage(message);
        // Passes the tapped position to the adapter and redraws the grid, after the message has
        // been sent.
        mAdapter.setIndex(position);
        mAdapter.notifyDataSetChanged();
    }
}
