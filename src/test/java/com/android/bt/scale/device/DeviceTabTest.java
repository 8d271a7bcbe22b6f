/*
 * Checks the device tab fragment on its own. Bound devices are put straight into the devices
 * table, and each tab's grid is compared with the names expected for its type. The add button's
 * path is then walked from the permission dialog, through the Bluetooth check, to the connect
 * screen. The fragment is added with commitNow so that its view and tabs exist before the first
 * lookup.
 */
package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The older device tab: one page per device type, each listing the bound devices of its type from the local table. */
public class DeviceTabTest extends AppTest {

    @Test
    public void eachTypesPageListsItsDevicesAndItsAddButtonOpensTheConnectPage() throws Exception {
        MainActivity main = loginAsOwner();
        new OrmliteDevicesDao().devicesAdd(Arrays.asList(device("btScale", "C8:47:8C:00:00:01", "蓝牙秤一"),
                device("btScale", "C8:47:8C:00:00:02", "蓝牙秤二"), device("customScale", "C8:47:8C:00:00:03", "台秤"),
                device("wirelessScale", "C8:47:8C:00:00:04", "无线秤")));
        DeviceFragment tab = new DeviceFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        TabLayout tabs = tab.getView().findViewById(R.id.tablayout);
        ViewPager pager = tab.getView().findViewById(R.id.tab_viewpager);
        assertEquals(4, tabs.getTabCount());
        // Four tabs, one per type; the fourth is the wireless scale page.
        assertEquals("无线电子秤", tabs.getTabAt(3).getText().toString());

        // Names per tab, joined by commas in the order the grid shows them. The third tab gets no
        // devices here, so it must show the no-device image.
        String[] names = {"蓝牙秤一,蓝牙秤二", "台秤", "", "无线秤"};
        for (int i = 0; i < names.length; i++) {
            tabs.getTabAt(i).select();
            View page = page(tab, pager).getView();
            GridView grid = page.findViewById(R.id.mGridView);
            // An empty entry is counted as 0 by hand, because "".split(",") yields one empty
            // string, which would give a length of 1.
            int shown = names[i].isEmpty() ? 0 : names[i].split(",").length;
            // The grid fills only after the page loads, so the count and the no-device image are
            // polled together.
            waitUntil("the page's devices", () -> grid.getAdapter().getCount() == shown
                    && page.findViewById(R.id.img_nodevice).isShown() == (shown == 0));
            for (int d = 0; d < shown; d++) {
                assertEquals(names[i].split(",")[d], ((OrmliteDevices) grid.getAdapter().getItem(d)).getName());
            }
        }

        // Add, on the Bluetooth scales' pages: the permissions first, then Bluetooth, then the connect page.
        tabs.getTabAt(0).select();
        View add = page(tab, pager).getView().findViewById(R.id.img_add);
        add.performClick();
        // Without the Bluetooth and location permissions, the first click only shows a dialog with
        // an enter button. The dialog is dismissed without answering.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && ask.findViewById(R.id.btn_enter) != null);
        ask.dismiss();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        add.performClick();
        // With the permissions granted but the adapter off, the click only toasts 请先开启蓝牙 (turn on
        // Bluetooth first).
        assertEquals("请先开启蓝牙", lastToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String[] types = {"btScale", "customScale"};
        for (int i = 0; i < types.length; i++) {
            tabs.getTabAt(i).select();
            page(tab, pager).getView().findViewById(R.id.img_add).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only its own click. The devType extra carries the tab's type.
            Intent connect = shadowOf(main).getNextStartedActivity();
            assertEquals(DetailConnectActivity.class.getName(), connect.getComponent().getClassName());
            assertEquals(types[i], connect.getStringExtra("devType"));
        }
    }

    /** The page shown, once the pager has laid it out and resumed it. */
    private static Fragment page(DeviceFragment tab, ViewPager pager) {
        // The current item's fragment is taken from the pager's adapter. The main looper then runs
        // 20 ms per check until that fragment is resumed and has a view.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        waitUntil("the page", () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return page.isResumed() && page.getView() != null;
        });
        return page;
    }

    private static OrmliteDevices device(String type, String address, String name) {
        OrmliteDevices device = new OrmliteDevices();
        device.setType(type);
        device.setMacAddress(address);
        device.setName(name);
        // Name and default name get the same text; the grid is checked through getName.
        device.setDefname(name);
        return device;
    }
}
