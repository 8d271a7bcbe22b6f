package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubdevices.BleScale;
import stubdevices.ShadowNettyProtocolNative;
import stubdevices.ShadowProtocolNative;
import stubdevices.ShadowWirelessProtocolNative;
import stubserver.ShopServer;

/** The scale jobs, from the login screen, with the stand-in scales, relay and server. */
public class ScaleJobsTest extends AppTest {
    private static final String MAC = "C4:7F:51:00:00:01";
    private static final String IMEI = "8600000000000001";
    private static final String SECRET =
            "5f1c0a9e3b7d24c6a8e0f1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9001122334455";

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void clearNatives() {
        ShadowProtocolNative.clear();
        ShadowNettyProtocolNative.clear();
        ShadowWirelessProtocolNative.clear();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The user agrees to the app's explanation and answers Android's permission requests (yes to
     * Bluetooth and location, no to background location) until the app starts the given screen.
     */
    private static <T extends Activity> T allowBluetooth(MainActivity main, Class<T> cls) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                assertEquals(cls.getName(), intent.getComponent().getClassName());
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
            String[] perms = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            boolean grant = !Arrays.asList(perms).contains("android.permission.ACCESS_BACKGROUND_LOCATION");
            int[] grants = new int[perms.length];
            if (grant) {
                shadowOf(main.getApplication()).grantPermissions(perms);
            } else {
                Arrays.fill(grants, -1);
            }
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError(cls.getSimpleName() + " was not started; toast: " + lastToast());
    }

    private static List<OrmliteDevices> devices(String type) throws Exception {
        return new OrmliteDevicesDao().queryDevicesByTpye(type);
    }

    /** Adds the scale through the devices tab as a user would; returns the connect screen. */
    private static DetailConnectActivity addBtScale(MainActivity main, BleScale scale) {
        click(main, R.id.lay_tab_devices);
        click(main, R.id.img_add);
        DetailConnectActivity connect = allowBluetooth(main, DetailConnectActivity.class);
        scale.advertise();
        idleFor(100);
        advance(3000);
        return connect;
    }

    /** The owner binds the stand-in scale and the app keeps it connected; the devices tab shows it. */
    private static BleScale boundScale(MainActivity main) {
        ShopServer.scaleSecretKeys.put(IMEI, SECRET);
        BleScale scale = new BleScale(MAC, IMEI);
        scale.expectKey(SECRET);
        DetailConnectActivity connect = addBtScale(main, scale);
        waitUntil("the scale connected", () -> isShown(connect, R.id.lay_connect));
        click(connect, R.id.btn_true);
        waitUntil("the bind", () -> devicesSafe("btScale", 1));
        waitUntil("the connect screen closed", () -> {
            advance(200);
            return connect.isFinishing();
        });
        waitUntil("the scale online", () -> DevicesServiceUtil.isScaleOnline && scale.time != null);
        return scale;
    }

    /** Pull to refresh on the devices tab: the gesture ends in the layout's refresh listener. */
    private static void pull(MainActivity main) {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil("the refresh", () -> !swipe.isRefreshing());
    }

    private static int rows(MainActivity main) {
        return ((ListView) main.findViewById(R.id.list_dev)).getAdapter().getCount();
    }

    /** Row i of the devices tab's list. */
    private static View row(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.list_dev);
        return list.getAdapter().getView(i, null, list);
    }

    private static void enter(Dialog dialog, int field, String value, int button) {
        if (field != 0) {
            ((TextView) dialog.findViewById(field)).setText(value);
        }
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void serverGood(int id, int plu, String name, long price) {
        ShopServer.Good g = new ShopServer.Good();
        g.goodsId = id;
        g.sellerId = 10001;
        g.orderNo = plu;
        g.goodsName = name;
        g.pricingType = 1;
        g.costPrice = price;
        g.updateTime = 1700000000L + id;
        ShopServer.goods.put(id, g);
    }

    @Test
    public void manageBluetoothScale() throws Exception {
        serverGood(1, 1, "苹果", 1380);
        serverGood(2, 2, "香蕉", 650);
        ShopServer.Guest guest = new ShopServer.Guest();
        guest.id = 7;
        guest.sellerId = 10001;
        guest.name = "李四";
        guest.phoneNumber = "13900139000";
        ShopServer.guests.put(guest.id, guest);
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main);
        pull(main);
        assertEquals(1, rows(main));
        row(main, 0).findViewById(R.id.lay_root).performClick();
        BtScaleActivity screen = next(main, BtScaleActivity.class);

        click(screen, R.id.rel_sync_good);
        waitUntil("the goods on the scale", () -> "同步商品成功".equals(lastToast()));
        assertTrue(scale.goodsEnd);
        assertEquals(2, scale.goods.size());
        assertEquals(1380, scale.goods.get(1).getInt("price"));

        click(screen, R.id.rel_sync_custom);
        waitUntil("the customers on the scale", () -> "同步客户信息成功".equals(lastToast()));
        assertEquals(1, scale.customers.size());

        click(screen, R.id.rel_text_ad);
        enter(ShadowDialog.getLatestDialog(), R.id.text_ad, "今日苹果特价", R.id.btn_enter2);
        waitUntil("the ad on the scale", () -> "设置广告成功".equals(lastToast()));
        assertNotNull(scale.settings.get("configAd"));

        click(screen, R.id.rel_em_login);
        waitUntil("the login on the scale", () -> "员工登录成功".equals(lastToast()));
        assertNotNull(scale.settings.get("emmLogin"));

        click(screen, R.id.rel_set_wifi);
        Dialog wifi = ShadowDialog.getLatestDialog();
        ((TextView) wifi.findViewById(R.id.text_ssid)).setText("shop-wifi");
        enter(wifi, R.id.text_password, "12345678", R.id.btn_wifi_enter);
        waitUntil("the Wi-Fi on the scale", () -> "配置WIFI成功".equals(lastToast()));
        assertNotNull(scale.settings.get("configwifi"));

        click(screen, R.id.lay_name_edit);
        enter(ShadowDialog.getLatestDialog(), R.id.text_edit, "收银台1号", R.id.btn_enter);
        waitUntil("the new name", () -> {
            advance(200);
            return "修改名称成功".equals(lastToast());
        });
        assertTrue(ShopServer.scales.values().iterator().next().scaleName.contains("收银台1号"));
        assertEquals("收银台1号", devices("btScale").get(0).getName());

        click(screen, R.id.tv_unbind);
        enter(ShadowDialog.getLatestDialog(), 0, null, R.id.btn_enter);
        waitUntil("the unbind", () -> {
            advance(200);
            return ShopServer.scales.isEmpty() && devicesSafe("btScale", 0);
        });
    }

    @Test
    public void bindBluetoothScale() throws Exception {
        MainActivity main = loginAsOwner();
        ShopServer.scaleSecretKeys.put(IMEI, SECRET);
        BleScale scale = new BleScale(MAC, IMEI);
        scale.expectKey(SECRET);
        DetailConnectActivity connect = addBtScale(main, scale);
        waitUntil("the scale connected", () -> isShown(connect, R.id.lay_connect));
        scale.put(1250);
        waitUntil("the weight shown", () -> text(connect, R.id.tv_wegit).startsWith("1.25"));
        click(connect, R.id.btn_true);
        waitUntil("the bind", () -> devicesSafe("btScale", 1));
        OrmliteDevices dev = devices("btScale").get(0);
        assertEquals(MAC, dev.getMacAddress());
        assertEquals(IMEI, dev.getNumber());
        assertEquals(SECRET, dev.getSecretKey());
        ShopServer.Scale onServer = ShopServer.scales.values().iterator().next();
        assertEquals(MAC, onServer.scaleMac);
        assertEquals("btScale", onServer.scaleType);
        // the app keeps the scale connected: it sets the scale's clock
        waitUntil("the scale's time set", () -> scale.time != null);
    }

    private static boolean devicesSafe(String type, int n) {
        try {
            return devices(type).size() == n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
