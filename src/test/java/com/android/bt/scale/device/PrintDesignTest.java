/*
 * Checks the receipt and label designs, and how receipts are laid out, on the printer that
 * bindPrinter binds. Some designs are edited through the screens: adding a row, dragging one,
 * changing the shop name on the server, and cropping a logo from the album. Others are written
 * straight into the print-info table as a list of TextViewBean rows serialized by SPHelper. A sale
 * or a direct PrintUtil call then prints, and the recorded lines are checked. Results of started
 * activities are handed back by hand with receiveResult, because Robolectric does not return them
 * on its own.
 */
package com.android.bt.scale.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.common.bean.ExportData;
import com.android.bt.scale.common.bean.OrderPrintBean;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.widget.adapter.PrintRuleAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ShopServer;

public class PrintDesignTest extends PrinterAppTest {

    @Test
    public void receiptDesignWithACustomRowIsSavedAndPrinted() throws Exception {
        MainActivity main = bindPrinter();
        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.rel_set);
        BtPrintEditActivity edit = next(settings, BtPrintEditActivity.class);
        // The design loads after the screen opens, so the screen's looper runs 300 ms before the
        // wait for the first design views.
        shadowOf(edit.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("the default design", () -> ((android.view.ViewGroup) edit.findViewById(R.id.container)).getChildCount() > 0);

        click(edit, R.id.text_add);
        BtPrintInfoActivity row = next(edit, BtPrintInfoActivity.class);
        // A custom row with the label 微信 and the printed value zs-fruit, set to centered.
        type(row, R.id.tv_name, "微信");
        type(row, R.id.edit_value, "zs-fruit");
        click(row, R.id.lay_center);
        click(row, R.id.tv_save);
        // Saving the row finishes its screen; the result that screen set is then handed to the
        // design screen.
        assertTrue(row.isFinishing());
        shadowOf(edit).receiveResult(row.getIntent(), shadowOf(row).getResultCode(),
                shadowOf(row).getResultIntent());
        click(edit, R.id.tv_save);
        waitUntil("the design saved", edit::isFinishing);
        // The saved design is read back from the print-info table by printer address and type
        // btPrint, then turned back into its list. The new row is last, and choosing center stored
        // location 2.
        List<TextViewBean> saved = (List<TextViewBean>) SPHelper.stringToObject(
                new OrmlitePrintInfoDao().getPrintFormatInfo(PRINTER_MAC, "btPrint").getInfo());
        TextViewBean custom = saved.get(saved.size() - 1);
        assertEquals("zs-fruit", custom.getValue());
        assertEquals(2, custom.getLocation());

        sellThreePieces(main);
        waitUntil("the receipt", () -> printer.lines().contains("谢谢惠顾"));
        // After 谢谢惠顾 first shows, 500 ms more is idled before the whole printout is read, since
        // the custom row prints after it.
        idleFor(500);
        String out = printer.printout();
        // The custom row prints centered, after the closing thanks line. The receipt header
        // carries the four goods columns.
        assertTrue(out, out.contains("[center]\nzs-fruit\n"));
        assertTrue(out.indexOf("谢谢惠顾") < out.indexOf("zs-fruit"));
        assertTrue(printer.lines().contains("品名   单价(元)  重量(千克) 小计"));
    }

    @Test
    public void labelTestPrintFollowsTheLabelDesign() throws Exception {
        MainActivity main = bindPrinter();
        BulePrintDetailActivity settings = openPrinterSettings(main);
        // Label printing is switched on first, which makes the label row visible so it can be
        // clicked.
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
        // The test label holds 2 pieces at 15.0 each, so the amount line reads 30.0, and the
        // barcode marker holds 2.0 and 30.0.
        assertTrue(out, lines.contains("15.0元/件       2 件"));
        assertTrue(out, lines.contains("金额：  30.0"));
        assertTrue(out, out.contains("[barcode 2.0:30.0]"));
        // By the end, a label design is stored under type btPrintlabel for this printer's address.
        assertTrue(new OrmlitePrintInfoDao().getPrintFormatInfo(PRINTER_MAC, "btPrintlabel") != null);
    }

    /** The design screen's rows, laid out as on a phone screen, with the row holding the text scrolled in. */
    private static View designRow(RecyclerView rows, String text) {
        List<TextViewBean> design = ((PrintRuleAdapter) rows.getAdapter()).getDataList();
        int position = 0;
        // Precondition: a row with this text exists; otherwise the search runs past the end and
        // get throws.
        while (!design.get(position).getText().equals(text)) {
            position++;
        }
        // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition finds a
        // holder for it.
        rows.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A row dragged one place down, through the drag callback that the screen gave its ItemTouchHelper: the step
     * the helper reports while the finger moves (onMove), then the drop (clearView).
     */
    private static void dragDownOneRow(RecyclerView rows, View row) {
        // The helper must be the list's first item decoration, since attaching an ItemTouchHelper
        // adds it as one. Its callback is private, so it is read by reflection.
        ItemTouchHelper helper = (ItemTouchHelper) rows.getItemDecorationAt(0);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder dragged = rows.getChildViewHolder(row);
        // The row below must be laid out as well, or below is null. onMove is asserted to accept
        // the move.
        RecyclerView.ViewHolder below = rows.findViewHolderForAdapterPosition(dragged.getAdapterPosition() + 1);
        assertTrue(callback.onMove(rows, dragged, below));
        callback.clearView(rows, dragged);
        ShadowLooper.idleMainLooper();
    }

    /** Hands an activity the answer to the last activity it started for a result, as Android would. */
    private static void answer(Activity activity, String action, int result, Intent data) {
        // Takes the next request off the activity's started-for-result queue, so each call answers
        // one request. The request's action must match before the result is sent back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, result, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dragOrderShopNameOnTheServerAndAnAlbumLogoArePrinted() throws Exception {
        MainActivity main = bindPrinter();
        // the app's folder on the phone's storage, which it makes once file access is allowed
        new File(SdcardUtils.SOC_EXCEL_DIR).mkdirs();
        BulePrintDetailActivity settings = openPrinterSettings(main);
        click(settings, R.id.rel_set);
        BtPrintEditActivity edit = next(settings, BtPrintEditActivity.class);
        RecyclerView rows = edit.findViewById(R.id.recy);
        waitUntil("the default design", () -> {
            shadowOf(edit.getMainLooper()).idleFor(Duration.ofMillis(300));
            return rows.getAdapter().getItemCount() > 0;
        });
        List<TextViewBean> design = ((PrintRuleAdapter) rows.getAdapter()).getDataList();

        // the welcome row is dragged below the shop name
        dragDownOneRow(rows, designRow(rows, "小票开头"));
        // Dragging down one place swaps two rows: before the drag, the welcome row sat at 1 and
        // the shop name at 2.
        assertEquals("店铺名", design.get(1).getText());
        assertEquals("小票开头", design.get(2).getText());

        // the shop name is changed on the server
        designRow(rows, "店铺名").findViewById(R.id.lay_edit).performClick();
        BtPrintInfoActivity name = next(edit, BtPrintInfoActivity.class);
        // The shop-name row opens with the name held by ShopServer.
        assertEquals("张三水果店", text(name, R.id.edit_value));
        type(name, R.id.edit_value, "张三鲜果店");
        click(name, R.id.tv_save);
        waitUntil("the shop saved", name::isFinishing);
        // Saving sends the new name to the server and also updates the userInfo stored in
        // preferences.
        assertEquals("张三鲜果店", ShopServer.shops.values().iterator().next().shopName);
        assertEquals("张三鲜果店", ((UserInfo) SPHelper.getObject(main, "userInfo")).getShopName());
        shadowOf(edit).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());

        // a logo from the album, cropped by the phone's crop screen and made small for the printer
        designRow(rows, "自定义图片").findViewById(R.id.lay_edit).performClick();
        BtPrintInfoActivity logo = next(edit, BtPrintInfoActivity.class);
        click(logo, R.id.lay_add_picture);
        // The photo popup is a private field of the row screen. It is read by reflection to check
        // that it shows and to click its album entry.
        PopupWindow photo = ReflectionHelpers.getField(logo, "addPhotoPopupWindow");
        assertTrue(photo.isShowing());
        photo.getContentView().findViewById(R.id.rel_phone).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shop.png");
        // The album picture is a 600-pixel square written to the app's external files folder and
        // returned as the answer to the ACTION_PICK request.
        writeSquare(picture, 600);
        answer(logo, Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertFalse(photo.isShowing());
        // Picking closes the popup and starts a crop of the picked file. Peeking leaves that
        // request queued for answer to take.
        Intent crop = shadowOf(logo).peekNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picture), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 300-pixel square is written where the crop request's EXTRA_OUTPUT points, and then the
        // crop is answered OK with no data.
        writeSquare(new File(cropped.getPath()), 300);
        answer(logo, "com.android.camera.action.CROP", Activity.RESULT_OK, null);
        // The delete button shows once the logo is compressed. The saved logo lands as a print_
        // file in the app folder, on design row number 15.
        waitUntil("the logo compressed", () -> isShown(logo, R.id.rel_delete));
        click(logo, R.id.tv_save);
        assertTrue(logo.isFinishing());
        shadowOf(edit).receiveResult(logo.getIntent(), shadowOf(logo).getResultCode(), shadowOf(logo).getResultIntent());
        String logoPath = design.stream().filter(b -> b.getNumber() == 15).findFirst().get().getValue();
        assertTrue(logoPath, logoPath.startsWith(SdcardUtils.SOC_EXCEL_DIR + "/print_") && new File(logoPath).exists());
        click(edit, R.id.tv_save);
        waitUntil("the design saved", edit::isFinishing);

        sellThreePieces(main);
        waitUntil("the receipt", () -> printer.lines().contains("谢谢惠顾"));
        idleFor(500);
        String out = printer.printout();
        assertTrue(out, out.indexOf("张三鲜果店") < out.indexOf("欢迎光临"));
        assertTrue(out, out.indexOf("流水号") < out.indexOf("张三鲜果店"));
        // The 300-pixel crop prints as a 240x240 image, before the thanks line. The serial-number
        // line comes before the shop name, and the shop name before the welcome line.
        assertTrue(out, out.contains("[image 240x240]"));
        assertTrue(out, out.indexOf("[image 240x240]") < out.indexOf("谢谢惠顾"));
    }

    /** A picture file: a black square on white, side pixels wide. */
    private static void writeSquare(File file, int side) throws Exception {
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // The black square covers the middle half: for side 600, from 150 to 450 on each axis.
        canvas.drawRect(side / 4f, side / 4f, side * 3 / 4f, side * 3 / 4f, black);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aReceiptWithShopRowsPrintsWithoutTheStoredProfile() throws Exception {
        bindPrinter();
        List<TextViewBean> design = new ArrayList<>(Arrays.asList(
                new TextViewBean("店铺电话", 10, " ", true, false, false, true, 1, 1, false),
                new TextViewBean("店铺地址", 11, " ", true, false, false, true, 1, 1, false),
                new TextViewBean("应付金额", 8, " ", true, false, false, true, 1, 1, false)));
        OrmlitePrintInfo info = new OrmlitePrintInfo();
        info.setType("btPrint");
        info.setAddress(PRINTER_MAC);
        info.setInfo(SPHelper.objectToString(design));
        new OrmlitePrintInfoDao().printInfoAdd(info);
        // With userInfo removed, the shop phone and address rows have no stored profile to read
        // from. The receipt must still reach its payable-amount line.
        SPHelper.remove(RuntimeEnvironment.getApplication(), "userInfo");
        OrmliteOrder order = new OrmliteOrder();
        order.setOrderTotalPrices(1000);
        // An order with total 1000 and no detail rows, printed directly.
        PrintUtil.getInstance().newPrintOrderData(1, order, new ArrayList<>());
        waitUntil("the receipt", () -> printer.lines().stream().anyMatch(l -> l.startsWith("应付金额：")));
    }

    @Test
    public void receiptColumnsCutNamesTotalsAndRefundWording() throws Exception {
        bindPrinter();
        // three goods-detail rows (all four columns; name, weight, subtotal; name and subtotal) and the totals
        List<TextViewBean> design = new ArrayList<>(Arrays.asList(
                new TextViewBean("商品明细", 7, "15", true, false, false, false, 1, 1, false),
                new TextViewBean("商品明细", 7, "13", true, false, false, false, 1, 1, false),
                new TextViewBean("商品明细", 7, "9", true, false, false, false, 1, 1, false),
                new TextViewBean("应付金额", 8, " ", true, false, false, true, 1, 1, false),
                new TextViewBean("优惠金额", 18, " ", true, false, false, true, 1, 1, false),
                new TextViewBean("实付金额", 19, " ", true, false, false, true, 1, 1, false)));
        OrmlitePrintInfo info = new OrmlitePrintInfo();
        info.setType("btPrint");
        info.setAddress(PRINTER_MAC);
        info.setInfo(SPHelper.objectToString(design));
        new OrmlitePrintInfoDao().printInfoAdd(info);

        // a refund: 1.3 kg of a long-named apple at 12.00 and two bottles at 2.50, 0.60 off
        OrmliteOrder refund = new OrmliteOrder();
        // Refund amounts are negative and in hundredths: −2060 is 20.60, and 0.60 off leaves
        // 20.00. Weights are in thousandths of a kilogram, so −1300 is 1.3 kg.
        refund.setOrderTotalPrices(-2060);
        refund.setOrderDiscountMoney(-60);
        refund.setOrderClosingPrices(-2000);
        refund.setPayType(0);
        OrmliteOrderDetail apple = new OrmliteOrderDetail();
        apple.setGoodName("红富士苹果大果");
        apple.setOrderGoodUnit(1);
        apple.setOrderGoodWeight(-1300);
        apple.setOrderGoodPrices(1200);
        OrmliteOrderDetail water = new OrmliteOrderDetail();
        water.setGoodName("矿泉水");
        water.setOrderGoodUnit(5);
        water.setOrderGoodCount(-2);
        water.setOrderGoodPrices(250);
        // Apple: 1.3 kg × 12 = 15.6. Water: 2 × 2.5 = 5.0. Together 20.6, printed without its
        // sign.
        PrintUtil.getInstance().newPrintOrderData(1, refund, Arrays.asList(apple, water));
        waitUntil("the receipt", () -> printer.lines().stream().anyMatch(l -> l.startsWith("实退金额")));
        List<String> lines = printer.lines();
        // With all four columns, a name gets its own line. With three, 红富士苹果大果 is cut to 红富士苹果..,
        // which is 12 columns, as wide as the 品名 column there. With two columns the name fits
        // whole. Piece goods show 2件 in the weight column, and the refund words 应退 and 实退 take the
        // place of the payable and paid labels.
        List<String> expected = Arrays.asList(
                "品名   单价(元)  重量(千克) 小计",
                "--------------------------------",
                "红富士苹果大果",
                "       12        1.3       15.6",
                "矿泉水",
                "       2.5       2件        5.0",
                "品名        重量(千克)      小计",
                "--------------------------------",
                "红富士苹果..1.3             15.6",
                "矿泉水      2件              5.0",
                "品名                        小计",
                "--------------------------------",
                "红富士苹果大果              15.6",
                "矿泉水                       5.0",
                "应退金额：                  20.6",
                "优惠金额：                   0.6",
                "实退金额：                  20.0");
        // The expected block is found by its first line and compared line for line, with the whole
        // printout as the failure message.
        assertEquals(printer.printout(), expected, lines.subList(lines.indexOf(expected.get(0)), lines.indexOf(expected.get(0)) + expected.size()));
        // This cash refund prints no drawer marker.
        assertFalse(printer.printout().contains("[drawer]"));

        // the transaction summary: a good refunded by weight and sold by the piece in one period
        printer.clear();
        // The summary uses the same scales: −350 is −3.5 yuan, and weight −500 is 0.5 kg refunded.
        // These sit alongside 2 pieces sold, in 2 transactions.
        ExportData summary = new ExportData();
        summary.setCashier("店主");
        OrderPrintBean banana = new OrderPrintBean();
        banana.setGoodName("香蕉");
        banana.setTimes(2);
        banana.setMoney(-350);
        banana.setWight(-500);
        banana.setCount(2);
        summary.getPrintList().add(banana);
        OrderPrintBean nothing = new OrderPrintBean();
        nothing.setGoodName("梨");
        // A good with nothing set is left out of the printed summary.
        summary.getPrintList().add(nothing);
        PrintUtil.getInstance().printOrderInfo(summary);
        waitUntil("the summary", () -> printer.lines().contains("退货0.5千克 售出2件"));
        lines = printer.lines();
        assertTrue(printer.printout(), lines.contains("香蕉                       共2笔"));
        assertTrue(lines.contains("退款金额：                -3.5元"));
        assertFalse(printer.printout().contains("梨"));
    }
}
