/*
 * Checks that a password change needs the current password and that the new one replaces the old
 * one for logins, both for the owner and for an employee. changePassword goes from the My tab
 * through settings to the change form and fills it in, and logsIn tries a password on a fresh
 * login screen. Success is judged from the stub server's stored MD5 hash and from whether a login
 * then gets through.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.account.LoginTest;
import com.android.bt.scale.common.utils.ScaleUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

public class PasswordChangeActivityTest extends AppTest {

    /**
     * Also used by SetActivityTest to reach the settings screen.
     */
    static SetActivity openSettings(MainActivity main) {
        click(main, R.id.tab_my);
        click(main, R.id.rel_set);
        return next(main, SetActivity.class);
    }

    private static PasswordChangeActivity changePassword(MainActivity main, String oldPassword, String newPassword) {
        SetActivity set = openSettings(main);
        click(set, R.id.rel_password);
        PasswordChangeActivity change = next(set, PasswordChangeActivity.class);
        type(change, R.id.et_oldpawd, oldPassword);
        type(change, R.id.et_newpawd, newPassword);
        // The new password is typed into both fields, so only the check of the old password can
        // make the change fail.
        type(change, R.id.et_re_newpawd, newPassword);
        click(change, R.id.btn_enter);
        return change;
    }

    /** Tries a password on the login screen: true when it logs in. */
    private static boolean logsIn(boolean employee, String username, String password) {
        // Toasts are cleared so that a mismatch toast from an earlier attempt cannot end the wait
        // early.
        ShadowToast.reset();
        LoginActivity login = openLogin();
        // Employee logins go through the switched form, which also needs the owner's phone.
        if (employee) {
            click(login, R.id.change_login);
            type(login, R.id.et_bossphone, OWNER_PHONE);
        }
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        // The wait ends on either outcome: the login screen closes when the login succeeds, or a
        // toast about credentials that do not match appears.
        waitUntil("the server's answer", () -> login.isFinishing() || lastToast() != null && lastToast().contains("不匹配"));
        return login.isFinishing();
    }

    @Test
    public void ownerChangesThePasswordAfterTheOldOneIsChecked() {
        MainActivity main = loginAsOwner();
        PasswordChangeActivity change = changePassword(main, "wrong999", "next1234");
        // With a wrong old password the server refuses the change and the form stays open.
        waitUntil("the server's answer", () -> "修改密码失败：原密码错误".equals(lastToast()));
        assertFalse(change.isFinishing());

        change = changePassword(main, OWNER_PASSWORD, "next1234");
        waitUntil("the change", change::isFinishing);
        assertEquals("修改密码成功", lastToast());
        // The owner's shop is the first in the server's map, and its stored hash must now match
        // the new password.
        assertEquals(ScaleUtil.getMd5Password("next1234"), ShopServer.shops.values().iterator().next().password);
        // The old password no longer logs in, and the new one does.
        assertFalse(logsIn(false, OWNER_PHONE, OWNER_PASSWORD));
        assertEquals(true, logsIn(false, OWNER_PHONE, "next1234"));
    }

    @Test
    public void employeeChangesOwnPassword() {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.Employee worker = LoginTest.addEmployee(sellerId, "worker01", "pass1234", "李四");
        MainActivity main = LoginTest.loginAsEmployee(OWNER_PHONE, "worker01", "pass1234");
        PasswordChangeActivity change = changePassword(main, "pass1234", "next1234");
        waitUntil("the change", change::isFinishing);
        assertEquals("修改密码成功", lastToast());
        // The server's employee record itself is checked, not the owner's shop.
        assertEquals(ScaleUtil.getMd5Password("next1234"), worker.password);
        assertFalse(logsIn(true, "worker01", "pass1234"));
        assertEquals(true, logsIn(true, "worker01", "next1234"));
    }
}
