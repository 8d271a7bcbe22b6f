/*
 * Checks the order DAO's money sums, counts and order-key numbering against a database registered
 * inside each test. The table sums filter by a time range and by status. The list forms sum
 * whatever list they are handed, so both kinds are checked on the same six orders.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class OrmliteOrderDaoTest extends AppTest {

    private static OrmliteOrder order(String key, long total, long closing, int payType, int status, int employeeId, long time) {
        // The third amount is always total minus closing, for example 100 for the cash order. The
        // employeeId is what the cashier-filtered sum matches.
        return new OrmliteOrder(key, total, closing, total - closing, 0, time, 1, payType, status, 1, 1, employeeId, 0, key, "1");
    }

    @Test
    public void sumsCountOnlyShownOrdersInTheirTimeRange() throws Exception {
        OrmliteDatabaseHandler.ormliteRegister(RuntimeEnvironment.getApplication(), 1);
        OrmliteOrderDao dao = new OrmliteOrderDao();
        assertEquals(0, dao.queryOnTimeClosingPricesSum(100, 200));
        List<OrmliteOrder> orders = Arrays.asList(
                order("cash", 1000, 900, 0, 0, 0, 100),
                order("wechat", 500, 500, 1, 0, 7, 150),
                order("refund", -300, -300, 0, 0, 7, 199),
                order("hidden", 700, 700, 0, 2, 0, 150),
                order("late", 400, 400, 0, 0, 0, 200),
                order("early", 400, 400, 0, 0, 0, 99));
        dao.orderBatchAdd(orders);

        // 900 + 500 − 300 = 1100. The range keeps time 100 and drops times 200 and 99, and the
        // status-2 order is left out even though it falls in range.
        assertEquals(1100, dao.queryOnTimeClosingPricesSum(100, 200));
        assertEquals(1200, dao.queryOnTimeTotalPricesSum(100, 200));
        // Pay type 0 only gives 900 − 300 = 600. With employee 7 the sum is 500 − 300 = 200.
        assertEquals(600, dao.queryOnTimeCashClosingPricesSum(100, 200));
        assertEquals(200, dao.queryOnTimeClosingPricesSum(100, 200, 7));
        assertEquals(5, dao.queryShowOrdersCount());
        assertEquals(6, dao.queryAllOrdersCount());
        assertEquals(5, dao.queryNeedSyncOrders().size());
        // the list forms take the list as given
        assertEquals(2600, dao.queryClosingPricesSum(orders));
        assertEquals(2700, dao.queryTotalPricesSum(orders));
        assertEquals(2100, dao.queryCashClosingPricesSum(orders));
        // Filtering the list by range keeps the status-2 order: 900 + 500 − 300 + 700 = 1800. Cash
        // only drops the wechat 500, giving 1300.
        assertEquals(1800, dao.queryOnTimeClosingPricesSum(100, 200, orders));
        assertEquals(1300, dao.queryOnTimeCashClosingPricesSum(100, 200, orders));
        assertEquals(0, dao.queryClosingPricesSum(null));
    }

    @Test
    public void orderNumbersCountUpWithinADay() throws Exception {
        OrmliteDatabaseHandler.ormliteRegister(RuntimeEnvironment.getApplication(), 1);
        OrmliteOrderDao dao = new OrmliteOrderDao();
        long now = System.currentTimeMillis() / 1000;
        String day = TimeUlit.timeMillisToDateStr(now * 1000, "yyMMddHHmmss");
        // The key is yyMMddHHmmss, then a four-digit running number, then six digits: 12 + 4 + 6 =
        // 22 characters.
        String first = dao.createOrderKey(now);
        assertEquals(22, first.length());
        assertEquals(day + "0001", first.substring(0, 16));
        dao.orderAdd(order(first, 100, 100, 0, 0, 0, now));
        String second = dao.createOrderKey(now);
        assertEquals(day + "0002", second.substring(0, 16));
        assertTrue(second.substring(16).matches("[0-9]{6}"));
        // another day, or a key of another form, starts again at 0001
        assertEquals(day + "0001", dao.createOrderKeyOnOldKey(now, "0101010000000041123456").substring(0, 16));
        assertEquals(day + "0001", dao.createOrderKeyOnOldKey(now, "12345").substring(0, 16));
        // This old key shares the first six characters, the date, and holds running number 0099,
        // so the next is 0100. A key from another date, or one too short, starts over.
        assertEquals(day + "0100", dao.createOrderKeyOnOldKey(now, day.substring(0, 6) + "1200000099123456").substring(0, 16));
    }
}
