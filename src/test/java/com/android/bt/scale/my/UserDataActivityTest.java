/*
 * Checks the profile screen opened from the avatar on the My tab. It shows the saved data,
 * switches to an edit mode, checks the input, and saves to the stub server and to the local store.
 * The owner can change the name, shop name, address and gender, while an employee sees no shop
 * fields and changes only the nickname and gender, without touching the owner's record.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginTest;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;

import org.junit.Test;

import stubserver.ShopServer;

public class UserDataActivityTest extends AppTest {

    private static UserDataActivity openUserData(MainActivity main) {
        click(main, R.id.tab_my);
        click(main, R.id.img_touxiang);
        return next(main, UserDataActivity.class);
    }

    @Test
    public void ownerSeesAndEditsTheProfile() {
        MainActivity main = loginAsOwner();
        ShopServer.Shop shop = ShopServer.shops.values().iterator().next();
        UserDataActivity data = openUserData(main);
        // Before editing, the screen shows what the server sent at login: name, phone, shop name
        // and address.
        assertEquals("张三", text(data, R.id.tv_name));
        assertEquals(OWNER_PHONE, text(data, R.id.tv_account));
        assertEquals("张三水果店", text(data, R.id.tv_shopname));
        assertEquals("广东省深圳市南山区", text(data, R.id.text_address));

        // The same activity changes into its edit mode, and the title changes with it.
        click(data, R.id.tv_change);
        assertEquals("修改个人信息", text(data, R.id.tv_title));
        assertEquals("张三", text(data, R.id.et_username));
        // A shop name with a space fails the local check, so the toast shows at once with no
        // server call and nothing to wait for.
        type(data, R.id.et_shopname, "张三水果 店");
        click(data, R.id.btn_sure);
        assertEquals("店铺名称由数字、字母、中文、下划线组成", lastToast());
        type(data, R.id.et_username, "张小三");
        type(data, R.id.et_shopname, "张三果蔬");
        type(data, R.id.et_address, "高新南一路6号");
        // Choosing girl is saved as gender 2 and shown back as the female label.
        click(data, R.id.lay_checkbox_girl);
        click(data, R.id.btn_sure);
        waitUntil("the profile saved", () -> "更新用户信息成功".equals(lastToast()));

        // After the save the screen returns to view mode and shows the new values.
        assertEquals("个人信息", text(data, R.id.tv_title));
        assertEquals("张小三", text(data, R.id.tv_name));
        assertEquals("女", text(data, R.id.tv_gender));
        // The saved address is the region parts and the typed street, joined by spaces.
        assertEquals("广东省 深圳市 宝安区 高新南一路6号", text(data, R.id.text_address));
        assertEquals("张小三", shop.name);
        assertEquals("张三果蔬", shop.shopName);
        assertEquals(2, shop.gender);
        assertEquals("广东省 深圳市 宝安区 高新南一路6号", shop.shopAddress);
        // The cached userInfo is updated as well, so other screens that read it see the new shop
        // name.
        assertEquals("张三果蔬", ((UserInfo) SPHelper.getObject(data, "userInfo")).getShopName());
    }

    @Test
    public void employeeEditsOnlyNicknameAndGender() {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.Employee worker = LoginTest.addEmployee(sellerId, "worker01", "pass1234", "李四");
        MainActivity main = LoginTest.loginAsEmployee(OWNER_PHONE, "worker01", "pass1234");
        UserDataActivity data = openUserData(main);
        assertEquals("李四", text(data, R.id.tv_name));
        // An employee has no shop name row, even in view mode.
        assertFalse(isShown(data, R.id.tv_shopname));

        click(data, R.id.tv_change);
        assertFalse(isShown(data, R.id.et_shopname));
        type(data, R.id.et_username, "李小四");
        // Choosing boy is saved as gender 1.
        click(data, R.id.lay_checkbox_boy);
        click(data, R.id.btn_sure);
        waitUntil("the profile saved", () -> "更新用户信息成功".equals(lastToast()));

        assertEquals("李小四", text(data, R.id.tv_name));
        assertEquals("男", text(data, R.id.tv_gender));
        assertEquals("李小四", worker.nickname);
        assertEquals(1, worker.gender);
        // The owner's name on the shop is unchanged, because the edit goes to the employee's
        // record.
        assertEquals("张三", ShopServer.shops.get(sellerId).name);
        // For an employee the cache that is updated is employeeInfo, not userInfo.
        assertEquals("李小四", ((EmployeeInfo) SPHelper.getObject(data, "employeeInfo")).getNickname());
    }
}
