/*
 * Tests the login screen against ShopServer, covering the first-run privacy consent, owner and
 * employee logins, and the messages and lock that follow wrong passwords. The static helpers
 * texts, addEmployee and loginAsEmployee are public so that other tests can use them.
 * ScaleApplication's static consent flag is cleared before and after each test, because a static
 * field keeps its value from one test to the next and the login form depends on it.
 */
package com.android.bt.scale.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.application.ScaleApplication;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.my.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

public class LoginTest extends AppTest {

    @Before
    @After
    public void uncheckPrivacy() throws Exception {
        // Without this reset, a consent ticked in one test would carry into the next.
        setStatic(ScaleApplication.class, "isChecked", false);
    }

    /** Every text that the view tree shows, one after another. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // isShown is false for a view under a hidden parent too, so a hidden subtree adds nothing
        // even though it is still walked.
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Children are walked depth-first in index order, so texts come out in layout order, each
        // ending with a newline.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    public static ShopServer.Employee addEmployee(int sellerId, String username, String password, String nickname) {
        ShopServer.Employee employee = new ShopServer.Employee();
        // Ids start above 100 and follow the map's size: with an empty map the first employee gets
        // 101, with one entry it gets 102.
        employee.employeeId = 100 + ShopServer.employees.size() + 1;
        employee.sellerId = sellerId;
        employee.username = username;
        // Kept in the app's MD5 form, so a login with the plain text matches.
        employee.password = ScaleUtil.getMd5Password(password);
        employee.nickname = nickname;
        employee.gender = 2;
        ShopServer.employees.put(employee.employeeId, employee);
        return employee;
    }

    /** Logs in as an employee through the login screen and waits for the shop's profile. */
    public static MainActivity loginAsEmployee(String bossPhone, String username, String password) {
        LoginActivity login = openLogin();
        click(login, R.id.change_login);
        // change_login switches the form to employee mode; the owner's phone field showing proves
        // the switch happened.
        assertTrue(isShown(login, R.id.et_bossphone));
        type(login, R.id.et_bossphone, bossPhone);
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        waitUntil("login", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        // Finishing is not enough: the wait also covers the shop profile saved as userInfo and the
        // local database handler, which later steps read.
        waitUntil("the employee's profile", () -> SPHelper.getObject(main, "userInfo") != null
                && OrmliteDatabaseHandler.getInstance() != null);
        return main;
    }

    @Test
    public void firstRunAsksForConsentBeforeTheLoginFormIsUsed() {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        // Built directly, so the latest dialog is the one this start shows.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(texts(privacy.getWindow().getDecorView()).contains("隐私权政策"));

        // The policy link opens its screen while the dialog stays up, so the dialog's sure button
        // can still be pressed next.
        privacy.findViewById(R.id.text_conect).performClick();
        PrivacyPolicyActivity policy = next(login, PrivacyPolicyActivity.class);
        assertTrue(texts(policy.getWindow().getDecorView()).contains("我们收集的信息"));

        privacy.findViewById(R.id.btn_sure).performClick();
        assertFalse(privacy.isShowing());
        // The saved flag records the consent, and the end of this test checks that it stops the
        // dialog.
        assertEquals(true, SPHelper.getOnly(login, "isShowPrivacy", false));

        // The form still needs the consent box.
        type(login, R.id.et_username, OWNER_PHONE);
        type(login, R.id.et_password, OWNER_PASSWORD);
        click(login, R.id.btn_login);
        // Checked without waiting, since the refusal comes from the screen itself when the box is
        // unticked.
        assertEquals("请先勾选同意隐私协议", lastToast());
        click(login, R.id.tv_xieyi);
        next(login, PrivacyPolicyActivity.class);
        click(login, R.id.cbox_deal);
        click(login, R.id.btn_login);
        waitUntil("login", login::isFinishing);
        next(login, MainActivity.class);

        // The next start asks no more, and the box stays ticked.
        ShadowDialog.reset();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // The tick carries over to a new screen instance.
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.cbox_deal)).isChecked());
    }

    @Test
    public void ownerLogsInAndTheMainScreenHasTheShop() {
        MainActivity main = loginAsOwner();
        UserInfo userInfo = (UserInfo) SPHelper.getObject(main, "userInfo");
        assertEquals("张三水果店", userInfo.getShopName());
        assertEquals(true, SPHelper.get(main, "isBossLogin", false));
        String token = (String) SPHelper.get(main, "loginToken", null);
        assertNotNull(token);
        // An owner's session carries employee id 0, unlike an employee's session, which carries
        // the employee's own id.
        assertEquals(0, ShopServer.sessions.get(token).employeeId);
    }

    @Test
    public void employeeLogsInWithTheOwnersPhone() {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.Employee worker = addEmployee(sellerId, "worker01", "pass1234", "李四");
        MainActivity main = loginAsEmployee(OWNER_PHONE, "worker01", "pass1234");

        EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(main, "employeeInfo");
        assertEquals("李四", employeeInfo.getNickname());
        assertEquals("张三水果店", ((UserInfo) SPHelper.getObject(main, "userInfo")).getShopName());
        // isBossLogin false and bossPhoneNo set mark the login as an employee's under that owner.
        assertEquals(false, SPHelper.get(main, "isBossLogin", true));
        assertEquals(OWNER_PHONE, SPHelper.get(main, "bossPhoneNo", null));
        String token = (String) SPHelper.get(main, "loginToken", null);
        assertEquals(worker.employeeId, ShopServer.sessions.get(token).employeeId);
    }

    @Test
    public void wrongPasswordsShowTheServersMessageAndTheFifthLocksTheAccount() {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        addEmployee(sellerId, "worker01", "pass1234", "李四");
        LoginActivity login = openLogin();
        for (int i = 1; i <= ShopServer.MAX_FAILED_LOGINS; i++) {
            // The count is taken before each try because the message repeats: lastToast alone
            // would already match from the previous try.
            int toasts = ShadowToast.shownToastCount();
            type(login, R.id.et_username, OWNER_PHONE);
            type(login, R.id.et_password, "wrong999");
            click(login, R.id.btn_login);
            waitUntil("the server's answer", () -> ShadowToast.shownToastCount() > toasts);
            assertEquals("手机号与密码不匹配", lastToast());
        }
        assertFalse(login.isFinishing());
        // No failed try opened a session on the server.
        assertTrue(ShopServer.sessions.isEmpty());

        // Locked: even the right password gets the reset dialog (codeId 10).
        type(login, R.id.et_password, OWNER_PASSWORD);
        click(login, R.id.btn_login);
        // The wait needs a showing dialog that holds the reset text, not just any dialog.
        waitUntil("the reset dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("忘记密码"));
        assertFalse(login.isFinishing());

        // The employee's account is apart; an unknown owner's phone gets the app's own words.
        click(login, R.id.change_login);
        // An owner phone with no shop registered to it.
        type(login, R.id.et_bossphone, "13900000000");
        type(login, R.id.et_username, "worker01");
        type(login, R.id.et_password, "pass1234");
        click(login, R.id.btn_login);
        waitUntil("the server's answer", () -> "该店主手机号不存在".equals(lastToast()));
        type(login, R.id.et_bossphone, OWNER_PHONE);
        type(login, R.id.et_password, "wrong999");
        click(login, R.id.btn_login);
        waitUntil("the server's answer", () -> "账号与密码不匹配".equals(lastToast()));
        type(login, R.id.et_password, "pass1234");
        click(login, R.id.btn_login);
        // Even with the owner locked, the employee's right password still logs in.
        waitUntil("login", login::isFinishing);
    }
}
