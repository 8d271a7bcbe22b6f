package com.android.bt.scale.collect;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.servies.SyncDataService;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;

/** The selling screens' shared steps: goods on the server, weights as the scale services deliver them, the local orders. */
public abstract class CashierTest extends AppTest {

    /** Logs the owner in with two goods on the server (apples 12.50/kg, cola 3.00 a piece), synced to the phone. */
    protected MainActivity loginWithGoods() throws Exception {
        int sellerId = addShop(OWNER_PHONE, OWNER_PASSWORD);
        addGood(sellerId, 1, 101, "苹果", 1, 1250);
        addGood(sellerId, 2, 102, "可乐", 5, 300);
        MainActivity main = login(OWNER_PHONE, OWNER_PASSWORD);
        waitUntil("the goods on the phone", () -> {
            try {
                List<?> weighed = new OrmliteGoodDao().queryWeightShowGood();
                List<?> counted = new OrmliteGoodDao().queryNumberShowGood();
                return weighed != null && weighed.size() == 1 && counted != null && counted.size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The cashier tab loads its goods when shown: show it again now that they are here.
        click(main, R.id.tab_good);
        click(main, R.id.tab_collect);
        waitUntil("the cashier tab's data", () -> ReflectionHelpers.<List<?>>getField(cashier(main), "numberList").size() == 1);
        return main;
    }

    protected static void addGood(int sellerId, int id, int plu, String name, int pricingType, long fen) {
        ShopServer.Good good = new ShopServer.Good();
        good.goodsId = id;
        good.sellerId = sellerId;
        good.orderNo = plu;
        good.goodsName = name;
        good.pricingType = pricingType;
        good.costPrice = fen;
        good.updateTime = System.currentTimeMillis() / 1000;
        ShopServer.goods.put(id, good);
    }

    protected static Fragment cashier(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CollectFragment).findFirst().get();
    }

    /** Picks a good in the goods popup that `owner` (a screen or the cashier tab) holds: tab is R.id.tv_weight or R.id.tv_number. */
    protected static void pickGood(Object owner, int tab, int index) {
        PopupWindow popup = ReflectionHelpers.getField(owner, "chooseGoodPopwindow");
        assertNotNull("the goods popup", popup);
        View content = popup.getContentView();
        content.findViewById(tab).performClick();
        ViewPager pager = content.findViewById(tab == R.id.tv_weight ? R.id.viewpager_weight : R.id.viewpager_number);
        AdapterView<?> grid = (AdapterView<?>) pager.getAdapter().instantiateItem(new android.widget.FrameLayout(content.getContext()), 0);
        grid.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Deletes a line in a basket popup, as its delete icon does. */
    protected static void deleteBasketLine(PopupWindow basket, int pos) {
        ListView list = basket.getContentView().findViewById(R.id.listview_basket_food);
        View row = list.getAdapter().getView(pos, null, list);
        row.findViewById(R.id.img_delete_food).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A Bluetooth scale's weight frame, as BtScaleUtils hands it on ("wightData", grams). */
    protected static void btWeight(int grams) {
        DevicesServiceUtil.getInstance().broadcastOtherData("{\"CMD\":\"wightData\",\"RESULT\":\"" + grams
                + "\",\"isStable\":1,\"isZero\":" + (grams == 0 ? 1 : 0) + ",\"isShelling\":0}");
        ShadowLooper.idleMainLooper();
    }

    /** A wireless scale's frame, as WirelessScaleUtils broadcasts what the protocol decoded. */
    protected static void wirelessWeight(int value, int point) {
        DevicesServiceUtil.getInstance().broadcastWeight("{\"wight\":\"" + value + "\",\"point\":\"" + point
                + "\",\"stable\":\"1\",\"voltage\":\"100\",\"sign\":\"0\",\"zero\":\"" + (value == 0 ? 1 : 0)
                + "\",\"tabe\":\"0\"}");
        ShadowLooper.idleMainLooper();
    }

    /** Lets the add-to-basket animation end. */
    protected static void afterAnimation() {
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static List<OrmliteOrder> localOrders() throws Exception {
        List<OrmliteOrder> list = new OrmliteOrderDao().queryAllOrder();
        return list == null ? new ArrayList<>() : list;
    }

    protected static List<OrmliteOrderDetail> localDetails() throws Exception {
        List<OrmliteOrderDetail> list = new OrmliteOrderDetailDao().queryAllOrderDetail();
        return list == null ? new ArrayList<>() : list;
    }

    protected static void waitForOrders(int count) {
        waitUntil(count + " saved orders", () -> {
            try {
                return localOrders().size() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Holds the order upload (SyncDataService) so that the saved orders can be read before they leave. */
    protected static void holdUploads() throws Exception {
        SyncDataService sync = ReflectionHelpers.getField(DevicesServiceUtil.getInstance(), "mSyncDataService");
        Thread thread = ReflectionHelpers.getField(sync, "syncThread");
        sync.onStop();
        if (thread != null) {
            thread.join(10000);
        }
    }

    /** Starts the upload again, as MainActivity does once the shop's profile is kept, and waits until the server has the orders. */
    protected static void uploadAndWait(int serverOrders) {
        uploadAndWait(serverOrders, 0);
    }

    /** The same, where `leftOnPhone` orders (all of them, whatever their status) are not to go up. */
    protected static void uploadAndWait(int serverOrders, int leftOnPhone) {
        DevicesServiceUtil.getInstance().onStart();
        waitUntil("the upload", () -> ShopServer.orders.size() == serverOrders && allLocalOrders() == leftOnPhone);
    }

    private static int allLocalOrders() {
        try {
            return new OrmliteOrderDao().getAllOrder().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
