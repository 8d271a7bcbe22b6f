/*
 * Drives the Bluetooth printer screens on the printer object from PrinterAppTest, which records
 * what is printed and can drop and restore its link. The tests cover binding from the device tab,
 * the settings screen's switches, rename and unbind, goods-list printing and recovery from a
 * dropped link. Each test starts with bindPrinter. The checks read shared preferences, the devices
 * table, toasts and the printer's recorded lines.
 */
package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;

import org.junit.Test;
import com.android.bt.scale.servies.DevicesServiceUtil;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BtPrinterTest extends PrinterAppTest {

    @Test
    public void ownerBindsOnePrinterAndASecondIsRefused() throws Exception {
        MainActivity main = bindPrinter();
        // The toast reads "binding succeeded". Binding leaves one devices row of type zBtprintf,
        // and stores the printer's address and a have-printer flag in preferences.
        assertEquals("绑定成功", lastToast());
        assertTrue(printer.isPaired());
        assertTrue(printer.isConnected());
        List<OrmliteDevices> rows = new OrmliteDevicesDao().queryDevicesByTpye("zBtprintf");
        assertEquals(1, rows.size());
        assertEquals(PRINTER_MAC, rows.get(0).getMacAddress());
        assertEquals("Printer-58", rows.get(0).getName());
        assertEquals(PRINTER_MAC, SPHelper.get(main, "btPrintfAddress", null));
        assertEquals(true, SPHelper.get(main, "isHaveBtPrintf", false));

        DevicesFragment devices = printerTab(main);
        // A second add is refused with an "already bound" toast after the posted work runs, and no
        // activity is started for it.
        devices.getView().findViewById(R.id.img_add).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("您已经绑定蓝牙打印机了", lastToast());
        assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void printerSettingsStopTwoCopiesLabelRenameAndUnbind() throws Exception {
        MainActivity main = bindPrinter();
        BulePrintDetailActivity settings = openPrinterSettings(main);
        assertEquals("已连接", text(settings, R.id.tv_connect));
        assertEquals("Printer-58", text(settings, R.id.tv_name));

        click(settings, R.id.checkbox_printf);
        // The stop switch sets isStopBtPrintf; while it is on, printing the goods list is refused
        // with a toast saying the printer is stopped.
        assertEquals(true, SPHelper.get(main, "isStopBtPrintf", false));
        click(settings, R.id.rel_print_good);
        assertEquals("蓝牙打印机已经停止使用", lastToast());
        click(settings, R.id.checkbox_printf);
        assertEquals(false, SPHelper.get(main, "isStopBtPrintf", true));

        click(settings, R.id.checkbox_double);
        assertEquals(true, SPHelper.get(main, "isPrintTwoTitick", false));
        // Label mode swaps rows: the label row shows and the goods-list print row hides. Turning
        // label mode off brings the goods row back.
        click(settings, R.id.checkbox_tag);
        assertEquals(true, SPHelper.get(main, "isTagPrintf", false));
        assertTrue(isShown(settings, R.id.rel_tag));
        assertFalse(isShown(settings, R.id.rel_print_good));
        click(settings, R.id.checkbox_tag);
        assertTrue(isShown(settings, R.id.rel_print_good));

        click(settings, R.id.lay_name_edit);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.text_edit)).setText("收银台打印机");
        rename.findViewById(R.id.btn_enter).performClick();
        // The new name is first awaited in preferences. The success toast is then awaited by
        // idling the main looper one second per check. The name also reaches the settings screen
        // and the devices row keyed by the address.
        waitUntil("the new name", () -> "收银台打印机".equals(SPHelper.get(main, "btPrintfName", null)));
        waitUntil("the rename shown", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return "修改名称成功".equals(lastToast());
        });
        assertEquals("收银台打印机", text(settings, R.id.tv_name));
        assertEquals("收银台打印机", new OrmliteDevicesDao().queryDevicesById(PRINTER_MAC).getName());

        click(settings, R.id.tv_unbind);
        // Confirming the unbind dialog finishes the screen. Afterwards the printer is unpaired and
        // disconnected, the online flag is false, no devices rows of the printer type remain, and
        // the have-printer flag is false.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        waitUntil("the unbinding", settings::isFinishing);
        assertFalse(printer.isPaired());
        assertFalse(printer.isConnected());
        assertFalse(DevicesServiceUtil.isPrintfOnline);
        assertTrue(new OrmliteDevicesDao().queryDevicesByTpye("zBtprintf").isEmpty());
        assertEquals(false, SPHelper.get(main, "isHaveBtPrintf", false));
    }

    @Test
    public void goodsListIsPrintedWithNameAndPricePerLine() {
        MainActivity main = bindPrinter();
        waitForGoods(2);
        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.rel_print_good);
        // Each goods line fills 32 columns, with a Chinese character taking two. 矿泉水 takes 6, then
        // 18 spaces, then 2.5元/件 takes 8; 苹果 takes 4, then 19 spaces, then 12元/千克 takes 9.
        waitUntil("the goods list printed", () -> printer.lines().contains("矿泉水                  2.5元/件"));
        List<String> lines = printer.lines();
        assertTrue(lines.contains("商品信息"));
        assertTrue(lines.contains("苹果                   12元/千克"));
        // The 商品信息 header is set to size 3 and centered, in that order, before its text.
        assertTrue(printer.printout().contains("[size 3]\n[center]\n商品信息\n"));
    }

    @Test
    public void droppedPrinterIsReconnectedByItself() {
        MainActivity main = bindPrinter();
        waitForGoods(2);
        BulePrintDetailActivity settings = openPrinterSettings(main);
        // The link is dropped before printing, so the write fails. The online flag then goes false
        // and the screen shows 未连接 (not connected).
        printer.drop();
        click(settings, R.id.rel_print_good);
        waitUntil("the failed write", () -> !DevicesServiceUtil.isPrintfOnline);
        waitUntil("the printer shown offline", () -> "未连接".equals(text(settings, R.id.tv_connect)));
        // Once the printer comes back it is reconnected without any click and shown as 已连接. The
        // recorded output is cleared so that the next wait sees only the new print.
        printer.comeBack();
        waitUntil("the printer reconnected", () -> "已连接".equals(text(settings, R.id.tv_connect)));
        assertTrue(printer.isConnected());
        printer.clear();
        click(settings, R.id.rel_print_good);
        waitUntil("the goods list printed", () -> printer.lines().contains("商品信息"));
    }
}
