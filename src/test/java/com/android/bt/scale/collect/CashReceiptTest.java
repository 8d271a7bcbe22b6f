package com.android.bt.scale.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.device.BulePrintDetailActivity;
import com.android.bt.scale.device.PrinterAppTest;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class CashReceiptTest extends PrinterAppTest {
    private static final String PAY = "应付金额：                   7.5";

    @Test
    public void cashSalePrintsTheReceiptOpensTheDrawerAndPrintsTwoCopiesWhenSet() {
        MainActivity main = bindPrinter();
        sellThreePieces(main);
        waitUntil("the receipt", () -> printer.lines().contains("谢谢惠顾"));
        String out = printer.printout();
        assertTrue(out, out.startsWith("[drawer]\n"));
        List<String> lines = printer.lines();
        // Triple size leaves 10 columns: the serial's "号" wraps as on 58 mm paper.
        assertTrue(out, out.contains("[size 3]\n[center]\n流水号："));
        assertTrue(lines.contains("欢迎光临"));
        assertTrue(lines.contains("张三水果店"));
        assertTrue(lines.contains("收银员：店主"));
        assertTrue(lines.contains("其他"));
        assertTrue(lines.contains("       2.5       3件        7.5"));
        assertTrue(lines.contains(PAY));
        assertTrue(lines.contains("支付方式：                  现金"));
        assertTrue(lines.contains("店铺地址：广东省深圳市南山区"));

        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.checkbox_double);
        settings.finish();
        printer.clear();
        sellThreePieces(main);
        waitUntil("two receipts", () -> Collections.frequency(printer.lines(), "谢谢惠顾") == 2);
        out = printer.printout();
        assertEquals(out.indexOf("[drawer]"), out.lastIndexOf("[drawer]"));
        assertEquals(2, Collections.frequency(printer.lines(), PAY));
        assertEquals(2, out.split("流水号：", -1).length - 1);
    }
}
