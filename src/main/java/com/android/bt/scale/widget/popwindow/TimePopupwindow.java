/*
 * A calendar popup for choosing a date range. The calendar reports the two chosen days through
 * onDateRangeSelected, which stores them in order as "年/月/日" text and shows them in the label. On
 * confirm, both ends are converted to dotted form and passed to the ISelectTime callback, which
 * must be registered with setSelectTime first.
 */
package com.android.bt.scale.widget.popwindow;

import android.app.Activity;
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
import com.android.bt.scale.widget.lvcalendar.DatePickerController;
import com.android.bt.scale.widget.lvcalendar.DayPickerView;
import com.android.bt.scale.widget.lvcalendar.SimpleMonthAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;

import org.json.JSONObject;

/**
 * 时间段选择PopupWindow
 */
public class TimePopupwindow extends PopupWindow implements DatePickerController {
    /**
     * Called without a null check when confirm succeeds, so it must be set before the user can
     * press confirm.
     */
    private ISelectTime selectTime;
    private DayPickerView calendarView;
    private TextView text_time;
    /**
     * Null until a range is chosen and again after clearView. Once set, `first` is never later
     * than `last`.
     */
    private String first;
    private String last;

    public TimePopupwindow(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        View mMenuView = inflater.inflate(R.layout.window_time, null);
        calendarView = mMenuView.findViewById(R.id.calendar_view);
        calendarView.setController(this);
        text_time = mMenuView.findViewById(R.id.text_time);
        TextView text_sure = (TextView) mMenuView.findViewById(R.id.text_sure);
        LinearLayout btnCancel = (LinearLayout) mMenuView.findViewById(R.id.btnCancel);
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.mypopwindow_anim_style2);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // Needs both endpoints. Otherwise a toast is shown and the popup stays open so the user
        // can keep picking.
        text_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!ScaleUtil.isStringEmpty(first) && !ScaleUtil.isStringEmpty(last)) {
                    selectTime.onSelectTime(formaData(first), formaData(last));
                    dismiss();
                } else {
                    ToastUtils.showTextToast("请选择一个时间段");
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
     * Clears the label, the stored endpoints and the calendar's own selection. The guard skips
     * everything if the calendar view was not found.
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
        // Each endpoint's string form must be JSON with "year", "month" and "day" keys. If any
        // step throws, the stack trace is printed and the label keeps its old text.
        first = "" + String.valueOf(selectedDays.getFirst());
        last = "" + String.valueOf(selectedDays.getLast());
        try {
            JSONObject jsonObjectFirst = new JSONObject(first);
            JSONObject jsonObjectSecond = new JSONObject(last);
            StringBuilder firststr = new StringBuilder();
            StringBuilder secondstr = new StringBuilder();
            // Month is stored from zero, so 1 is added: a month value of 11 is written as "12月".
            // Day and month are not zero-padded.
            firststr.append(jsonObjectFirst.getInt("year")).append("年").append((jsonObjectFirst.getInt("month") + 1)).append("月").append(jsonObjectFirst.getInt("day")).append("日");
            secondstr.append(jsonObjectSecond.getInt("year")).append("年").append((jsonObjectSecond.getInt("month") + 1)).append("月").append(jsonObjectSecond.getInt("day")).append("日");
            first = firststr.toString();
            last = secondstr.toString();
            long firstTime = TimeUlit.dateStrToTimeMillis(first, "yyyy年MM月dd日");
            long lastTime = TimeUlit.dateStrToTimeMillis(last, "yyyy年MM月dd日");
            // The days may arrive in either order. Comparing the parsed millis and swapping the
            // texts keeps the earlier day first.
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
     * Turns "年/月/日" text into dotted form, for example "…年12月5日" becomes "….12.5".
     */
    private String formaData(String time) {
        return time.replace("年", ".").replace("月", ".").replace("日", "");
    }

    /**
     * Receives the start and end of the range as dotted text, with the start no later than the
     * end.
     */
    public interface ISelectTime {
        void onSelectTime(String startTime, String endTime);
    }
}
