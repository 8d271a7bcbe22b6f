package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

public class PrintDesignTest extends PrinterAppTest {

    @Test
    public void receiptDesignWithACustomRowIsSavedAndPrinted() throws Exception {
        MainActivity main = bindPrinter();
        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.rel_set);
        BtPrintEditActivity edit = next(settings, BtPrintEditActivity.class);
        shadowOf(edit.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("the default design", () -> ((android.view.ViewGroup) edit.findViewById(R.id.container)).getChildCount() > 0);

        click(edit, R.id.text_add);
        BtPrintInfoActivity row = next(edit, BtPrintInfoActivity.class);
        type(row, R.id.tv_name, "微信");
        type(row, R.id.edit_value, "zs-fruit");
        click(row, R.id.lay_center);
        click(row, R.id.tv_save);
        assertTrue(row.isFinishing());
        shadowOf(edit).receiveResult(row.getIntent(), shadowOf(row).getResultCode(),
                shadowOf(row).getResultIntent());
        click(edit, R.id.tv_save);
        waitUntil("the design saved", edit::isFinishing);
        List<TextViewBean> saved = (List<TextViewBean>) SPHelper.stringToObject(
                new OrmlitePrintInfoDao().getPrintFormatInfo(PRINTER_MAC, "btPrint").getInfo());
        TextViewBean custom = saved.get(saved.size() - 1);
        assertEquals("zs-fruit", custom.getValue());
        assertEquals(2, custom.getLocation());

        sellThreePieces(main);
        waitUntil("the receipt", () -> printer.lines().contains("谢谢惠顾"));
        idleFor(500);
        String out = printer.printout();
        assertTrue(out, out.contains("[center]\nzs-fruit\n"));
        assertTrue(out.indexOf("谢谢惠顾") < out.indexOf("zs-fruit"));
        assertTrue(printer.lines().contains("品名   单价(元)  重量(千克) 小计"));
    }

    @Test
    public void labelTestPrintFollowsTheLabelDesign() throws Exception {
        MainActivity main = bindPrinter();
        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.checkbox_tag);
        click(settings, R.id.rel_tag);
        BtLabelFormatActivity label = next(settings, BtLabelFormatActivity.class);
        androidx.recyclerview.widget.RecyclerView rows = label.findViewById(R.id.listview);
        waitUntil("the label design", () -> {
            shadowOf(label.getMainLooper()).idleFor(Duration.ofMillis(300));
            return rows.getAdapter().getItemCount() > 0;
        });
        click(label, R.id.text_test);
        waitUntil("the test label", () -> printer.printout().contains("[label end]"));
        String out = printer.printout();
        List<String> lines = printer.lines();
        assertTrue(out, lines.contains("15.0元/件       2 件"));
        assertTrue(out, lines.contains("金额：  30.0"));
        assertTrue(out, out.contains("[barcode 2.0:30.0]"));
        assertTrue(new OrmlitePrintInfoDao().getPrintFormatInfo(PRINTER_MAC, "btPrintlabel") != null);
    }
}
