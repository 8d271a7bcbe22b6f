/*
 * Shows a full-screen popup that lists order goods with a delete action on each row. setChartdata
 * copies the given goods into a list that the popup owns and shares with the adapter, then
 * refreshes it. Deletes reported by the adapter remove the row locally and then forward the same
 * index to the registered listener. Tapping the back button or the root view closes the popup.
 */
package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.OrderGoodData;
import com.android.bt.scale.widget.adapter.CollectBasketListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CollectBasketWindow extends PopupWindow implements CollectBasketListAdapter.IDeleteClickListener {

    private IDeleteClickListener mListener;

    public CollectBasketWindow(final Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.window_collect_basket, null);

        LinearLayout btnback = (LinearLayout) view.findViewById(R.id.btn_back);
        ListView listBasketFood = (ListView) view.findViewById(R.id.listview_basket_food);
        // mlist is non-null here because field initializers run before the constructor body. The
        // adapter holds this exact instance, so all later updates must change it in place rather
        // than replace it.
        mAdapter = new CollectBasketListAdapter(mlist, context);
        mAdapter.setDeleteClickListener(this);
        listBasketFood.setAdapter(mAdapter);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击空白区域关闭
                dismiss();
                return true;
            }
        });
        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        // Semi-transparent black backdrop that dims the screen behind the list.
        ColorDrawable dw = new ColorDrawable(0x60000000);
        this.setBackgroundDrawable(dw);
    }

    public void setChartdata(List<OrderGoodData> list) {
        // Clearing first means a null or empty argument leaves the basket empty rather than
        // keeping old rows.
        mlist.clear();
        if (list != null && list.size() > 0) {
            mlist.addAll(list);
        }
        mAdapter.notifyDataSetChanged();
    }

    private CollectBasketListAdapter mAdapter;
    private List<OrderGoodData> mlist = new ArrayList<>();

    @Override
    public void onDelete(int pos) {
        // The index refers to the list before removal, and the same value is forwarded so the
        // owner can drop the matching item. A listener must be registered before any delete
        // happens.
        mlist.remove(pos);
        mAdapter.notifyDataSetChanged();
        mListener.onDeleteClick(pos);
    }


    public void setDeleteClickListener(IDeleteClickListener listener) {
        mListener = listener;
    }

    public interface IDeleteClickListener {
        public void onDeleteClick(int pos);
    }

}
