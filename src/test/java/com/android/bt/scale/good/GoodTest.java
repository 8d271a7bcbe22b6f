/*
 * Exercises the goods tab end to end under Robolectric, against the in-process ShopServer stub. It
 * covers adding and editing goods through the good form, picking from the default library, search,
 * pull-to-refresh sync, deletion, what an employee may do, the scale sync badge, form checks and
 * server refusals. Static helpers seed server goods and scales, open the tab and wait for its
 * list, and read rows by laying the RecyclerView out at a fixed size. They also hand activity
 * results back by hand with receiveResult, as Android would on return.
 */
package com.android.bt.scale.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SyncGoodData;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;

public class GoodTest extends AppTest {

    /** Opens the goods tab and waits until its list is loaded. */
    private static Fragment goodsTab(MainActivity main) {
        // Opening the tab starts its load; the fragment is then found by its tag.
        click(main, R.id.tab_good);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_good");
        // Loading ends in one of two states, the empty-shop image or the filled list, so the wait
        // accepts either one.
        waitUntil("the goods list", () -> tab.getView() != null
                && (tab.getView().findViewById(R.id.img_nogood).getVisibility() == View.VISIBLE
                || tab.getView().findViewById(R.id.recycler_view).getVisibility() == View.VISIBLE));
        return tab;
    }

    /** What the rows of a goods list show: "number name price". */
    private static List<String> rows(ViewGroup list) {
        // A RecyclerView lays out no children until it is measured and laid out, so a fixed
        // 720×4000 area is forced first. Rows beyond that height would not be created, which is
        // enough for the short lists here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<String> rows = new ArrayList<>();
        // Only rows that are laid out are read, and each one is joined from its serial, name and
        // price views, for example "1 苹果 ¥12.5/千克".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_serial)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_goodname)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_goodprice)).getText());
        }
        return rows;
    }

    private static ViewGroup list(Fragment tab) {
        return tab.getView().findViewById(R.id.recycler_view);
    }

    /** Clicks a view of the goods tab that opens the good form, and waits for the form's data. */
    private static GoodDataActivity openForm(MainActivity main, View clicked, Intent[] started) {
        // Clicking starts GoodDataActivity, and idling the main looper lets that start be recorded
        // before it is inspected.
        clicked.performClick();
        ShadowLooper.idleMainLooper();
        // The intent is only peeked here and kept through the one-slot array, so that save can
        // later return the result against this same request.
        started[0] = shadowOf(main).peekNextStartedActivity();
        GoodDataActivity form = next(main, GoodDataActivity.class);
        // The form fills in its number field asynchronously, so a non-empty number is the sign
        // that its data has arrived.
        waitUntil("the good's data", () -> !text(form, R.id.et_number).isEmpty());
        return form;
    }

    /** Saves the form and hands its result back to the goods tab, as Android does on return. */
    private static void save(MainActivity main, GoodDataActivity form, Intent started) {
        click(form, R.id.tv_save);
        // Saving goes through the server before the form finishes, so finishing is the signal that
        // the save succeeded.
        waitUntil("the good saved", form::isFinishing);
        ShadowActivity shadow = shadowOf(form);
        // Robolectric does not deliver results by itself: the form's result code and intent are
        // handed to the main activity for the intent that started the form.
        shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        // Idling lets the goods tab act on the delivered result and reload its list.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The counted flag picks the by-piece radio button; otherwise the by-weight one is checked.
     */
    private static void fill(GoodDataActivity form, String name, String price, boolean counted) {
        type(form, R.id.et_name, name);
        type(form, R.id.et_price, price);
        ((CompoundButton) form.findViewById(counted ? R.id.rb_number : R.id.rb_weight)).setChecked(true);
    }

    /** A good the shop has on the server, e.g. entered on another phone. */
    private static void serverGood(int goodsId, int orderNo, String name, int pricingType, long price, long updateTime) {
        // Prices are whole cents, for example 1250 for 12.50. The pricingType values these tests
        // use are 1 (per kg), 2 (shown doubled per kg) and 5 (per piece).
        ShopServer.Good g = new ShopServer.Good();
        g.goodsId = goodsId;
        // 10001 is the seller id that the tests' shop logs in as.
        g.sellerId = 10001;
        g.orderNo = orderNo;
        g.goodsName = name;
        g.pricingType = pricingType;
        g.costPrice = price;
        g.updateTime = updateTime;
        // Goods are keyed by goodsId, so putting the same id again replaces that good on the
        // server.
        ShopServer.goods.put(goodsId, g);
    }

    /** Pull to refresh on a list: the gesture ends in the layout's refresh listener. */
    private static void pull(View swipe) {
        ((SwipeRefreshLayout) swipe).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /**
     * Setting the text fires the field's text watcher, and idling lets the filtered list be
     * rebuilt before rows are read.
     */
    private static void search(Fragment tab, String text) {
        ((TextView) tab.getView().findViewById(R.id.edt_search)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** The row of a library list that shows the given text. */
    private static View libraryRow(DefGoodsActivity library, int listId, int textId, String text) {
        // The list is laid out in a tall 720×8000 area so that every row of the library exists as
        // a child.
        ViewGroup list = library.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // Failing here rather than returning null makes a missing library entry show up as a named
        // assertion.
        throw new AssertionError(text + " is not listed");
    }

    private static DefGoodsActivity openLibrary(GoodDataActivity form) {
        // The picture area of the form opens the default-goods library.
        click(form, R.id.lay_add_picture);
        DefGoodsActivity library = next(form, DefGoodsActivity.class);
        // The library is ready once its type column has at least one entry.
        waitUntil("the library", () -> ((ListView) library.findViewById(R.id.list_type)).getAdapter().getCount() > 0);
        return library;
    }

    /** A smart scale bound to the shop, which last took the goods at the given time. */
    private static ShopServer.Scale serverScale(String lastSync) {
        // The scale is stored under id 1 for the shop's seller 10001.
        ShopServer.Scale scale = new ShopServer.Scale();
        scale.id = 1;
        scale.sellerId = 10001;
        scale.scaleMac = "C4:7F:51:00:00:01";
        scale.scaleName = "收银秤";
        scale.secretId = "S0001";
        scale.scaleType = "btScale";
        // The last-sync value is carried in the manufacturer field; refreshScales later expects
        // the local device's getLastSyncTime to equal it as a number.
        scale.manufacturer = lastSync;
        ShopServer.scales.put(1, scale);
        return scale;
    }

    /** Pull to refresh on the devices tab: the shop's bound scales come into the local table. */
    private static void refreshScales(MainActivity main, int lastSync) {
        click(main, R.id.lay_tab_devices);
        Fragment devices = main.getSupportFragmentManager().findFragmentByTag("tab_devices");
        // The pull runs the devices tab's refresh, which copies the shop's bound scales into the
        // local devices table.
        pull(devices.getView().findViewById(R.id.swipeRefreshLayout));
        waitUntil("the scale's last sync", () -> {
            try {
                List<OrmliteDevices> scales = new OrmliteDevicesDao().queryAllDevices();
                // The wait ends only when exactly one device is stored and its last sync matches,
                // so a stale or duplicated row keeps it polling.
                return scales.size() == 1 && scales.get(0).getLastSyncTime() == lastSync;
            } catch (SQLException e) {
                // SQLException is checked and cannot leave the lambda, so it is rethrown as an
                // assertion failure.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void addTwoGoodsAndEditOne() throws Exception {
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        Intent[] started = new Intent[1];

        GoodDataActivity form = openForm(main, tab.getView().findViewById(R.id.img_add), started);
        // The form proposes the lowest free number: 1 in an empty shop, then 2 once 苹果 holds 1.
        assertEquals("1", text(form, R.id.et_number));
        fill(form, "苹果", "12.5", false);
        save(main, form, started[0]);
        waitUntil("the first good listed", () -> rows(list(tab)).size() == 1);

        form = openForm(main, tab.getView().findViewById(R.id.img_add), started);
        assertEquals("2", text(form, R.id.et_number));
        fill(form, "面包", "6", true);
        save(main, form, started[0]);
        waitUntil("the second good listed", () -> rows(list(tab)).size() == 2);
        // 苹果 was saved by weight, so its price shows per kg (千克); 面包 was saved as counted, so it
        // shows per piece (件).
        assertEquals("[1 苹果 ¥12.5/千克, 2 面包 ¥6/件]", rows(list(tab)).toString());

        // Clicking a listed row opens the same form in edit mode, filled from that good.
        form = openForm(main, list(tab).getChildAt(0).findViewById(R.id.rellay), started);
        assertEquals("苹果", text(form, R.id.et_name));
        // An entered price of 12.5 comes back with two decimals, as 12.50.
        assertEquals("12.50", text(form, R.id.et_price));
        type(form, R.id.et_price, "13.8");
        save(main, form, started[0]);
        waitUntil("the edit listed", () -> rows(list(tab)).get(0).equals("1 苹果 ¥13.8/千克"));

        List<OrmliteGood> local = new OrmliteGoodDao().queryAllGoods();
        assertEquals(2, local.size());
        // Local prices are kept in cents: 13.8 becomes 1380.
        assertEquals(1380, local.get(0).getGoodPrices());
        // The counted good is stored with unit 5, which is the same value as the server's
        // per-piece pricingType.
        assertEquals(5, local.get(1).getGoodUnit());
        assertEquals(2, ShopServer.goods.size());
        // The local good code is the server's goodsId in text form, which is how the two records
        // are matched.
        ShopServer.Good apple = ShopServer.goods.get(Integer.parseInt(local.get(0).getGoodCode()));
        assertEquals("苹果", apple.goodsName);
        assertEquals(1380, apple.costPrice);
        assertEquals(1, apple.pricingType);
        // The local last time equals the server's update time, which later syncs use to find
        // changes.
        assertEquals(local.get(0).getLastTime(), apple.updateTime);

        // the goods come back from the server as they were saved
        pull(tab.getView().findViewById(R.id.swipeRefreshLayout));
        // The sync is over once the layout stops refreshing.
        waitUntil("the sync", () -> !((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        OrmliteGoodDao dao = new OrmliteGoodDao();
        assertEquals("[1 苹果 ¥13.8/千克, 2 面包 ¥6/件]", rows(list(tab)).toString());
        // A round trip through the server changes nothing: still two goods shown, none marked
        // deleted, and number 2 keeps its code.
        assertEquals(2, dao.queryShowGoodsCount());
        assertEquals(0, dao.queryDeleteGoods().size());
        assertEquals(local.get(1).getGoodCode(), dao.queryOnNumberGood(2).getGoodCode());
    }

    @Test
    public void pickGoodsFromTheDefaultLibrary() throws Exception {
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        Intent[] started = new Intent[1];
        GoodDataActivity form = openForm(main, tab.getView().findViewById(R.id.img_add), started);
        // Built only to hand the library's result back; it names the same activity class as the
        // intent the form started.
        Intent toLibrary = new Intent(form, DefGoodsActivity.class);
        DefGoodsActivity library = openLibrary(form);
        type(library, R.id.edt_search, "苹果");
        // A search for 苹果 leaves exactly one match in the search list.
        assertEquals(1, ((ListView) library.findViewById(R.id.list_search)).getAdapter().getCount());
        View apple = libraryRow(library, R.id.list_search, R.id.text_name, "苹果");
        // its picture comes from the server's default-goods library, not the error image (the clock
        // runs: fit() waits for a frame)
        ImageView picture = apple.findViewById(R.id.img_good);
        waitUntil("the picture", () -> {
            // The main looper clock is advanced in 100 ms steps so that Picasso's deferred load
            // can finish and set its drawable.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return picture.getDrawable() != null && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        apple.findViewById(R.id.root).performClick();
        // Picking an entry finishes the library at once with its result.
        assertTrue(library.isFinishing());
        shadowOf(form).receiveResult(toLibrary, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        // The library's result fills the form's name with the picked good.
        assertEquals("苹果", text(form, R.id.et_name));
        type(form, R.id.et_price, "9.9");
        save(main, form, started[0]);
        waitUntil("the good listed", () -> rows(list(tab)).size() == 1);
        assertEquals("[1 苹果 ¥9.9/千克]", rows(list(tab)).toString());
        // The picked picture's file name is saved both locally and on the server.
        assertEquals("def_0.jpg", new OrmliteGoodDao().queryOnNumberGood(1).getGoodPictureUrl());
        assertEquals("def_0.jpg", ShopServer.goods.values().iterator().next().goodsUrl);

        // the shop has 苹果 now: the library refuses it (picked in the fruit column this time)
        form = openForm(main, tab.getView().findViewById(R.id.img_add), started);
        library = openLibrary(form);
        // The type column is clicked first to fill the goods column for 水果, and 苹果 is then picked
        // there.
        libraryRow(library, R.id.list_type, R.id.text_type, "水果").findViewById(R.id.lay_root).performClick();
        libraryRow(library, R.id.list_good, R.id.text_name, "苹果").findViewById(R.id.root).performClick();
        assertEquals("该商品已经存在了", lastToast());
        // The refused pick leaves the library open.
        assertFalse(library.isFinishing());
    }

    @Test
    public void searchByNumberInitialAndName() {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        serverGood(102, 2, "香蕉", 1, 600, 1000);
        serverGood(103, 3, "西瓜", 1, 300, 1000);
        serverGood(104, 4, "哈密瓜", 1, 800, 1000);
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 4);

        search(tab, "2");
        // A number search matches the good's number: "2" finds only 香蕉.
        assertEquals("[2 香蕉 ¥6/千克]", rows(list(tab)).toString());
        search(tab, "X");
        // X matches the goods whose names start with that pinyin initial, 香蕉 and 西瓜.
        assertEquals("[2 香蕉 ¥6/千克, 3 西瓜 ¥3/千克]", rows(list(tab)).toString());
        search(tab, "瓜");
        // A character matches anywhere in the name, so 瓜 finds both 西瓜 and 哈密瓜.
        assertEquals("[3 西瓜 ¥3/千克, 4 哈密瓜 ¥8/千克]", rows(list(tab)).toString());
        // Pull-to-refresh is turned off while a search is active and back on once the search text
        // is empty.
        assertFalse(tab.getView().findViewById(R.id.swipeRefreshLayout).isEnabled());
        search(tab, "");
        assertEquals(4, rows(list(tab)).size());
        assertTrue(tab.getView().findViewById(R.id.swipeRefreshLayout).isEnabled());
    }

    @Test
    public void pullToRefreshBringsTheServersChanges() throws Exception {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        serverGood(102, 2, "香蕉", 2, 300, 1000);
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 2);
        // 2 yuan per jin is kept as 6 yuan per kg
        assertEquals("[1 苹果 ¥12.5/千克, 2 香蕉 ¥6/千克]", rows(list(tab)).toString());

        // Between syncs the server drops 苹果, reprices 香蕉 and adds a counted 面包, all stamped at
        // 2000.
        ShopServer.goods.remove(101);
        serverGood(102, 2, "香蕉", 1, 700, 2000);
        serverGood(103, 3, "面包", 5, 450, 2000);
        pull(tab.getView().findViewById(R.id.swipeRefreshLayout));
        // The wait needs both two rows and 面包 (number 3) in the second row, because the count
        // alone is already 2 before the refresh.
        waitUntil("the list refreshed", () -> rows(list(tab)).size() == 2 && rows(list(tab)).get(1).startsWith("3"));
        assertEquals("[2 香蕉 ¥7/千克, 3 面包 ¥4.5/件]", rows(list(tab)).toString());
        assertFalse(((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        OrmliteGoodDao dao = new OrmliteGoodDao();
        // A good removed on the server is kept locally as a deleted good rather than dropped.
        assertEquals(1, dao.queryDeleteGoods().size());
        assertEquals("苹果", dao.queryDeleteGoods().get(0).getGoodName());
        // The last update time becomes the newest server stamp, 2000.
        assertEquals(2000, dao.getLastUpdateTime());
        assertEquals("103", dao.queryOnNumberGood(3).getGoodCode());
    }

    @Test
    public void deleteChosenGoodsThenClearAll() throws Exception {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        serverGood(102, 2, "香蕉", 1, 600, 1000);
        serverGood(103, 3, "西瓜", 1, 300, 1000);
        // A last sync of 1500 is later than every good's 1000.
        ShopServer.Scale scale = serverScale("1500");
        MainActivity main = loginAsOwner();
        refreshScales(main, 1500);
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 3);
        // No badge is shown: the scale has taken the goods since their last change.
        assertFalse(isShown(main, R.id.img_sync_good));

        tab.getView().findViewById(R.id.tv_edit).performClick();
        GoodListEditActivity edit = next(main, GoodListEditActivity.class);
        ViewGroup editList = edit.findViewById(R.id.recycler_view);
        waitUntil("the goods to choose", () -> rows(editList).size() == 3);
        // Choosing one row makes the delete button appear.
        editList.getChildAt(1).findViewById(R.id.rellay).performClick();
        assertTrue(isShown(edit, R.id.tv_delete));
        click(edit, R.id.tv_delete);
        // The delete asks for confirmation in a dialog; its enter button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        waitUntil("the good deleted", () -> "删除商品成功".equals(lastToast()));
        // The edit list drops 香蕉 (number 2) in place and keeps the others' numbers.
        assertEquals("[1 苹果 ¥12.5/千克, 3 西瓜 ¥3/千克]", rows(editList).toString());
        assertFalse(ShopServer.goods.containsKey(102));
        assertEquals(2, ShopServer.goods.size());
        OrmliteGoodDao dao = new OrmliteGoodDao();
        assertEquals(2, dao.queryAllGoods().size());
        // A deleted good moves into the local deleted list instead of disappearing.
        assertEquals("香蕉", dao.queryDeleteGoods().get(0).getGoodName());

        // Select-all followed by delete clears the shop, and this path closes the edit screen.
        click(edit, R.id.ckbox_all);
        click(edit, R.id.tv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        waitUntil("all goods cleared", edit::isFinishing);
        assertEquals("清空商品成功", lastToast());
        assertTrue(ShopServer.goods.isEmpty());
        assertEquals(0, dao.queryAllGoods().size());
        // All three goods, including 香蕉 from before, are now in the deleted list.
        assertEquals(3, dao.queryDeleteGoods().size());
        // the bound scale must take the whole (empty) list again
        assertEquals("0", scale.manufacturer);

        // back on the goods tab the list is empty, and the scale must drop the deleted goods
        click(main, R.id.tab_collect);
        click(main, R.id.tab_good);
        waitUntil("the empty list", () -> tab.getView().findViewById(R.id.img_nogood).getVisibility() == View.VISIBLE);
        // With no goods, the edit button is hidden.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.tv_edit).getVisibility());
        // The badge now shows, because the scale still holds goods that were deleted.
        assertTrue(isShown(main, R.id.img_sync_good));
    }

    @Test
    public void anEmployeeSeesTheGoodsButCannotChangeThem() {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        // The shop must exist on the server before one of its employees can log in.
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        ShopServer.Employee employee = new ShopServer.Employee();
        employee.employeeId = 1;
        employee.sellerId = 10001;
        employee.username = "xiaoli";
        // The server keeps the MD5 form of the password, as produced by ScaleUtil.getMd5Password.
        employee.password = ScaleUtil.getMd5Password("pw123456");
        employee.nickname = "小李";
        ShopServer.employees.put(1, employee);

        LoginActivity login = openLogin();
        // The toggle switches the login screen to employee sign-in, which needs the owner's phone,
        // a user name and a password.
        click(login, R.id.change_login);
        type(login, R.id.et_bossphone, OWNER_PHONE);
        type(login, R.id.et_username, "xiaoli");
        type(login, R.id.et_password, "pw123456");
        click(login, R.id.btn_login);
        waitUntil("login", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 1);
        assertEquals("[1 苹果 ¥12.5/千克]", rows(list(tab)).toString());
        // An employee sees the list, but the add and edit controls are both hidden.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.img_add).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.tv_edit).getVisibility());
    }

    @Test
    public void syncBadgeWhenAScaleIsBehindTheGoods() throws Exception {
        serverGood(101, 1, "苹果", 1, 1250, 2000);
        serverGood(102, 2, "香蕉", 1, 600, 1000);
        // A last sync of 3000 is after both goods' update times, 2000 and 1000.
        serverScale("3000");
        MainActivity main = loginAsOwner();
        refreshScales(main, 3000);
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 2);
        // the scale took the goods after their last change: no badge
        assertFalse(isShown(main, R.id.img_sync_good));

        // a good changed on another phone after that: the scale is behind
        serverGood(102, 2, "香蕉", 1, 650, 4000);
        pull(tab.getView().findViewById(R.id.swipeRefreshLayout));
        waitUntil("the sync badge", () -> isShown(main, R.id.img_sync_good));
        // The repriced 650 cents shows as ¥6.5.
        assertEquals("[1 苹果 ¥12.5/千克, 2 香蕉 ¥6.5/千克]", rows(list(tab)).toString());
    }

    @Test
    public void theFormRefusesTakenNumbersAndNamesAndBadPrices() throws Exception {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 1);
        Intent[] started = new Intent[1];
        GoodDataActivity form = openForm(main, tab.getView().findViewById(R.id.img_add), started);
        // Number 1 is taken by the server's 苹果, so the form proposes 2.
        assertEquals("2", text(form, R.id.et_number));
        // Each entry holds number, name, price and the toast expected: numbers outside 1–255, a
        // number or name already in use, an empty name, a price with no digits, and 0.004, which
        // is under one cent.
        String[][] refused = {
                {"0", "梨", "5", "商品号数为1-255的整数"},
                {"256", "梨", "5", "商品号数为1-255的整数"},
                {"1", "梨", "5", "该号数已被其他商品使用"},
                {"2", "苹果", "5", "该商品已经存在了"},
                {"2", "", "5", "请输入商品名称"},
                {"2", "梨", ".", "请输入单价"},
                {"2", "梨", "0.004", "单价必须大于0"},
        };
        for (String[] entry : refused) {
            type(form, R.id.et_number, entry[0]);
            fill(form, entry[1], entry[2], false);
            click(form, R.id.tv_save);
            // The message names the failing entry, so a failure shows which input was not refused.
            assertEquals(entry[0] + "/" + entry[1] + "/" + entry[2], entry[3], lastToast());
        }
        // No refused entry saves anything: the form stays open and both stores still hold only 苹果.
        assertFalse(form.isFinishing());
        assertEquals(1, ShopServer.goods.size());
        assertEquals(1, new OrmliteGoodDao().queryAllGoods().size());
    }

    @Test
    public void whatTheServerRefusesStaysAsItWas() throws Exception {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 1);
        // Clearing the server's sessions makes it refuse every later call from this login.
        ShopServer.sessions.clear();

        Intent[] started = new Intent[1];
        GoodDataActivity form = openForm(main, list(tab).getChildAt(0).findViewById(R.id.rellay), started);
        type(form, R.id.et_price, "20");
        click(form, R.id.tv_save);
        // The refused edit keeps the form open and the price at 1250 both locally and on the
        // server.
        waitUntil("the server's answer", () -> "登录已失效，请重新登录".equals(lastToast()));
        assertFalse(form.isFinishing());
        assertEquals(1250, new OrmliteGoodDao().queryOnNumberGood(1).getGoodPrices());
        assertEquals(1250, ShopServer.goods.get(101).costPrice);

        tab.getView().findViewById(R.id.tv_edit).performClick();
        GoodListEditActivity edit = next(main, GoodListEditActivity.class);
        waitUntil("the goods to choose", () -> rows(edit.findViewById(R.id.recycler_view)).size() == 1);
        click(edit, R.id.ckbox_all);
        click(edit, R.id.tv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        // A refused clear-all reports a server error and deletes nothing on either side.
        waitUntil("the server's answer", () -> "服务器异常，请稍后重试".equals(lastToast()));
        assertFalse(edit.isFinishing());
        assertEquals(1, new OrmliteGoodDao().queryAllGoods().size());
        assertEquals(1, ShopServer.goods.size());
    }

    @Test
    public void aRefusedSyncKeepsTheGoods() throws Exception {
        serverGood(101, 1, "苹果", 1, 1250, 1000);
        serverGood(102, 2, "香蕉", 2, 300, 1000);
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> rows(list(tab)).size() == 2);
        ShopServer.sessions.clear();
        pull(tab.getView().findViewById(R.id.swipeRefreshLayout));
        // The sync runs on the SyncGoodData thread, so the test waits for that thread to stop
        // instead of watching the view.
        waitUntil("the sync ended", () -> !SyncGoodData.getInstance(main).isThreadRuning());
        // A refused sync must not mark any good as deleted or empty the list.
        assertEquals(0, new OrmliteGoodDao().queryDeleteGoods().size());
        assertEquals(2, rows(list(tab)).size());
    }

    @Test
    public void theSyncTakesEveryPage() throws Exception {
        // 65 goods, numbered 1–65, priced 100·i cents and stamped 1000+i; a sync that took only
        // part of them would leave fewer than 65 rows.
        for (int i = 1; i <= 65; i++) {
            serverGood(100 + i, i, "商品" + i, 1, 100 * i, 1000 + i);
        }
        MainActivity main = loginAsOwner();
        Fragment tab = goodsTab(main);
        waitUntil("the shop's goods", () -> tab.getView().findViewById(R.id.recycler_view).getVisibility() == View.VISIBLE);
        OrmliteGoodDao dao = new OrmliteGoodDao();
        assertEquals(65, dao.queryAllGoods().size());
        // The last update time is the newest stamp, 1000 + 65 = 1065.
        assertEquals(1065, dao.getLastUpdateTime());
        search(tab, "65");
        // Good 65 is priced 6500 cents, shown as ¥65.
        assertEquals("[65 商品65 ¥65/千克]", rows(list(tab)).toString());
    }
}
