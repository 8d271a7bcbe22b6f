/*
 * Drives the app under Robolectric against the ShopServer test server to check that screens open.
 * One test taps each bottom tab of the main screen and checks that exactly one fragment is visible
 * and that it is the expected page. The other seeds a shop, devices and parsed beans, then builds
 * a launch intent for each screen and opens each one through open. It then compares the names it
 * opened with every activity the package declares. settle follows each tap or launch so that
 * server requests and loading dialogs finish before views are checked, and loginToASeededShop runs
 * first so that screens have a logged-in shop with data.
 */
package com.android.bt.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.account.FindPasswordActivity;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.account.RegisterActivity;
import com.android.bt.scale.account.UserInfoActivity;
import com.android.bt.scale.collect.CollectFragment;
import com.android.bt.scale.collect.CollectSetActivity;
import com.android.bt.scale.collect.EasyActivity;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.device.BtLabelFormatActivity;
import com.android.bt.scale.device.BtPrintEditActivity;
import com.android.bt.scale.device.BtPrintInfoActivity;
import com.android.bt.scale.device.BtScaleActivity;
import com.android.bt.scale.device.BulePrintDetailActivity;
import com.android.bt.scale.device.DetailConnectActivity;
import com.android.bt.scale.device.DevicesFragment;
import com.android.bt.scale.device.LabelEditActivity;
import com.android.bt.scale.device.LabelFormatActivity;
import com.android.bt.scale.device.NetScaleActivity;
import com.android.bt.scale.device.PrintActivity;
import com.android.bt.scale.device.PrintFormatActivity;
import com.android.bt.scale.device.TagEditActivity;
import com.android.bt.scale.device.TagFormatActivity;
import com.android.bt.scale.device.WifiScaleDetailActivity;
import com.android.bt.scale.device.WirelessActivity;
import com.android.bt.scale.good.DefGoodsActivity;
import com.android.bt.scale.good.GoodDataActivity;
import com.android.bt.scale.good.GoodFragment;
import com.android.bt.scale.good.GoodListEditActivity;
import com.android.bt.scale.my.AboutActivity;
import com.android.bt.scale.my.BindBankCardActivity;
import com.android.bt.scale.my.CbsActivity;
import com.android.bt.scale.my.CustomerActivity;
import com.android.bt.scale.my.CustomerDetailActivity;
import com.android.bt.scale.my.ExportOrderActivity;
import com.android.bt.scale.my.FAQActivity;
import com.android.bt.scale.my.FeedbackActivity;
import com.android.bt.scale.my.InformationActivity;
import com.android.bt.scale.my.MessageDailgActivity;
import com.android.bt.scale.my.MyFragment;
import com.android.bt.scale.my.MyShopMessageActivity;
import com.android.bt.scale.my.MyWorkDetailActivity;
import com.android.bt.scale.my.MyWorkerActivity;
import com.android.bt.scale.my.MyWorkerAddActivity;
import com.android.bt.scale.my.MyWorkerModifyActivity;
import com.android.bt.scale.my.PasswordChangeActivity;
import com.android.bt.scale.my.PdfWebActivity;
import com.android.bt.scale.my.PrivacyPolicyActivity;
import com.android.bt.scale.my.QuestionActivity;
import com.android.bt.scale.my.SetActivity;
import com.android.bt.scale.my.UserDataActivity;
import com.android.bt.scale.my.WithDrawalsActivity;
import com.android.bt.scale.my.WithDrawalsOldActivity;
import com.android.bt.scale.other.ErrorActivity;
import com.android.bt.scale.other.LockScreenActivity;
import com.android.bt.scale.other.OtaUpdateActivity;
import com.android.bt.scale.other.SyncOrderActivity;
import com.android.bt.scale.statistics.AloneStatistcsActivity;
import com.android.bt.scale.statistics.CustomEditActivity;
import com.android.bt.scale.statistics.CustomOneActivity;
import com.android.bt.scale.statistics.EmployeeDetailActivity;
import com.android.bt.scale.statistics.OrderDetailActivity;
import com.android.bt.scale.statistics.StatisticsFragment;
import com.android.bt.scale.widget.LoadingDialog;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Dispatcher;

import me.nereo.multi_image_selector.MultiImageSelector;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import stubserver.ShopServer;

/** Every screen of the manifest and each tab of the main screen opens, as its callers open it, without a throw. */
public class ScreensTest extends AppTest {

    @Test
    public void eachTabShowsItsPage() {
        // Logging in first gives the tabs a session and seeded rows to load.
        MainActivity main = loginToASeededShop();
        // the word 设备 sits in lay_tab_devices beside the goods-to-sync dot: a tap on it goes to the layout
        int[] tabs = {R.id.tab_collect, R.id.tab_good, R.id.lay_tab_devices, R.id.tab_statistics, R.id.tab_my,
                R.id.tab_collect};
        // Paired with tabs by index, so both arrays must keep the same order and length; the last
        // pair goes back to the first tab to check that a page shown earlier can be shown again
        // after the others.
        Class<?>[] pages = {CollectFragment.class, GoodFragment.class, DevicesFragment.class, StatisticsFragment.class,
                MyFragment.class, CollectFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            // Without settling, the page's requests and loading dialog could still be running when
            // its view is checked.
            settle();
            Fragment shown = null;
            // getFragments lists every fragment added so far, hidden ones too, so visibility, not
            // presence, picks the page; a second visible fragment fails at once.
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    assertEquals("one page at a time", null, shown);
                    shown = fragment;
                }
            }
            assertNotNull(shown);
            assertEquals(pages[i], shown.getClass());
            // isVisible says the fragment is added and not hidden; isShown also requires its view
            // and every parent of it to be visible.
            assertTrue(shown.getView().isShown());
        }
    }

    @Test
    public void eachScreenOfTheManifestOpensWithItsCallersExtras() throws Exception {
        // The shop is seeded before the devices and beans are made, so screens that list
        // customers, employees, goods or sales have a row each.
        MainActivity main = loginToASeededShop();
        Context c = main;
        // One device of each type the device screens take; only the wireless one has a code, which
        // the second EasyActivity intent passes on.
        OrmliteDevices bt = device("btScale", "C8:47:8C:00:00:01", null);
        OrmliteDevices net = device("netScale", "860000000000001", null);
        OrmliteDevices wireless = device("wirelessScale", "C8:47:8C:00:00:02", "1234");
        // Stored before any screen opens, so the local database holds the same devices the intents
        // below refer to.
        new OrmliteDevicesDao().devicesAdd(Arrays.asList(bt, net, wireless));
        // fastjson accepts the unquoted keys and single-quoted strings used here, which keeps the
        // inline beans short.
        TextViewBean line = JSON.parseObject("{text:'商品名称',number:1,value:'苹果',check:true,size:1,location:0}",
                TextViewBean.class);
        // The amounts agree with each other (1250 − 50 = 1200, 1250 / 100 = 12.5) and with the
        // seeded server order's fee and discount price, 1250 and 1200.
        SalesStatisticData order = JSON.parseObject("{orderNo:'202401010001',size:1,money:1250,closeMoney:1200,"
                + "discountMoney:50,time:1704067200,payType:1,beans:[{goodid:1,name:'苹果',nuit:0,price:500,"
                + "weight:2500,money:1250,newMoney:12.5}]}", SalesStatisticData.class);
        // Same id, username and nickname as the employee loginToASeededShop puts on the server;
        // the customer below likewise matches the seeded guest.
        EmployeeInfo worker = JSON.parseObject("{employeeId:1,sellerId:10001,username:'13900139000',"
                + "nickname:'李四'}", EmployeeInfo.class);
        CustomerInfo customer = JSON.parseObject("{id:1,name:'王五',phoneNumber:'13700137000',address:'南山区'}",
                CustomerInfo.class);
        // Today's start and end bound the statistics screens' range, on the same day as the sale
        // seeded with the current time.
        long now = System.currentTimeMillis();
        long dayStart = TimeUlit.getDateStartTime(now);
        long dayEnd = TimeUlit.getDateEndTime(now);
        // These three screens are opened here without a launch helper, so their intents are built
        // by hand with the extra keys as written.
        Intent message = new Intent(c, MessageDailgActivity.class).putExtra("message", "系统通知");
        Intent lockScreen = new Intent(c, LockScreenActivity.class).putExtra("url", "weixin://pay?id=1")
                .putExtra("prices", 1200L);
        Intent error = new Intent(c, ErrorActivity.class).putExtra("titel", "连接失败")
                .putExtra("error", "请重试");

        // Several screens appear twice with different arguments, such as null and a filled bean or
        // false and true, so both paths each of those screens takes for that extra are run.
        List<Intent> intents = Arrays.asList(
                RegisterActivity.getLaunchIntent(c), UserInfoActivity.getLaunchIntent(c),
                FindPasswordActivity.getLaunchIntent(c), PrivacyPolicyActivity.getLaunchIntent(c),
                CollectSetActivity.getLaunchIntent(c, true), CustomerActivity.getLaunchIntent(c, true),
                EasyActivity.getLaunchIntent(c, false, bt.getMacAddress(), null, false),
                EasyActivity.getLaunchIntent(c, true, wireless.getMacAddress(), wireless.getCode(), true),
                GoodListEditActivity.getLaunchIntent(c), GoodDataActivity.getLaunchIntent(c, 0),
                DefGoodsActivity.getLaunchIntent(c),
                DetailConnectActivity.getLaunchIntent(c), DetailConnectActivity.getLaunchIntent(c, "customScale"),
                PrintActivity.getLaunchIntent(c), BtScaleActivity.getLaunchIntent(c, bt),
                NetScaleActivity.getLaunchIntent(c, net), WirelessActivity.getLaunchIntent(c, wireless, false),
                WifiScaleDetailActivity.getLaunchIntent(c, wireless), BulePrintDetailActivity.getLaunchIntent(c),
                LabelFormatActivity.getLaunchIntent(c, bt.getMacAddress()),
                PrintFormatActivity.getLaunchIntent(c, bt.getMacAddress()),
                LabelEditActivity.getLaunchIntent(c, line), BtPrintInfoActivity.getLaunchIntent(c, null),
                BtPrintInfoActivity.getLaunchIntent(c, line), BtLabelFormatActivity.getLaunchIntent(c),
                BtPrintEditActivity.getLaunchIntent(c),
                new Intent(c, TagFormatActivity.class).putExtra("id", bt.getMacAddress()),
                TagEditActivity.getLaunchIntent(c, line),
                AloneStatistcsActivity.getLaunchIntent(c, 0, 0, 0, 1, 1200, 1, dayStart, dayEnd, now),
                EmployeeDetailActivity.getLaunchIntent(c, 1, "李四", 1, dayStart, dayEnd),
                CustomOneActivity.getLaunchIntent(c, dayStart, dayEnd, 1, "王五", 1200, 0),
                CustomEditActivity.getLaunchIntent(c, dayStart, dayEnd, 1, "王五"),
                OrderDetailActivity.getLaunchIntent(c, order),
                UserDataActivity.getLaunchIntent(c), MyWorkerActivity.getLaunchIntent(c),
                MyWorkerAddActivity.getLaunchIntent(c), MyWorkDetailActivity.getLaunchIntent(c, worker),
                MyWorkerModifyActivity.getLaunchIntent(c, worker), CustomerDetailActivity.getLaunchIntent(c, null),
                CustomerDetailActivity.getLaunchIntent(c, customer), AboutActivity.getLaunchIntent(c, null, null),
                ExportOrderActivity.getLaunchIntent(c), FeedbackActivity.getLaunchIntent(c),
                InformationActivity.getLaunchIntent(c), SetActivity.getLaunchIntent(c),
                PasswordChangeActivity.getLaunchIntent(c), FAQActivity.getLaunchIntent(c),
                QuestionActivity.getLaunchIntent(c, 0), MyShopMessageActivity.getLaunchIntent(c), message,
                WithDrawalsActivity.getLaunchIntent(c), WithDrawalsOldActivity.getLaunchIntent(c),
                BindBankCardActivity.getLaunchIntent(c, false), CbsActivity.getLaunchIntent(c, false),
                CbsActivity.getLaunchIntent(c, true),
                new Intent(c, OtaUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                new Intent(c, SyncOrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                lockScreen, error);

        // Login and main count as opened already, since loginToASeededShop went through both; the
        // TreeSet keeps names sorted, so a failed comparison prints them in order.
        Set<String> opened = new TreeSet<>(Arrays.asList(LoginActivity.class.getName(), MainActivity.class.getName()));
        // Faults are collected instead of asserted one by one, so a single run reports every
        // screen that fails.
        List<String> faults = new ArrayList<>();
        for (Intent intent : intents) {
            open(intent, faults, opened);
        }
        // Those opened from another screen, as the user does: a manual (the url of a button), the stand-ins' screens.
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class,
                InformationActivity.getLaunchIntent(c)).setup().get();
        // The tap records the started intent instead of launching it; getNextStartedActivity then
        // hands that intent to open.
        click(information, R.id.rel_A01P);
        open(shadowOf(information).getNextStartedActivity(), faults, opened);
        // These activities are reached only through the libraries' own start calls from main,
        // whose recorded intents are opened like the rest.
        ScanUtil.startScan(main, 1, null);
        open(shadowOf(main).getNextStartedActivity(), faults, opened);
        MultiImageSelector.create().single().start(main, 2);
        open(shadowOf(main).getNextStartedActivity(), faults, opened);
        // Comparing with the empty string puts every collected fault, each with its trimmed stack,
        // into one failure message.
        assertEquals("", String.join("\n", faults));

        Set<String> declared = new TreeSet<>();
        // GET_ACTIVITIES is needed for the activities array to be filled in.
        for (ActivityInfo info : c.getPackageManager().getPackageInfo(c.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // BaseActivity is declared but no intent here opens it, so it is dropped before the
            // comparison.
            if (!info.name.equals(BaseActivity.class.getName())) {
                declared.add(info.name);
            }
        }
        // Fails when a declared screen was never opened or threw (open records a name only when no
        // throw occurred) and when something opened is not declared.
        assertEquals(declared, opened);
    }

    /** Creates, shows and closes the screen; notes a throw or a screen whose view does not show. */
    @SuppressWarnings("unchecked")
    private static void open(Intent intent, List<String> faults, Set<String> opened) {
        // The intent must name its component: a null from getNextStartedActivity or an implicit
        // intent throws here, before the try, and ends the test instead of adding a fault.
        String name = intent.getComponent().getClassName();
        try {
            // Loading by name lets library activities be opened from their recorded intents
            // without a compile-time class; the cast is unchecked.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup drives the activity through create, start, resume and visible, so its layout
            // is in place as on screen.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            settle();
            Activity activity = controller.get();
            // android.R.id.content is the frame that setContentView fills, so its first child is
            // the screen's own layout.
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (cls == MultiImageSelectorActivity.class) {
                // shows nothing itself: it hands on to the system's picker
                Intent pick = shadowOf(activity).getNextStartedActivity();
                // A missing started intent, or one with another action, means the hand-off did not
                // happen.
                if (pick == null || !Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
                    faults.add(name + ": no picker");
                }
            } else if (content.getChildCount() == 0 || !content.getChildAt(0).isShown()) {
                faults.add(name + ": its view does not show");
            }
            // Only screens whose layout has btn_back are checked; one that is present but hidden
            // is a fault.
            View back = activity.findViewById(R.id.btn_back);
            if (back != null && !back.isShown()) {
                faults.add(name + ": no back button");
            }
            // Taking the screen down runs its teardown too, so a throw in pause, stop or destroy
            // is caught like one in setup.
            controller.pause().stop().destroy();
            // Reached only when nothing above threw; a screen with a recorded view fault still
            // counts as opened, since those faults don't throw.
            opened.add(name);
        } catch (Throwable t) {
            StringBuilder trace = new StringBuilder(name + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                // Keeping only frames under the com.android.bt prefix shortens each fault to the
                // lines in the app's and tests' own code.
                if (e.getClassName().startsWith("com.android.bt")) {
                    trace.append("\n    at ").append(e);
                }
            }
            faults.add(trace.toString());
        }
    }

    /** The owner's shop with a customer, an employee, a good and today's sale to that customer, so lists have rows. */
    private static MainActivity loginToASeededShop() {
        // addShop's result is the seller id that every record seeded below uses to belong to this
        // shop.
        int shopId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.Guest guest = new ShopServer.Guest();
        // Id 1 for guest and employee matches the ids the test's intents and parsed beans pass to
        // the customer and employee screens.
        guest.id = 1;
        guest.sellerId = shopId;
        guest.name = "王五";
        guest.phoneNumber = "13700137000";
        ShopServer.guests.put(guest.id, guest);
        ShopServer.Employee employee = new ShopServer.Employee();
        employee.employeeId = 1;
        employee.sellerId = shopId;
        employee.username = "13900139000";
        // Stored in the app's MD5 form, the same form the tests compare stored passwords against.
        employee.password = ScaleUtil.getMd5Password("abc12345");
        employee.nickname = "李四";
        ShopServer.employees.put(employee.employeeId, employee);
        ShopServer.Good good = new ShopServer.Good();
        good.goodsId = 1;
        good.sellerId = shopId;
        good.orderNo = 1;
        good.goodsName = "苹果";
        good.costPrice = 500;
        // Seconds, not milliseconds, hence the division: for example 2,500 ms becomes 2.
        good.updateTime = System.currentTimeMillis() / 1000;
        ShopServer.goods.put(good.goodsId, good);
        ShopServer.Order order = new ShopServer.Order();
        order.sellerId = shopId;
        order.employeeId = 1;
        order.orderNo = "202401010001";
        order.orderName = "苹果";
        order.orderFee = 1250;
        order.orderDiscountPrice = 1200;
        // guestId and employeeId tie the sale to the seeded customer and employee, and goodsId in
        // the details ties it to the good, so linked lists each have a row.
        order.guestId = 1;
        order.orderStatus = 3;
        order.orderType = 1;
        order.updateTime = System.currentTimeMillis() / 1000;
        // parseArray with no class gives a fastjson JSONArray of plain JSON objects, not typed
        // beans.
        order.orderDetails = JSON.parseArray("[{closePrices:480,count:0,goodsId:1,goodsName:'苹果',money:1250,"
                + "oldPrices:500,prices:500,unit:0,weight:2500}]");
        ShopServer.orders.add(order);
        // The server records are in place before login, so the first loads after login see them.
        return login(OWNER_PHONE, OWNER_PASSWORD);
    }

    /** Lets the screen's requests to the server finish and their replies show: no call runs, no busy dialog shows. */
    private static void settle() {
        // The client is the shared OkHttpUtils instance, so its dispatcher counts the requests
        // made through that library.
        Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // The condition needs both no LoadingDialog still showing and no call running or queued;
        // both are checked because the two need not end at the same moment.
        waitUntil("the server's replies", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only loading dialogs count; other dialogs a screen shows don't hold up the wait.
                if (dialog instanceof LoadingDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
        });
        // Runs what the replies posted to the main thread, so their results are in the views when
        // the caller looks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Name and default name both take the type, so each device shows under its type; code is null
     * for all but the wireless one.
     */
    private static OrmliteDevices device(String type, String address, String code) {
        OrmliteDevices device = new OrmliteDevices();
        device.setType(type);
        device.setMacAddress(address);
        device.setName(type);
        device.setDefname(type);
        device.setCode(code);
        return device;
    }
}
