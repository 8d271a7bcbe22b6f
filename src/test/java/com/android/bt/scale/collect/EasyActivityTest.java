/*
 * Drives the quick-sale screen, EasyActivity, on Robolectric through helpers inherited from
 * CashierTest: keypad taps, scale weights in grams via btWeight, and waits. The first test checks
 * keypad price entry on its own. The second walks a whole sale in price mode: it logs in with a
 * stored scale, adds lines, deletes one in the basket popup and pays cash. It then checks the
 * saved order, switches to the weight-accumulating mode and finally lets the held upload reach
 * ShopServer. Each later step relies on state left by the earlier ones, such as the paid order and
 * the chosen mode.
 */
package com.android.bt.scale.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShopServer;

public class EasyActivityTest extends CashierTest {

    @Test
    public void aZeroAsTheFirstDecimalOfThePriceIsKept() {
        MainActivity main = loginAsOwner();
        EasyActivity easy = Robolectric.buildActivity(EasyActivity.class,
                EasyActivity.getLaunchIntent(main, false, "AA:BB:CC:DD:EE:01", null, true)).setup().get();
        // Keys 1, point, 0, 5: the zero right after the point must survive, so the price reads
        // 1.05 and not 1.5.
        for (int key : new int[]{R.id.text_1, R.id.text_dian, R.id.text_0, R.id.text_5}) {
            click(easy, key);
        }
        assertEquals("1.05", text(easy, R.id.tv_price));
    }

    @Test
    public void quickModeSellsByPriceAndAccumulatesWeights() throws Exception {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);
        OrmliteDevices scale = new OrmliteDevices();
        scale.setType("btScale");
        scale.setMacAddress("AA:BB:CC:DD:EE:01");
        scale.setName("收银秤");
        scale.setInfo(256);
        scale.setIsConnect(1);
        // The scale is stored locally before switching to the collect tab, and its name shows up
        // there asynchronously, hence the wait below.
        new OrmliteDevicesDao().devicesAdd(scale);
        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the scale", () -> "收银秤".equals(text(main, R.id.text_device_name)));
        // Uploads stay held until uploadAndWait near the end, so the paid order can first be read
        // from the local tables.
        holdUploads();

        click(main, R.id.btn_easy);
        EasyActivity easy = next(main, EasyActivity.class);
        assertTrue(isShown(easy, R.id.lay_ji_price));
        // price mode: 12.5 a kilogram on the keypad, 0.8 kg
        for (int key : new int[]{R.id.text_1, R.id.text_2, R.id.text_dian, R.id.text_5}) {
            click(easy, key);
        }
        assertEquals("12.50", text(easy, R.id.tv_price));
        btWeight(800);
        assertEquals("0.800", text(easy, R.id.tv_weight1));
        // Money is price times weight: 12.50 × 0.800 kg = 10.00.
        assertEquals("10.00", text(easy, R.id.tv_money));
        click(easy, R.id.text_leiji);
        afterAnimation();
        assertEquals("1", text(easy, R.id.tv_goods_number));
        assertEquals("10元", text(easy, R.id.text_all_money));
        // a second line, deleted in the basket
        btWeight(0);
        click(easy, R.id.text_4);
        btWeight(250);
        click(easy, R.id.text_leiji);
        afterAnimation();
        assertEquals("11元", text(easy, R.id.text_all_money));
        click(easy, R.id.rel_good_list);
        PopupWindow basket = ReflectionHelpers.getField(easy, "collectBasketWindow");
        assertTrue(basket.isShowing());
        deleteBasketLine(basket, 1);
        assertEquals("10元", text(easy, R.id.text_all_money));
        // the line still on the scale is paid with the basket
        btWeight(0);
        click(easy, R.id.text_3);
        btWeight(500);
        assertEquals("1.50", text(easy, R.id.tv_money));
        // Price 3 at 500 g is 1.50, and paying cash sells it along with the basket, so the order
        // totals 10 + 1.50 = 11.50, stored as 1150 with two detail lines.
        click(easy, R.id.text_cash);
        waitForOrders(1);
        waitUntil("the quick screen cleared", () -> "0.00元".equals(text(easy, R.id.text_all_money)));
        assertEquals("收款成功", lastToast());
        OrmliteOrder order = localOrders().get(0);
        assertEquals(1150, order.getOrderTotalPrices());
        assertEquals(1150, order.getOrderClosingPrices());
        assertEquals("AA:BB:CC:DD:EE:01", order.getSecretid());
        assertEquals(2, localDetails().size());

        // accumulate mode adds the weights put on the scale, once each, and is kept for next time
        click(easy, R.id.rel_title_right);
        assertTrue(isShown(easy, R.id.lay_ji_weight));
        btWeight(0);
        btWeight(1250);
        // Two taps on the same 1250 g load count once; after clearing, 750 g is the second
        // addition, so 2000 g shows as 2.0 over 2 times.
        click(easy, R.id.lay_leiji);
        click(easy, R.id.lay_leiji);
        btWeight(0);
        btWeight(750);
        click(easy, R.id.lay_leiji);
        assertEquals("2.0", text(easy, R.id.text_lei));
        assertEquals("2", text(easy, R.id.text_times));
        click(easy, R.id.btn_back);
        assertTrue(easy.isFinishing());
        click(main, R.id.btn_easy);
        EasyActivity reopened = next(main, EasyActivity.class);
        assertTrue(isShown(reopened, R.id.lay_ji_weight));
        reopened.finish();

        uploadAndWait(1);
        assertEquals(1150, ShopServer.orders.get(0).orderFee);
    }
}
