/*
 * Checks the owner's order export. Two sales are recorded through the shared sales helpers, and a
 * range over 180 days is refused with a toast. Today's range then writes an .xls workbook, which
 * the test opens with jxl to find both orders before sharing it. External storage is mounted and
 * file management granted first, because the export writes into the external excel folder.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.statistics.SalesTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Calendar;

import jxl.Sheet;
import jxl.Workbook;

public class ExportOrderActivityTest extends SalesTest {

    /**
     * Test start time in whole seconds. The sales are placed 30 and 20 seconds before it so both
     * fall on today.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @Test
    public void ownerExportsTodayAndIsRefusedPast180Days() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the user has allowed the app to manage files in the system settings
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("emulated");
        MainActivity main = loginAsOwner();
        int guest = addGuest("李四", "13900000001").id;
        String cash = sell(NOW - 30, 0, 0, false, line("苹果", 1, 1, 1500, 1000));
        String credit = sell(NOW - 20, 0, guest, true, line("香蕉", 2, 5, 2, 200));
        uploaded(2);
        click(main, R.id.tab_my);
        click(main, R.id.rel_export);
        ExportOrderActivity export = next(main, ExportOrderActivity.class);

        // a range of more than 180 days is refused
        click(export, R.id.tv_usertime);
        RecyclerView calendar = onScreen(R.id.calendar_view);
        Calendar longAgo = Calendar.getInstance();
        longAgo.add(Calendar.MONTH, -7);
        Calendar today = Calendar.getInstance();
        // From the 1st of the month seven months back to today is more than 200 days, well past
        // the 180-day limit, so the export is refused.
        tapDay(calendar, longAgo, 1);
        tapDay(calendar, today, today.get(Calendar.DAY_OF_MONTH));
        onScreen(R.id.text_sure).performClick();
        click(export, R.id.lay_export_button);
        assertEquals("开始日期同结束日期间隔不能超过180天", lastToast());

        // today's transactions go to an .xls, which is then shared
        click(export, R.id.tv_today);
        click(export, R.id.lay_export_button);
        waitUntil("the export", () -> isShown(export, R.id.end_exprot));
        assertEquals("2", text(export, R.id.tv_size));
        String day = TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy年MM月dd日");
        // With today as both start and end, the file name repeats the formatted date on each side
        // of the underscore.
        File file = new File(SdcardUtils.SOC_EXCEL_DIR, day + "_" + day + "交易记录.xls");
        Workbook book = Workbook.getWorkbook(file);
        Sheet orders = book.getSheet("交易记录");
        assertNotNull(orders.findCell(cash));
        // Each order's row is found by searching for its order number; the cell at column index 3
        // must read 15 for the cash sale and 4 for the credit one.
        assertEquals("15", orders.getCell(3, orders.findCell(cash).getRow()).getContents());
        assertEquals("4", orders.getCell(3, orders.findCell(credit).getRow()).getContents());
        assertNotNull(orders.findCell("李四"));
        book.close();
        click(export, R.id.tv_edit);
        // The share action starts a chooser, whose EXTRA_INTENT carries the ACTION_SEND intent.
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }
}
