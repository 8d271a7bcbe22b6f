/*
 * Tests settling a customer's unpaid orders from the customer edit page. Two credit sales and one
 * paid sale are recorded for 李四, and the page is reached through the statistics customer view. The
 * unpaid pair is exported as an .xls sheet, shared through a send chooser and read back with jxl.
 * The orders are then settled, after which the page finishes with result code 2 and every server
 * order is marked paid.
 */
package com.android.bt.scale.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.SdcardUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;
import stubserver.ShopServer;

public class CustomEditActivityTest extends SalesTest {

    private static final long NOW = System.currentTimeMillis() / 1000;

    @Test
    public void ownerExportsAndSettlesACustomersUnpaidOrders() throws Exception {
        // The export writes under SdcardUtils.SOC_EXCEL_DIR, so external storage is reported as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loginAsOwner();
        int guest = addGuest("李四", "13900000001").id;
        String first = sell(NOW - 30, 0, guest, true, line("苹果", 1, 1, 1500, 1000));
        String second = sell(NOW - 20, 0, guest, true, line("香蕉", 2, 5, 2, 200));
        // A paid sale of one 香蕉 at 2.00, which the unpaid list and the export leave out.
        sell(NOW - 10, 0, guest, false, line("香蕉", 2, 5, 1, 200));
        uploaded(3);
        click(main, R.id.tab_statistics);
        waitUntil("the figures", () -> isShown(main, R.id.lay_have));
        click(main, R.id.tv_edit);
        AloneStatistcsActivity alone = next(main, AloneStatistcsActivity.class);
        click(alone, R.id.rel_titile);
        onScreen(R.id.tv_custom).performClick();
        waitUntil("the customers", () -> isShown(alone, R.id.lay_have));
        row(alone.findViewById(R.id.recycler_view), R.id.text_name, "李四").findViewById(R.id.rellay).performClick();
        CustomOneActivity one = next(alone, CustomOneActivity.class);
        click(one, R.id.btn_edit);
        CustomEditActivity edit = next(one, CustomEditActivity.class);
        waitUntil("the unpaid orders", () -> isShown(edit, R.id.lay_ndata));
        // Unpaid orders, newest first: 香蕉 then 苹果.
        assertEquals(Arrays.asList("香蕉", "苹果"), rows(edit.findViewById(R.id.recycler_view), R.id.tv_name));

        // export the two unpaid orders and share the file
        click(edit, R.id.ckbox_all);
        click(edit, R.id.btn_change);
        waitUntil("the share sheet", () -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        // The started activity is a chooser; the ACTION_SEND it wraps rides in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        // The file name carries the customer, the count and the total: 15 + 4 = 19.0 yuan over 2
        // orders.
        assertTrue(name, name.startsWith("李四_") && name.endsWith("_(共2笔19.0元)未结款记录.xls"));
        Workbook book = Workbook.getWorkbook(new File(SdcardUtils.SOC_EXCEL_DIR, name));
        Sheet sheet = book.getSheet("交易记录");
        // jxl's getCell takes the column, then the row. Row 0 holds the count and the total, and
        // orders start at row 3, newest first.
        assertEquals("2笔", sheet.getCell(1, 0).getContents());
        assertEquals("19.0元", sheet.getCell(2, 0).getContents());
        assertEquals(second, sheet.getCell(0, 3).getContents());
        assertEquals("4", sheet.getCell(3, 3).getContents());
        assertEquals("挂账", sheet.getCell(6, 3).getContents());
        assertEquals(first, sheet.getCell(0, 4).getContents());
        assertEquals("15", sheet.getCell(3, 4).getContents());
        book.close();

        // settle them: they leave the unpaid list and the server marks them paid
        click(edit, R.id.tv_delete);
        onScreen(R.id.btn_enter).performClick();
        waitUntil("the settlement", () -> edit.isFinishing());
        assertEquals("结账成功", lastToast());
        for (ShopServer.Order o : ShopServer.orders) {
            // All three server orders end with status 2, the paid one included.
            assertEquals(2, o.orderStatus);
        }
        assertEquals(2, shadowOf(edit).getResultCode());
    }
}
