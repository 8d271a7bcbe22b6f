/*
 * Opens the two wallet pages straight from their launch intents after putting merchants and orders
 * on the stub server. The channel cards, review states, default-channel changes and today's online
 * sales on each page are then checked. leShua and changsha build the two merchant kinds, with
 * platform ids 4 and 5, and addOrder adds a paid sale dated now. open starts an activity and
 * settle waits until no request runs and no busy dialog shows, so assertions see the page after
 * every reply. The old page is checked through the fragment shown in its fragment_cash container.
 */
package com.android.bt.scale.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.my.fragment.BankSuccessFragment;
import com.android.bt.scale.my.fragment.BindExamineFragment;
import com.android.bt.scale.my.fragment.CbsSuccessFragment;
import com.android.bt.scale.my.fragment.StartBindFragment;
import com.android.bt.scale.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.Dispatcher;
import stubserver.ShopServer;

/** The wallet pages, new and old, started by their intents: channels, merchant status, today's online sales. */
public class WalletTest extends AppTest {

    @Test
    public void walletShowsTheChannelsAndTodaysOnlineSalesAndALongPressChangesTheDefault() {
        int shopId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        // Platform 5 is the changsha merchant, so the bank channel starts as the default.
        ShopServer.shops.get(shopId).defaultPlatformId = 5;
        ShopServer.merchants.add(leShua(shopId, 1, 1, null));
        ShopServer.merchants.add(changsha(shopId, 1));
        // The orders are 12345 on platform 1 and 800 on platform 0 (cash). Only the online sale
        // counts, so the page shows 123.45.
        addOrder(shopId, 1, 12345);
        addOrder(shopId, 0, 800);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);

        WithDrawalsActivity wallet = open(WithDrawalsActivity.getLaunchIntent(main), WithDrawalsActivity.class);
        assertEquals("123.45", text(wallet, R.id.tv_money_number));
        assertEquals("张三水果", text(wallet, R.id.tv_merchant_name));
        assertEquals("招商银行", text(wallet, R.id.bank_name));
        // The card number is masked down to its last four digits, 1234.
        assertEquals("****  ****  ****  1234", text(wallet, R.id.bank_number));
        assertEquals("E2021102604235", text(wallet, R.id.tv_changsha_merchant_id));
        assertTrue(isShown(wallet, R.id.lay_top));
        assertFalse(isShown(wallet, R.id.lay_add));
        assertFalse(isShown(wallet, R.id.text_leshua_wait));
        assertTrue(isShown(wallet, R.id.image_changsha_user));
        assertFalse(isShown(wallet, R.id.image_leshua_user));

        // A long press on the LeShua card, confirmed, makes it the shop's default channel.
        wallet.findViewById(R.id.lay_leshua).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定使用商户：张三水果", ((TextView) confirm.findViewById(R.id.text_edit)).getText().toString());
        confirm.findViewById(R.id.btn_enter).performClick();
        // The confirmation sends a request, so its reply must arrive before anything is checked.
        settle();
        assertEquals(4, ShopServer.shops.get(shopId).defaultPlatformId);
        assertEquals(4, SPHelper.get(wallet, "defaultPlatformId", -1));
        assertEquals("leshua_pay", SPHelper.get(wallet, "onlinePayWay", null));
        assertEquals(4, ((UserInfo) SPHelper.getObject(wallet, "userInfo")).getDefaultPlatformId());
        assertTrue(isShown(wallet, R.id.image_leshua_user));
        assertFalse(isShown(wallet, R.id.image_changsha_user));
    }

    @Test
    public void walletShowsReviewsAndRefusalsAndOffersToBindWhatIsMissing() {
        int shopId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.shops.get(shopId).defaultPlatformId = 4;
        // LeShua passed here but refused by LeShua's own audit; the bank merchant has not been approved.
        ShopServer.merchants.add(leShua(shopId, 0, 1, "身份证照片不清晰"));
        ShopServer.merchants.add(changsha(shopId, 0));
        addOrder(shopId, 1, 12345);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);

        WithDrawalsActivity wallet = open(WithDrawalsActivity.getLaunchIntent(main), WithDrawalsActivity.class);
        assertEquals("身份证照片不清晰", text(wallet, R.id.text_top));
        assertEquals("审核失败", text(wallet, R.id.text_leshua_wait));
        assertEquals("还未上传商户秘钥文件", text(wallet, R.id.text_changsha_top));
        // The default is LeShua, and it was refused, so the page asks for no sales and online pay
        // is marked as unsupported.
        assertEquals("0.0", text(wallet, R.id.tv_money_number));   // no usable default channel: no sales asked
        assertFalse((boolean) SPHelper.get(wallet, "isSuppotOnlinePay", true));
        wallet.findViewById(R.id.lay_changsha).performLongClick();
        // A long press on a merchant that is not approved only shows a toast, and the default
        // stays 4.
        assertEquals("该商户还未通过审核", lastToast());
        assertEquals(4, ShopServer.shops.get(shopId).defaultPlatformId);
        click(wallet, R.id.lay_edit);
        // Editing opens the bank-card binding for a result, with isEdit set.
        ShadowActivity.IntentForResult edit = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(BindBankCardActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra("isEdit", false));
        wallet.finish();

        // Once the server knows no merchant of the shop, the cached ones go and binding is offered.
        ShopServer.merchants.clear();
        wallet = open(WithDrawalsActivity.getLaunchIntent(main), WithDrawalsActivity.class);
        assertFalse(isShown(wallet, R.id.lay_leshua));
        assertFalse(isShown(wallet, R.id.lay_changsha));
        WithDrawalsActivity page = wallet;
        // The merchant caches are cleared after the page opens, so the test waits for them rather
        // than asserting at once.
        waitUntil("the cached merchants cleared", () -> SPHelper.getObject(page, "mchntInfo_leshua") == null
                && SPHelper.getObject(page, "mchntInfo_changsha") == null);
        click(wallet, R.id.lay_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.lay_cbs).performClick();
        ShadowActivity.IntentForResult register = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(CbsActivity.class.getName(), register.intent.getComponent().getClassName());
        // Choosing the bank option from the add dialog opens its registration with request code 2.
        assertEquals(2, register.requestCode);
    }

    @Test
    public void oldWalletShowsTheBindStartThenTheReviewThenEachChannelsPage() {
        int shopId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.shops.get(shopId).defaultPlatformId = 4;
        // Platform 2 is Alipay, an online sale, so it counts toward the 123.45.
        addOrder(shopId, 2, 12345);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);

        // Nothing bound: the start page, whose dialog leads to the bank-card binding.
        WithDrawalsOldActivity old = open(WithDrawalsOldActivity.getLaunchIntent(main), WithDrawalsOldActivity.class);
        assertTrue(shown(old) instanceof StartBindFragment);
        assertFalse(isShown(old, R.id.lay_info));
        click(old, R.id.lay_bindcard);
        ShadowDialog.getLatestDialog().findViewById(R.id.lay_normal).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(old).getNextStartedActivityForResult();
        assertEquals(BindBankCardActivity.class.getName(), bind.intent.getComponent().getClassName());
        // Result code 1 from the binding switches the page to the review fragment.
        shadowOf(old).receiveResult(bind.intent, 1, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(old).getClass() == BindExamineFragment.class);
        old.finish();

        // The bank merchant, approved: its number and today's online sales.
        ShopServer.merchants.add(changsha(shopId, 1));
        old = open(WithDrawalsOldActivity.getLaunchIntent(main), WithDrawalsOldActivity.class);
        assertTrue(shown(old) instanceof CbsSuccessFragment);
        assertEquals("E2021102604235", text(old, R.id.tv_changsha_merchant_id));
        // The approved bank merchant shows its merchant number and the whole 123.45, with no fee
        // taken.
        assertEquals("实际到账金额以长沙银行显示为准", text(old, R.id.text_top));
        assertEquals("123.45", text(old, R.id.tv_money_number));
        old.finish();

        // LeShua, the default chosen in the new wallet: refused with a reason, which leads to editing the card.
        ShopServer.merchants.clear();
        ShopServer.merchants.add(leShua(shopId, 1, 2, "银行卡与持卡人不符"));
        // The new wallet page is opened and closed first, so the old page opens after the new page
        // has already loaded this merchant.
        open(WithDrawalsActivity.getLaunchIntent(main), WithDrawalsActivity.class).finish();
        old = open(WithDrawalsOldActivity.getLaunchIntent(main), WithDrawalsOldActivity.class);
        assertTrue(shown(old).getClass() == BindExamineFragment.class);
        Dialog refusal = ShadowDialog.getLatestDialog();
        // check 2 with a remark shows the refusal dialog with that remark, and its button opens
        // the card editing with isEdit set.
        assertEquals("银行卡与持卡人不符", ((TextView) refusal.findViewById(R.id.tv_failstr)).getText().toString());
        refusal.findViewById(R.id.btn_sure).performClick();
        Intent edit = shadowOf(old).getNextStartedActivity();
        assertEquals(BindBankCardActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));
        old.finish();

        // Approved: the card it pays into, and today's online sales less the 0.4% fee.
        ShopServer.merchants.get(0).isEditable = 1;
        ShopServer.merchants.get(0).check = 1;
        old = open(WithDrawalsOldActivity.getLaunchIntent(main), WithDrawalsOldActivity.class);
        assertTrue(shown(old).getClass() == BankSuccessFragment.class);
        assertEquals("张三水果", text(old, R.id.tv_merchant_name));
        assertEquals("招商银行", text(old, R.id.bank_name));
        // 123.45 less the 0.4% fee is 122.9562, which the page shows as 122.96.
        assertEquals("122.96", text(old, R.id.tv_money_number));
        assertEquals("每笔收取0.4%的手续费，收款金额将在第二天到账", text(old, R.id.text_top));
        assertEquals("招商银行", ((MerchantNewInfo) SPHelper.getObject(old, "mchntInfo")).getBankName());
    }

    /**
     * A LeShua merchant on platform 4. isEditable, check and remark set its review state. reserve
     * holds the bank's district, name, city and province, separated by commas.
     */
    static ShopServer.Merchant leShua(int shopId, int isEditable, int check, String remark) {
        ShopServer.Merchant m = new ShopServer.Merchant();
        m.sellerId = shopId;
        m.priorPayPlatformId = 4;
        m.merchantShortName = "张三水果";
        m.holder = "张三";
        m.idCardNo = "440301199001011234";
        m.bankCardNo = "6225880112341234";
        m.bankName = "招商银行";
        m.reserve = "南山区,招商银行,深圳市,广东省";
        m.isEditable = isEditable;
        m.check = check;
        m.remark = remark;
        return m;
    }

    /**
     * A bank merchant on platform 5 that carries only a merchant number, with check choosing
     * between approved (1) and not yet approved (0).
     */
    static ShopServer.Merchant changsha(int shopId, int check) {
        ShopServer.Merchant m = new ShopServer.Merchant();
        m.sellerId = shopId;
        m.priorPayPlatformId = 5;
        m.merchantId = "E2021102604235";
        m.isEditable = 1;
        m.check = check;
        return m;
    }

    /** A paid sale of today: fromPlatform 0 cash, 1 WeChat, 2 Alipay. */
    private static void addOrder(int shopId, int fromPlatform, long money) {
        ShopServer.Order order = new ShopServer.Order();
        order.sellerId = shopId;
        // The list size makes each order number differ from the earlier ones as long as the list
        // only grows.
        order.orderNo = "20240101000" + ShopServer.orders.size();
        order.orderFee = money;
        order.orderDiscountPrice = money;
        order.fromPlatform = fromPlatform;
        order.orderStatus = 2;
        order.orderType = 1;
        // Seconds since the epoch at the current time, so the sale falls within today.
        order.updateTime = System.currentTimeMillis() / 1000;
        ShopServer.orders.add(order);
    }

    static <T extends Activity> T open(Intent intent, Class<T> cls) {
        // setup runs the activity through create, start and resume before the first replies are
        // awaited.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Until no request runs and no busy dialog shows. */
    static void settle() {
        Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        waitUntil("the server's replies", () -> {
            // A request may be running while its loading dialog shows, or queued before it
            // appears, so both conditions are checked.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof LoadingDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
        });
        // Callbacks posted to the main thread by the last replies run here before the caller
        // checks anything.
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_cash);
    }
}
