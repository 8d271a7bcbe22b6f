/*
 * Drives shop registration end to end through Robolectric screens against the in-process
 * ShopServer. The login screen opens the register screen, which checks the picture code, fetches
 * an SMS code and creates the shop. Then the profile screen takes its fields, a region from the
 * address wheels and an uploaded avatar before the main screen opens. Two static helpers carry the
 * codes a user would read: typeImageCode copies the code the VerifyCode view drew, and
 * requestSmsCode captures System.out while the code is requested and pulls six digits out of it.
 * The first test checks every saved field on ShopServer's records and in SPHelper; the second
 * walks through the screen's refusals in order, then the server's.
 */
package com.android.bt.scale.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupWindow;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.widget.VerifyCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.ShopServer;

public class RegisterTest extends AppTest {
    /**
     * The register screen accepts this number, while it refuses "12345678901" in the refusal test.
     */
    static final String NEW_PHONE = "13912345678";

    /** Types the picture code as the user reads it off the screen. */
    static void typeImageCode(Activity activity) {
        VerifyCode verifyCode = activity.findViewById(R.id.verifyCode);
        // The code exists only as a drawn picture, so it is read from VerifyCode's private field
        // "code" by reflection; any other text gets the picture-code error the first test checks.
        type(activity, R.id.et_image_code, (String) ReflectionHelpers.getField(verifyCode, "code"));
    }

    /** Asks for the SMS code and reads it off the server's console, where the stand-in prints it. */
    static String requestSmsCode(Activity activity, String phone) {
        // The real console is kept so that the finally block can put it back even when waitUntil
        // fails; otherwise later output would go into this buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so that each println reaches the buffer before the buffer is searched.
        System.setOut(new PrintStream(printed, true));
        try {
            click(activity, R.id.btn_verification_code);
            // Waiting for the sent-code toast means the request has been answered before the
            // captured output is read.
            waitUntil("the SMS code", () -> "验证码已经发送到手机，请注意查收".equals(lastToast()));
        } finally {
            System.setOut(console);
        }
        // The pattern ties the code to this phone, so a code printed for another number is not
        // taken; with "phone=13912345678 code=482913" in the output, group 1 is "482913".
        Matcher code = Pattern.compile("phone=" + phone + " code=(\\d{6})").matcher(printed.toString());
        // All captured output becomes the failure message, so a missing code shows what was
        // printed.
        assertTrue(printed.toString(), code.find());
        return code.group(1);
    }

    @Test
    public void newShopRegistersFillsItsProfileAndReachesTheMainScreen() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.tv_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.et_phone, NEW_PHONE);
        // A picture code that cannot match must be refused before the real one is typed.
        type(register, R.id.et_image_code, "????");
        click(register, R.id.btn_verification_code);
        assertEquals("图形验证码错误", lastToast());
        typeImageCode(register);
        String sms = requestSmsCode(register, NEW_PHONE);
        type(register, R.id.et_verification_code, sms);
        type(register, R.id.et_password, "new12345");
        click(register, R.id.cbox_deal);
        click(register, R.id.btn_sure);
        // The register screen finishes once the server has accepted the shop and the login that
        // follows has completed; next then picks up the UserInfoActivity it started.
        waitUntil("registered and logged in", register::isFinishing);
        UserInfoActivity info = next(register, UserInfoActivity.class);
        // The new shop's id comes back from SPHelper's "loginID" (default 0) and is the key into
        // ShopServer.shops.
        int sellerId = (int) SPHelper.get(info, "loginID", 0);
        ShopServer.Shop shop = ShopServer.shops.get(sellerId);
        assertEquals(NEW_PHONE, shop.phone);
        // The server holds the ScaleUtil.getMd5Password form, not the typed password.
        assertEquals(ScaleUtil.getMd5Password("new12345"), shop.password);

        type(info, R.id.et_username, "王五");
        type(info, R.id.et_shopname, "王五生鲜");
        type(info, R.id.et_phone, "075512345678");
        type(info, R.id.et_address, "科技园一路8号");
        // This choice is checked later as shop.gender 2.
        click(info, R.id.lay_checkbox_girl);

        // Region from the address wheels: the first entries once the table is read.
        String defaultRegion = text(info, R.id.tv_city);
        click(info, R.id.rel_addr);
        // The wheels sheet is the popup that rel_addr has just shown.
        PopupWindow wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The sheet looks for the table every 100 ms of the looper's clock.
        waitUntil("the address table", () -> {
            // Each poll moves the main looper's clock on by 100 ms so that the sheet's timed check
            // for its table runs; without it "area" stays null and the wait never ends.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ReflectionHelpers.getField(wheels, "area") != null;
        });
        // Confirms with the wheels' first entries.
        wheels.getContentView().findViewById(R.id.btn_sure).performClick();
        String region = text(info, R.id.tv_city);
        assertNotEquals(defaultRegion, region);
        assertFalse(wheels.isShowing());

        // Avatar: the image selector hands on to the system picker; the picked file is uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Permissions, an external dir and a mounted storage state are set up before the avatar
        // row is clicked, so the selector flow runs with them in place.
        ShadowEnvironment.addExternalDir("emulated0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(info, R.id.rl_touxiang);
        // The started-for-result intent is kept so that the selector's result can be delivered
        // against this same request.
        ShadowActivity.IntentForResult toSelector = shadowOf(info).getNextStartedActivityForResult();
        MultiImageSelectorActivity selector = Robolectric
                .buildActivity(MultiImageSelectorActivity.class, toSelector.intent).setup().get();
        ShadowActivity.IntentForResult toPicker = shadowOf(selector).getNextStartedActivityForResult();
        // The selector hands on to the system picker with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, toPicker.intent.getAction());
        // A real 40 by 30 PNG is written to the cache dir so the upload has image bytes to send.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is a file Uri for that PNG.
        shadowOf(selector).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil("the picked image", selector::isFinishing);
        // Robolectric does not pass one activity's result to another by itself, so the selector's
        // result code and intent are fed to the profile screen by hand.
        shadowOf(info).receiveResult(toSelector.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());
        // The profile screen sets imgUrl once the upload has been answered; saving before that
        // would send no avatar.
        waitUntil("the avatar upload", () -> ReflectionHelpers.getField(info, "imgUrl") != null);

        click(info, R.id.btn_sure);
        waitUntil("the profile saved", info::isFinishing);
        MainActivity main = next(info, MainActivity.class);
        // The main screen fetches the profile and keeps it as "userInfo"; it is read below.
        waitUntil("the shop's profile", () -> SPHelper.getObject(main, "userInfo") != null);

        assertEquals("王五", shop.name);
        assertEquals(2, shop.gender);
        assertEquals("王五生鲜", shop.shopName);
        assertEquals("075512345678", shop.shopTelephoneNo);
        // The saved address is the region text, a space, then the typed street.
        assertEquals(region + " 科技园一路8号", shop.shopAddress);
        assertEquals(ReflectionHelpers.getField(info, "imgUrl"), shop.avatar);
        UserInfo userInfo = (UserInfo) SPHelper.getObject(main, "userInfo");
        assertEquals("王五生鲜", userInfo.getShopName());
        assertEquals(shop.avatar, userInfo.getAvatar());

        // The avatar is served back under IMAGE_PATH.
        byte[] stored = ShopServer.files.get("images/" + sellerId + "/" + shop.avatar);
        assertTrue(stored.length > 0);
        // A plain OkHttp fetch of the image URL; try-with-resources closes the response.
        try (Response image = new OkHttpClient().newCall(new Request.Builder()
                .url(ScaleOkHttpConstants.IMAGE_PATH + sellerId + "/" + shop.avatar).build()).execute()) {
            // The image comes back as image/jpeg with exactly the stored bytes.
            assertEquals("image/jpeg", image.header("Content-Type"));
            assertArrayEquals(stored, image.body().bytes());
        }
    }

    @Test
    public void registrationRefusesBadInputAndTheServersRefusalsShow() {
        // An existing shop makes OWNER_PHONE a taken number for the last step.
        addShop(OWNER_PHONE, OWNER_PASSWORD);
        LoginActivity login = openLogin();
        click(login, R.id.tv_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        // The agreement box is ticked first, so each later refusal comes from the field it
        // targets.
        click(register, R.id.cbox_deal);

        type(register, R.id.et_phone, "12345678901");
        typeImageCode(register);
        click(register, R.id.btn_verification_code);
        // This eleven-digit number fails the screen's phone check before any code is asked for.
        assertEquals("请输入正确的手机号码", lastToast());

        type(register, R.id.et_phone, NEW_PHONE);
        type(register, R.id.et_verification_code, "123456");
        type(register, R.id.et_password, "12345678");
        click(register, R.id.btn_sure);
        // A password of digits only is refused; the message asks for 6 to 18 characters of at
        // least two kinds.
        assertEquals("密码由6-18位字母、数字、特殊字符(?@!~$^*_)其中任意两种组成", lastToast());
        type(register, R.id.et_password, "new12345");
        type(register, R.id.et_verification_code, "12345");
        click(register, R.id.btn_sure);
        // Five digits fail the screen's six-digit check.
        assertEquals("请输入正确的6位验证码！", lastToast());

        // A code that the server never sent.
        type(register, R.id.et_verification_code, "000000");
        click(register, R.id.btn_sure);
        // Six digits pass the screen's check, so the server is asked and answers with its
        // wrong-code message.
        waitUntil("the server's answer", () -> "验证码错误".equals(lastToast()));

        // A phone that has a shop already gets its code, but cannot register again.
        type(register, R.id.et_phone, OWNER_PHONE);
        typeImageCode(register);
        // The server sends a code to a registered phone too; the refusal comes only at
        // registration.
        String sms = requestSmsCode(register, OWNER_PHONE);
        type(register, R.id.et_verification_code, sms);
        click(register, R.id.btn_sure);
        waitUntil("the server's answer", () -> "该手机号已注册".equals(lastToast()));
        assertFalse(register.isFinishing());
        // Nothing was added and the owner's stored password is unchanged.
        assertEquals(1, ShopServer.shops.size());
        for (Map.Entry<Integer, ShopServer.Shop> entry : ShopServer.shops.entrySet()) {
            assertEquals(ScaleUtil.getMd5Password(OWNER_PASSWORD), entry.getValue().password);
        }
    }
}
