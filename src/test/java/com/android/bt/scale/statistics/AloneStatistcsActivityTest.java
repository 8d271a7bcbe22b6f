/*
 * Tests the owner's statistics detail page over a fixture of four orders from today, uploaded to
 * the stub server. openDetails builds the fixture and opens the statistics tab, then the detail
 * page. The tests switch among the goods, staff and customer views and follow taps into an
 * employee's and a customer's orders, including a second page. They also change a line price and
 * delete orders, checking the sums, the list and the server.
 */
package com.android.bt.scale.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.github.mikephil.charting.charts.BarChart;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ShopServer;

public class AloneStatistcsActivityTest extends SalesTest {

    /**
     * Taken once, in seconds, so every sale time is an offset back from the same moment.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * Order number of 李四's credit sale, used to check it survives the first deletion.
     */
    private String creditNo;
    private int guest;

    /** Today: the owner sells in cash twice and once on credit to 李四; employee 小王 sells once. */
    private AloneStatistcsActivity openDetails() throws Exception {
        MainActivity main = loginAsOwner();
        addEmployee(7, "xiaowang", "小王");
        guest = addGuest("李四", "13900000001").id;
        // 苹果 1.5 kg at 10.00 is 15; the next order, 苹果 0.5 kg plus 3 香蕉 at 2.00, is 5 + 6 = 11;
        // the credit sale of 2 香蕉 is 4.
        sell(NOW - 40, 0, 0, false, line("苹果", 1, 1, 1500, 1000));
        sell(NOW - 30, 0, 0, false, line("苹果", 1, 1, 500, 1000), line("香蕉", 2, 5, 3, 200));
        creditNo = sell(NOW - 20, 0, guest, true, line("香蕉", 2, 5, 2, 200));
        uploaded(3);
        // 小王's order of 800 fen brings the day to 15 + 11 + 4 + 8 = 38 over four orders.
        soldBy(7, "emp-1", "橙子", 1000, 800, NOW - 10);
        click(main, R.id.tab_statistics);
        waitUntil("the figures", () -> isShown(main, R.id.lay_have));
        click(main, R.id.tv_edit);
        AloneStatistcsActivity alone = next(main, AloneStatistcsActivity.class);
        waitUntil("the orders", () -> isShown(alone, R.id.lay_have));
        return alone;
    }

    @Test
    public void dayStaffAndCustomerViewsWithOneEmployeeAndOneCustomer() throws Exception {
        AloneStatistcsActivity alone = openDetails();
        assertEquals("商品统计", text(alone, R.id.text_type));
        assertEquals("38", text(alone, R.id.autofit_money));
        assertEquals("4笔", text(alone, R.id.tv_times));
        // Rows run newest first, and an order with several goods shows their names joined by a
        // space.
        assertEquals(Arrays.asList("橙子", "香蕉", "苹果 香蕉", "苹果"), rows(alone.findViewById(R.id.recycler_view), R.id.tv_name));

        // the staff view: one bar per cashier; a tap on 小王's bar opens his orders
        click(alone, R.id.rel_titile);
        onScreen(R.id.tv_worker).performClick();
        waitUntil("the staff figures", () -> isShown(alone, R.id.lay_have));
        assertEquals(Arrays.asList("张三", "小王"), rows(alone.findViewById(R.id.listview_worker), R.id.tv_name));
        BarChart bars = alone.findViewById(R.id.bar_chart);
        // Drawing once lays out the chart, so its content rectangle mContent is known before the
        // tap.
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF plot = ReflectionHelpers.getField(bars, "mContent");
        int slots = ((com.github.mikephil.charting.data.BarData) ReflectionHelpers.getField(bars, "mData")).getXValCount();
        // 1.5 slot widths from the left edge is the middle of the second bar, 小王's, since 张三 comes
        // first.
        tap(bars, plot.left + plot.width() * 1.5f / slots, plot.centerY());
        EmployeeDetailActivity employee = next(alone, EmployeeDetailActivity.class);
        waitUntil("小王's orders", () -> isShown(employee, R.id.lay_have));
        assertEquals("小王", text(employee, R.id.tv_worker));
        assertEquals("1笔", text(employee, R.id.tv_times));
        assertEquals(Arrays.asList("橙子"), rows(employee.findViewById(R.id.recycler_view), R.id.tv_name));

        // the customers view: 李四 owes 4.00; his orders, 25 with the 24 paid ones he has too: more than a page
        for (int i = 1; i <= 24; i++) {
            soldBy(0, "pear-" + i, "梨" + i, 1000, 100 * i, NOW - 50 - i);
            // The pears are tied to 李四 on the server only. Each is a second older than the last,
            // and all are older than his credit order.
            ShopServer.orders.get(ShopServer.orders.size() - 1).guestId = guest;
        }
        click(alone, R.id.rel_titile);
        onScreen(R.id.tv_custom).performClick();
        waitUntil("the customers", () -> isShown(alone, R.id.lay_have));
        View custom = row(alone.findViewById(R.id.recycler_view), R.id.text_name, "李四");
        custom.findViewById(R.id.rellay).performClick();
        CustomOneActivity one = next(alone, CustomOneActivity.class);
        RecyclerView orders = one.findViewById(R.id.recycler_view);
        waitUntil("李四's first page", () -> rows(orders, R.id.tv_name).size() == 20);
        // The list gets a real size so that scrolling far down reaches its end and the page after
        // the first 20 rows loads.
        orders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        orders.layout(0, 0, 480, 800);
        orders.scrollBy(0, 10000);
        waitUntil("李四's next page", () -> orders.getAdapter().getItemCount() > 20);
        orders.scrollToPosition(0);
        List<String> all = new ArrayList<>(Arrays.asList("香蕉"));
        for (int i = 1; i <= 24; i++) {
            all.add("梨" + i);
        }
        // 25 rows, newest first: the credit 香蕉, then 梨1 to 梨24.
        assertEquals(all, rows(orders, R.id.tv_name));
    }

    @Test
    public void ownerChangesAPriceAndDeletesAnOrder() throws Exception {
        AloneStatistcsActivity alone = openDetails();
        View list = alone.findViewById(R.id.recycler_view);

        // 苹果 1.5 kg at 10.00 becomes 12.00 a kilo: 18.00
        row(list, R.id.tv_name, "苹果").findViewById(R.id.rellay).performClick();
        OrderDetailActivity detail = next(alone, OrderDetailActivity.class);
        click(detail, R.id.lay_chanage);
        View lines = detail.findViewById(R.id.listview);
        EditText price = (EditText) row(lines, R.id.tv_name, "苹果").findViewById(R.id.edit_new_price);
        price.setText(".");
        // A lone decimal point is not kept in the price field.
        assertEquals("", price.getText().toString());
        price.setText("12");
        click(detail, R.id.lay_chanage);
        ShopServer.Order apple = ShopServer.orders.stream().filter(o -> o.orderName.equals("苹果")).findFirst().get();
        // 1.5 kg at 12.00 is 18.00, so 1800 fen as fee, discounted price and line money, with 1200
        // as the new unit price.
        waitUntil("the new price", () -> apple.orderDiscountPrice == 1800);
        assertEquals(1800, apple.orderFee);
        assertEquals(1800, apple.orderDetails.getJSONObject(0).getLongValue("money"));
        assertEquals(1200, apple.orderDetails.getJSONObject(0).getIntValue("closePrices"));
        waitUntil("edit mode left", () -> rows(lines, R.id.tv_money).contains("¥18"));

        // a long press offers 删除: the order leaves the list, the sums and the server
        row(list, R.id.tv_name, "苹果 香蕉").findViewById(R.id.rellay).performLongClick();
        onScreen(R.id.text_delete).performClick();
        waitUntil("the deletion", () -> ShopServer.orders.size() == 3);
        waitUntil("the list", () -> rows(list, R.id.tv_name).size() == 3);
        assertEquals("3笔", text(alone, R.id.tv_times));
        // The shown sum drops by the deleted order's 11: 38 − 11 = 27.
        assertEquals("27", text(alone, R.id.autofit_money));
        // The credit order is still on the server after the other order's deletion.
        assertTrue(ShopServer.orders.stream().anyMatch(o -> o.orderNo.equals(creditNo)));

        // deleting 李四's credit order takes its 4.00 off the unpaid sum
        assertEquals("4元", text(alone, R.id.tv_no_check));
        row(list, R.id.tv_name, "香蕉").findViewById(R.id.rellay).performLongClick();
        onScreen(R.id.text_delete).performClick();
        waitUntil("the credit order's deletion", () -> rows(list, R.id.tv_name).size() == 2);
        assertEquals("0元", text(alone, R.id.tv_no_check));
    }
}
