/*
 * Drives one full sale on the wireless-scale screen under Robolectric. It registers a connected
 * wireless scale in the local devices table and opens the screen with that device's launch intent.
 * It then weighs and sells a good, parks and restores counted goods in a hold slot, and refunds
 * them. Readings are fed in through wirelessWeight, and the test checks the shown texts, the
 * toasts, the local orders and the stub shop server's uploaded orders, which must net to the two
 * sales combined.
 */
package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.collect.CashierTest;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Comparator;
import java.util.List;

import stubserver.ShopServer;

public class WirelessActivityTest extends CashierTest {

    @Test
    public void sellOnTheWirelessScaleScreen() throws Exception {
        // loginWithGoods comes from CashierTest, so the shop already has its goods before the
        // scale is added.
        MainActivity main = loginWithGoods();
        // The device is stored as already connected (isConnect 1), and its MAC address is the key
        // used to read it back for the launch intent.
        OrmliteDevices scale = new OrmliteDevices();
        scale.setType("wirelessScale");
        scale.setMacAddress("1700000000000:1234");
        scale.setCode("1234");
        scale.setName("无线秤");
        scale.setIsConnect(1);
        // The row must exist before the screen is built, because the launch intent carries the
        // device read back from the DAO, not this unsaved bean.
        new OrmliteDevicesDao().devicesAdd(scale);
        holdUploads();
        // as the devices tab opens it for a wireless scale that has finished its start-up
        ActivityController<WirelessActivity> controller = Robolectric.buildActivity(WirelessActivity.class,
                WirelessActivity.getLaunchIntent(main, new OrmliteDevicesDao().queryDevicesById(scale.getMacAddress()), true))
                .setup();
        WirelessActivity screen = controller.get();
        assertEquals("无线秤", text(screen, R.id.tv_name));
        // The screen loads its goods in the background, so the test polls its private numberList
        // field by reflection rather than a view.
        waitUntil("the goods", () -> ((List<?>) org.robolectric.util.ReflectionHelpers.getField(screen, "numberList")).size() == 1);

        // a weighed good: 1.234 kg of apples at 12.50
        click(screen, R.id.text_allFood);
        pickGood(screen, R.id.tv_weight, 0);
        assertEquals("苹果", text(screen, R.id.tv_goodname));
        // A reading of 1234 is shown as 1.234 kg, and at 12.50 per kg the total is 1.234 × 12.50 =
        // 15.425, displayed as 15.43.
        wirelessWeight(1234, 3);
        assertEquals("1.234", text(screen, R.id.tv_weight));
        assertEquals("15.43", text(screen, R.id.tv_total_price));
        // a label for the current line needs a bound, connected label printer
        click(screen, R.id.lay_good1);
        // The label path checks the binding flag in SPHelper first; once the flag is set, the next
        // refusal is about the connection instead.
        assertEquals("你还没有绑定蓝牙打印机", lastToast());
        SPHelper.put(screen, "isHaveBtPrintf", true);
        click(screen, R.id.lay_good1);
        assertEquals("蓝牙打印机还未连接", lastToast());
        click(screen, R.id.text_leiji);
        afterAnimation();
        click(screen, R.id.text_pay);
        // Paying saves the order locally; the screen is cleared only afterwards, so the test waits
        // for the zero total before reading the toast.
        waitForOrders(1);
        waitUntil("the screen cleared", () -> "¥0.00".equals(text(screen, R.id.text_all_money)));
        assertEquals("保存订单成功", lastToast());
        // The scale goes back to zero weight so that the next part starts from an empty pan.
        wirelessWeight(0, 3);

        // back on the screen, the goods are loaded again and the goods popup shows them
        controller.pause().resume();
        waitUntil("the goods again", () -> ((List<?>) org.robolectric.util.ReflectionHelpers.getField(screen, "numberList")).size() == 1);

        // park two colas in slot B, take them back and refund them
        click(screen, R.id.text_allFood);
        pickGood(screen, R.id.tv_number, 0);
        type(screen, R.id.edit_number, "2");
        // The first click on slot B parks the current line: the slot counter shows 1 and the
        // running total drops to zero.
        click(screen, R.id.rel_guadan_b);
        assertEquals("1", text(screen, R.id.tv_guada_number_b));
        assertEquals("¥0.00", text(screen, R.id.text_all_money));
        // A second click on the same slot restores the parked goods: 2 colas come back as ¥6 in
        // total.
        click(screen, R.id.rel_guadan_b);
        assertEquals("¥6元", text(screen, R.id.text_all_money));
        click(screen, R.id.rel_guadan_a);
        // Two orders exist now, the apple sale and the cola refund.
        waitForOrders(2);
        List<OrmliteOrder> orders = localOrders();
        // Sorting by total price puts the refund first, because its amount is negative.
        orders.sort(Comparator.comparing(OrmliteOrder::getOrderTotalPrices));
        // Closing prices are in cents: −600 is the 2 colas refunded, and 1543 is the weighed
        // apples.
        assertEquals(-600, orders.get(0).getOrderClosingPrices());
        assertEquals(1543, orders.get(1).getOrderClosingPrices());
        assertEquals("苹果", orders.get(1).getOrderGoodsName());
        assertEquals(2, localDetails().size());

        uploadAndWait(2);
        long sum = ShopServer.orders.stream().mapToLong(o -> o.orderFee).sum();
        // The server's fees net to 1543 − 600 = 943 cents.
        assertEquals(943, sum);
    }
}
