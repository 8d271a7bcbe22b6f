package com.android.bt.scale.statistics;

import static org.junit.Assert.assertEquals;

import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.RsaUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.ShopServer;

/** The server's sums behind the statistics screens, asked as the screens ask them, where the screens show less. */
public class SalesSumsTest extends SalesTest {

    private static JSONObject get(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            assertEquals(reply.toString(), 1, reply.getInt("codeId"));
            return reply;
        }
    }

    private static String row(JSONArray rows, int i) throws Exception {
        JSONObject r = rows.getJSONObject(i);
        StringBuilder s = new StringBuilder();
        for (String key : new String[]{"employeeId", "nickname", "goodsName", "day", "fromPlatform", "orderDiscountPrice", "money", "sales", "count", "weight"}) {
            if (r.has(key)) {
                s.append(s.length() > 0 ? " " : "").append(r.get(key));
            }
        }
        return s.toString();
    }

    @Test
    public void sumsSplitCashAndCreditAndCountTheRangesEdgesIn() throws Exception {
        MainActivity main = loginAsOwner();
        String token = (String) SPHelper.get(main, "loginToken", null);
        ShopServer.Good apple = new ShopServer.Good();
        apple.sellerId = ShopServer.shops.keySet().iterator().next();
        apple.orderNo = 1;
        apple.goodsName = "苹果";
        apple.cost = 600;
        ShopServer.goods.put(1, apple);
        addEmployee(7, "xiaowang", "小王");
        int guest = addGuest("李四", "13900000001").id;

        // 5 March 2024: cash at its first second, on credit at its last, paid online between; one second outside each edge
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 9, 0, 0);
        long start = TimeUlit.getDateStartTime(c.getTimeInMillis());
        long end = TimeUlit.getDateEndTime(c.getTimeInMillis());
        sell(start, 0, 0, false, line("苹果", 1, 1, 1500, 1000));
        sell(end, 0, guest, true, line("苹果", 1, 1, 500, 1000));
        sell(start + 3600, 1, 0, false, line("香蕉", 2, 5, 3, 200));
        sell(start - 1, 0, 0, false, line("苹果", 1, 1, 1000, 1000));
        sell(end + 1, 0, 0, false, line("苹果", 1, 1, 1000, 1000));
        uploaded(5);
        soldBy(7, "emp-1", "橙子", 1000, 800, start + 7200);

        // the shop: credit apart, with its profit after the cost of 6.00 a kilo; online paid counts in offline
        JSONObject sum = get(ScaleOkHttpUtils.getSalesStatisticsSum(main, token, start, end)).getJSONObject("dataObject");
        assertEquals(2900, sum.getLong("offline"));
        assertEquals(3, sum.getInt("offlineCount"));
        assertEquals(500, sum.getLong("unPay"));
        assertEquals(1, sum.getInt("unPayCount"));
        assertEquals(600 + 600 + 800, sum.getInt("profit"));
        assertEquals(200, sum.getInt("unPayProfit"));
        // one cashier: employeeId 0 is the owner's own sales
        sum = get(ScaleOkHttpUtils.getSalesStatisticsSum(main, token, start, end, 0)).getJSONObject("dataObject");
        assertEquals(2100, sum.getLong("offline"));
        assertEquals(1, sum.getInt("unPayCount"));

        JSONArray staff = get(ScaleOkHttpUtils.getEmployeeStatisticsSum(main, token, start, end)).getJSONArray("dataObject");
        assertEquals(2, staff.length());
        assertEquals("0 张三 2600", row(staff, 0));
        assertEquals("7 小王 800", row(staff, 1));

        JSONArray goods = get(ScaleOkHttpUtils.getSalesStatistics(main, token, start, end))
                .getJSONObject("dataObject").getJSONArray("goodsCount");
        assertEquals(3, goods.length());
        assertEquals("苹果 2000 2 0 2000", row(goods, 0));
        assertEquals("橙子 800 1 0 1000", row(goods, 1));
        assertEquals("香蕉 600 1 3 0", row(goods, 2));

        // the month by day: each edge sale falls in its own day
        JSONArray days = get(ScaleOkHttpUtils.getSalesStatisticsSumOnMonth(main, token, start)).getJSONArray("dataObject");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < days.length(); i++) {
            keys.add(row(days, i));
        }
        keys.sort(null);
        assertEquals("[2024-03-04 0 1000, 2024-03-05 0 2800, 2024-03-05 1 600, 2024-03-06 0 1000]", keys.toString());

        // the employee's own token: his sales alone, month by month
        JSONObject login = get(ScaleOkHttpUtils.employeelogin(OWNER_PHONE, "xiaowang", ScaleUtil.getMd5Password("abc000")));
        String employeeToken = new JSONObject(RsaUtils.decryptByPublicKeyForSpilt(login.getString("dataObject"),
                ScaleOkHttpConstants.SERVER_PUBLIC_KEY)).getString("token");
        days = get(ScaleOkHttpUtils.getEmployeeSalesStatisticsSumOnYear(main, employeeToken, start)).getJSONArray("dataObject");
        assertEquals(1, days.length());
        assertEquals("3 0 800", days.getJSONObject(0).get("month") + " " + row(days, 0));
    }
}
