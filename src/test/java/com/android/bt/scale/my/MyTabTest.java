/*
 * Exercises the screens reached from the main screen's My tab; each test either logs in as owner
 * or builds the activity directly. Settings saves two switches to preferences and measures and
 * clears the image cache. About compares the installed version with ShopServer's, asks for
 * permissions before updating, then downloads the package and opens the installer. Feedback
 * enforces a minimum length, and help opens the manuals in a bundled viewer along with a video.
 * The FAQ and shop-message screens read preferences to decide what to show.
 */
package com.android.bt.scale.my;

import static com.android.bt.scale.my.MyWorkerTest.openMyTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.bt.rc.R;
import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.ShopServer;

public class MyTabTest extends AppTest {

    @Test
    public void settingsKeepTheSwitchesClearTheCacheAndOpenProfileAndPassword() throws Exception {
        MainActivity main = loginAsOwner();
        // A 2048-byte file in the image cache folder. The size is shown in KB with one decimal, so
        // 2048 / 1024 gives 2.0KB.
        File cached = new File(main.getCacheDir(), "picasso-cache/a.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        openMyTab(main);
        click(main, R.id.rel_set);
        SetActivity set = next(main, SetActivity.class);
        assertEquals("2.0KB", text(set, R.id.text_size));
        CheckBox customersFirst = set.findViewById(R.id.sw_show);
        CheckBox voice = set.findViewById(R.id.sw_open);
        // Fresh defaults are customers-first off and voice on. Each click flips its box and saves
        // the new value under the key checked next.
        assertFalse(customersFirst.isChecked());
        assertTrue(voice.isChecked());
        customersFirst.performClick();
        voice.performClick();
        assertEquals(true, SPHelper.get(set, "customFrist", false));
        assertEquals(false, SPHelper.get(set, "isUsevidio", true));

        click(set, R.id.rel_clean_cach);
        // The size is polled until it reads 0.0KB, and then the file itself must be gone.
        waitUntil("the cleared cache", () -> "0.0KB".equals(text(set, R.id.text_size)));
        assertFalse(cached.exists());

        click(set, R.id.rel_userinfo);
        // The profile row is checked only by the class it starts, while the password row's screen
        // is actually created.
        assertEquals(UserDataActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        click(set, R.id.rel_password);
        next(set, PasswordChangeActivity.class);
        set.finish();

        // the switches are kept the next time
        click(main, R.id.rel_set);
        SetActivity again = next(main, SetActivity.class);
        // A new settings screen reads both switch states back from preferences.
        assertTrue(((CheckBox) again.findViewById(R.id.sw_show)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.sw_open)).isChecked());
    }

    @Test
    public void aboutShowsTheNewerVersionDownloadsItAndHandsItToTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        byte[] apk = "a newer app".getBytes("UTF-8");
        // The server offers 9.9 with these bytes as its download, while the installed package is
        // set to 1.0, so the tab shows the new-version badge.
        ShopServer.appVersion.versionName = "9.9";
        ShopServer.files.put("apk/com_wireless_scale.apk", apk);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        MainActivity main = loginAsOwner();
        openMyTab(main);
        waitUntil("the new version badge", () -> isShown(main, R.id.img_new_version));
        click(main, R.id.rel_about);
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("1.0", text(about, R.id.versionCode));
        assertEquals("最新版本 v9.9", text(about, R.id.text_version));
        click(about, R.id.rel_privacy);
        next(about, PrivacyPolicyActivity.class);

        // without the permissions the screen asks for them first
        click(about, R.id.rel_update);
        // With neither file management nor install permission granted, the update press only opens
        // a dialog asking for them.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("申请安装应用、文件管理权限", ((android.widget.TextView) ask.findViewById(R.id.text_1)).getText().toString());
        ask.findViewById(R.id.btn_cancal).performClick();

        // granted in the system settings: it downloads and opens the installer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // Once both are granted, the same press downloads to rochi/ on external storage and starts
        // ACTION_VIEW with the package MIME type and a content URI for the file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        click(about, R.id.rel_update);
        waitUntil("the installer", () -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://android.bt.rc/rochi/com_wireless_scale.apk", install.getData().toString());
        // The saved file must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "rochi/com_wireless_scale.apk").toPath()));
    }

    @Test
    public void aboutSaysLatestWhenTheServerHasNoNewerVersion() {
        // Only the installed version is set here. The server's version is not newer, so there is
        // no badge and the update press shows no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        MainActivity main = loginAsOwner();
        openMyTab(main);
        click(main, R.id.rel_about);
        AboutActivity about = next(main, AboutActivity.class);
        assertFalse(isShown(main, R.id.img_new_version));
        assertEquals("当前为最新版本", text(about, R.id.text_version));
        click(about, R.id.rel_update);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes both when no dialog was ever shown and when one exists but is closed.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void feedbackUnderTenCharactersIsRefusedAndLongerIsStoredOnTheServer() {
        MainActivity main = loginAsOwner();
        openMyTab(main);
        click(main, R.id.rel_opinion);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        type(feedback, R.id.et_message, "太慢了太慢了太慢了");
        // The counter shows characters typed out of 150. Nine is below the ten-character minimum,
        // so save stays disabled.
        assertEquals("9/150", text(feedback, R.id.tv_number));
        assertFalse(feedback.findViewById(R.id.tv_save).isEnabled());
        // Fifteen characters, punctuation included, enable save; ShopServer must store the text
        // unchanged.
        type(feedback, R.id.et_message, "打印小票的时候太慢了，希望改进");
        assertTrue(feedback.findViewById(R.id.tv_save).isEnabled());
        click(feedback, R.id.tv_save);
        waitUntil("the feedback sent", feedback::isFinishing);
        assertEquals("谢谢您的反馈，我们会尽快处理。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShopServer.feedbacks.size());
        assertEquals("打印小票的时候太慢了，希望改进", ShopServer.feedbacks.get(0).content);
    }

    @Test
    public void helpOpensEachManualInTheViewerAndTheVideos() throws Exception {
        MainActivity main = loginAsOwner();
        openMyTab(main);
        click(main, R.id.rel_question);
        InformationActivity help = next(main, InformationActivity.class);
        // Rows and manual names pair by index. Each row must load the viewer page with file= set
        // to the matching PDF under IMAGE_PATH.
        int[] rows = {R.id.rel_A01P, R.id.rel_T01P, R.id.rel_wuxian};
        String[] manuals = {"RC-A01P", "RC-T01P", "wuxian"};
        for (int i = 0; i < rows.length; i++) {
            click(help, rows[i]);
            PdfWebActivity viewer = next(help, PdfWebActivity.class);
            String pdf = ScaleOkHttpConstants.IMAGE_PATH + "rochi_pdf/" + manuals[i] + ".pdf";
            WebView web = viewer.findViewById(R.id.web_view);
            assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=" + pdf, shadowOf(web).getLastLoadedUrl());
            // The PDF address is fetched to prove it serves a PDF, recognised by its %PDF- header.
            try (InputStream in = new URL(pdf).openStream()) {
                assertTrue(new String(in.readAllBytes(), "US-ASCII").startsWith("%PDF-"));
            }
        }
        try (InputStream page = help.getAssets().open("pdfjs/web/viewer.html")) {
            // The viewer page loads its script by a relative path, so both script files must be in
            // the assets; open throws if either is missing.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("../build/pdf.min.js"));
        }
        help.getAssets().open("pdfjs/build/pdf.min.js").close();
        help.getAssets().open("pdfjs/build/pdf.worker.min.js").close();

        click(help, R.id.lay1);
        PdfWebActivity video = next(help, PdfWebActivity.class);
        // The video row reuses the same web screen, loading an .mp4 address instead of a PDF.
        String url = shadowOf((WebView) video.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.endsWith(".mp4"));
        click(video, R.id.btn_back);
        assertTrue(video.isFinishing());
    }

    @Test
    public void faqAndShopMessagesShowTheirTexts() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ListView questions = faq.findViewById(R.id.lv_question);
        // One list row for each entry in questions_new.
        assertEquals(ScaleConstants.questions_new.length, questions.getAdapter().getCount());
        // The item at position 1 opens an answer screen that shows question_4's section and hides
        // question_0's.
        questions.performItemClick(null, 1, 1);
        QuestionActivity answer = next(faq, QuestionActivity.class);
        assertTrue(isShown(answer, R.id.question_4));
        assertFalse(isShown(answer, R.id.question_0));

        // a maintenance notice until a time to come
        String when = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L));
        // A maintenance time one day ahead (86400000 ms), in the yyyy/MM/dd HH:mm form the message
        // repeats, stored together with the server-message flag.
        SPHelper.put(RuntimeEnvironment.getApplication(), "serverUpdateTime", when);
        SPHelper.put(RuntimeEnvironment.getApplication(), "isHaveServerMessage", true);
        MyShopMessageActivity messages = Robolectric.buildActivity(MyShopMessageActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = messages.findViewById(R.id.recycler_view);
        MyWorkerTest.row(list, 0).performClick();
        // Opening the message sets the flag to false and starts a dialog screen whose text
        // includes the maintenance time.
        assertEquals(false, SPHelper.get(messages, "isHaveServerMessage", true));
        MessageDailgActivity dialog = next(messages, MessageDailgActivity.class);
        assertTrue(text(dialog, R.id.tv_msg).contains("服务器将会在" + when + "进行升级维护"));
        click(dialog, R.id.btn_sure);
        assertTrue(dialog.isFinishing());

        // once the time has passed there is no message
        SPHelper.put(RuntimeEnvironment.getApplication(), "serverUpdateTime", "2000/01/01 00:00");
        // With the time set in the past, a new screen shows its no-message image.
        MyShopMessageActivity none = Robolectric.buildActivity(MyShopMessageActivity.class).setup().get();
        assertTrue(isShown(none, R.id.img_no_message));
    }
}
