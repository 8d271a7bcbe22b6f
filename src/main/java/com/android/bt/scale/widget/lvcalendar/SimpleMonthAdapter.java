/*
 * Lists the months from January of firstYear through a last month as RecyclerView rows, each drawn
 * by a MonthView, and keeps one selection that every MonthView reads when it draws. A tap in a
 * MonthView becomes a CalendarDay passed to onDayTapped, which updates the selection, tells the
 * controller and calls notifyDataSetChanged so each bound month redraws its highlight. Days are
 * put in order by comparing their key values, which grow with the date.
 */
package com.android.bt.scale.widget.lvcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;

import java.util.Calendar;

/**
 * The months of a DayPickerView, oldest first. It holds the selected range: the first tap starts
 * it, the second closes it, and a third starts a new one.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.MonthHolder> {

    /** Years shown before the last year. */
    private static final int YEARS_BACK = 2;

    private final Context mContext;
    private final DatePickerController mController;
    private final SelectedDays<CalendarDay> selectedDays = new SelectedDays<>();
    /**
     * Position 0 is January of this year.
     */
    private final int firstYear;
    private final int monthCount;

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        mContext = context;
        mController = controller;
        Calendar now = Calendar.getInstance();
        int lastYear;
        int lastMonth;
        if (controller.getMaxYear() > 0) {
            lastYear = controller.getMaxYear();
            lastMonth = Calendar.DECEMBER;
        } else {
            lastYear = now.get(Calendar.YEAR);
            lastMonth = now.get(Calendar.MONTH);
        }
        firstYear = lastYear - YEARS_BACK;
        // With a max year Y: lastMonth 11, firstYear Y-2 and 24+11+1 = 36 months, all of the three
        // years. Without one and the current month March (2): 24+2+1 = 27 months, ending at this
        // March.
        monthCount = YEARS_BACK * 12 + lastMonth + 1;
    }

    @Override
    public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MonthView view = new MonthView(mContext, this);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MonthHolder(view);
    }

    @Override
    public void onBindViewHolder(MonthHolder holder, int position) {
        // Position 14 gives year firstYear+1 and month 2 (March); each step in position moves one
        // month on.
        holder.monthView.setMonth(firstYear + position / 12, position % 12);
    }

    @Override
    public int getItemCount() {
        return monthCount;
    }

    void onDayTapped(CalendarDay day) {
        // Starts a new range when nothing is picked yet or a range is already closed; only the
        // state with one end chosen reaches the else branch.
        if (selectedDays.getFirst() == null || selectedDays.getLast() != null) {
            selectedDays.setFirst(day);
            selectedDays.setLast(null);
            mController.onDayOfMonthSelected(day.year, day.month, day.day);
        } else {
            // The second day may be earlier than the first; the ends stay in tap order and
            // MonthView orders them by key when drawing. Tapping the same day twice closes a
            // one-day range.
            selectedDays.setLast(day);
            // The controller receives the adapter's own SelectedDays object, so later taps change
            // what it holds.
            mController.onDateRangeSelected(selectedDays);
        }
        // Every row is rebound, since a range can span months other than the one tapped.
        notifyDataSetChanged();
    }

    void clearSelection() {
        selectedDays.setFirst(null);
        selectedDays.setLast(null);
        notifyDataSetChanged();
    }

    /**
     * Returns the live object that each MonthView reads in onDraw.
     */
    SelectedDays<CalendarDay> getSelectedDays() {
        return selectedDays;
    }

    static class MonthHolder extends RecyclerView.ViewHolder {
        final MonthView monthView;

        MonthHolder(MonthView itemView) {
            super(itemView);
            monthView = itemView;
        }
    }

    /**
     * One day of the calendar. month is zero-based (0 is January). Its string form is JSON, e.g.
     * {"year":2024,"month":0,"day":5}.
     */
    public static class CalendarDay {
        final int year;
        final int month;
        final int day;

        CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        long key() {
            // Month stays below 12 and day below 32, so month*100+day is below 10000 and a later
            // day always has a larger key: year Y, month 0, day 5 gives Y*10000+5, while month 11,
            // day 31 gives Y*10000+1131.
            return year * 10000L + month * 100L + day;
        }

        @Override
        public String toString() {
            return "{\"year\":" + year + ",\"month\":" + month + ",\"day\":" + day + "}";
        }
    }

    /**
     * The two ends of a range, in the order they were picked; last is null while only one is.
     */
    public static class SelectedDays<K> {
        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public K getLast() {
            return last;
        }

        void setFirst(K first) {
            this.first = first;
        }

        void setLast(K last) {
            this.last = last;
        }
    }

    /**
     * Draws one month: its title, the weekday names (Sunday first) and the days, with the chosen
     * ends circled and the days between them shaded.
     */
    static class MonthView extends View {

        /**
         * Column 0 is Sunday, matching the origin of firstWeekday.
         */
        private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

        private final SimpleMonthAdapter adapter;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private final int accent;
        private final int textColor;
        private int year;
        private int month;
        /**
         * Column of day 1, from 0 for Sunday to 6 for Saturday.
         */
        private int firstWeekday;
        private int dayCount;

        MonthView(Context context, SimpleMonthAdapter adapter) {
            super(context);
            this.adapter = adapter;
            density = context.getResources().getDisplayMetrics().density;
            accent = context.getResources().getColor(R.color.colorAccent);
            textColor = context.getResources().getColor(R.color.text);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setMonth(int year, int month) {
            this.year = year;
            this.month = month;
            Calendar calendar = Calendar.getInstance();
            // Clearing drops the current time taken by getInstance, so only the fields set next
            // decide the date.
            calendar.clear();
            calendar.set(year, month, 1);
            // DAY_OF_WEEK runs from 1 (SUNDAY) to 7, so subtracting SUNDAY gives 0 to 6.
            firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // The new month may need another row count than the month this view showed before, so
            // its height is measured again.
            requestLayout();
            invalidate();
        }

        private float rowHeight() {
            return 40 * density;
        }

        private int rows() {
            // Rounds the used cells up to whole weeks: 31 days starting on Saturday (6) need
            // (6+31+6)/7 = 6 rows, and 28 days starting on Sunday need (0+28+6)/7 = 4.
            return (firstWeekday + dayCount + 6) / 7;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Title row and weekday row, then the weeks.
            int height = (int) (rowHeight() * (2 + rows()));
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Subtracting 2 skips the title and weekday rows, so a tap on either gives a
                // negative row.
                int row = (int) (event.getY() / rowHeight()) - 2;
                int column = (int) (event.getX() / (getWidth() / 7f));
                // Inverts the cell index used in onDraw: with firstWeekday 3, row 0 column 3 gives
                // day 1 and row 1 column 0 gives day 5.
                int day = row * 7 + column - firstWeekday + 1;
                // Blank cells before day 1 or after the last day give days out of range and are
                // ignored; a tap at the very right edge gives column 7.
                if (row >= 0 && column >= 0 && column < 7 && day >= 1 && day <= dayCount) {
                    adapter.onDayTapped(new CalendarDay(year, month, day));
                }
            }
            // Returning true for every event, ACTION_DOWN included, keeps the gesture coming to
            // this view, so its ACTION_UP arrives.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cell = getWidth() / 7f;
            float rowHeight = rowHeight();
            Paint.FontMetrics fm;

            textPaint.setTextSize(16 * density);
            textPaint.setColor(textColor);
            textPaint.setFakeBoldText(true);
            fm = textPaint.getFontMetrics();
            // Month is zero-based, so 1 is added for the title; subtracting the mean of ascent and
            // descent centres the text on the row's middle.
            canvas.drawText(year + "年" + (month + 1) + "月", getWidth() / 2f,
                    rowHeight / 2 - (fm.ascent + fm.descent) / 2, textPaint);
            textPaint.setFakeBoldText(false);

            textPaint.setTextSize(13 * density);
            fm = textPaint.getFontMetrics();
            for (int i = 0; i < 7; i++) {
                canvas.drawText(WEEK[i], cell * i + cell / 2,
                        rowHeight * 1.5f - (fm.ascent + fm.descent) / 2, textPaint);
            }

            SelectedDays<CalendarDay> selected = adapter.getSelectedDays();
            // -1 stands for a missing end.
            long firstKey = selected.getFirst() == null ? -1 : selected.getFirst().key();
            long lastKey = selected.getLast() == null ? -1 : selected.getLast().key();
            // Puts the two ends in date order whichever was tapped first; while only the first end
            // is set, low is -1 and high is its key.
            long low = Math.min(firstKey, lastKey);
            long high = Math.max(firstKey, lastKey);

            textPaint.setTextSize(15 * density);
            fm = textPaint.getFontMetrics();
            for (int day = 1; day <= dayCount; day++) {
                int index = firstWeekday + day - 1;
                float cx = cell * (index % 7) + cell / 2;
                float cy = rowHeight * (2 + index / 7) + rowHeight / 2;
                long key = new CalendarDay(year, month, day).key();
                boolean isEnd = key == firstKey || key == lastKey;
                // Requiring a last end keeps the -1 of a missing end from making every day before
                // the first end count as between.
                boolean isBetween = lastKey != -1 && key > low && key < high;
                if (isEnd) {
                    fillPaint.setColor(accent);
                    // Half the smaller of cell width and row height, less a 2dp margin, so the
                    // circle fits inside its cell.
                    canvas.drawCircle(cx, cy, Math.min(cell, rowHeight) / 2 - 2 * density, fillPaint);
                    textPaint.setColor(Color.WHITE);
                } else if (isBetween) {
                    // Same hue as the accent at alpha 60 of 255, so the day numbers stay readable
                    // over the shading.
                    fillPaint.setColor(Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent)));
                    canvas.drawRect(cx - cell / 2, cy - rowHeight / 2 + 2 * density,
                            cx + cell / 2, cy + rowHeight / 2 - 2 * density, fillPaint);
                    textPaint.setColor(textColor);
                } else {
                    textPaint.setColor(textColor);
                }
                canvas.drawText(String.valueOf(day), cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
            }
        }
    }
}
