package com.android.bt.scale.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void ownerLogsInAndTheMainScreenHasTheShop() {
        MainActivity main = loginAsOwner();
        UserInfo userInfo = (UserInfo) SPHelper.getObject(main, "userInfo");
        assertEquals("张三水果店", userInfo.getShopName());
        assertEquals(true, SPHelper.get(main, "isBossLogin", false));
        assertNotNull(SPHelper.get(main, "loginToken", null));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreen() {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        LoginActivity login = openLogin();
        type(login, R.id.et_username, OWNER_PHONE);
        type(login, R.id.et_password, "wrong999");
        click(login, R.id.btn_login);
        waitUntil("the server's answer", () -> lastToast() != null);
        assertFalse(login.isFinishing());
    }
}
