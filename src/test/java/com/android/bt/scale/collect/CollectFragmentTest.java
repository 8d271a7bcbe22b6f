/*
 * Exercises the cashier tab, CollectFragment inside MainActivity, with CashierTest's helpers:
 * loginWithGoods puts apples (12.50 per kg) and cola (3.00 a piece) on the phone, pickGood chooses
 * from the goods popup, and btWeight and wirelessWeight broadcast scale frames. The tests cover
 * price display, a cash sale with a deleted basket line and the 100 000 yuan cap, credit to a
 * customer with held orders and a refund, zero and tare commands, switching scales and their
 * settings, and two display edge cases. holdUploads keeps saved orders on the phone until they are
 * read, and uploadAndWait sends them and checks the server's copies. addDevice writes
 * OrmliteDevices rows directly, deriving a wireless scale's code from its address.
 */
package com.android.bt.scale.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.my.CustomerActivity;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Comparator;
import java.util.List;

import stubserver.ShopServer;

public class CollectFragmentTest extends CashierTest {

    @Test
    public void pickingAGoodShowsItsPrice() throws Exception {
        MainActivity main = loginWithGoods();
        // The goods popup and basket belong to the fragment, so pickGood and the reflection reads
        // below take it as their owner.
        Fragment cashier = cashier(main);

        click(main, R.id.text_allFood);
        pickGood(cashier, R.id.tv_weight, 0);
        assertEquals("苹果", text(main, R.id.tv_goodname));
        assertEquals("12.5", text(main, R.id.tv_prices));
        assertEquals("元/千克", text(main, R.id.text_price_unit));
        btWeight(1200);
        // 1200 g at 12.5 per kg is 15.00.
        assertEquals("15.00", text(main, R.id.tv_total_price));

        click(main, R.id.text_allFood);
        pickGood(cashier, R.id.tv_number, 0);
        assertEquals("可乐", text(main, R.id.tv_goodname));
        assertEquals("3", text(main, R.id.tv_prices));
        assertEquals("元/件", text(main, R.id.text_price_unit));
        // The count starts at 1, so the total is 3.00 before anything is typed.
        assertEquals("1", text(main, R.id.edit_number));
        assertEquals("3.00", text(main, R.id.tv_total_price));
    }

    @Test
    public void sellByWeightAndByPieceForCash() throws Exception {
        MainActivity main = loginWithGoods();
        Fragment cashier = cashier(main);
        // Uploads are held so that the saved order can be read on the phone before it is sent.
        holdUploads();

        // by piece: 4 colas
        click(main, R.id.text_allFood);
        pickGood(cashier, R.id.tv_number, 0);
        type(main, R.id.edit_number, "4");
        // 4 pieces at 3 is 12.00.
        assertEquals("12.00", text(main, R.id.tv_total_price));
        click(main, R.id.text_leiji);
        afterAnimation();
        // by weight: 1.2 kg of apples
        click(main, R.id.text_allFood);
        pickGood(cashier, R.id.tv_weight, 0);
        btWeight(1200);
        click(main, R.id.text_leiji);
        afterAnimation();
        // The scale goes back to zero between weighed lines, as it would when goods are lifted
        // off.
        btWeight(0);
        // a line of something else, deleted again in the basket
        type(main, R.id.tv_prices, "8");
        // A typed price of 8 with 500 g adds a 4 yuan line.
        btWeight(500);
        click(main, R.id.text_leiji);
        afterAnimation();
        assertEquals("3", text(main, R.id.tv_goods_number));
        // 12 + 15 + 4 = 31.
        assertEquals("¥31元", text(main, R.id.text_all_money));
        click(main, R.id.rel_list);
        PopupWindow basket = ReflectionHelpers.getField(cashier, "collectBasketWindow");
        assertTrue(basket.isShowing());
        // Position 2 is the 4 yuan line, leaving 27.
        deleteBasketLine(basket, 2);
        assertEquals("2", text(main, R.id.tv_goods_number));
        assertEquals("¥27元", text(main, R.id.text_all_money));
        // The running weight counts only the 1.2 kg of apples; the deleted 0.5 kg is gone.
        assertEquals("累计重量1.2千克", text(main, R.id.text_cumulative));

        btWeight(0);
        click(main, R.id.text_pay);
        waitForOrders(1);
        waitUntil("the cashier cleared", () -> "¥0.00".equals(text(main, R.id.text_all_money)));
        assertEquals("保存订单成功", lastToast());
        OrmliteOrder order = localOrders().get(0);
        // Prices are stored in fen: 27 yuan is 2700.
        assertEquals(2700, order.getOrderTotalPrices());
        assertEquals(2700, order.getOrderClosingPrices());
        assertEquals(0, order.getPayType());
        assertEquals(0, order.getMoneyType());
        assertEquals("可乐 苹果", order.getOrderGoodsName());
        List<OrmliteOrderDetail> details = localDetails();
        // Sorted by getGoodNumber so that the weighed line comes first, as the asserts expect.
        details.sort(Comparator.comparing(OrmliteOrderDetail::getGoodNumber));
        assertEquals(2, details.size());
        assertEquals(1200, details.get(0).getOrderGoodWeight());
        assertEquals(1500, details.get(0).getOrderMoney());
        // 1200 g at 1250 fen per kg gives 1500 fen.
        assertEquals(1250, details.get(0).getOrderGoodPrices());
        assertEquals(4, details.get(1).getOrderGoodCount());
        assertEquals(1200, details.get(1).getOrderMoney());
        assertEquals(300, details.get(1).getOrderClosePrices());

        // over the cap of 100 000 yuan: refused, nothing saved
        click(main, R.id.text_jijian);
        type(main, R.id.tv_prices, "60000");
        click(main, R.id.text_leiji);
        afterAnimation();
        click(main, R.id.text_jijian);
        type(main, R.id.tv_prices, "50000");
        // 60 000 in the basket plus 50 000 typed is 110 000, over the cap, so paying is refused.
        click(main, R.id.text_pay);
        assertEquals("收款总金额不能超过10万元", lastToast());
        // The refused payment saved nothing new.
        assertEquals(1, localOrders().size());

        uploadAndWait(1);
        ShopServer.Order uploaded = ShopServer.orders.get(0);
        assertEquals(order.getOrderKey(), uploaded.orderNo);
        assertEquals(2700, uploaded.orderFee);
        // The uploaded cash order has status 2; the credit sale below gets 3.
        assertEquals(2, uploaded.orderStatus);
        assertEquals(2, uploaded.orderDetails.size());
    }

    @Test
    public void creditToACustomerRefundAndHeldOrders() throws Exception {
        MainActivity main = loginWithGoods();
        Fragment cashier = cashier(main);
        ShopServer.Guest guest = new ShopServer.Guest();
        guest.id = 77;
        // The one shop's id, so the customer belongs to the logged-in owner.
        guest.sellerId = ShopServer.shops.keySet().iterator().next();
        guest.name = "王五";
        guest.phoneNumber = "13900000001";
        ShopServer.guests.put(guest.id, guest);
        holdUploads();

        // credit needs a customer
        click(main, R.id.text_jijian);
        type(main, R.id.tv_prices, "20");
        click(main, R.id.text_shoukuan);
        assertEquals("请先选择挂账客户", lastToast());
        click(main, R.id.text_select_coustom);
        // peek leaves the intent in the queue for next to open, and keeps it for delivering the
        // result.
        Intent pickIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        CustomerActivity pick = next(main, CustomerActivity.class);
        RecyclerView list = pick.findViewById(R.id.recycler_view);
        waitUntil("the customers", () -> list.getAdapter().getItemCount() == 1);
        // Measured and laid out so that the first row's view holder exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The chosen customer is fed back to the main screen by hand.
        shadowOf(main).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("王五", text(main, R.id.text_coustom_name));

        // hold it in slot A, sell something else from slot B's side, then take A back
        click(main, R.id.rel_guadan_a);
        // Holding moves the 20 yuan sale to slot A and clears the customer, so the chooser shows
        // again.
        assertEquals("1", text(main, R.id.tv_guada_number_a));
        assertTrue(isShown(main, R.id.text_select_coustom));
        click(main, R.id.text_jijian);
        type(main, R.id.tv_prices, "5");
        type(main, R.id.edit_number, "2");
        // 5 yuan times 2 is 10 yuan, held in slot B.
        click(main, R.id.rel_guadan_b);
        assertEquals("1", text(main, R.id.tv_guada_number_b));
        assertEquals("¥0.00", text(main, R.id.text_all_money));
        click(main, R.id.rel_guadan_a);
        // Taking A back restores both its amount and its customer.
        assertEquals("¥20元", text(main, R.id.text_all_money));
        assertEquals("王五", text(main, R.id.text_coustom_name));
        click(main, R.id.text_shoukuan);
        waitForOrders(1);
        waitUntil("the cashier cleared", () -> "¥0.00".equals(text(main, R.id.text_all_money)));

        // take B back and refund it
        click(main, R.id.rel_guadan_b);
        assertEquals("¥10元", text(main, R.id.text_all_money));
        // lay_good1 turns the 10 yuan of slot B into a refund order.
        click(main, R.id.lay_good1);
        waitForOrders(2);
        List<OrmliteOrder> orders = localOrders();
        // Sorted by total, so the -1000 refund comes first and the 2000 credit second.
        orders.sort(Comparator.comparing(OrmliteOrder::getOrderTotalPrices));
        OrmliteOrder refund = orders.get(0);
        OrmliteOrder credit = orders.get(1);
        assertEquals(-1000, refund.getOrderTotalPrices());
        assertEquals(-1000, refund.getOrderClosingPrices());
        assertEquals(2000, credit.getOrderClosingPrices());
        assertEquals(1, credit.getMoneyType());
        assertEquals(77, credit.getGuestId());
        assertEquals("王五", credit.getCustomName());
        OrmliteOrderDetail refundLine = localDetails().stream()
                .filter(d -> d.getOrderMoney() < 0).findFirst().get();
        // The refund line has its count and money negated.
        assertEquals(-2, refundLine.getOrderGoodCount());
        assertEquals(-1000, refundLine.getOrderMoney());

        uploadAndWait(2);
        ShopServer.Order upCredit = ShopServer.orders.stream().filter(o -> o.orderNo.equals(credit.getOrderKey())).findFirst().get();
        ShopServer.Order upRefund = ShopServer.orders.stream().filter(o -> o.orderNo.equals(refund.getOrderKey())).findFirst().get();
        assertEquals(3, upCredit.orderStatus);
        assertEquals(77, upCredit.guestId);
        assertEquals(-1000, upRefund.orderFee);
    }

    @Test
    public void zeroAndTareKeysSendTheirOwnCommands() throws Exception {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);
        addDevice("btScale", "AA:BB:CC:DD:EE:01", "收银秤", 256, 1);
        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the scale", () -> "收银秤".equals(text(main, R.id.text_device_name)));

        // no scale answers here, so each command fails, with its own message
        ShadowToast.reset();
        click(main, R.id.key_zhiling);
        waitUntil("the zero command", () -> lastToast() != null);
        assertEquals("发送置零指令失败", lastToast());
        ShadowToast.reset();
        click(main, R.id.key_qupi);
        waitUntil("the tare command", () -> lastToast() != null);
        assertEquals("发送去皮指令失败", lastToast());

        // a scale without the zero/tare feature says so
        OrmliteDevices scale = new OrmliteDevicesDao().queryDevicesById("AA:BB:CC:DD:EE:01");
        // The row was added with info 256; 0 marks a scale without zero and tare.
        scale.setInfo(0);
        new OrmliteDevicesDao().devicesUpdate(scale);
        // Showing the tab again makes the fragment read the device row anew.
        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the scale again", () -> ReflectionHelpers.getField(cashier(main), "nowdevice") != null);
        click(main, R.id.key_zhiling);
        assertEquals("该智能收银秤不支持该操作", lastToast());
    }

    @Test
    public void switchTheScaleAndKeepTheCashierSettings() throws Exception {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);
        addDevice("btScale", "AA:BB:CC:DD:EE:01", "收银秤", 256, 1);
        addDevice("wirelessScale", "1700000000000:1234", "无线秤", 0, 0);
        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the scales", () -> "收银秤".equals(text(main, R.id.text_device_name)));

        click(main, R.id.lay_device);
        PopupWindow devices = ReflectionHelpers.getField(cashier(main), "collectDeviceWindow");
        assertTrue(devices.isShowing());
        ListView list = devices.getContentView().findViewById(R.id.listview_device);
        // Row 1 in the device list is the wireless scale.
        list.getAdapter().getView(1, null, list).findViewById(R.id.lay_root).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("无线秤", text(main, R.id.text_device_name));
        assertTrue(isShown(main, R.id.rel_two));
        // The switch is stored: the chosen scale is marked connected and the other is not.
        waitUntil("the active scale kept", () -> {
            try {
                return new OrmliteDevicesDao().queryDevicesById("1700000000000:1234").getIsConnect() == 1
                        && new OrmliteDevicesDao().queryDevicesById("AA:BB:CC:DD:EE:01").getIsConnect() == 0;
            } catch (Exception e) {
                return false;
            }
        });

        // settings of a wireless scale: voice off, weights in grams
        click(main, R.id.lay_set);
        CollectSetActivity settings = next(main, CollectSetActivity.class);
        // The unit choice is shown for a wireless scale.
        assertTrue(isShown(settings, R.id.lay_unit));
        assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_start_voice)).isChecked());
        click(settings, R.id.checkbox_start_voice);
        // Voice is turned off and lay_check_2 picks grams.
        click(settings, R.id.lay_check_2);
        click(settings, R.id.btn_back);
        assertTrue(settings.isFinishing());
        // A fresh settings screen reads the saved values, proving they were kept.
        CollectSetActivity again = Robolectric.buildActivity(CollectSetActivity.class,
                CollectSetActivity.getLaunchIntent(main, true)).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_start_voice)).isChecked());
        again.finish();

        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the wireless scale", () -> isShown(main, R.id.rel_two));
        assertEquals("克", text(main, R.id.text_unit));
        wirelessWeight(500, 0);   // the scale's first frame ends its start-up
        wirelessWeight(500, 0);
        type(main, R.id.tv_prices, "10");
        assertEquals("500", text(main, R.id.tv_weight));
        // 500 g at 10 per kg is 5.00.
        assertEquals("5.00", text(main, R.id.tv_total_price));
    }

    @Test
    public void aLonePointAsThePriceShowsAZeroTotal() throws Exception {
        MainActivity main = loginWithGoods();
        // A lone decimal point as the price gives a total of 0.00.
        type(main, R.id.tv_prices, ".");
        btWeight(500);
        assertEquals("0.00", text(main, R.id.tv_total_price));
    }

    @Test
    public void aHeldOrderWeighedInGramsShowsItsWeightInKilograms() throws Exception {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);
        addDevice("wirelessScale", "1700000000000:1234", "无线秤", 0, 1);
        SPHelper.put(main, "checkboxUnit", "g");
        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the wireless scale", () -> isShown(main, R.id.rel_two));
        wirelessWeight(500, 0);
        wirelessWeight(500, 0);
        type(main, R.id.tv_prices, "10");
        assertEquals("5.00", text(main, R.id.tv_total_price));
        click(main, R.id.rel_guadan_a);
        click(main, R.id.rel_guadan_a);
        // Held and recalled, 500 g shows as 0.5 kg in the running weight.
        assertEquals("累计重量0.5千克", text(main, R.id.text_cumulative));
    }

    private static void addDevice(String type, String mac, String name, int info, int isConnect) throws Exception {
        OrmliteDevices device = new OrmliteDevices();
        device.setType(type);
        device.setMacAddress(mac);
        device.setName(name);
        device.setDefname(name);
        device.setInfo(info);
        device.setIsConnect(isConnect);
        if ("wirelessScale".equals(type)) {
            // A wireless scale's code is the text after the colon: "1700000000000:1234" gives
            // "1234".
            device.setCode(mac.substring(mac.indexOf(':') + 1));
        }
        new OrmliteDevicesDao().devicesAdd(device);
    }
}
