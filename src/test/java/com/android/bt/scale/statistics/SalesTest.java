package com.android.bt.scale.statistics;

import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.ShopServer;

/**
 * Base of the statistics tests: sales are kept in the local order tables as the cashier keeps
 * them and reach the stand-in server through the app's own upload (SyncDataService).
 */
public abstract class SalesTest extends AppTest {

    /** One line of a sale: unit 1 = per kg (amount in grams), unit 5 = per piece (amount in pieces). */
    protected static Object[] line(String name, int plu, int unit, long amount, long priceFen) {
        return new Object[]{name, plu, unit, amount, priceFen};
    }

    /**
     * Keeps a sale in orderTable/orderDetailTable as CollectFragment.saveOrderData does: money in
     * fen, weight in grams, time in seconds; credit = on account of the customer (moneyType 1).
     */
    protected static String sell(long timeSeconds, int payType, int guestId, boolean credit, Object[]... lines) throws Exception {
        OrmliteOrderDao orderDao = new OrmliteOrderDao();
        StringBuilder name = new StringBuilder();
        long total = 0;
        List<OrmliteOrderDetail> details = new ArrayList<>();
        for (Object[] l : lines) {
            int unit = (int) l[2];
            long amount = (long) l[3];
            long price = (long) l[4];
            long money = unit == 5 ? price * amount : price * amount / 1000;
            total += money;
            name.append(name.length() > 0 ? " " : "").append(l[0]);
            details.add(new OrmliteOrderDetail((String) l[0], "null", (int) l[1], unit == 5 ? 0 : amount,
                    unit == 5 ? amount : 0, unit, price, price, money, timeSeconds));
        }
        String key = orderDao.createOrderKey(timeSeconds);
        int sellerId = ShopServer.shops.keySet().iterator().next();
        OrmliteOrder order = new OrmliteOrder(key, total, total, 0, 0, timeSeconds, lines.length, payType, 0, 1,
                sellerId, 0, guestId, ScaleUtil.formatOrderName(name.toString()), "app");
        if (credit) {
            order.setMoneyType(1);
        }
        order.setSecretid(String.valueOf(sellerId));
        orderDao.orderAdd(order);
        for (OrmliteOrderDetail d : details) {
            d.setOrder(order);
        }
        new OrmliteOrderDetailDao().orderDetailBatchAdd(details);
        return key;
    }

    /** Waits until the app's upload thread has handed the server this many orders. */
    protected static void uploaded(int count) {
        long end = System.currentTimeMillis() + 30000;
        while (ShopServer.orders.size() < count && System.currentTimeMillis() < end) {
            idleFor(200);
        }
        if (ShopServer.orders.size() != count) {
            fail("server has " + ShopServer.orders.size() + " orders, " + count + " expected");
        }
    }

    /** A sale the given employee made on another device, as the upload endpoint stores it. */
    protected static void soldBy(int employeeId, String orderNo, String good, long grams, long priceFen, long time) {
        ShopServer.Order o = new ShopServer.Order();
        o.sellerId = ShopServer.shops.keySet().iterator().next();
        o.employeeId = employeeId;
        o.orderNo = orderNo;
        o.orderName = good;
        o.orderFee = o.orderDiscountPrice = o.profit = priceFen * grams / 1000;
        o.orderStatus = 2;
        o.orderType = 1;
        o.updateTime = time;
        com.alibaba.fastjson.JSONObject d = new com.alibaba.fastjson.JSONObject();
        d.put("goodsName", good);
        d.put("goodsId", 9);
        d.put("unit", 1);
        d.put("weight", grams);
        d.put("count", 0);
        d.put("prices", priceFen);
        d.put("closePrices", priceFen);
        d.put("oldPrices", 0);
        d.put("money", o.orderFee);
        o.orderDetails.add(d);
        ShopServer.orders.add(o);
    }

    protected static ShopServer.Guest addGuest(String name, String phone) {
        ShopServer.Guest g = new ShopServer.Guest();
        g.id = ShopServer.guests.size() + 1;
        g.sellerId = ShopServer.shops.keySet().iterator().next();
        g.name = name;
        g.phoneNumber = phone;
        g.address = "南山区";
        ShopServer.guests.put(g.id, g);
        return g;
    }

    protected static void addEmployee(int id, String username, String nickname) {
        ShopServer.Employee e = new ShopServer.Employee();
        e.employeeId = id;
        e.sellerId = ShopServer.shops.keySet().iterator().next();
        e.username = username;
        e.nickname = nickname;
        e.password = ScaleUtil.getMd5Password("abc000");
        ShopServer.employees.put(id, e);
    }

    /** An employee logs in through the login screen's employee mode. */
    protected static MainActivity loginAsEmployee(String username) {
        LoginActivity login = openLogin();
        click(login, R.id.change_login);
        type(login, R.id.et_bossphone, OWNER_PHONE);
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, "abc000");
        click(login, R.id.btn_login);
        waitUntil("login", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        waitUntil("the employee's profile", () -> SPHelper.getObject(main, "employeeInfo") != null
                && OrmliteDatabaseHandler.getInstance() != null);
        return main;
    }

    /** Waits until the statistics tab's load has ended, with figures or without. */
    protected static void waitForFigures(MainActivity main) {
        waitUntil("the figures", () -> isShown(main, R.id.lay_have) || isShown(main, R.id.lay_nothave));
    }

    /** Texts of the given text view in each row of a list or recycler view, in screen order. */
    protected static List<String> rows(View list, int textId) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView t = group.getChildAt(i).findViewById(textId);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** The row of a list or recycler view whose text view shows the text. */
    protected static View row(View list, int textId, String text) {
        rows(list, textId);
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView t = group.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rows(list, textId));
    }

    /** A view with this id in the newest window on screen that has one (dialogs and popups included). */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T onScreen(int id) {
        ShadowLooper.idleMainLooper();
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(SalesTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                return (T) v;
            }
        }
        throw new AssertionError("nothing on screen with id " + id);
    }

    /** Scrolls a lvcalendar DayPickerView to the month of the calendar given and taps that day. */
    protected static void tapDay(RecyclerView calendar, Calendar month, int day) {
        Calendar now = Calendar.getInstance();
        int position = calendar.getAdapter().getItemCount() - 1
                - ((now.get(Calendar.YEAR) - month.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - month.get(Calendar.MONTH));
        calendar.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        View monthView = calendar.findViewHolderForAdapterPosition(position).itemView;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        int index = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        float row = 40 * monthView.getResources().getDisplayMetrics().density;
        float cell = monthView.getWidth() / 7f;
        tap(monthView, cell * (index % 7) + cell / 2, row * (2 + index / 7) + row / 2);
    }

    /** A finger tap at (x, y) of the view. */
    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        ShadowLooper.idleMainLooper();
    }
}
