/*
 * Shows a bottom sheet where the user picks a single day, month or year on a wheel picker, or a
 * date range on a calendar, and reports the choice to an ISelectTime callback. A segment control
 * sets `type`, which decides which picker is visible and which branch the confirm button takes.
 * The calendar calls onDateRangeSelected, which stores the sorted endpoints in `first` and `last`
 * for the confirm button to read. The callback must be registered with setSelectTime before the
 * confirm button is pressed.
 */
package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.widget.SegmentControlView;
import com.android.bt.scale.widget.UserPicker.DatePicker;
import com.android.bt.scale.widget.lvcalendar.DatePickerController;
import com.android.bt.scale.widget.lvcalendar.DayPickerView;
import com.android.bt.scale.widget.lvcalendar.SimpleMonthAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.text.ParseException;

import org.json.JSONObject;

/**
 * 自定义时间PopupWindown
 */
public class CustomTimePopwindow extends PopupWindow implements DatePickerController {
    /**
     * Receives the result on confirm; it is used without a null check, so it has to be set first.
     */
    private ISelectTime selectTime;
    private SegmentControlView segmentControlView;
    private DayPickerView calendarView;
    private TextView text_time;
    private DatePicker datePicker;
    /**
     * Range endpoints as "年/月/日" text with no zero padding, kept so `first` is not later than
     * `last`; null until a range is chosen or after clearView.
     */
    private String first;
    private String last;

    /**
     * Last single-period result. If parsing throws, `mils` keeps its earlier value and is still
     * passed to the callback.
     */
    private String time;
    private long mils;
    /**
     * Mirrors the segment index and is read by the confirm handler, so the two stay in step.
     */
    private int type = 0;//0:日 1:月 2:年 3:区间

    public CustomTimePopwindow(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_custom_time, null);

        calendarView = mMenuView.findViewById(R.id.calendar_view);
        calendarView.setController(this);
        text_time = mMenuView.findViewById(R.id.text_time);
        TextView text_sure = (TextView) mMenuView.findViewById(R.id.text_sure);
        LinearLayout btnCancel = (LinearLayout) mMenuView.findViewById(R.id.btnCancel);
        segmentControlView = mMenuView.findViewById(R.id.segmentControlView);
        segmentControlView.setOnSegmentChangedListener(new SegmentControlView.OnSegmentChangedListener() {
            @Override
            public void onSegmentChanged(int newSelectedIndex) {
                type = newSelectedIndex;
                // The segment index and the picker's type run in opposite order: index 0 uses type
                // 2 and index 2 uses type 0. Index 3 swaps the wheel for the calendar.
                switch (newSelectedIndex) {
                    case 0:
                        datePicker.setType(2);
                        datePicker.setVisibility(View.VISIBLE);
                        calendarView.setVisibility(View.GONE);
                        break;
                    case 1:
                        datePicker.setType(1);
                        datePicker.setVisibility(View.VISIBLE);
                        calendarView.setVisibility(View.GONE);
                        break;
                    case 2:
                        datePicker.setType(0);
                        datePicker.setVisibility(View.VISIBLE);
                        calendarView.setVisibility(View.GONE);
                        break;
                    case 3:
                        datePicker.setVisibility(View.GONE);
                        calendarView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // The picker is looked up after the segment listener is registered; that is fine because
        // the listener only uses it when the segment changes later. Type 2 matches segment 0, the
        // default.
        datePicker = mMenuView.findViewById(R.id.datePicker);
        datePicker.setType(2);
        datePicker.setRootBackgroundColors(Color.parseColor("#323335"));
        datePicker.setCurtainColor(Color.parseColor("#323335"));
        datePicker.setTextColor(Color.parseColor("#ffffff"));
        datePicker.setSelectedItemTextColor(Color.parseColor("#E95513"));
        datePicker.setIndicatorTextColor(Color.parseColor("#E95513"));

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.mypopwindow_anim_style2);
        // A fully transparent background, so only the inflated layout is drawn.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);

        text_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Range mode needs both endpoints. Otherwise a toast is shown and the window stays
                // open.
                if (type == 3) {
                    if (!ScaleUtil.isStringEmpty(first) && !ScaleUtil.isStringEmpty(last)) {
                        selectTime.onCustomSelectTime(formaData(first), formaData(last));
                        dismiss();
                    } else {
                        ToastUtils.showTextToast("请选择一个时间段");
                    }
                } else {
                    // Month and day are padded to two digits to match the "MM"/"dd" patterns, so
                    // month 3 becomes "03".
                    String month = String.valueOf(datePicker.getMonth());
                    while (month.length() < 2) {
                        month = "0" + month;
                    }
                    String day = String.valueOf(datePicker.getDay());
                    while (day.length() < 2) {
                        day = "0" + day;
                    }
                    // Each case builds its text in exactly the pattern it parses: for type 1 it is
                    // the year, then "年", then the padded month and "月".
                    switch (type) {
                        case 0:
                            time = datePicker.getYear() + "年" + month + "月" + day + "日";
                            try {
                                mils = TimeUlit.dateStrToTimeMillis(time, "yyyy年MM月dd日");
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            time = datePicker.getYear() + "年" + month + "月";
                            try {
                                mils = TimeUlit.dateStrToTimeMillis(time, "yyyy年MM月");
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            time = datePicker.getYear() + "年";
                            try {
                                mils = TimeUlit.dateStrToTimeMillis(time, "yyyy年");
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    selectTime.onCustomSelectTime(type, time, mils);
                    dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setSelectTime(ISelectTime selectTime) {
        this.selectTime = selectTime;
    }

    /**
     * Clears the range so the confirm button shows its toast again until a new range is chosen. It
     * does nothing if the calendar view was not found.
     */
    public void clearView() {
        if (calendarView != null) {
            text_time.setText("");
            first = null;
            last = null;
            calendarView.clearView();
        }
    }

    @Override
    public int getMaxYear() {
        return 0;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {

    }

    @Override
    public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
        // Each endpoint's string form is parsed as JSON with "year", "month" and "day" keys. If
        // any step throws, the stack trace is printed and the label is not updated.
        first = "" + String.valueOf(selectedDays.getFirst());
        last = "" + String.valueOf(selectedDays.getLast());
        try {
            JSONObject jsonObjectFirst = new JSONObject(first);
            JSONObject jsonObjectSecond = new JSONObject(last);
            StringBuilder firststr = new StringBuilder();
            StringBuilder secondstr = new StringBuilder();
            // Month is stored from zero, so 1 is added: a month value of 0 is written as "1月".
            firststr.append(jsonObjectFirst.getInt("year")).append("年").append((jsonObjectFirst.getInt("month") + 1)).append("月").append(jsonObjectFirst.getInt("day")).append("日");
            secondstr.append(jsonObjectSecond.getInt("year")).append("年").append((jsonObjectSecond.getInt("month") + 1)).append("月").append(jsonObjectSecond.getInt("day")).append("日");
            first = firststr.toString();
            last = secondstr.toString();
            long firstTime = TimeUlit.dateStrToTimeMillis(first, "yyyy年MM月dd日");
            long lastTime = TimeUlit.dateStrToTimeMillis(last, "yyyy年MM月dd日");
            // The calendar may report the later day first. Comparing the parsed millis and
            // swapping keeps `first` as the start.
            if (firstTime > lastTime) {
                first = secondstr.toString();
                last = firststr.toString();
            }
            text_time.setText(first + " - " + last);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns "年/月/日" text into dotted form for the callback, for example "…年3月5日" becomes "….3.5",
     * with no padding added.
     */
    private String formaData(String time) {
        return time.replace("年", ".").replace("月", ".").replace("日", "");
    }

    /**
     * One overload carries a dotted start and end for range mode. The other carries the mode, the
     * display text and epoch millis for a single day, month or year.
     */
    public interface ISelectTime {
        void onCustomSelectTime(String startTime, String endTime);

        void onCustomSelectTime(int type, String time, long mils);
    }
}
