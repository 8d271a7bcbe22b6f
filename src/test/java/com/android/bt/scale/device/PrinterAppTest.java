package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.collect.CollectFragment;
import com.android.bt.scale.servies.DevicesServiceUtil;

import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubdevices.StubPrinter;
import stubserver.ShopServer;

/** The jobs that print: the owner logged in, and a stand-in printer beside the phone. */
public abstract class PrinterAppTest extends AppTest {
    protected static final String PRINTER_MAC = "DC:0D:30:00:00:01";
    protected StubPrinter printer;

    @After
    public void printerOff() {
        DevicesServiceUtil.isPrintfOnline = false;
    }

    protected static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The devices tab with the printer type chosen. */
    protected static DevicesFragment printerTab(MainActivity main) {
        click(main, R.id.lay_tab_devices);
        DevicesFragment devices = (DevicesFragment) main.getSupportFragmentManager().findFragmentByTag("tab_devices");
        ListView types = devices.getView().findViewById(R.id.list_type);
        types.getAdapter().getView(2, null, types).findViewById(R.id.lay_root).performClick();
        ShadowLooper.idleMainLooper();
        return devices;
    }

    /**
     * Logs in to a shop with two goods (苹果 12元/千克, 矿泉水 2.5元/件) and binds the stand-in printer through
     * PrintActivity as a user does; the printer is connected afterwards.
     */
    protected MainActivity bindPrinter() {
        grantBluetooth();
        printer = new StubPrinter(PRINTER_MAC, "Printer-58");
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        addGood(1, "苹果", 1, 1200);
        addGood(2, "矿泉水", 5, 250);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);
        DevicesFragment devices = printerTab(main);
        devices.getView().findViewById(R.id.img_add).performClick();
        ShadowLooper.idleMainLooper();
        PrintActivity bind = next(main, PrintActivity.class);
        printer.appear(bind);
        ListView found = bind.findViewById(R.id.lv_prints);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        waitUntil("the printer bound", bind::isFinishing);
        waitUntil("the printer connected", () -> DevicesServiceUtil.isPrintfOnline);
        return main;
    }

    /** Goods of the shop on the server, which the app pulls into its goods table after login. */
    protected static void addGood(int plu, String name, int pricingType, long priceFen) {
        ShopServer.Good good = new ShopServer.Good();
        good.goodsId = 500 + plu;
        good.sellerId = ShopServer.shops.keySet().iterator().next();
        good.orderNo = plu;
        good.goodsName = name;
        good.pricingType = pricingType;
        good.costPrice = priceFen;
        good.updateTime = System.currentTimeMillis() / 1000;
        ShopServer.goods.put(good.goodsId, good);
    }

    protected static void waitForGoods(int count) {
        waitUntil("the goods pulled from the server", () -> {
            try {
                return OrmliteDatabaseHandler.getInstance() != null && new OrmliteGoodDao().queryAllGoods().size() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The bound printer's settings screen, opened from its row on the devices tab. */
    protected static BulePrintDetailActivity openPrinterSettings(MainActivity main) {
        DevicesFragment devices = printerTab(main);
        ListView rows = devices.getView().findViewById(R.id.list_dev);
        waitUntil("the printer row", () -> rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.lay_root).performClick();
        return next(main, BulePrintDetailActivity.class);
    }

    /** Three pieces at 2.50 sold for cash on the cashier tab, in its counted mode. */
    protected static void sellThreePieces(MainActivity main) {
        click(main, R.id.tab_collect);
        CollectFragment collect = (CollectFragment) main.getSupportFragmentManager().findFragmentByTag("tab_collect");
        collect.getView().findViewById(R.id.text_jijian).performClick();
        ((android.widget.TextView) collect.getView().findViewById(R.id.tv_prices)).setText("2.5");
        ((android.widget.TextView) collect.getView().findViewById(R.id.edit_number)).setText("3");
        assertEquals("7.50", ((android.widget.TextView) collect.getView().findViewById(R.id.tv_total_price)).getText().toString());
        collect.getView().findViewById(R.id.text_pay).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a row of a list shown by an activity's ListView or adapter-backed view. */
    protected static void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }
}
