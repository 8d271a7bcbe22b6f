/*
 * Runs the owner's employee screens end to end against the stub shop server. The flow adds
 * employees from the My tab, reads each generated first password from the toast and checks its MD5
 * hash on the server, then resets a password, edits, deletes, and finally logs in as the employee
 * that is left. The static helpers lay the RecyclerView out on a very tall screen so that every
 * row has a view holder, and they read the row names back joined by semicolons. Server state is
 * held in ShopServer's static collections, which the test both checks and changes partway through.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

public class MyWorkerTest extends AppTest {

    /** The "My" tab of the main screen. */
    static void openMyTab(MainActivity main) {
        click(main, R.id.tab_my);
        // The settings row only shows once the tab has switched, so its visibility is the signal
        // that the tab is open.
        waitUntil("the My tab", () -> isShown(main, R.id.rel_set));
    }

    /** Lays the list out on a screen of the given height. */
    static void layout(RecyclerView list, int height) {
        // Pending main-thread work, such as an adapter update, runs first so that the measure sees
        // the current items.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, height);
    }

    /** The row of the list at the position, on a screen tall enough for every row. */
    static View row(RecyclerView list, int position) {
        // A height of 100000 lets every row be bound, so findViewHolderForAdapterPosition does not
        // return null for a row that would be off screen on a real display.
        layout(list, 100000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text view nameId of each row in adapter order, each followed by ';'. For rows
     * named A and B the result is "A;B;", and for an empty list it is "". Each row call lays the
     * list out again.
     */
    static String names(RecyclerView list, int nameId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(((android.widget.TextView) row(list, i).findViewById(nameId)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Searches the server's employees by username with a linear scan and returns null when none
     * matches. The callers dereference the result at once.
     */
    private static ShopServer.Employee employee(String username) {
        for (ShopServer.Employee e : ShopServer.employees.values()) {
            if (e.username.equals(username)) {
                return e;
            }
        }
        return null;
    }

    private static MyWorkerAddActivity addEmployee(MyWorkerActivity workers, String nickname, String account, int button) {
        // Toasts are cleared so that lastToast belongs to this attempt and not to an earlier add.
        ShadowToast.reset();
        click(workers, R.id.img_add);
        MyWorkerAddActivity add = next(workers, MyWorkerAddActivity.class);
        type(add, R.id.et_nickname, nickname);
        type(add, R.id.et_accounts, account);
        click(add, button);
        // Both the success toast and the duplicate-account toast start with this prefix, so the
        // wait ends in either case. Callers then tell the two apart from the full text.
        waitUntil("the new employee", () -> lastToast() != null && lastToast().startsWith("添加新员工"));
        return add;
    }

    @Test
    public void ownerManagesEmployeesAndTheNewOneLogsIn() throws Exception {
        MainActivity main = loginAsOwner();
        openMyTab(main);
        click(main, R.id.lay_yuangong);
        MyWorkerActivity workers = next(main, MyWorkerActivity.class);
        waitUntil("the empty list", () -> isShown(workers, R.id.img_noworker));

        // "save" closes the add screen with result 2, and the list is fetched again (RSA-encrypted reply)
        MyWorkerAddActivity add = addEmployee(workers, "李四", "lisi01", R.id.tv_save);
        assertTrue(add.isFinishing());
        // the first password is made for the account and shown, not a fixed one
        String lisiPassword = lastToast().substring("添加新员工成功！初始密码：".length());
        assertEquals(ScaleUtil.getMd5Password(lisiPassword), employee("lisi01").password);
        // A new employee has gender 1 unless a gender is chosen. The edit below switches it to 2.
        assertEquals(1, employee("lisi01").gender);
        // The add screen's result is passed back to the list by hand so that the list fetches
        // again.
        shadowOf(workers).receiveResult(MyWorkerAddActivity.getLaunchIntent(workers), shadowOf(add).getResultCode(), null);
        RecyclerView list = workers.findViewById(R.id.recycler_view);
        waitUntil("the list with the new employee", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("李四;", names(list, R.id.tv_name));

        // "sure" shares the account and its first password; the screen closes when the share returns
        add = addEmployee(workers, "王五", "wangwu2", R.id.btn_sure);
        // "sure" starts a chooser for a result, and the share intent that holds the account text
        // is wrapped inside that chooser.
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String wangwuPassword = lastToast().substring("添加新员工成功！初始密码：".length());
        assertNotEquals(lisiPassword, wangwuPassword);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("账号：wangwu2 初始密码：" + wangwuPassword + "；"));
        assertEquals(ScaleUtil.getMd5Password(wangwuPassword), employee("wangwu2").password);
        // Even a cancelled share closes the add screen.
        shadowOf(add).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());
        addEmployee(workers, "赵六", "zhaoliu3", R.id.tv_save);
        // an account that is taken is refused with the server's word
        add = addEmployee(workers, "李四二", "lisi01", R.id.tv_save);
        assertEquals("添加新员工失败！该账号已存在", lastToast());
        assertFalse(add.isFinishing());
        // Result code 2 makes the list reload, which gives three rows: lisi01, wangwu2 and
        // zhaoliu3.
        shadowOf(workers).receiveResult(MyWorkerAddActivity.getLaunchIntent(workers), 2, null);
        waitUntil("three employees", () -> list.getAdapter().getItemCount() == 3);

        // detail: the password is reset to a new one, which the share carries
        employee("lisi01").password = ScaleUtil.getMd5Password("changed9");
        row(list, 0).performClick();
        MyWorkDetailActivity detail = next(workers, MyWorkDetailActivity.class);
        assertEquals("lisi01", text(detail, R.id.tv_account));
        click(detail, R.id.btn_restet);
        // The reset button's label changes once the server has answered, which marks the end of
        // the reset.
        waitUntil("the reset", () -> "密码已经重置".equals(text(detail, R.id.btn_restet)));
        String resetPassword = lastToast().substring("密码重置成功！新密码：".length());
        assertNotEquals(lisiPassword, resetPassword);
        assertEquals(ScaleUtil.getMd5Password(resetPassword), employee("lisi01").password);
        click(detail, R.id.btn_enter);
        Intent resetShare = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(resetShare.getStringExtra(Intent.EXTRA_TEXT).endsWith("密码已经重置为" + resetPassword + "。"));

        // edit: new name and gender
        click(detail, R.id.btn_change);
        MyWorkerModifyActivity modify = next(detail, MyWorkerModifyActivity.class);
        assertEquals("李四", text(modify, R.id.et_nickname));
        type(modify, R.id.et_nickname, "李四哥");
        click(modify, R.id.ckbox_girl);
        click(modify, R.id.tv_save);
        waitUntil("the saved employee", modify::isFinishing);
        assertEquals("李四哥", employee("lisi01").nickname);
        assertEquals(2, employee("lisi01").gender);
        // The list fetches again when the activity resumes, so the edited name shows without
        // reopening the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(workers);
        waitUntil("the edited name", () -> names(list, R.id.tv_name).startsWith("李四哥;"));

        // delete several: tick the two others in edit mode
        click(workers, R.id.tv_edit);
        row(list, 1).performClick();
        row(list, 2).performClick();
        ShadowToast.reset();
        click(workers, R.id.tv_delete);
        // The delete waits for confirmation in a dialog before it reaches the server.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_enter).performClick();
        waitUntil("the deletion", () -> "删除员工成功".equals(lastToast()));
        assertEquals(1, ShopServer.employees.size());
        assertEquals("李四哥;", names(list, R.id.tv_name));

        // the employee logs in with the reset password and sees no owner rows
        stopApp();
        LoginActivity login = openLogin();
        // The switch opens the employee form, which also asks for the owner's phone to find the
        // shop.
        click(login, R.id.change_login);
        type(login, R.id.et_bossphone, OWNER_PHONE);
        type(login, R.id.et_username, "lisi01");
        type(login, R.id.et_password, resetPassword);
        click(login, R.id.btn_login);
        waitUntil("the employee's login", login::isFinishing);
        MainActivity employeeMain = next(login, MainActivity.class);
        waitUntil("the employee's profile", () -> SPHelper.getObject(employeeMain, "employeeInfo") != null);
        assertEquals("lisi01", ((EmployeeInfo) SPHelper.getObject(employeeMain, "employeeInfo")).getUsername());
        openMyTab(employeeMain);
        // For an employee the owner rows are hidden while the settings row still shows.
        assertFalse(isShown(employeeMain, R.id.ll_owner));
        assertTrue(isShown(employeeMain, R.id.rel_set));
    }
}
