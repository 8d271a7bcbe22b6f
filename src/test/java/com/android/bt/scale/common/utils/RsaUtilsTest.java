/*
 * Logs in as owner, adds nine employees with CJK nicknames to the shop on ShopServer and opens the
 * employee screen. It then reads the screen's private workerList to check that every name and
 * account came through whole and in order.
 */
package com.android.bt.scale.common.utils;

import static org.junit.Assert.assertEquals;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginTest;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.my.MyWorkerActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;

public class RsaUtilsTest extends AppTest {

    /** The employee list is one reply of many RSA blocks, with characters split across them. */
    @Test
    public void theEmployeeListOpensBlockByBlock() {
        MainActivity main = loginAsOwner();
        int sellerId = ShopServer.shops.keySet().iterator().next();
        List<String> nicknames = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            // Each nickname differs from the others only in its middle character, so a block split
            // that broke a character would show up as a wrong nickname.
            nicknames.add("员工" + "一二三四五六七八九".charAt(i - 1) + "号收银");
            LoginTest.addEmployee(sellerId, "worker0" + i, "pass1234", nicknames.get(i - 1));
        }
        click(main, R.id.tab_my);
        click(main, R.id.lay_yuangong);
        MyWorkerActivity workers = next(main, MyWorkerActivity.class);
        List<EmployeeInfo> shown = ReflectionHelpers.getField(workers, "workerList");
        // The list is filled asynchronously, so its size is awaited before the names are compared
        // by index.
        waitUntil("the employee list", () -> shown.size() == 9);
        for (int i = 0; i < 9; i++) {
            assertEquals(nicknames.get(i), shown.get(i).getNickname());
            assertEquals("worker0" + (i + 1), shown.get(i).getUsername());
        }
    }
}
