/*
 * Builds three WheelUserPicker wheels in code, for year, month and day, places them side by side
 * with equal widths and starts them on today's date. The year wheel holds the current year and the
 * 20 before it, the month wheel 1 to 12. One listener on both the year and month wheels refills
 * the day wheel with that month's days, since both decide its length. The getters turn wheel
 * positions back into a year, a 1-based month and a 1-based day; every colour setter except
 * setRootBackgroundColors passes its colour to all three wheels.
 */
package com.android.bt.scale.widget.UserPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Year, month and day wheels side by side, starting on today. setType chooses which wheels show:
 * 0 the year only, 1 year and month, 2 year, month and day. The day wheel always holds the days of
 * the chosen month.
 */
public class DatePicker extends LinearLayout {

    /** Years offered before the current one. */
    private static final int YEARS_BACK = 20;

    private WheelUserPicker yearPicker;
    private WheelUserPicker monthPicker;
    private WheelUserPicker dayPicker;
    /**
     * First year on the year wheel; year wheel positions count from it.
     */
    private int startYear;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        Calendar today = Calendar.getInstance();
        int thisYear = today.get(Calendar.YEAR);
        startYear = thisYear - YEARS_BACK;

        yearPicker = new WheelUserPicker(context, null, 0);
        // Sets the column width from four digits rather than from the items.
        yearPicker.setItemMaximumWidthText("0000");
        List<String> years = new ArrayList<>();
        // With YEARS_BACK 20 this gives 21 entries with the current year last, which is the
        // position selected below.
        for (int y = startYear; y <= thisYear; y++) {
            years.add(String.valueOf(y));
        }
        yearPicker.setDataList(years);
        yearPicker.setIndicatorText("年");
        yearPicker.setCurrentPosition(thisYear - startYear);

        monthPicker = new WheelUserPicker(context, null, 0);
        monthPicker.setItemMaximumWidthText("00");
        List<String> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            months.add(String.valueOf(m));
        }
        monthPicker.setDataList(months);
        monthPicker.setIndicatorText("月");
        // Calendar months count from 0, matching the month wheel positions.
        monthPicker.setCurrentPosition(today.get(Calendar.MONTH));

        dayPicker = new WheelUserPicker(context, null, 0);
        dayPicker.setItemMaximumWidthText("00");
        dayPicker.setIndicatorText("日");
        // Must come after the year and month positions are set, since updateDays reads them, and
        // before today's day is chosen, so the list is long enough for it.
        updateDays();
        // Today's day of month counts from 1, positions from 0.
        dayPicker.setCurrentPosition(today.get(Calendar.DAY_OF_MONTH) - 1);

        WheelUserPicker.OnWheelChangeListener monthChange = new WheelUserPicker.OnWheelChangeListener() {
            @Override
            public void onWheelSelected(String item, int position) {
                updateDays();
            }
        };
        // Set after the initial positions, so those setCurrentPosition calls report to no one. The
        // day wheel has no listener.
        yearPicker.setOnWheelChangeListener(monthChange);
        monthPicker.setOnWheelChangeListener(monthChange);

        addView(yearPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(monthPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(dayPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Fills the day wheel for the chosen year and month, e.g. 29 days for February 2024. A chosen
     * day past the month's end moves to its last day.
     */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // clear() drops the current time fields and the day is set to 1, so getActualMaximum gives
        // the day count of that very month.
        calendar.set(getYear(), getMonth() - 1, 1);
        int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> days = new ArrayList<>();
        for (int d = 1; d <= count; d++) {
            days.add(String.valueOf(d));
        }
        dayPicker.setDataList(days);
    }

    /**
     * 0 shows the year wheel only, 1 year and month, 2 all three.
     */
    public void setType(int type) {
        // The year wheel is always shown.
        monthPicker.setVisibility(type >= 1 ? VISIBLE : GONE);
        dayPicker.setVisibility(type >= 2 ? VISIBLE : GONE);
    }

    public void setRootBackgroundColors(int color) {
        setBackgroundColor(color);
    }

    public void setCurtainColor(int color) {
        yearPicker.setCurtainColor(color);
        monthPicker.setCurtainColor(color);
        dayPicker.setCurtainColor(color);
    }

    public void setTextColor(int color) {
        yearPicker.setTextColor(color);
        monthPicker.setTextColor(color);
        dayPicker.setTextColor(color);
    }

    public void setSelectedItemTextColor(int color) {
        yearPicker.setSelectedItemTextColor(color);
        monthPicker.setSelectedItemTextColor(color);
        dayPicker.setSelectedItemTextColor(color);
    }

    public void setIndicatorTextColor(int color) {
        yearPicker.setIndicatorTextColor(color);
        monthPicker.setIndicatorTextColor(color);
        dayPicker.setIndicatorTextColor(color);
    }

    public int getYear() {
        return startYear + yearPicker.getCurrentPosition();
    }

    /**
     * 1 for January.
     */
    public int getMonth() {
        return monthPicker.getCurrentPosition() + 1;
    }

    public int getDay() {
        return dayPicker.getCurrentPosition() + 1;
    }
}
