package com.android.bt.scale.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.widget.SegmentControlView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class StatisticsFragmentTest extends SalesTest {

    private static final long NOW = System.currentTimeMillis() / 1000;

    /** Today two cash sales and one on credit; 40 days ago (another month) one more cash sale. */
    private void sellSome() throws Exception {
        int guest = addGuest("李四", "13900000001").id;
        sell(NOW - 30, 0, 0, false, line("苹果", 1, 1, 1500, 1000));
        sell(NOW - 20, 1, 0, false, line("苹果", 1, 1, 500, 1000), line("香蕉", 2, 5, 3, 200));
        sell(NOW - 10, 0, guest, true, line("香蕉", 2, 5, 2, 200));
        sell(NOW - 40 * 86400, 0, 0, false, line("苹果", 1, 1, 2000, 1000));
        uploaded(4);
    }

    @Test
    public void ownerSeesTodayMonthYearAndARangeWithGoodsSortedAndFiltered() throws Exception {
        MainActivity main = loginAsOwner();
        sellSome();
        click(main, R.id.tab_statistics);
        waitForFigures(main);
        assertEquals("今日", text(main, R.id.text_statis_time));
        assertEquals("30", text(main, R.id.autofit_money));
        assertEquals("3笔", text(main, R.id.tv_times));
        assertEquals("4元", text(main, R.id.tv_no_check));
        View goods = main.findViewById(R.id.listview_goods);
        assertEquals(Arrays.asList("苹果", "香蕉"), rows(goods, R.id.tv_goodname));
        assertEquals(Arrays.asList("¥20", "¥10"), rows(goods, R.id.tv_money));
        assertEquals(Arrays.asList("成交2笔", "成交2笔"), rows(goods, R.id.tv_times));
        assertEquals("售出5件", rows(goods, R.id.tv_weight).get(1));
        assertEquals(Arrays.asList("66.7%", "33.3%"), rows(main.findViewById(R.id.listview_chart), R.id.tv_percent));

        // sorted by amount, ascending on the second tap; filtered to one good
        click(main, R.id.tv_by_amount);
        assertEquals(Arrays.asList("香蕉", "苹果"), rows(goods, R.id.tv_goodname));
        click(main, R.id.tv_screen);
        row(onScreen(R.id.gridView), R.id.text_name, "香蕉").findViewById(R.id.text_name).performClick();
        idleFor(100);
        assertEquals(Arrays.asList("香蕉"), rows(goods, R.id.tv_goodname));

        // this month: the sale of 40 days ago is left out; this year: in only if it was this year
        click(main, R.id.rel_titile);
        onScreen(R.id.tv_month).performClick();
        waitForFigures(main);
        assertEquals("本月", text(main, R.id.text_statis_time));
        assertEquals("3笔", text(main, R.id.tv_times));
        click(main, R.id.rel_titile);
        onScreen(R.id.tv_year).performClick();
        waitForFigures(main);
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis((NOW - 40 * 86400) * 1000);
        boolean sameYear = old.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(sameYear ? "4笔" : "3笔", text(main, R.id.tv_times));
        assertEquals(sameYear ? "50" : "30", text(main, R.id.autofit_money));

        // a range picked on the calendar: the first of this month to today
        click(main, R.id.rel_titile);
        onScreen(R.id.tv_other).performClick();
        SegmentControlView segments = onScreen(R.id.segmentControlView);
        tap(segments, segments.getWidth() * 7 / 8f, segments.getHeight() / 2f);
        RecyclerView calendar = onScreen(R.id.calendar_view);
        Calendar today = Calendar.getInstance();
        tapDay(calendar, today, 1);
        tapDay(calendar, today, today.get(Calendar.DAY_OF_MONTH));
        onScreen(R.id.text_sure).performClick();
        waitForFigures(main);
        String first = today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1) + ".";
        assertEquals(first + "1 - " + first + today.get(Calendar.DAY_OF_MONTH), text(main, R.id.text_statis_time));
        assertEquals("3笔", text(main, R.id.tv_times));
        assertEquals("30", text(main, R.id.autofit_money));
    }

    @Test
    public void anEmployeeSeesOnlyOwnSales() throws Exception {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        addEmployee(7, "xiaowang", "小王");
        MainActivity main = loginAsEmployee("xiaowang");
        sell(NOW - 10, 0, 0, false, line("橙子", 3, 1, 1000, 800));
        uploaded(1);
        assertEquals(7, stubserver.ShopServer.orders.get(0).employeeId);
        // the owner's own sale of today, kept on the server as the upload stores it
        stubserver.ShopServer.Order own = new stubserver.ShopServer.Order();
        own.sellerId = stubserver.ShopServer.orders.get(0).sellerId;
        own.orderNo = "owner-1";
        own.orderFee = own.orderDiscountPrice = 5000;
        own.orderStatus = 2;
        own.updateTime = NOW;
        stubserver.ShopServer.orders.add(own);

        click(main, R.id.tab_statistics);
        waitForFigures(main);
        assertEquals("8", text(main, R.id.autofit_money));
        assertEquals("1笔", text(main, R.id.tv_times));
        assertEquals(Arrays.asList("橙子"), rows(main.findViewById(R.id.listview_goods), R.id.tv_goodname));
        assertTrue(main.findViewById(R.id.rel).getVisibility() != View.VISIBLE);
    }
}
