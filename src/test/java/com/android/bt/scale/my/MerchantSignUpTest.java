/*
 * Covers two ways an owner binds a payment channel, each opened through its launch intent and
 * checked against ShopServer. Card binding walks a two-page form. The card page validates one
 * field per press and looks the bank up in a local bank table; the photo page uploads each picture
 * as it is picked, then the merchant is submitted unchecked. Merchant-number registration
 * validates the number on the device first. It then registers the number, is refused by the server
 * when repeated, and in edit mode replaces the number on the same merchant.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.PopupWindow;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.DBHelper;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.my.fragment.SelfMessageFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.ShopServer;

/** Binding a bank card for LeShua and registering a Changsha Bank merchant number, each started by its intent. */
public class MerchantSignUpTest extends AppTest {

    /**
     * Closes the bank database after each test if an instance was created, so the next test does
     * not start with it open.
     */
    @After
    public void closeBankTable() {
        if (DBHelper.getInstanse() != null) {
            DBHelper.getInstanse().close();
        }
    }

    @Test
    public void bindingACardChecksEachStepAndPutsTheMerchantUnderReview() throws Exception {
        MainActivity main = loginAsOwner();
        // The owner's shop is the first key in ShopServer's shop map; the merchant created here
        // must carry this id as its seller.
        int shopId = ShopServer.shops.keySet().iterator().next();
        BindBankCardActivity bind = WalletTest.open(BindBankCardActivity.getLaunchIntent(main, false),
                BindBankCardActivity.class);
        click(bind, R.id.lay_have);   // with a business licence

        // The card page: each entry checked in turn, the bank looked up in the bank table.
        click(bind, R.id.btn_next);
        // Each press of next stops at the first invalid field and shows its toast. The fields are
        // therefore checked in form order: short name, ID number, card number, region, bank name.
        assertEquals("请输入商户简称", lastToast());
        type(bind, R.id.et_shortname, "张三水果");
        type(bind, R.id.et_holder, "张三");
        type(bind, R.id.et_idcard, "44030119900101123");
        click(bind, R.id.btn_next);
        // A 17-character ID number is refused; appending the check character X gives the required
        // 18.
        assertEquals("请输入正确的18位身份证号码", lastToast());
        type(bind, R.id.et_idcard, "44030119900101123X");
        type(bind, R.id.et_cardno, "62258801123");
        click(bind, R.id.btn_next);
        // An 11-digit card number is refused and a 16-digit one is accepted.
        assertEquals("请输入正确的银行卡号", lastToast());
        type(bind, R.id.et_cardno, "6225880112341234");
        type(bind, R.id.et_bankname, "火星银行");
        click(bind, R.id.btn_next);
        assertEquals("请选择开户地区", lastToast());
        click(bind, R.id.rel_addr);
        PopupWindow wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        waitUntil("the address table", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ReflectionHelpers.getField(wheels, "area") != null;
        });
        wheels.getContentView().findViewById(R.id.btn_sure).performClick();
        String[] region = text(bind, R.id.tv_city).split(" ");
        assertEquals(3, region.length);
        // The bank lookup needs the bank table, so the test waits for the database instance before
        // pressing next with an unknown bank name.
        waitUntil("the bank table", () -> DBHelper.getInstanse() != null);
        click(bind, R.id.btn_next);
        assertEquals("未找到该开户银行，请输入银行全称，如：中国工商银行", lastToast());
        type(bind, R.id.et_bankname, "招商银行");
        click(bind, R.id.btn_next);

        // The photo page: the three photos and the licence, each uploaded as it is picked.
        SelfMessageFragment photos = (SelfMessageFragment) bind.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_register);
        assertTrue(isShown(bind, R.id.lay_license));
        click(bind, R.id.btn_sure);
        assertEquals("请上传身份证正面照片", lastToast());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Before the fourth slot is filled, submitting is refused for the missing licence, which
        // is required because the with-licence option was chosen at the start.
        int[] pictures = {R.id.img_idcard_front, R.id.img_idcard_back, R.id.img_bankcard, R.id.img_license};
        for (int i = 0; i < pictures.length; i++) {
            if (i == 3) {
                click(bind, R.id.btn_sure);
                assertEquals("请上传营业执照照片", lastToast());
            }
            click(bind, pictures[i]);
            ShadowActivity.IntentForResult picker = shadowOf(bind).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            // The chooser is answered with the 40 by 30 PNG written above, returned as a file URI
            // in the result data.
            shadowOf(bind).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The upload for slot i sets imageNames[i + 1]. The copy in picked gives the lambda an
            // effectively final index.
            String[] names = ReflectionHelpers.getField(photos, "imageNames");
            int picked = i + 1;
            waitUntil("the photo's upload", () -> names[picked] != null);
        }
        click(bind, R.id.btn_sure);
        WalletTest.settle();

        assertEquals(1, ShopServer.merchants.size());
        ShopServer.Merchant m = ShopServer.merchants.get(0);
        assertEquals(shopId, m.sellerId);
        // Card binding is recorded under platform id 4; merchant-number registration in the second
        // test is recorded under 5.
        assertEquals(4, m.priorPayPlatformId);
        assertEquals("张三水果", m.merchantShortName);
        assertEquals("张三", m.holder);
        assertEquals("44030119900101123X", m.idCardNo);
        assertEquals("6225880112341234", m.bankCardNo);
        assertEquals("招商银行", m.bankName);
        // The reserve field lists the region parts in reverse with the bank name after the last
        // part: region "A B C" gives "C,<bank>,B,A".
        assertEquals(region[2] + ",招商银行," + region[1] + "," + region[0], m.reserve);
        // The union-pay code and branch name come from the bank table's entry for the name
        // entered.
        assertEquals("308584000013", m.unionpayCode);
        assertEquals("招商银行股份有限公司", m.branchName);
        // havePaper is 1 because the with-licence option was picked before the card page.
        assertEquals(1, m.havePaper);
        assertEquals(OWNER_PHONE, m.paymentDeviceId);
        for (String image : new String[]{m.idCardFrontImg, m.idCardBackImg, m.bankCardImg, m.licenseImg}) {
            // Each image name must be stored on ShopServer under images/<shop id>/.
            assertTrue(ShopServer.files.containsKey("images/" + shopId + "/" + image));
        }
        // The new binding is stored as not editable and unchecked, and preferences keep the same
        // unchecked state with the card number.
        assertEquals(0, m.isEditable);
        assertEquals(0, m.check);
        MerchantNewInfo kept = (MerchantNewInfo) SPHelper.getObject(bind, "mchntInfo_leshua");
        assertEquals("6225880112341234", kept.getBankCardNo());
        assertEquals(0, kept.getCheck());

        // The submitted notice; a tap closes the binding with its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.lay_root).performClick();
        assertTrue(bind.isFinishing());
        assertEquals(1, shadowOf(bind).getResultCode());
    }

    @Test
    public void merchantNumberIsCheckedThenRegisteredAndChanged() {
        MainActivity main = loginAsOwner();
        int shopId = ShopServer.shops.keySet().iterator().next();
        CbsActivity cbs = WalletTest.open(CbsActivity.getLaunchIntent(main, false), CbsActivity.class);
        // Each row holds the ID, the confirmation and the expected toast: empty, no confirmation,
        // a mismatch, and E followed by only 12 digits where 13 are needed. None of them creates a
        // merchant.
        String[][] refused = {{"", "", "请输入商户编号"}, {"E2021102604235", "", "请再次输入商户编号"},
                {"E2021102604235", "E2021102604236", "两次输入商户编号不一致"},
                {"E202110260423", "E202110260423", "商户编号错误，编号的格式为E加13位数字"}};
        for (String[] entry : refused) {
            type(cbs, R.id.tv_id, entry[0]);
            type(cbs, R.id.tv_id_sub, entry[1]);
            click(cbs, R.id.btn_enter);
            assertEquals(entry[2], lastToast());
        }
        assertTrue(ShopServer.merchants.isEmpty());
        type(cbs, R.id.tv_id, "E2021102604235");
        type(cbs, R.id.tv_id_sub, "E2021102604235");
        click(cbs, R.id.btn_enter);
        WalletTest.settle();
        assertTrue(cbs.isFinishing());
        // A successful registration finishes with result code 2, where the card binding gives 1.
        assertEquals(2, shadowOf(cbs).getResultCode());
        ShopServer.Merchant m = ShopServer.merchants.get(0);
        assertEquals(5, m.priorPayPlatformId);
        assertEquals("E2021102604235", m.merchantId);
        assertEquals(OWNER_PHONE, m.paymentDeviceId);
        assertEquals(28.13, m.latitude, 1e-9);
        // Unlike the card binding, this merchant is stored as already checked.
        assertEquals(1, m.check);
        assertEquals(5, ShopServer.shops.get(shopId).defaultPlatformId);   // the first channel bound
        assertEquals("E2021102604235",
                ((MerchantNewInfo) SPHelper.getObject(main, "mchntInfo_changsha")).getMerchantId());

        // Registering again is refused by the server, with its message.
        cbs = WalletTest.open(CbsActivity.getLaunchIntent(main, false), CbsActivity.class);
        type(cbs, R.id.tv_id, "E2021102604235");
        type(cbs, R.id.tv_id_sub, "E2021102604235");
        click(cbs, R.id.btn_enter);
        WalletTest.settle();
        assertEquals("已绑定该平台商户", lastToast());
        assertFalse(cbs.isFinishing());

        // Editing shows the number kept and changes it.
        cbs = WalletTest.open(CbsActivity.getLaunchIntent(main, true), CbsActivity.class);
        // Edit mode, opened with true, fills the field with the number registered above.
        assertEquals("E2021102604235", text(cbs, R.id.tv_id));
        type(cbs, R.id.tv_id, "E2022000000001");
        type(cbs, R.id.tv_id_sub, "E2022000000001");
        click(cbs, R.id.btn_enter);
        WalletTest.settle();
        assertTrue(cbs.isFinishing());
        assertEquals(1, ShopServer.merchants.size());
        // m is the entry read earlier, so its new number and the unchanged count show the server
        // updated that merchant instead of adding one.
        assertEquals("E2022000000001", m.merchantId);
    }
}
