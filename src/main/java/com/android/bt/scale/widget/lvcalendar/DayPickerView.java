package com.android.bt.scale.widget.lvcalendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolling calendar, one month under the other, opening on the latest month. Tapping two days
 * selects the range between them; the controller is told of each tap.
 */
public class DayPickerView extends RecyclerView {

    private SimpleMonthAdapter mAdapter;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setController(DatePickerController controller) {
        mAdapter = new SimpleMonthAdapter(getContext(), controller);
        setAdapter(mAdapter);
        scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Drops the selected days.
     */
    public void clearView() {
        if (mAdapter != null) {
            mAdapter.clearSelection();
        }
    }
}
