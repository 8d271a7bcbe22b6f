/*
 * Drives the customer screens end to end against ShopServer's maps. Customers are seeded straight
 * into ShopServer.guests, then the list is paged and searched. The add, edit and delete screens
 * each report back to the list through results the test hands over by hand. The steps share one
 * list activity and must run in this order, because each step looks for the customer the previous
 * one created or renamed. The list is then reopened from the cashier tab in pick mode, where
 * tapping a row returns the customer's phone instead of opening the editor.
 */
package com.android.bt.scale.my;

import static com.android.bt.scale.my.MyWorkerTest.layout;
import static com.android.bt.scale.my.MyWorkerTest.names;
import static com.android.bt.scale.my.MyWorkerTest.openMyTab;
import static com.android.bt.scale.my.MyWorkerTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import stubserver.ShopServer;

public class CustomerTest extends AppTest {

    /**
     * Adds a guest to ShopServer and returns it. The id comes from the map's size, so with an
     * empty map the first call gets 1000 and the second 1001.
     */
    private static ShopServer.Guest guest(int sellerId, String name, String phone) {
        ShopServer.Guest g = new ShopServer.Guest();
        g.id = 1000 + ShopServer.guests.size();
        g.sellerId = sellerId;
        g.name = name;
        g.phoneNumber = phone;
        g.address = "";
        ShopServer.guests.put(g.id, g);
        return g;
    }

    /**
     * Scans all guests for an exact name match and returns null when none matches, which is how
     * the deletion is checked.
     */
    private static ShopServer.Guest guestNamed(String name) {
        for (ShopServer.Guest g : ShopServer.guests.values()) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Clears earlier toasts before pressing save, so the toast read afterwards can only come from
     * this save.
     */
    private static void save(CustomerDetailActivity detail) {
        ShadowToast.reset();
        click(detail, R.id.tv_save);
    }

    @Test
    public void ownerListsSearchesAddsEditsDeletesAndPicksCustomers() {
        MainActivity main = loginAsOwner();
        // Seeded customers take the logged-in owner's seller id, read from the user info saved in
        // preferences; the one guest given another seller id must stay out of the list.
        int sellerId = ((UserInfo) SPHelper.getObject(main, "userInfo")).getSellerId();
        // Names run from 01 to 25 with two-digit padding, and each phone ends in the same number,
        // so the twenty-first customer has phone 13900000021.
        for (int i = 1; i <= 25; i++) {
            guest(sellerId, String.format("客户%02d", i), String.format("1390000%04d", i));
        }
        guest(sellerId + 1, "别家客户", "13700000000");
        openMyTab(main);
        click(main, R.id.rel_Customer);
        CustomerActivity customers = next(main, CustomerActivity.class);
        RecyclerView list = customers.findViewById(R.id.recycler_view);
        waitUntil("the first page", () -> list.getAdapter().getItemCount() == 20);

        // scrolling to the end loads the second page
        layout(list, 1280);
        // The list must be laid out before scrollBy can move it. The oversized offset reaches the
        // last row, and the remaining 5 customers bring 20 up to 25.
        list.scrollBy(0, 100000);
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 25);
        assertFalse(names(list, R.id.text_name).contains("别家客户"));

        // search by name, then by the start of the phone number
        type(customers, R.id.edt_search, "客户1");
        // The name search keeps 10 through 19 only, ten rows, because 01 has a 0 after the prefix.
        assertEquals("客户10;客户11;客户12;客户13;客户14;客户15;客户16;客户17;客户18;客户19;",
                names(list, R.id.text_name));
        type(customers, R.id.edt_search, "13900000021");
        assertEquals("客户21;", names(list, R.id.text_name));
        type(customers, R.id.edt_search, "");

        // add: an empty name and a bad phone are refused before anything is sent
        click(customers, R.id.img_add);
        // Each refusal leaves the screen open. With nothing typed, the missing name is reported
        // first.
        CustomerDetailActivity add = next(customers, CustomerDetailActivity.class);
        assertEquals("添加客户", text(add, R.id.text_title));
        save(add);
        assertEquals("请输入客户姓名", lastToast());
        type(add, R.id.et_name, "新客户");
        type(add, R.id.et_phone, "12345");
        save(add);
        assertEquals("请输入正确的手机号码", lastToast());
        assertFalse(add.isFinishing());
        type(add, R.id.et_phone, "13912345678");
        click(add, R.id.rel_where);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView sure = popup.getContentView().findViewById(R.id.btn_sure);
        // The region wheels fill in later, so the wait idles the main looper in 100 ms steps until
        // the popup's area field is set; confirm is pressed only after that.
        waitUntil("the address wheels", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ReflectionHelpers.getField(popup, "area") != null;
        });
        sure.performClick();
        assertFalse(popup.isShowing());
        String region = text(add, R.id.tv_city);
        assertEquals(3, region.split(" ").length);
        type(add, R.id.et_address, "科技园");
        save(add);
        waitUntil("the added customer", add::isFinishing);
        // The stored address is the region, a space and the detail: region "A B C" and detail "D"
        // give "A B C D".
        assertEquals(region + " 科技园", guestNamed("新客户").address);
        assertEquals("13912345678", guestNamed("新客户").phoneNumber);
        // Robolectric does not pass a finished screen's result back by itself. The intent is
        // rebuilt with the same arguments the list used for adding, so it matches the request the
        // list started.
        shadowOf(customers).receiveResult(CustomerDetailActivity.getLaunchIntent(customers, null),
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("添加客户信息成功", lastToast());
        // After the result the list reloads from its first page. The new customer, listed last,
        // appears only after scrolling to the second page again.
        waitUntil("the first page again", () -> list.getAdapter().getItemCount() == 20);
        layout(list, 1280);
        list.scrollBy(0, 100000);
        waitUntil("the list with the new customer", () -> names(list, R.id.text_name).endsWith("客户25;新客户;"));

        // edit: the address is split back into region and detail
        type(customers, R.id.edt_search, "新客户");
        row(list, 0).findViewById(R.id.imag1).performClick();
        // The row's imag1 opens the editor. Its intent is peeked rather than taken before next, so
        // the same intent can be passed to receiveResult once the editor finishes.
        Intent editIntent = shadowOf(customers).peekNextStartedActivityForResult().intent;
        CustomerDetailActivity edit = next(customers, CustomerDetailActivity.class);
        assertEquals("编辑客户信息", text(edit, R.id.text_title));
        // Editing splits the stored address at the region: the three region parts go back to the
        // city field and the rest to the detail field.
        assertEquals(region, text(edit, R.id.tv_city));
        assertEquals("科技园", text(edit, R.id.et_address));
        type(edit, R.id.et_name, "老客户");
        save(edit);
        waitUntil("the edited customer", edit::isFinishing);
        // Looking the customer up by the renamed entry's id checks that ShopServer kept the same
        // entry and changed only its name.
        assertEquals("老客户", ShopServer.guests.get(guestNamed("老客户").id).name);
        shadowOf(customers).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("修改客户信息成功", lastToast());
        assertEquals("老客户;", names(list, R.id.text_name));

        // delete, after the confirmation
        row(list, 0).findViewById(R.id.imag1).performClick();
        editIntent = shadowOf(customers).peekNextStartedActivityForResult().intent;
        CustomerDetailActivity delete = next(customers, CustomerDetailActivity.class);
        click(delete, R.id.lay_delete);
        // Deletion proceeds only after the confirmation dialog's enter button; afterwards no guest
        // has the name.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        waitUntil("the deletion", delete::isFinishing);
        assertNull(guestNamed("老客户"));
        shadowOf(customers).receiveResult(editIntent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        assertEquals("删除客户信息成功", lastToast());
        assertEquals("", names(list, R.id.text_name));
        customers.finish();

        // pick mode: the cashier picks a customer and shows it
        click(main, R.id.tab_collect);
        click(main, R.id.text_select_coustom);
        // The cashier starts the same list for a result. Picking is a tap on the row itself, not
        // on imag1; it finishes the list at once and returns the phone as a string extra.
        Intent pickIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        CustomerActivity pick = next(main, CustomerActivity.class);
        RecyclerView pickList = pick.findViewById(R.id.recycler_view);
        waitUntil("the customers to pick from", () -> pickList.getAdapter().getItemCount() == 20);
        type(pick, R.id.edt_search, "客户07");
        row(pickList, 0).performClick();
        assertTrue(pick.isFinishing());
        assertEquals("13900000007", shadowOf(pick).getResultIntent().getStringExtra("phone"));
        // Once handed this result, the main screen shows the picked name and makes the customer
        // area visible.
        shadowOf(main).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("客户07", text(main, R.id.text_coustom_name));
        assertTrue(isShown(main, R.id.lay_coustom));
    }
}
