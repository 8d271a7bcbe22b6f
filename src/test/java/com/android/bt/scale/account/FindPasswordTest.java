/*
 * Tests password reset through the find-password screen, which is reached from the login screen's
 * forgotten-password link. One test locks the owner by setting failed logins to the maximum,
 * resets the password with an SMS code and logs in with the new one. The other checks that an
 * unregistered phone, a weak password and a code sent to another phone each leave the stored
 * password unchanged.
 */
package com.android.bt.scale.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;

import org.junit.Test;

import stubserver.ShopServer;

public class FindPasswordTest extends AppTest {

    private FindPasswordActivity openFindPassword() {
        LoginActivity login = openLogin();
        click(login, R.id.tv_passowrd_forget);
        return next(login, FindPasswordActivity.class);
    }

    @Test
    public void lockedOwnerResetsThePasswordBySmsAndLogsInWithTheNewOne() {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        // Setting the count to the limit locks the account without going through failed logins
        // first.
        ShopServer.shops.get(sellerId).failedLogins = ShopServer.MAX_FAILED_LOGINS;
        FindPasswordActivity find = openFindPassword();
        type(find, R.id.et_phone, OWNER_PHONE);
        RegisterTest.typeImageCode(find);
        String sms = RegisterTest.requestSmsCode(find, OWNER_PHONE);
        type(find, R.id.et_verification_code, sms);
        type(find, R.id.et_password, "reset678");
        click(find, R.id.btn_sure);
        // Waits for the screen to finish before checking the toast and the stored hash.
        waitUntil("the reset", find::isFinishing);
        assertEquals("密码重置成功，请重新登录", lastToast());
        assertEquals(ScaleUtil.getMd5Password("reset678"), ShopServer.shops.get(sellerId).password);

        MainActivity main = login(OWNER_PHONE, "reset678");
        // After login the app holds the MD5 of the new password under usepassword.
        assertEquals(ScaleUtil.getMd5Password("reset678"), SPHelper.get(main, "usepassword", null));
    }

    @Test
    public void resetRefusesUnknownPhonesWrongCodesAndWeakPasswords() {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        FindPasswordActivity find = openFindPassword();
        type(find, R.id.et_phone, "13911112222");
        RegisterTest.typeImageCode(find);
        String sms = RegisterTest.requestSmsCode(find, "13911112222");
        type(find, R.id.et_verification_code, sms);
        type(find, R.id.et_password, "reset678");
        click(find, R.id.btn_sure);
        waitUntil("the server's answer", () -> "该手机号未注册".equals(lastToast()));

        type(find, R.id.et_phone, OWNER_PHONE);
        // Letters only, which is one of the kinds the rule asks for two of, so the screen refuses
        // it itself: the toast is checked without waiting for a server answer.
        type(find, R.id.et_password, "abcdefgh");
        click(find, R.id.btn_sure);
        assertEquals("密码由6-18位字母、数字、特殊字符(?@!~$^*_)其中任意两种组成", lastToast());
        type(find, R.id.et_password, "reset678");
        type(find, R.id.et_verification_code, sms);  // sent to another phone
        click(find, R.id.btn_sure);
        waitUntil("the server's answer", () -> "验证码错误".equals(lastToast()));
        // Still open and still holding the old hash: none of the three tries changed the password.
        assertFalse(find.isFinishing());
        assertEquals(ScaleUtil.getMd5Password(OWNER_PASSWORD), ShopServer.shops.get(sellerId).password);
    }
}
