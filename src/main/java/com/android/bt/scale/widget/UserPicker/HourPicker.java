/*
 * Wheel picker that starts out listing the strings "20" to "219". setData swaps in one of three
 * lists: two gender labels, 20–219 with a "kg" indicator, or 120–229 with a "cm" indicator. The
 * constructor wires the parent's wheel-selection callback to an optional OnHourSelectedListener,
 * which receives the selected item text. setSelectedHour moves the wheel by list position, not by
 * value.
 */
package com.android.bt.scale.widget.UserPicker;

import android.content.Context;
import android.util.AttributeSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class HourPicker extends WheelUserPicker {

    private OnHourSelectedListener mOnHourSelectedListener;

    public HourPicker(Context context) {
        this(context, null);
    }

    public HourPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HourPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Sample text passed to the parent as the widest item, used for sizing the wheel's items.
        setItemMaximumWidthText("0000");
        //数字转化数据格式化 00 ,01 ,02
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        // Minimum of two integer digits, so NumberFormat renders 5 as "05".
        numberFormat.setMinimumIntegerDigits(2);
        setDataFormat(numberFormat);

        updateHour();//初始化数据

        setOnWheelChangeListener(new OnWheelChangeListener() {
            @Override
            public void onWheelSelected(String item, int position) {
                // The listener is optional and stays null until setOnHourSelectedListener is
                // called.
                if (mOnHourSelectedListener != null) {
                    mOnHourSelectedListener.onHourSelected(item + "");
                }
            }
        });
    }

    /**
     * 按初始值加载数据
     */
    private void updateHour() {
        List<String> hList = new ArrayList<>();
        // Builds 200 entries: position 0 is "20" and position 199 is "219".
        for (int h = 20; h < 220; h++) {
            hList.add(h + "");
        }
        setDataList(hList);
    }

    public void setData(int index) {
        // An index other than 0, 1 or 2 leaves the data unchanged but still invalidates.
        switch (index) {
            case 0:
                List<String> gList = new ArrayList<>();
                for (int g = 0; g < 2; g++) {
                    if (g == 0) {
                        gList.add("男");
                    } else {
                        gList.add("女");
                    }
                }
                setDataList(gList);
                setIndicatorText("");
                break;
            case 1:
                List<String> hList = new ArrayList<>();
                for (int h = 20; h < 220; h++) {
                    hList.add(h + "");
                }
                setDataList(hList);
                setIndicatorText("kg");
                // Position 40 in the 20-based list selects "60".
                setCurrentPosition(40);
                break;
            case 2:
                List<String> wList = new ArrayList<>();
                for (int w = 120; w < 230; w++) {
                    wList.add(w + "");
                }
                setDataList(wList);
                setIndicatorText("cm");
                // Position 40 in the 120-based list selects "160".
                setCurrentPosition(40);
                break;
        }
        invalidate();
    }

    public void setSelectedHour(int h) {
        setSelectedHour(h, true);
    }

    public void setSelectedHour(int h, boolean smoovScrollTo) {
        // The argument is a list position: 0 selects the first entry, not the value 0.
        setCurrentPosition(h, smoovScrollTo);
    }

    public void setOnHourSelectedListener(OnHourSelectedListener listener) {
        mOnHourSelectedListener = listener;
    }

    public interface OnHourSelectedListener {
        void onHourSelected(String hour);
    }
}
