/*
 * Robolectric tests that run the app's scale jobs end to end against the test's scale objects, the
 * Relay and the ShopServer maps. Most tests log in as the owner, bind a Bluetooth, 4G or wireless
 * scale through the taps and dialogs a user would use, and check what reaches the scale, the
 * server and the local device table. Time moves only by hand: advance idles the main looper for a
 * span, and waitUntil from AppTest polls a condition so background threads can finish. The helpers
 * build on each other: allowBluetooth answers permission requests, scanForBtScale and addBtScale
 * lead into boundScale, and pull, row and rows read the devices tab that openScale and open4gScale
 * click into. The 4G management tests start and close a Relay, and overRelay waits for its
 * connections to drop so that jobs don't overlap.
 */
package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.collect.EasyActivity;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.other.OtaUpdateActivity;
import com.android.bt.scale.other.SyncOrderActivity;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;

import org.junit.Before;
import org.junit.Test;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubdevices.BleScale;
import stubdevices.Relay;
import stubdevices.WirelessScale;
import stubserver.ShopServer;

/** The scale jobs, from the login screen, with the stand-in scales, relay and server. */
public class ScaleJobsTest extends AppTest {
    /**
     * MAC address of the Bluetooth scale. bindBluetoothScale expects it on the bound record, and
     * the receipt and tag formats are stored under it.
     */
    private static final String MAC = "C4:7F:51:00:00:01";
    /**
     * Device number of the scale. The server's key map is keyed by it, and the bound record keeps
     * it as its number.
     */
    private static final String IMEI = "8600000000000001";
    /**
     * Key the server holds for IMEI. boundScale tells the scale to expect it, and
     * bindBluetoothScale checks that the app stored it unchanged.
     */
    private static final String SECRET =
            "5f1c0a9e3b7d24c6a8e0f1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9001122334455";

    /**
     * Runs before each test, so the app finds Bluetooth already on and goes straight to
     * permissions and scanning.
     */
    @Before
    public void bluetoothOn() {
        // Uses the Robolectric shadow of the default adapter, which is the adapter the app sees.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Moves the main looper's clock ahead by ms and runs whatever falls due. This lets delayed
     * posts, such as the 3 s scan end, fire without real waiting.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The user agrees to the app's explanation and answers Android's permission requests (yes to
     * Bluetooth and location, no to background location) until the app starts the given screen.
     */
    private static <T extends Activity> T allowBluetooth(MainActivity main, Class<T> cls) {
        // The app's explanation dialog comes first, and its next button sets off the permission
        // requests.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Each started intent is either a permission request, which is answered before the loop
        // continues, or the awaited screen. When no intents remain, the method fails and reports
        // the last toast to show why.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                // A start that is not a permission request must be the expected screen. Any other
                // screen fails the test here.
                assertEquals(cls.getName(), intent.getComponent().getClassName());
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
            String[] perms = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // A request that includes background location is refused as a whole, and every other
            // request is granted.
            boolean grant = !Arrays.asList(perms).contains("android.permission.ACCESS_BACKGROUND_LOCATION");
            // A new int array holds zeros, and zero is PERMISSION_GRANTED, so only the refused
            // case needs filling.
            int[] grants = new int[perms.length];
            if (grant) {
                shadowOf(main.getApplication()).grantPermissions(perms);
            } else {
                // -1 is PERMISSION_DENIED, set for every name in the refused request.
                Arrays.fill(grants, -1);
            }
            // Delivers the answer as the system would, so the activity's permission callback runs
            // and can start the next request or the screen.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError(cls.getSimpleName() + " was not started; toast: " + lastToast());
    }

    /**
     * Reads the local device table for one type: btScale, netScale or wirelessScale.
     */
    private static List<OrmliteDevices> devices(String type) throws Exception {
        return new OrmliteDevicesDao().queryDevicesByTpye(type);
    }

    /** Opens the connect screen through the devices tab as a user would; returns it once its scan has seen the scale. */
    private static DetailConnectActivity scanForBtScale(MainActivity main, BleScale scale) {
        click(main, R.id.lay_tab_devices);
        click(main, R.id.img_add);
        DetailConnectActivity connect = allowBluetooth(main, DetailConnectActivity.class);
        // The scale starts advertising only after the screen is up, so the scan is already
        // running. The wait below reads the screen's private btlist map until an entry appears.
        scale.advertise();
        // the app notes each scan result on a thread of its own; the scan ends after 3 s
        waitUntil("the scale seen", () -> !((java.util.Map<?, ?>) ReflectionHelpers.getField(connect, "btlist")).isEmpty());
        return connect;
    }

    /** Adds the scale through the devices tab as a user would; returns the connect screen. */
    private static DetailConnectActivity addBtScale(MainActivity main, BleScale scale) {
        DetailConnectActivity connect = scanForBtScale(main, scale);
        // Lets the scan's 3 s end run, which picks from what was seen and connects to it.
        advance(3000);
        return connect;
    }

    /** The owner binds the stand-in scale and the app keeps it connected; the devices tab shows it. */
    private static BleScale boundScale(MainActivity main, int info) {
        // A high firmware version. newerFirmwareInTheAppUpdatesTheScale passes a low one, and with
        // it the app starts its update screen.
        return boundScale(main, info, "SDI_BLE_V9.9.9");
    }

    private static BleScale boundScale(MainActivity main, int info, String version) {
        // Registered before the bind, so the server has a key for this IMEI when the app binds the
        // scale.
        ShopServer.scaleSecretKeys.put(IMEI, SECRET);
        BleScale scale = new BleScale(MAC, IMEI);
        scale.info = info;
        scale.version = version;
        scale.expectKey(SECRET);
        DetailConnectActivity connect = addBtScale(main, scale);
        // lay_connect shows once the connection made after the scan end is up. btn_true on it
        // starts the bind.
        waitUntil("the scale connected", () -> isShown(connect, R.id.lay_connect));
        click(connect, R.id.btn_true);
        // The bind counts as done once the local table holds exactly one btScale record.
        waitUntil("the bind", () -> devicesSafe("btScale", 1));
        // Each poll advances 200 ms so that the delayed steps after the bind, which close the
        // screen, get to run.
        waitUntil("the connect screen closed", () -> {
            advance(200);
            return connect.isFinishing();
        });
        // The scale's clock being set shows that the app really talks to the bound scale, not just
        // that the flag is up.
        waitUntil("the scale online", () -> DevicesServiceUtil.isScaleOnline && scale.time != null);
        // back on the main screen, which resumes
        resume(main);
        return scale;
    }

    /**
     * Pull to refresh on the devices tab: the gesture ends in the layout's refresh listener. The
     * tab's own loads (a resume, a type picked) are shown first, so that the spinner stops on the
     * server's list.
     */
    private static void pull(MainActivity main) {
        // Waits for the tab's own getData loads first. Otherwise one of them could end the
        // refresh, and the wait below would pass before the server's list is in.
        waitForLoads(DevicesFragment.class, "getData");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // The spinner is set by hand because the listener is called directly rather than through a
        // gesture. Without this, isRefreshing would already be false and the wait would pass at
        // once.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Returns only once the app's refresh handler has turned the spinner off.
        waitUntil("the refresh", () -> !swipe.isRefreshing());
    }

    private static int rows(MainActivity main) {
        return ((ListView) main.findViewById(R.id.list_dev)).getAdapter().getCount();
    }

    /** waitUntil for up to a minute, for the app's slow chunked sends. */
    private static void waitLong(String what, java.util.function.BooleanSupplier condition) {
        // Makes three tries whose timeouts are swallowed, then a fourth whose AssertionError
        // reaches the test. The whole wait therefore spans up to four waitUntil periods.
        for (int i = 0; i < 3; i++) {
            try {
                waitUntil(what, condition);
                return;
            } catch (AssertionError e) {
                // not yet
            }
        }
        waitUntil(what, condition);
    }

    private static int items(Activity activity, int id) {
        // Gives the screen 100 ms before counting; callers poll this inside waitUntil.
        advance(100);
        RecyclerView list = activity.findViewById(id);
        // An adapter that isn't set yet counts as zero items instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Row i of the devices tab's list. */
    private static View row(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.list_dev);
        // getView with a null convertView builds a fresh row on each call, so the caller sees the
        // adapter's current state for that position.
        return list.getAdapter().getView(i, null, list);
    }

    private static void enter(Dialog dialog, int field, String value, int button) {
        // A field of 0 marks a dialog with nothing to type, such as the unbind confirmation; value
        // is then ignored.
        if (field != 0) {
            ((TextView) dialog.findViewById(field)).setText(value);
        }
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Puts a by-weight goods item (pricingType 1) for shop 10001 on the server. It returns the
     * item so a test can change fields, as salesOnTheScaleArriveAndUpload does by setting
     * pricingType 5.
     */
    private static ShopServer.Good serverGood(int id, int plu, String name, long price) {
        ShopServer.Good g = new ShopServer.Good();
        g.goodsId = id;
        g.sellerId = 10001;
        g.orderNo = plu;
        g.goodsName = name;
        g.pricingType = 1;
        g.costPrice = price;
        // A fixed base plus the id gives each item its own update time that doesn't depend on the
        // clock.
        g.updateTime = 1700000000L + id;
        ShopServer.goods.put(id, g);
        return g;
    }

    /** Opens the bound Bluetooth scale's screen from its row on the devices tab, after a pull. */
    private static BtScaleActivity openScale(MainActivity main) {
        // The pull reloads the devices tab from the server, after which exactly one row must be
        // there.
        pull(main);
        assertEquals(1, rows(main));
        row(main, 0).findViewById(R.id.lay_root).performClick();
        return next(main, BtScaleActivity.class);
    }

    /**
     * Runs each Bluetooth management job in turn on one bound scale. Each job ends in its own
     * success toast.
     */
    @Test
    public void manageBluetoothScale() throws Exception {
        // Prices are in fen, and the scale must receive 1380 unchanged.
        serverGood(1, 1, "苹果", 1380);
        serverGood(2, 2, "香蕉", 650);
        // One customer of the owner's shop, for the customer sync below.
        ShopServer.Guest guest = new ShopServer.Guest();
        guest.id = 7;
        guest.sellerId = 10001;
        guest.name = "李四";
        guest.phoneNumber = "13900139000";
        ShopServer.guests.put(guest.id, guest);
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main, 0);
        BtScaleActivity screen = openScale(main);
        // never synced: the row and the tab bar show the sync badge
        assertTrue(syncBadge(main));
        // The tab bar's img_sync_good badge follows the same never-synced state as the row's
        // badge.
        assertTrue(main.findViewById(R.id.img_sync_good).isShown());

        click(screen, R.id.rel_sync_good);
        waitUntil("the goods on the scale", () -> "同步商品成功".equals(lastToast()));
        assertTrue(scale.goodsEnd);
        // Both server goods reach the scale, and goodsEnd shows that the list was closed off.
        assertEquals(2, scale.goods.size());
        assertEquals(1380, scale.goods.get(1).getInt("price"));
        // The badges are worked out again on resume, so main is resumed before waiting for them to
        // clear.
        resume(main);
        waitUntil("the sync badges cleared", () -> !syncBadge(main) && !main.findViewById(R.id.img_sync_good).isShown());

        click(screen, R.id.rel_sync_custom);
        waitUntil("the customers on the scale", () -> "同步客户信息成功".equals(lastToast()));
        assertEquals(1, scale.customers.size());

        click(screen, R.id.rel_text_ad);
        // text_ad holds the advert text, and btn_enter2 confirms this dialog.
        enter(ShadowDialog.getLatestDialog(), R.id.text_ad, "今日苹果特价", R.id.btn_enter2);
        waitUntil("the ad on the scale", () -> "设置广告成功".equals(lastToast()));
        assertNotNull(scale.settings.get("configAd"));

        click(screen, R.id.rel_em_login);
        waitUntil("the login on the scale", () -> "员工登录成功".equals(lastToast()));
        assertNotNull(scale.settings.get("emmLogin"));

        click(screen, R.id.rel_set_wifi);
        Dialog wifi = ShadowDialog.getLatestDialog();
        ((TextView) wifi.findViewById(R.id.text_ssid)).setText("shop-wifi");
        // The SSID is set above; the password goes in through enter, followed by the Wi-Fi
        // dialog's own confirm button.
        enter(wifi, R.id.text_password, "12345678", R.id.btn_wifi_enter);
        waitUntil("the Wi-Fi on the scale", () -> "配置WIFI成功".equals(lastToast()));
        assertNotNull(scale.settings.get("configwifi"));

        click(screen, R.id.lay_name_edit);
        enter(ShadowDialog.getLatestDialog(), R.id.text_edit, "收银台1号", R.id.btn_enter);
        // Advancing inside the poll lets the rename's delayed steps run.
        waitUntil("the new name", () -> {
            advance(200);
            return "修改名称成功".equals(lastToast());
        });
        // The server keeps the name inside a longer string, so only contains is checked. The local
        // record holds the name as it was typed.
        assertTrue(ShopServer.scales.values().iterator().next().scaleName.contains("收银台1号"));
        assertEquals("收银台1号", devices("btScale").get(0).getName());

        click(screen, R.id.tv_unbind);
        // Confirms the unbind dialog, which has nothing to type.
        enter(ShadowDialog.getLatestDialog(), 0, null, R.id.btn_enter);
        // The unbind must clear both the server's scale list and the local table.
        waitUntil("the unbind", () -> {
            advance(200);
            return ShopServer.scales.isEmpty() && devicesSafe("btScale", 0);
        });
    }

    @Test
    public void customerSyncWithTheServerDownKeepsTheScalesCustomers() throws Exception {
        ShopServer.Guest guest = new ShopServer.Guest();
        guest.id = 7;
        guest.sellerId = 10001;
        guest.name = "李四";
        // The single customer that the first sync puts on the scale.
        ShopServer.guests.put(guest.id, guest);
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main, 0);
        BtScaleActivity screen = openScale(main);
        click(screen, R.id.rel_sync_custom);
        waitUntil("the customers on the scale", () -> "同步客户信息成功".equals(lastToast()));
        // With the server stopped, the second sync must fail and leave the first sync's one
        // customer on the scale.
        ShopServer.stop();
        try {
            // Clears earlier toasts, so lastToast stays null until the second sync ends.
            ShadowToast.reset();
            click(screen, R.id.rel_sync_custom);
            waitUntil("the sync's end", () -> lastToast() != null);
            assertEquals("同步客户信息失败", lastToast());
            assertEquals(1, scale.customers.size());
        } finally {
            // Restarts the server even when an assertion fails, so the tests after this one find
            // it running.
            ShopServer.start();
        }
    }

    @Test
    public void weightsZeroAndTare() {
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main, 256);
        click(main, R.id.tab_collect);
        // 1250 g shows as 1.250.
        scale.put(1250);
        waitUntil("the weight on the cashier tab", () -> "1.250".equals(text(main, R.id.tv_weight)));
        // Zero takes the 1250 g as the new origin, so the reading falls to 0.000.
        click(main, R.id.key_zhiling);
        waitUntil("zero", () -> "0.000".equals(text(main, R.id.tv_weight)));
        assertTrue(((CompoundButton) main.findViewById(R.id.checkbox_zhiling)).isChecked());
        scale.put(1750);
        // 1750 − 1250 = 500 g after zeroing.
        waitUntil("the new weight", () -> "0.500".equals(text(main, R.id.tv_weight)));
        // Tare then takes the remaining 0.500 off.
        click(main, R.id.key_qupi);
        waitUntil("tare", () -> "0.000".equals(text(main, R.id.tv_weight)));
        assertTrue(((CompoundButton) main.findViewById(R.id.checkbox_qupi)).isChecked());
        // Both keys also sent their commands to the scale.
        assertNotNull(scale.settings.get("goZero"));
        assertNotNull(scale.settings.get("goTab"));

        // quick mode shows the scale's weights too
        click(main, R.id.btn_easy);
        EasyActivity easy = next(main, EasyActivity.class);
        scale.put(2550);
        // 2550 − 1250 (zero) − 500 (tare) = 800 g, so quick mode keeps both offsets.
        waitUntil("the weight in quick mode", () -> "0.800".equals(text(easy, R.id.tv_weight1)));
    }

    @Test
    public void salesOnTheScaleArriveAndUpload() throws Exception {
        serverGood(1, 1, "苹果", 1380);
        // The second item is sold by count, as pricingType 5.
        serverGood(2, 2, "面包", 350).pricingType = 5;
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main, 0);
        click(openScale(main), R.id.rel_sync_good);
        waitUntil("the goods on the scale", () -> "同步商品成功".equals(lastToast()));
        // 1.5 kg of apples, 3 loaves of bread
        scale.recordSale(501, 1, 1500, System.currentTimeMillis() - 60000);
        // For the counted item the quantity is 3 pieces, not grams.
        scale.recordSale(502, 2, 3, System.currentTimeMillis() - 30000);
        // Handing over the sales makes the app start SyncOrderActivity, which is checked next.
        scale.handOverSales();
        Intent sync = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(SyncOrderActivity.class.getName(), sync.getComponent().getClassName());
        // There is one server order per sale.
        waitUntil("the sales on the server", () -> ShopServer.orders.size() == 2);
        // each line: unit (1 by weight, 5 by count), weight, count, fee
        java.util.Map<Integer, String> lines = new java.util.TreeMap<>();
        // A TreeMap keyed by goods id keeps the text the same whatever order the uploads arrive
        // in.
        for (ShopServer.Order o : ShopServer.orders) {
            com.alibaba.fastjson.JSONObject d = o.orderDetails.getJSONObject(0);
            lines.put(d.getIntValue("goodsId"), d.getIntValue("unit") + " " + d.getIntValue("weight") + "g "
                    + d.getIntValue("count") + " ¥" + o.orderFee);
        }
        // By weight, 1.5 kg × 1380 = 2070 fen. By count, 3 × 350 = 1050 fen, with weight 0 and
        // count 3.
        assertEquals("{1=1 1500g 0 ¥2070, 2=5 0g 3 ¥1050}", lines.toString());
    }

    @Test
    public void newerFirmwareInTheAppUpdatesTheScale() {
        MainActivity main = loginAsOwner();
        // An old version makes the app start its update screen after the bind.
        BleScale scale = boundScale(main, 0, "SDI_BLE_V1.0.0");
        Intent[] ota = new Intent[1];
        // Polls the started activities and skips the others until the OTA screen's intent shows
        // up. The array lets the lambda keep that intent.
        waitUntil("the update screen", () -> {
            Intent i = shadowOf(main.getApplication()).getNextStartedActivity();
            if (i != null && OtaUpdateActivity.class.getName().equals(i.getComponent().getClassName())) {
                ota[0] = i;
            }
            return ota[0] != null;
        });
        // Built from the app's own intent, so it updates the scale the app chose.
        OtaUpdateActivity screen = Robolectric.buildActivity(OtaUpdateActivity.class, ota[0]).setup().get();
        waitUntil("the update done", screen::isFinishing);
        // 121 bytes in packets of 16 make 7 full packets (112 bytes) plus one of 9 bytes, which
        // gives the 8 checked below.
        assertTrue(scale.otaDone);
        // the placeholder image of 121 bytes goes in packets of 16
        assertEquals(8, scale.otaPackets);
    }

    @Test
    public void scaleReconnectsAfterItDrops() {
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main, 0);
        // Cleared so that the wait needs a fresh clock set, which only a new session after the
        // drop provides.
        scale.time = null;
        scale.drop();
        waitUntil("the reconnection", () -> scale.isConnected() && scale.time != null);
        waitUntil("online again", () -> DevicesServiceUtil.isScaleOnline);
    }

    @Test
    public void leavingTheConnectScreenBeforeTheScanEndsConnectsToNothing() {
        DetailConnectActivity connect = scanForBtScale(loginAsOwner(), new BleScale(MAC, IMEI));
        // Leaves the screen while the 3 s scan is still running.
        click(connect, R.id.btn_back);
        // Destroy is called explicitly, so the screen's teardown runs before the scan's end falls
        // due.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(connect);
        // Lets the scan's end time pass.
        advance(3000);
        // the scan's end, which sorts what it saw and connects to the best, did not run
        assertNull(ReflectionHelpers.<Object>getField(connect, "infoIds"));
    }

    @Test
    public void scaleOfAnotherShopIsRefused() {
        // The server already holds this MAC, bound to another shop, 20002.
        ShopServer.Scale other = new ShopServer.Scale();
        other.id = 900;
        other.sellerId = 20002;
        other.scaleMac = MAC;
        other.scaleName = "别家的秤";
        other.scaleType = "btScale";
        ShopServer.scales.put(other.id, other);
        MainActivity main = loginAsOwner();
        // No server key is registered for this IMEI.
        DetailConnectActivity connect = addBtScale(main, new BleScale(MAC, IMEI));
        waitUntil("the scale connected", () -> isShown(connect, R.id.lay_connect));
        click(connect, R.id.btn_true);
        // The refusal shows in a dialog whose tv_failstr says the scale is bound to another user.
        waitUntil("the refusal", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_failstr) != null
                    && ((TextView) d.findViewById(R.id.tv_failstr)).getText().toString().contains("已被其他用户绑定");
        });
        // Nothing is kept locally after the refusal.
        assertTrue(devicesSafe("btScale", 0));
    }

    /** Picks a device type on the devices tab (0 smart, 1 4G, 2 printer, 3 wireless). */
    private static void deviceType(MainActivity main, int pos) {
        click(main, R.id.lay_tab_devices);
        ListView types = main.findViewById(R.id.list_type);
        // Clicks the type row's lay_root through a fresh view from the adapter.
        types.getAdapter().getView(pos, null, types).findViewById(R.id.lay_root).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void addWireless(MainActivity main, String name, String code) {
        // The add button opens a dialog for the name and pairing code.
        click(main, R.id.img_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.text_edit)).setText(name);
        enter(dialog, R.id.text_code, code, R.id.btn_enter);
    }

    /**
     * The wireless scale keeps sending the raw weight, as the clock runs (the app stops and
     * restarts its scan now and then), until the screen shows it; its first readings end the
     * app's start-up wait.
     */
    private static void weigh(WirelessScale scale, int raw, Activity screen, int id, String shown) {
        // Sends the weight again on each 100 ms step, because a single reading could fall into a
        // gap while the scan restarts.
        waitUntil(shown + " on " + screen.getClass().getSimpleName(), () -> {
            advance(100);
            scale.send(raw);
            return shown.equals(text(screen, id));
        });
    }

    @Test
    public void addWirelessScaleAndWeigh() throws Exception {
        MainActivity main = loginAsOwner();
        // This test adds the wireless scale through a dialog, so the permissions are granted here
        // instead of through allowBluetooth.
        shadowOf(main.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        deviceType(main, 3);
        // Code 4660 matches the WirelessScale made below.
        addWireless(main, "台秤", "4660");
        waitUntil("the wireless scale kept", () -> devicesSafe("wirelessScale", 1));
        OrmliteDevices dev = devices("wirelessScale").get(0);
        assertEquals("4660", dev.getCode());
        waitUntil("the row", () -> rows(main) == 1);
        // a second scale with the same pairing code is refused
        addWireless(main, "台秤二", "4660");
        // The duplicate code is refused at once, and nothing is stored.
        assertEquals("该设备配对码已经存在", lastToast());
        assertTrue(devicesSafe("wirelessScale", 1));

        WirelessScale scale = new WirelessScale("D0:00:00:00:12:34", 4660);
        click(main, R.id.tab_collect);
        // 2345 g shows as 2.345.
        weigh(scale, 2345, main, R.id.tv_weight, "2.345");
        click(main, R.id.key_qupi);
        // Tare takes the 2345 off.
        weigh(scale, 2345, main, R.id.tv_weight, "0.000");

        // its own weighing screen and quick mode (the tare of 2.345 stays on)
        click(main, R.id.lay_tab_devices);
        row(main, 0).findViewById(R.id.lay_root).performClick();
        WirelessActivity weigh = next(main, WirelessActivity.class);
        // 3845 − 2345 = 1500, shown as 1.500.
        weigh(scale, 3845, weigh, R.id.tv_weight, "1.500");
        click(weigh, R.id.btn_easy);
        EasyActivity easy = next(weigh, EasyActivity.class);
        // 3345 − 2345 = 1000, shown as 1.000.
        weigh(scale, 3345, easy, R.id.tv_weight1, "1.000");

        // a second scale, code 1111, is the active one once added: the app scans for its code
        // alone, so the cashier tab shows its weights and none of the first scale's
        addWireless(main, "台秤二", "1111");
        // There are two records after the second add.
        waitUntil("the second scale", () -> devicesSafe("wirelessScale", 2));
        click(main, R.id.tab_collect);
        WirelessScale second = new WirelessScale("D0:00:00:00:04:57", 1111);
        // The new scale has no tare, so 3345 shows as 3.345.
        weigh(second, 3345, main, R.id.tv_weight, "3.345");
        // The first scale keeps sending a different weight for about a second, and the reading
        // must not move.
        for (int i = 0; i < 10; i++) {
            advance(100);
            scale.send(4999);
        }
        idleFor(500);
        assertEquals("3.345", text(main, R.id.tv_weight));

        // its settings: pairing code, name, unbind; the second scale holds code 1111 and its name
        click(weigh, R.id.lay_set);
        WifiScaleDetailActivity detail = next(weigh, WifiScaleDetailActivity.class);
        // Waits for the screen's device list to load; the duplicate checks below compare against
        // it.
        waitUntil("the devices loaded", () -> ReflectionHelpers.getField(detail, "myDeviceList") != null);
        click(detail, R.id.rel_set);
        Dialog code = ShadowDialog.getLatestDialog();
        // An empty code is refused.
        enter(code, R.id.edit_code, "", R.id.btn_enter);
        assertEquals("请输入地址码", lastToast());
        enter(code, R.id.edit_code, "1111", R.id.btn_enter);
        assertEquals("该设备配对码已经存在", lastToast());
        // 2222 is free, so it is kept on the first scale's record, which is looked up by its MAC.
        enter(code, R.id.edit_code, "2222", R.id.btn_enter);
        waitUntil("the new code", () -> "修改配对码成功".equals(lastToast()));
        assertEquals("2222", new OrmliteDevicesDao().queryDevicesById(dev.getMacAddress()).getCode());

        click(detail, R.id.lay_name_edit);
        Dialog name = ShadowDialog.getLatestDialog();
        // The second scale already has this name, so it is refused.
        enter(name, R.id.text_edit, "台秤二", R.id.btn_enter);
        assertEquals("该设备名已经存在", lastToast());
        enter(name, R.id.text_edit, "称重台", R.id.btn_enter);
        waitUntil("the new name", () -> {
            advance(200);
            return "修改名称成功".equals(lastToast());
        });
        assertEquals("称重台", text(detail, R.id.tv_name));
        assertEquals("称重台", new OrmliteDevicesDao().queryDevicesById(dev.getMacAddress()).getName());

        click(detail, R.id.tv_unbind);
        enter(ShadowDialog.getLatestDialog(), 0, null, R.id.btn_enter);
        waitUntil("the unbind", detail::isFinishing);
        // The weighing screen gets the settings screen's result by hand, and with that result it
        // finishes too.
        shadowOf(weigh).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(weigh.isFinishing());
        // The second scale, still under its name, is the one that remains.
        assertEquals("台秤二", devices("wirelessScale").get(0).getName());
        assertTrue(devicesSafe("wirelessScale", 1));
    }

    @Test
    public void receiptAndLabelFormatsGoToTheScale() throws Exception {
        MainActivity main = loginAsOwner();
        BleScale scale = boundScale(main, 0);
        BtScaleActivity screen = openScale(main);

        click(screen, R.id.rel_print);
        PrintFormatActivity print = next(screen, PrintFormatActivity.class);
        // The receipt format's items load into a RecyclerView first.
        waitUntil("the receipt items", () -> items(print, R.id.recy) > 0);
        // Saving keeps the format locally under the scale's MAC with type print.
        click(print, R.id.tv_save);
        waitUntil("the receipt format kept", () -> "修改小票格式成功".equals(lastToast()));
        assertNotNull(new OrmlitePrintInfoDao().getPrintFormatInfo(MAC, "print"));
        click(print, R.id.text_download);
        // the app sends it in 11-byte chunks, half a second apart
        waitLong("the receipt format on the scale", () -> "同步小票格式成功".equals(lastToast()));
        // The receipt format reached the scale under the sendPrint command.
        assertNotNull(scale.settings.get("sendPrint"));

        click(screen, R.id.rel_label);
        LabelFormatActivity label = next(screen, LabelFormatActivity.class);
        waitUntil("the label items", () -> items(label, R.id.listview) > 0);
        click(label, R.id.tv_save);
        waitUntil("the label format kept", () -> "保存成功".equals(lastToast()));
        // text_sync sends the label format.
        click(label, R.id.text_sync);
        waitLong("the label format on the scale", () -> "同步标签格式成功".equals(lastToast()));
        assertNotNull(scale.settings.get("sendLabelPrint"));

        // the tag format: its own text and one row less, kept for the scale and sent to it
        TagFormatActivity tag = Robolectric.buildActivity(TagFormatActivity.class,
                new Intent().putExtra("id", MAC)).setup().get();
        ListView rows = tag.findViewById(R.id.listview);
        // The tag format has 8 rows; the last one, index 7, gets unchecked below.
        waitUntil("the tag rows", () -> rows.getAdapter().getCount() == 8);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.lay_edit).performClick();
        TagEditActivity edit = next(tag, TagEditActivity.class);
        type(edit, R.id.edit_value, "鲜果店");
        click(edit, R.id.tv_save);
        // The edit screen's result is passed back by hand, so the tag screen takes the new text.
        shadowOf(tag).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Clicking row 7's checkbox clears it, as the assertion below confirms.
        rows.getAdapter().getView(7, null, rows).findViewById(R.id.checkbox).performClick();
        click(tag, R.id.tv_save);
        waitLong("the tag format on the scale", () -> "保存成功".equals(lastToast()));
        List<TextViewBean> kept = (List<TextViewBean>) SPHelper.stringToObject(
                new OrmlitePrintInfoDao().getPrintFormatInfo(MAC, "printtag").getInfo());
        assertEquals("鲜果店", kept.get(0).getValue());
        // Row 7 is now unchecked. In the hex sent, 6 GBK bytes of text plus 14 zero bytes make up
        // the 20-byte text field.
        assertEquals(false, kept.get(7).isCheck());
        // the text in GBK, padded to 20 bytes, then the checked rows: custom, name, unit price, amount, date
        assertEquals("CFCAB9FBB5EA" + "0000000000000000000000000000" + "6401030402",
                scale.settings.get("sendTagPrint").toUpperCase());
    }

    /** The first view of the given class under root, depth first. */
    private static <V extends View> V first(View root, Class<V> cls) {
        // Pre-order search: the root is tested before its children, and the first match in child
        // order wins. It returns null when nothing matches.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V v = first(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void resume(MainActivity main) {
        // Pauses first, so the resume is a real transition, as when the user returns from another
        // screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Instrumentation's callActivityOnResume runs only onResume, so onPostResume is called by
        // reflection, as a real resume would call it.
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bind4gScaleByItsQrCode() throws Exception {
        MainActivity main = loginAsOwner();
        deviceType(main, 1);
        click(main, R.id.img_add);
        // Adding a 4G scale goes through the same permission flow, ending at the QR scanner.
        ScanKitActivity scan = allowBluetooth(main, ScanKitActivity.class);
        // The code is typed into the scanner's first EditText and confirmed with its first Button.
        first(scan.getWindow().getDecorView(), android.widget.EditText.class).setText("SC0012345678_1F");
        first(scan.getWindow().getDecorView(), android.widget.Button.class).performClick();
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Resumed so that the main screen acts on the scanned code.
        resume(main);
        waitUntil("the 4G scale bound", () -> devicesSafe("netScale", 1));
        OrmliteDevices dev = devices("netScale").get(0);
        // The text before the underscore is the device id. 1F after it is hex for 31, the stored
        // info, and the name is the id's last six characters.
        assertEquals("SC0012345678", dev.getMacAddress());
        assertEquals(31, dev.getInfo());
        assertEquals("345678", dev.getName());
        ShopServer.Scale onServer = ShopServer.scales.values().iterator().next();
        assertEquals("netScale", onServer.scaleType);
        assertEquals("SC0012345678", onServer.scaleMac);
    }

    /** A 4G scale bound to the owner's shop on the server; info 0x2C0 offers receipt, label and customer rows. */
    private static void bound4gScale() {
        ShopServer.Scale bound = new ShopServer.Scale();
        bound.id = 901;
        bound.sellerId = 10001;
        bound.scaleMac = "SC0012345678";
        // The name field holds JSON with a nickname, a default name and info. The rename test
        // checks that the new name appears inside it.
        bound.scaleName = "{\"nike_name\":\"345678\",\"def_name\":\"345678\",\"info\":704}";
        bound.secretId = "SC0012345678";
        bound.scaleType = "netScale";
        bound.manufacturer = "0";
        ShopServer.scales.put(bound.id, bound);
    }

    /** Opens the 4G scale from the devices tab, after a pull. */
    private static NetScaleActivity open4gScale(MainActivity main) {
        // Type 1 on the devices tab is 4G.
        deviceType(main, 1);
        pull(main);
        assertEquals(1, rows(main));
        row(main, 0).findViewById(R.id.lay_root).performClick();
        return next(main, NetScaleActivity.class);
    }

    /**
     * Taps a row whose job runs over the relay and waits for its toast and for the app to have
     * closed its connection: the next job must not open one while this one still closes it.
     */
    private static void overRelay(Activity screen, int id, String toast, Relay relay) {
        click(screen, id);
        // Both the toast and zero open relay connections are needed before the wait ends.
        waitLong(toast, () -> toast.equals(lastToast()) && relay.connections() == 0);
    }

    private static boolean syncBadge(MainActivity main) {
        // lay_sync on row 0 is the devices tab's sync badge.
        return row(main, 0).findViewById(R.id.lay_sync).getVisibility() == View.VISIBLE;
    }

    @Test
    public void manage4gScaleThroughTheRelay() throws Exception {
        serverGood(1, 1, "苹果", 1380);
        ShopServer.Guest guest = new ShopServer.Guest();
        guest.id = 7;
        guest.sellerId = 10001;
        guest.name = "李四";
        ShopServer.guests.put(guest.id, guest);
        bound4gScale();
        // try-with-resources closes the relay at the end, even after a failure.
        try (Relay relay = new Relay()) {
            relay.start();
            // The relay answers for the scale with this id, the same id as the bound record's MAC.
            // get(name) returns what the scale received under that command name.
            Relay.NetScale scale = relay.plug("SC0012345678");
            MainActivity main = loginAsOwner();
            NetScaleActivity screen = open4gScale(main);
            // The scale has never synced, so the badge shows and the customer row is offered.
            assertTrue(syncBadge(main));
            assertTrue(isShown(screen, R.id.rel_sync_custom));

            overRelay(screen, R.id.rel_sync_custom, "同步客户信息成功", relay);
            assertEquals(1, scale.get("syncCustomer").size());

            overRelay(screen, R.id.rel_sync_good, "同步商品成功", relay);
            assertEquals(1, scale.get("syncGood").size());
            // The goods sync stamps lastSyncTime, and the badge clears after the next resume.
            assertTrue(devices("netScale").get(0).getLastSyncTime() > 0);
            resume(main);
            waitUntil("the sync badge cleared", () -> !syncBadge(main));

            overRelay(screen, R.id.rel_em_login, "员工登录成功", relay);
            assertEquals(1, scale.get("loginMobileScale").size());

            click(screen, R.id.lay_name_edit);
            enter(ShadowDialog.getLatestDialog(), R.id.text_edit, "后场4G秤", R.id.btn_enter);
            waitUntil("the new name", () -> {
                advance(200);
                return "修改名称成功".equals(lastToast());
            });
            assertTrue(ShopServer.scales.get(901).scaleName.contains("后场4G秤"));
            assertEquals("后场4G秤", devices("netScale").get(0).getName());
            assertEquals("后场4G秤", text(screen, R.id.tv_name));

            click(screen, R.id.tv_unbind);
            enter(ShadowDialog.getLatestDialog(), 0, null, R.id.btn_enter);
            waitUntil("the unbind", () -> screen.isFinishing() && ShopServer.scales.isEmpty()
                    && devicesSafe("netScale", 0));
        }
    }

    @Test
    public void customersInTwoPacketsGoToA4gScale() throws Exception {
        // Eleven customers, which the sync sends as two syncCustomer messages.
        for (int i = 1; i <= 11; i++) {
            ShopServer.Guest guest = new ShopServer.Guest();
            guest.id = i;
            guest.sellerId = 10001;
            guest.name = "客户" + i;
            ShopServer.guests.put(guest.id, guest);
        }
        bound4gScale();
        try (Relay relay = new Relay()) {
            relay.start();
            Relay.NetScale scale = relay.plug("SC0012345678");
            NetScaleActivity screen = open4gScale(loginAsOwner());
            // Clears earlier toasts, so only this sync's toasts are counted.
            ShadowToast.reset();
            click(screen, R.id.rel_sync_custom);
            waitLong("the sync's end", () -> lastToast() != null);
            // Waits for the sync's last step, so that a second toast, if one came, would be
            // counted.
            waitForLoads(NetScaleActivity.class, "finalDoSyncCustomInfo");
            assertEquals("同步客户信息成功", lastToast());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(2, scale.get("syncCustomer").size());
        }
    }

    @Test
    public void formatsGoToA4gScaleThroughTheRelay() throws Exception {
        bound4gScale();
        try (Relay relay = new Relay()) {
            relay.start();
            Relay.NetScale scale = relay.plug("SC0012345678");
            MainActivity main = loginAsOwner();
            NetScaleActivity screen = open4gScale(main);

            click(screen, R.id.rel_label);
            LabelFormatActivity label = next(screen, LabelFormatActivity.class);
            waitUntil("the label items", () -> items(label, R.id.listview) > 0);
            // the first item is the shop's own text: the user edits it
            RecyclerView list = label.findViewById(R.id.listview);
            // The row's view is created and bound through the adapter, because its click target
            // sits in the holder's view.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, 0);
            holder.itemView.findViewById(R.id.lay_edit).performClick();
            LabelEditActivity edit = next(label, LabelEditActivity.class);
            type(edit, R.id.edit_value, "张三水果店");
            click(edit, R.id.tv_save);
            // The edit screen's result is handed back by hand, so the label screen takes the new
            // text.
            shadowOf(label).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            click(label, R.id.tv_save);
            waitUntil("the label format kept", () -> "保存成功".equals(lastToast()));
            // The saved list, of type printlabel, holds the edited text as its first item.
            List<?> kept = (List<?>) SPHelper.stringToObject(
                    new OrmlitePrintInfoDao().getPrintFormatInfo("SC0012345678", "printlabel").getInfo());
            assertEquals("张三水果店", ((TextViewBean) kept.get(0)).getValue());
            overRelay(label, R.id.text_sync, "同步标签格式成功", relay);
            // The sent label must carry the text's GBK bytes as hex.
            String gbk = ScaleUtil.bytesToHexString("张三水果店".getBytes("GBK")).toUpperCase();
            assertTrue(scale.get("syncLabel").get(0).toUpperCase().contains(gbk));

            click(screen, R.id.rel_print);
            PrintFormatActivity print = next(screen, PrintFormatActivity.class);
            waitUntil("the receipt items", () -> items(print, R.id.recy) > 0);
            overRelay(print, R.id.text_download, "同步小票格式成功", relay);
            assertTrue(!scale.get("syncPrint").isEmpty());
            // The receipt format was also kept locally under the 4G scale's id.
            assertNotNull(new OrmlitePrintInfoDao().getPrintFormatInfo("SC0012345678", "print"));
        }
    }

    @Test
    public void bindBluetoothScale() throws Exception {
        MainActivity main = loginAsOwner();
        ShopServer.scaleSecretKeys.put(IMEI, SECRET);
        BleScale scale = new BleScale(MAC, IMEI);
        scale.expectKey(SECRET);
        DetailConnectActivity connect = addBtScale(main, scale);
        waitUntil("the scale connected", () -> isShown(connect, R.id.lay_connect));
        // The connect screen shows the live weight before binding, so 1250 g reads as a value
        // starting with 1.25.
        scale.put(1250);
        waitUntil("the weight shown", () -> text(connect, R.id.tv_wegit).startsWith("1.25"));
        click(connect, R.id.btn_true);
        waitUntil("the bind", () -> devicesSafe("btScale", 1));
        OrmliteDevices dev = devices("btScale").get(0);
        assertEquals(MAC, dev.getMacAddress());
        assertEquals(IMEI, dev.getNumber());
        // The app stores the server's key on the bound record.
        assertEquals(SECRET, dev.getSecretKey());
        ShopServer.Scale onServer = ShopServer.scales.values().iterator().next();
        assertEquals(MAC, onServer.scaleMac);
        assertEquals("btScale", onServer.scaleType);
        // the app keeps the scale connected: it sets the scale's clock
        waitUntil("the scale's time set", () -> scale.time != null);
    }

    @Test
    public void bindAtOnceStopsTheConnectScreensTimeout() throws Exception {
        // the user binds as soon as the scale is connected: the stop may come before the timeout's
        // thread runs, and must hold, or 60 s later it disconnects the bound scale
        DetailConnectActivity connect = Robolectric.buildActivity(DetailConnectActivity.class).get();
        // The activity is only created, not set up, because only the thread is under test.
        DetailConnectActivity.TimeOutCheckThread timeout = connect.new TimeOutCheckThread();
        // The thread is stopped before it starts, which is the case where the bind wins the race.
        // It must see the stop and end.
        timeout.stopThread();
        timeout.start();
        // join allows 3 s, far less than the 60 s timeout, so a thread that is still waiting fails
        // the test.
        timeout.join(3000);
        assertFalse(timeout.isAlive());
    }

    /**
     * Turns the DAO's checked exception into an AssertionError, so the check can be used inside
     * the wait lambdas here.
     */
    private static boolean devicesSafe(String type, int n) {
        try {
            return devices(type).size() == n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
