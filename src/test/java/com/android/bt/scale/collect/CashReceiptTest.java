/*
 * Checks what the app sends to PrinterAppTest's printer, read back as lines and as a printout with
 * bracketed markers such as [drawer] and [label end]. The tests cover a cash sale's receipt and
 * drawer with one copy and then two, a reprint from the order detail, the day's summary from the
 * export screen, and a label from the wireless scale screen. soldAndUploaded gives a sale that is
 * printed and on the server with the printer cleared; weighApples opens a wireless scale screen,
 * picks the first weighed good and sends it a weight. Each wait watches for a closing line or
 * marker before the output is read.
 */
package com.android.bt.scale.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.device.WirelessActivity;
import com.android.bt.scale.my.ExportOrderActivity;
import com.android.bt.scale.statistics.AloneStatistcsActivity;
import com.android.bt.scale.statistics.OrderDetailActivity;
import com.android.bt.scale.device.BulePrintDetailActivity;
import com.android.bt.scale.device.PrinterAppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import stubserver.ShopServer;

public class CashReceiptTest extends PrinterAppTest {
    /**
     * The amount-due line with the app's padding: three pieces at 2.5 come to 7.5.
     */
    private static final String PAY = "应付金额：                   7.5";

    @Test
    public void cashSalePrintsTheReceiptOpensTheDrawerAndPrintsTwoCopiesWhenSet() {
        MainActivity main = bindPrinter();
        sellThreePieces(main);
        waitUntil("the receipt", () -> printer.lines().contains("谢谢惠顾"));
        String out = printer.printout();
        // The drawer is opened before anything of the receipt is printed.
        assertTrue(out, out.startsWith("[drawer]\n"));
        List<String> lines = printer.lines();
        // Triple size leaves 10 columns: the serial's "号" wraps as on 58 mm paper.
        assertTrue(out, out.contains("[size 3]\n[center]\n流水号："));
        assertTrue(lines.contains("欢迎光临"));
        assertTrue(lines.contains("张三水果店"));
        assertTrue(lines.contains("收银员：店主"));
        assertTrue(lines.contains("其他"));
        // Unit price 2.5, quantity 3 pieces, line total 7.5.
        assertTrue(lines.contains("       2.5       3件        7.5"));
        assertTrue(lines.contains(PAY));
        assertTrue(lines.contains("支付方式：                  现金"));
        assertTrue(lines.contains("店铺地址：广东省深圳市南山区"));

        BulePrintDetailActivity settings = openPrinterSettings(main);
        // Turns on two copies; finishing the settings screen hands control back to the main
        // screen.
        click(settings, R.id.checkbox_double);
        settings.finish();
        // Cleared so that only the second sale's output is counted.
        printer.clear();
        sellThreePieces(main);
        waitUntil("two receipts", () -> Collections.frequency(printer.lines(), "谢谢惠顾") == 2);
        out = printer.printout();
        // With two copies the drawer still opens once: its first and last positions are the same.
        assertEquals(out.indexOf("[drawer]"), out.lastIndexOf("[drawer]"));
        assertEquals(2, Collections.frequency(printer.lines(), PAY));
        // split with limit -1 keeps a trailing empty part, so "a 流水号：x 流水号：y" gives 3 parts and 2
        // serials.
        assertEquals(2, out.split("流水号：", -1).length - 1);
    }

    /** The cash sale of sellThreePieces, printed, and handed to the server by the app's upload. */
    private MainActivity soldAndUploaded() {
        MainActivity main = bindPrinter();
        sellThreePieces(main);
        waitUntil("the receipt", () -> printer.lines().contains("谢谢惠顾"));
        // The order list behind the statistics screen is read from the server, so the upload must
        // land first; the clear leaves only the prints that follow.
        waitUntil("the upload", () -> ShopServer.orders.size() == 1);
        printer.clear();
        return main;
    }

    @Test
    public void reprintFromTheOrderDetailKeepsTheDrawerShutAndTheSerial() {
        MainActivity main = soldAndUploaded();
        click(main, R.id.tab_statistics);
        waitUntil("the figures", () -> isShown(main, R.id.lay_have));
        click(main, R.id.tv_edit);
        AloneStatistcsActivity alone = next(main, AloneStatistcsActivity.class);
        waitUntil("the orders", () -> isShown(alone, R.id.lay_have));
        RecyclerView orders = alone.findViewById(R.id.recycler_view);
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt(0)
        // needs these two calls.
        orders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        orders.layout(0, 0, 480, 800);
        orders.getChildAt(0).findViewById(R.id.rellay).performClick();
        OrderDetailActivity detail = next(alone, OrderDetailActivity.class);
        click(detail, R.id.btn_printf);
        waitUntil("the reprint", () -> printer.lines().contains("谢谢惠顾"));
        String out = printer.printout();
        // A reprint never opens the drawer.
        assertFalse(out, out.contains("[drawer]"));
        // The reprint keeps the original serial 1.
        assertTrue(out, out.contains("流水号：1\n"));
        assertTrue(out, printer.lines().contains("       2.5       3件        7.5"));
        assertTrue(out, printer.lines().contains(PAY));
        assertTrue(out, printer.lines().contains("支付方式：                  现金"));
    }

    @Test
    public void transactionSummaryIsPrintedFromTheExportScreen() {
        MainActivity main = soldAndUploaded();
        click(main, R.id.tab_my);
        click(main, R.id.rel_export);
        ExportOrderActivity export = next(main, ExportOrderActivity.class);
        click(export, R.id.lay_print);
        waitUntil("the summary", () -> printer.lines().contains("售出3件"));
        List<String> lines = printer.lines();
        // Today's date in the same pattern the report prints.
        String day = TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy年MM月dd日");
        assertTrue(printer.printout(), lines.contains("销售报表"));
        assertTrue(lines.contains("开始时间：" + day));
        assertTrue(lines.contains("收银员：店主"));
        assertTrue(lines.contains("销售金额：7.5元"));
        assertTrue(lines.contains("退款金额：0元"));
        assertTrue(lines.contains("总销售笔数：1笔"));
        // One line per group: the "其他" sale counted as one order.
        assertTrue(printer.printout(), lines.contains("其他                       共1笔"));
        assertTrue(lines.contains("销售金额：                 7.5元"));
    }

    /** Opens the wireless scale's screen, picks the apples and puts a weight on the scale. */
    private static WirelessActivity weighApples(MainActivity main, OrmliteDevices scale, int value, int point) throws Exception {
        // as the devices tab opens it for a wireless scale that has finished its start-up
        WirelessActivity screen = Robolectric.buildActivity(WirelessActivity.class,
                WirelessActivity.getLaunchIntent(main, new OrmliteDevicesDao().queryDevicesById(scale.getMacAddress()), true))
                .setup().get();
        // The screen is ready once its weighed goods list holds the one good.
        waitUntil("the goods", () -> ReflectionHelpers.<List<?>>getField(screen, "weightList").size() == 1);
        click(screen, R.id.text_allFood);
        CashierTest.pickGood(screen, R.id.tv_weight, 0);
        // Value and decimal places as the scale sends them: 1234 with point 3 is 1.234 kg.
        CashierTest.wirelessWeight(value, point);
        return screen;
    }

    @Test
    public void wirelessScaleScreenPrintsALabelForTheCurrentLine() throws Exception {
        MainActivity main = bindPrinter();
        waitForGoods(2);
        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.checkbox_tag);
        settings.finish();
        OrmliteDevices scale = new OrmliteDevices();
        scale.setType("wirelessScale");
        scale.setMacAddress("1700000000000:1234");
        // The code is the part of the address after the colon.
        scale.setCode("1234");
        scale.setName("无线秤");
        scale.setIsConnect(1);
        new OrmliteDevicesDao().devicesAdd(scale);
        WirelessActivity screen = weighApples(main, scale, 1234, 3);
        // 1.234 kg at 12.0 per kg is 14.808, shown rounded as 14.81.
        assertEquals("14.81", text(screen, R.id.tv_total_price));
        printer.clear();
        click(screen, R.id.lay_good1);
        waitUntil("the label", () -> printer.printout().contains("[label end]"));
        String out = printer.printout();
        assertTrue(out, printer.lines().contains("12.0元/千克     1.234 千克"));
        assertTrue(out, printer.lines().contains("金额：  14.81"));
        // The barcode marker carries the weight and the amount.
        assertTrue(out, out.contains("[barcode 1.234:14.81]"));
        assertFalse(out, out.contains("[drawer]"));

        // weighed in grams, the label still gives kilograms
        SPHelper.put(main, "checkboxUnit", "g");
        WirelessActivity grams = weighApples(main, scale, 1500, 0);
        assertEquals("1500", text(grams, R.id.tv_weight));
        printer.clear();
        click(grams, R.id.lay_good1);
        waitUntil("the label in grams", () -> printer.printout().contains("[label end]"));
        // The label still gives kilograms: 1500 g prints as 1.5.
        assertTrue(printer.printout(), printer.lines().contains("12.0元/千克     1.5 千克"));
    }
}
