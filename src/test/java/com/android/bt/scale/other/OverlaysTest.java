/*
 * Robolectric tests for two full-screen pages driven by intent extras. The payment page, built by
 * openPayment from a QR url and a price in fen, shows the amount and a QR bitmap, and closes on
 * the online-pay success broadcast or when cancelled. Cancelling one payment page also closes any
 * other that is open. The error page shows the title and error extras it is given, hides both
 * fields when given none, and closes on its OK button.
 */
package com.android.bt.scale.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The pages shown over the lock screen, started by their intents: the payment QR code and the error notice. */
public class OverlaysTest extends AppTest {

    @Test
    public void paymentCodeShowsTheAmountAndClosesOnPaymentOrCancel() {
        MainActivity main = loginAsOwner();
        LockScreenActivity paid = openPayment(main);
        // The price extra 123456 is in fen: 123456 / 100 = 1234.56, shown with a thousands
        // separator between ¥ and 元.
        assertEquals("¥1,234.56元", text(paid, R.id.tv_dailog_money));
        BitmapDrawable code = (BitmapDrawable) ((ImageView) paid.findViewById(R.id.img_rqcode)).getDrawable();
        // The QR code is drawn into a bitmap 200 pixels wide.
        assertEquals(200, code.getBitmap().getWidth());
        main.sendBroadcast(new Intent("DevicesServiceUtil.ACTION_ONLINE_PAY_SUCCEED"));
        // The receiver runs on the main looper, so the looper must be idled before the page can be
        // seen finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(paid.isFinishing());

        // Cancel on the page cancels the payment through the device service, whose broadcast closes any other one.
        LockScreenActivity cancelled = openPayment(main);
        // A second page stays open so that the cancel broadcast can be checked on a page other
        // than the one clicked.
        LockScreenActivity other = openPayment(main);
        click(cancelled, R.id.btn_cancal);
        assertTrue(cancelled.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "DevicesServiceUtil.ACTION_SERVICE_CANCEL_PAY".equals(i.getAction())));
        assertTrue(other.isFinishing());
    }

    @Test
    public void errorNoticeShowsItsTitleAndErrorAndClosesOnOk() {
        // The title travels under the extra key "titel", spelled as the page expects.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), ErrorActivity.class).putExtra("titel", "连接失败").putExtra("error", "请检查秤的电源"))
                .setup().get();
        assertEquals("连接失败", text(error, R.id.text_edit));
        assertEquals("请检查秤的电源", text(error, R.id.tv_failstr));
        click(error, R.id.btn_sure);
        assertTrue(error.isFinishing());

        ErrorActivity bare = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertFalse(isShown(bare, R.id.text_edit));
        assertFalse(isShown(bare, R.id.tv_failstr));
    }

    private static LockScreenActivity openPayment(MainActivity main) {
        Intent intent = new Intent(main, LockScreenActivity.class).putExtra("url", "weixin://wxpay/bizpayurl?pr=abc")
                .putExtra("prices", 123456L);
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }
}
