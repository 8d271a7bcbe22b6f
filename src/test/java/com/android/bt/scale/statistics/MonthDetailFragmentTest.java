package com.android.bt.scale.statistics;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class MonthDetailFragmentTest extends SalesTest {

    private static final long NOW = System.currentTimeMillis() / 1000;

    /** Noon of the given day of this month (month -1: keep this month), or of the same day a year back. */
    private static long noon(int month, int day, int yearsBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        if (month >= 0) {
            c.set(Calendar.MONTH, month);
        }
        c.add(Calendar.YEAR, -yearsBack);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis() / 1000;
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks the period once the tab's own load (today) has ended, so that no earlier load overlaps its load. */
    private static AloneStatistcsActivity openBreakdown(MainActivity main, int period) {
        waitForFigures(main);
        click(main, R.id.rel_titile);
        onScreen(period).performClick();
        waitUntil("the figures", () -> isShown(main, R.id.lay_have));
        click(main, R.id.tv_edit);
        AloneStatistcsActivity alone = next(main, AloneStatistcsActivity.class);
        waitUntil("the breakdown", () -> isShown(alone, R.id.lay_have));
        return alone;
    }

    /** Today: cash, paid online and on credit; another day of this month, another month of this year and a year ago. */
    @Test
    public void ownerSeesThisMonthByDayAndThisYearByMonth() throws Exception {
        MainActivity main = loginAsOwner();
        int guest = addGuest("李四", "13900000001").id;
        sell(NOW - 30, 0, 0, false, line("苹果", 1, 1, 1500, 1000));
        sell(NOW - 20, 1, 0, false, line("香蕉", 2, 5, 3, 200));
        sell(NOW - 10, 0, guest, true, line("香蕉", 2, 5, 2, 200));
        uploaded(3);
        Calendar today = Calendar.getInstance();
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        int otherMonth = today.get(Calendar.MONTH) == 0 ? 1 : 0;
        soldBy(0, "day-1", "橙子", 1000, 800, noon(-1, otherDay, 0));
        soldBy(0, "month-1", "橙子", 2000, 800, noon(otherMonth, 15, 0));
        soldBy(0, "year-1", "橙子", 5000, 800, noon(-1, today.get(Calendar.DAY_OF_MONTH), 1));
        click(main, R.id.tab_statistics);

        // this month, one row a day, newest first: today 15 + 4 in cash or on credit, 6 online
        AloneStatistcsActivity month = openBreakdown(main, R.id.tv_month);
        assertEquals("33", text(month, R.id.autofit_money));
        assertEquals("4笔", text(month, R.id.tv_times));
        assertEquals("4元", text(month, R.id.tv_no_check));
        View days = month.findViewById(R.id.recycler_view);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String todayKey = day.format(new Date(NOW * 1000));
        String otherKey = day.format(new Date(noon(-1, otherDay, 0) * 1000));
        boolean todayFirst = otherDay == 1;
        assertEquals(todayFirst ? Arrays.asList(todayKey, otherKey) : Arrays.asList(otherKey, todayKey), rows(days, R.id.tv_time));
        View todayRow = row(days, R.id.tv_time, todayKey);
        assertEquals("¥25", shown(todayRow, R.id.tv_money));
        assertEquals("19", shown(todayRow, R.id.tv_offline));
        assertEquals("6", shown(todayRow, R.id.tv_online));
        assertEquals("最高", shown(todayRow, R.id.tv_flag));
        View otherRow = row(days, R.id.tv_time, otherKey);
        assertEquals("¥8", shown(otherRow, R.id.tv_money));
        assertEquals("最低", shown(otherRow, R.id.tv_flag));
        click(month, R.id.btn_back);

        // this year, one row a month: last year's sale is left out
        AloneStatistcsActivity year = openBreakdown(main, R.id.tv_year);
        assertEquals("49", text(year, R.id.autofit_money));
        assertEquals("5笔", text(year, R.id.tv_times));
        String thisKey = (today.get(Calendar.MONTH) + 1) + "月";
        String otherMonthKey = (otherMonth + 1) + "月";
        View months = year.findViewById(R.id.recycler_view);
        assertEquals(otherMonth == 0 ? Arrays.asList(thisKey, otherMonthKey) : Arrays.asList(otherMonthKey, thisKey),
                rows(months, R.id.tv_time));
        assertEquals(otherMonth == 0 ? Arrays.asList("¥33", "¥16") : Arrays.asList("¥16", "¥33"), rows(months, R.id.tv_money));
    }
}
