/*
 * Checks the two ways to leave the account from settings: logout and closing the shop.
 * dialogShowing waits for a confirmation dialog that shows a given text, and loginScreenStarted
 * checks that the login screen was started with the isClear flag. After either action, the test
 * asserts that the saved login token is gone and checks the server state.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.account.LoginTest;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ShopServer;

public class SetActivityTest extends AppTest {

    /** The dialog that shows the given text, once it is up. */
    private static Dialog dialogShowing(String text) {
        // Robolectric keeps track of the latest dialog, and the wait also needs it on screen and
        // holding the text somewhere in its view tree.
        waitUntil("the dialog " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && LoginTest.texts(dialog.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Intent loginScreenStarted(SetActivity set) {
        waitUntil("the login screen", () -> shadowOf(set).peekNextStartedActivity() != null);
        Intent intent = shadowOf(set).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Both exits open the login screen with isClear set to true.
        assertTrue(intent.getBooleanExtra("isClear", false));
        return intent;
    }

    @Test
    public void logoutClearsTheLocalDataAndOpensTheLoginScreen() {
        MainActivity main = loginAsOwner();
        SetActivity set = PasswordChangeActivityTest.openSettings(main);
        click(set, R.id.lay_exit);
        dialogShowing("退出").findViewById(R.id.btn_enter).performClick();
        loginScreenStarted(set);
        assertNull(SPHelper.get(set, "loginToken", null));
        assertNull(SPHelper.getObject(set, "userInfo"));
        // Logout also drops the local database handler, so getInstance returns null afterwards.
        assertNull(OrmliteDatabaseHandler.getInstance());
    }

    @Test
    public void unregisterIsRefusedWhileAScaleIsBoundAndThenClosesTheShop() {
        MainActivity main = loginAsOwner();
        ShopServer.Shop shop = ShopServer.shops.values().iterator().next();
        // A scale bound to the shop is put on the server directly, which makes the shop count as
        // having a bound scale.
        ShopServer.Scale scale = new ShopServer.Scale();
        scale.id = 1;
        scale.sellerId = shop.sellerId;
        scale.scaleMac = "C4:7F:51:00:00:01";
        scale.scaleName = "收银秤";
        scale.scaleType = "btScale";
        scale.manufacturer = "0";
        ShopServer.scales.put(scale.id, scale);

        SetActivity set = PasswordChangeActivityTest.openSettings(main);
        click(set, R.id.lay_unregist);
        // While a scale is bound, the refusal dialog only offers a way back, and the shop's status
        // stays 0.
        dialogShowing("无法注销").findViewById(R.id.btn_back).performClick();
        assertEquals(0, shop.status);

        ShopServer.scales.clear();
        click(set, R.id.lay_unregist);
        // With no scale left, the confirmation closes the shop. Its status becomes 1 and every
        // server session ends.
        dialogShowing("确定注销").findViewById(R.id.btn_enter).performClick();
        loginScreenStarted(set);
        assertEquals(1, shop.status);
        assertTrue(ShopServer.sessions.isEmpty());
        assertNull(SPHelper.get(set, "loginToken", null));

        LoginActivity login = openLogin();
        type(login, R.id.et_username, OWNER_PHONE);
        type(login, R.id.et_password, OWNER_PASSWORD);
        click(login, R.id.btn_login);
        // Once the shop is closed, its owner's login is refused with the generic failure toast.
        waitUntil("the server's answer", () -> "登录失败，请稍后重试".equals(lastToast()));
    }
}
