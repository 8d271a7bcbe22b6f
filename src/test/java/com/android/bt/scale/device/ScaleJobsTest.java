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
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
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
        System.out.println("P9 callbacks " + shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        scale.advertise();
        idleFor(100);
        advance(3000);
        idleFor(3000);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String st = Arrays.toString(e.getValue());
            if (st.contains("bt.scale")) System.out.println("P9 thread " + e.getKey() + " " + st.replace(", ", "\n   "));
        }
        System.out.println("P9 search " + isShown(connect, R.id.rel_search) + " nodev " + isShown(connect, R.id.lay_no_device) + " " + text(connect, R.id.tv_connect1) + " conn " + scale.isConnected() + " rec " + scale.received);
        return connect;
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
