package com.android.bt.scale.widget.lvcalendar;

/**
 * What a DayPickerView asks of its owner and tells it.
 */
public interface DatePickerController {

    /**
     * Last year the calendar shows. 0 or less means it ends with the current month.
     */
    int getMaxYear();

    /**
     * A day was tapped as the start of a new range. month is zero-based.
     */
    void onDayOfMonthSelected(int year, int month, int day);

    /**
     * A second day was tapped, closing the range. Its ends come in the order they were tapped.
     */
    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
