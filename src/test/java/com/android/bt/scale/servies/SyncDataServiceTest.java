/*
 * Tests that the sync service uploads locally stored orders to the stub shop server. One sale goes
 * through the cashier screen end to end. The others write orders and detail lines straight into
 * the ORMLite tables and let uploadAndWait drive the upload. The checks cover which rows go up,
 * with what status, type and lines, and that names with special characters arrive unchanged.
 */
package com.android.bt.scale.servies;

import static org.junit.Assert.assertEquals;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.collect.CashierTest;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.ShopServer;

public class SyncDataServiceTest extends CashierTest {

    @Test
    public void aSaleGoesUpToTheServerAndLeavesThePhone() {
        MainActivity main = loginAsOwner();
        click(main, R.id.text_jijian);
        type(main, R.id.tv_prices, "7.5");
        type(main, R.id.edit_number, "2");
        click(main, R.id.text_pay);

        waitUntil("the upload", () -> ShopServer.orders.size() == 1);
        waitForOrders(0);
        ShopServer.Order order = ShopServer.orders.get(0);
        // 7.5 yuan twice is 15.00, so 1500 fen for both the fee and the discounted price, with a
        // line price of 750.
        assertEquals(1500, order.orderFee);
        assertEquals(1500, order.orderDiscountPrice);
        assertEquals(2, order.orderStatus);
        assertEquals(1, order.orderType);
        // An item entered through text_jijian goes up under the name 其他.
        assertEquals("其他", order.orderName);
        // The seller is the stub server's shop, taken as the first key of its map.
        assertEquals(ShopServer.shops.keySet().iterator().next().intValue(), order.sellerId);
        assertEquals(2, order.orderDetails.getJSONObject(0).getIntValue("count"));
        assertEquals(750, order.orderDetails.getJSONObject(0).getIntValue("prices"));
    }

    @Test
    public void uploadsInBatchesOfThirtyWithTheStatusOfEachOrder() throws Exception {
        MainActivity main = loginAsOwner();
        holdUploads();
        long now = System.currentTimeMillis() / 1000;
        List<OrmliteOrder> orders = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            orders.add(order("cash" + i, 100, 0, 0, 1, 0, now));
        }
        OrmliteOrder credit = order("credit", 500, 0, 0, 1, 9, now);
        credit.setMoneyType(1);
        OrmliteOrder creditNoGuest = order("creditNoGuest", 600, 0, 0, 1, 0, now);
        creditNoGuest.setMoneyType(1);
        orders.add(credit);
        orders.add(creditNoGuest);
        // A negative amount: this order goes up with status 0 and order type 3.
        orders.add(order("refund", -300, 0, 0, 1, 0, now));
        orders.add(order("deleted", 700, 0, 2, 1, 0, now));     // orderStatus 2 never goes up
        orders.add(order("uploaded", 800, 0, 0, 0, 0, now));    // already up
        new OrmliteOrderDao().orderBatchAdd(orders);
        OrmliteOrderDetail line = new OrmliteOrderDetail("苹果", null, 101, 1200, 0, 1, 1250, 1250, 1500, now);
        line.setOrder(credit);
        new OrmliteOrderDetailDao().orderDetailBatchAdd(Collections.singletonList(line));

        // Of 35 rows, 33 are pending and not deleted: 30 cash, credit, creditNoGuest and refund.
        // At thirty a batch, that is two uploads.
        uploadAndWait(33, 2);
        assertEquals(2, status("cash7"));
        // Credit with a customer goes up as status 3; credit with guestId 0 goes up as 2, the same
        // as cash.
        assertEquals(3, status("credit"));
        assertEquals(2, status("creditNoGuest"));
        assertEquals(0, status("refund"));
        assertEquals(3, find("refund").orderType);
        assertEquals(9, find("credit").guestId);
        assertEquals(1, find("credit").orderDetails.size());
        assertEquals(1200, find("credit").orderDetails.getJSONObject(0).getIntValue("weight"));
        // Uploaded detail lines are removed from the local table.
        assertEquals(0, new OrmliteOrderDetailDao().queryAllOrderDetail().size());
    }

    @Test
    public void aNameWithAQuoteOrABackslashGoesUpAsItIs() throws Exception {
        loginAsOwner();
        holdUploads();
        long now = System.currentTimeMillis() / 1000;
        OrmliteOrder order = order("quoted", 100, 0, 0, 1, 0, now);
        order.setOrderGoodsName("5\"西瓜\\半个");
        new OrmliteOrderDao().orderBatchAdd(Collections.singletonList(order));
        OrmliteOrderDetail line = new OrmliteOrderDetail("5\"西瓜\\半个", "img/a\"b.png", 101, 1200, 0, 1, 1250, 1250, 1500, now);
        line.setOrder(order);
        new OrmliteOrderDetailDao().orderDetailBatchAdd(Collections.singletonList(line));

        uploadAndWait(1);
        assertEquals("5\"西瓜\\半个", find("quoted").orderName);
        assertEquals("5\"西瓜\\半个", find("quoted").orderDetails.getJSONObject(0).getString("goodsName"));
    }

    /**
     * Arguments follow the call sites: the amount in fen, used as both fee and discounted price,
     * then payment type, status, sync flag (1 pending, 0 already up) and customer. The key serves
     * as both order number and goods name.
     */
    private static OrmliteOrder order(String key, long fen, int payType, int status, int needSync, int guestId, long time) {
        return new OrmliteOrder(key, fen, fen, 0, 0, time, 1, payType, status, needSync, 0, 0, guestId, key, "1");
    }

    private static ShopServer.Order find(String orderNo) {
        // get() throws if the order never reached the server, so the test fails right there.
        return ShopServer.orders.stream().filter(o -> o.orderNo.equals(orderNo)).findFirst().get();
    }

    private static int status(String orderNo) {
        return find(orderNo).orderStatus;
    }
}
