package com.android.bt.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.account.LoginActivity;
import com.android.bt.scale.collect.CollectFragment;
import com.android.bt.scale.common.utils.ActivityManager;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SpeechUtils;
import com.android.bt.scale.common.utils.SyncGoodData;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubdevices.ShadowNettyProtocolNative;
import stubdevices.ShadowProtocolNative;
import stubdevices.ShadowWirelessProtocolNative;
import stubserver.ShopServer;

/**
 * Base of the tests that run the app's jobs: the stand-in server runs in-process, each test
 * starts from an empty server and an app that nobody has logged in to, and the app's singletons
 * and threads are stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String OWNER_PHONE = "13800138000";
    protected static final String OWNER_PASSWORD = "abc12345";

    @BeforeClass
    public static void startServer() throws Exception {
        ShopServer.start();
    }

    @Before
    public void resetServer() {
        ShopServer.reset();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.android.bt.rc.com.squareup.picasso");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The app keeps its folders in static fields for the life of its process, while Robolectric
        // gives each test new storage: every test of a JVM gets the storage that the first one had.
        ShadowEnvironment.setExternalStorageDirectory(new File(SdcardUtils.SOC_EXCEL_DIR).getParentFile().toPath());
    }

    @After
    public void stopApp() throws Exception {
        ActivityManager.getAppManager().finishAllActivity();
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().onClose();
        }
        if (SyncGoodData.getInstance() != null) {
            SyncGoodData.getInstance().stopSyncGoods();
            setStatic(SyncGoodData.class, "instance", null);
        }
        if (SpeechUtils.getInstance() != null) {
            SpeechUtils.getInstance().shutdown();
        }
        if (OrmliteDatabaseHandler.getInstance() != null) {
            OrmliteDatabaseHandler.getInstance().close();
            OrmliteDatabaseHandler.getInstance().ormliteUnRegister();
        }
        setStatic(ToastUtils.class, "toast", null);
        ShadowProtocolNative.clear();
        ShadowNettyProtocolNative.clear();
        ShadowWirelessProtocolNative.clear();
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting background threads and server replies in, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until no thread runs a worker that the screen's given method starts (a screen's own
     * load), then shows what those workers posted.
     */
    protected static void waitForLoads(Class<?> screen, String method) {
        waitUntil(screen.getSimpleName() + "." + method + "'s load", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> Arrays.stream(thread.getStackTrace()).anyMatch(frame -> startedBy(frame, screen, method))));
        ShadowLooper.idleMainLooper();
    }

    private static boolean startedBy(StackTraceElement frame, Class<?> screen, String method) {
        if (!frame.getClassName().startsWith(screen.getName() + "$")) {
            return false;
        }
        try {
            Method enclosing = Class.forName(frame.getClassName(), false, screen.getClassLoader()).getEnclosingMethod();
            return enclosing != null && enclosing.getName().equals(method);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity that the given one started last, created and resumed as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("nothing was started, " + cls.getSimpleName() + " expected");
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The shop of the owner, as if registered before: its id. */
    protected static int addShop(String phone, String password) {
        ShopServer.Shop shop = new ShopServer.Shop();
        shop.sellerId = 10000 + ShopServer.shops.size() + 1;
        shop.phone = phone;
        shop.password = ScaleUtil.getMd5Password(password);
        shop.name = "张三";
        shop.shopName = "张三水果店";
        shop.shopAddress = "广东省深圳市南山区";
        shop.shopTelephoneNo = phone;
        ShopServer.shops.put(shop.sellerId, shop);
        return shop.sellerId;
    }

    /** The login screen as the app starts it, with the first-run privacy dialog agreed to. */
    protected static LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            privacy.findViewById(R.id.btn_sure).performClick();
        }
        ((CompoundButton) login.findViewById(R.id.cbox_deal)).setChecked(true);
        return login;
    }

    /**
     * Logs in through the login screen and waits until the main screen has the shop's profile and
     * the cashier tab has ended its first load, so that a later load of the tab is the only one.
     */
    protected static MainActivity login(String phone, String password) {
        LoginActivity login = openLogin();
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        waitUntil("login", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        waitUntil("the shop's profile", () -> SPHelper.getObject(main, "userInfo") != null
                && OrmliteDatabaseHandler.getInstance() != null);
        waitForLoads(CollectFragment.class, "getData");
        return main;
    }

    protected static MainActivity loginAsOwner() {
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        return login(OWNER_PHONE, OWNER_PASSWORD);
    }

    protected static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
