/*
 * Shows the installed app version and, when a caller passed both a download URL and a newer
 * version name, offers an update that downloads an APK and hands it to the system installer.
 * Tapping the update row first checks the install-packages and manage-storage permissions. If both
 * are already granted, the download starts straight away; otherwise a custom dialog explains the
 * need and then requests them. The download runs through OkHttpUtils tagged with the URL, writes
 * into SdcardUtils.SOC_EXCEL_DIR, drives a progress dialog, and on success launches an ACTION_VIEW
 * install intent. The isCancel flag is shared by the cancel button, doDestroy and the download
 * callbacks, so a cancelled or abandoned download does not touch the dialog or start the
 * installer.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.widget.roundprogressbar.RxTextRoundProgressBar;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.List;

import okhttp3.Call;

/**
 * 介绍页面
 */

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The file name is fixed, so each download overwrites the same file and onResponse can rebuild
     * its path instead of using the File the callback receives.
     */
    public static final String APK_FILE_NAME = "com_wireless_scale.apk";
    private String versionName, newFileUrl;
    /**
     * Holds the last whole percent pushed to the progress bar; starting at -1 makes the first
     * reported 0 still count as a change.
     */
    private int             mProceess           = -1;
    private RxTextRoundProgressBar progressBar;
    /**
     * Set true by the download dialog's cancel button and by doDestroy, and reset to false before
     * each download; the download callbacks return early while it is true.
     */
    private boolean         isCancel;
    private AlertDialog downloadDialog, requestPermissionDialog;

    private Uri apkUri;

    /**
     * isGetPermission checks both permissions together and they are requested together; the
     * download starts only when every one is granted.
     */
    private final String[] GET_PERMISSION = new String[]{"android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.MANAGE_EXTERNAL_STORAGE"};

    private TextView text_1, text_2, text_version;
    private TextView versionCode;

    /**
     * Extras are added only when non-null; if either is absent, onResume reports the app as up to
     * date and the update row ignores taps.
     */
    public static Intent getLaunchIntent(Context context, String newFileUrl, String versionName) {
        Intent intent = new Intent(context, AboutActivity.class);
        if (newFileUrl != null){
            intent.putExtra("newFileUrl", newFileUrl);
        }
        if(versionName != null){
            intent.putExtra("versionName", versionName);
        }
        return intent;
    }


    @Override
    protected void init() {
        versionName = getIntent().getStringExtra("versionName");
        newFileUrl = getIntent().getStringExtra("newFileUrl");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        versionCode.setText(ScaleUtil.getVersion(getContext()));
        // Both values are needed, so if either one is missing no update is offered.
        if(versionName == null || newFileUrl == null){
            text_version.setText("当前为最新版本");
        }else {
            text_version.setText("最新版本 v" + versionName);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        text_version = findViewById(R.id.text_version);
        LinearLayout btnBack = findViewById(R.id.btn_back);
        RelativeLayout relPrivacy = findViewById(R.id.rel_privacy);
        RelativeLayout relUpdate = findViewById(R.id.rel_update);
        versionCode = findViewById(R.id.versionCode);
        //监听属性
        btnBack.setOnClickListener(this);
        relPrivacy.setOnClickListener(this);
        relUpdate.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    /**
     * isCancel is raised before the request is cancelled, so the error reported by the cancelled
     * call is ignored rather than dismissing a dialog or toasting on a closing screen; newFileUrl
     * is used because it is the tag set in startDownload.
     */
    @Override
    protected void doDestroy() {
        isCancel = true;
        if (newFileUrl != null) {
            OkHttpUtils.getInstance().cancelTag(newFileUrl);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_privacy:
                startActivity(PrivacyPolicyActivity.getLaunchIntent(getContext()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_update:
                // Without both extras there is nothing to download, so the tap does nothing.
                if(versionName != null && newFileUrl != null){
                    showRequestPermissionDialog("申请安装应用、文件管理权限", "用于下载、安装APP最新版本");
                }
                break;
        }
    }


    private boolean isGetPermission() {
        return XXPermissions.isGranted(getContext(), GET_PERMISSION);
    }

    /**
     * The two strings fill text_1 and text_2 on every call, because the dialog is built only once
     * and then reused. When the permissions are already held, no dialog appears: the download
     * directory is initialised, the cancel flag is cleared and the download begins.
     */
    private void showRequestPermissionDialog(String content1, String content2) {
        if (isGetPermission()) {
            SdcardUtils.init();
            isCancel = false;
            showDownloadDialog();
            startDownload(newFileUrl);
        } else {
            if (requestPermissionDialog == null) {
                // The dialog is created lazily on first need and later calls only show it again,
                // so the button listeners below are attached once.
                requestPermissionDialog = new AlertDialog.Builder(this).create();
                requestPermissionDialog.setCanceledOnTouchOutside(false);    //点击dialog之外取消不掉dialog的
                requestPermissionDialog.setCancelable(false);                //返回键取消不掉
                requestPermissionDialog.show();
                // The window content is set after show(), so the custom layout replaces the
                // dialog's own.
                Window window = requestPermissionDialog.getWindow();
                window.setContentView(R.layout.dialog_request_camare_permission);
                window.setBackgroundDrawableResource(R.color.transparent); //要是对话框中有圆角，则要添加这句
                window.setWindowAnimations(R.style.dialogstyle); //动画

                Button btnCancal = window.findViewById(R.id.btn_cancal);
                Button btnNext = window.findViewById(R.id.btn_next);
                text_1 = window.findViewById(R.id.text_1);
                text_2 = window.findViewById(R.id.text_2);
                btnCancal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissionDialog.dismiss();
                    }
                });
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before the system permission request; the cancel
                        // button only closes it and requests nothing.
                        requestPermissionDialog.dismiss();
                        requestRequestInstallPackagesPermission();
                    }
                });
            } else {
                requestPermissionDialog.show();
            }
            text_1.setText(content1);
            text_2.setText(content2);
        }
    }

    /**
     * Asks XXPermissions for both permissions. The download starts only when all of them are
     * granted, so a partial grant or a denial leaves the screen unchanged and shows no message.
     */
    private void requestRequestInstallPackagesPermission() {
        //申请安装应用、文件管理权限
        XXPermissions.with(this).permission("android.permission.REQUEST_INSTALL_PACKAGES")
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    SdcardUtils.init();
                    isCancel = false;
                    showDownloadDialog();
                    startDownload(newFileUrl);
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {

            }
        });
    }

    /**
     * Any earlier APK at the target path is deleted first, then a GET tagged with newFileUrl saves
     * the body under the fixed name. cancelTag in doDestroy and the dialog's cancel button match
     * on that tag, and every caller passes newFileUrl as url, so tag and address agree.
     */
    private void startDownload(final String url) {
        File file = new File(SdcardUtils.SOC_EXCEL_DIR + "/" + APK_FILE_NAME);
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        OkHttpUtils.get().tag(newFileUrl).url(url).build().execute(new FileCallBack(SdcardUtils.SOC_EXCEL_DIR, APK_FILE_NAME) {
            int fProgress = 0;

            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                // Progress arrives as a fraction from 0 to 1; for example 0.374 becomes 37. The
                // bar is updated only when the whole percent changes, so many small chunks within
                // one percent cost a single UI call.
                fProgress = (int) (progress * 100);
                if (fProgress != mProceess){
                    mProceess = fProgress;
                    progressBar.setProgress(fProgress);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // An error after a cancel is expected and stays silent; only a real failure closes
                // the dialog and shows a toast.
                if (!isCancel) {
                    downloadDialog.dismiss();
                    ToastUtils.showTextToast("下载失败");
                }
            }

            @Override
            public void onResponse(File response, int id) {
                if (isCancel) {
                    return;
                }
                downloadDialog.dismiss();
                File file = new File(SdcardUtils.SOC_EXCEL_DIR + "/" + APK_FILE_NAME);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= 24) {//是7.0以上就是24
                    apkUri = FileProvider.getUriForFile(AboutActivity.this, "android.bt.rc", file);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    apkUri = Uri.fromFile(file);
                }
                // This MIME type is what routes the intent to the system package installer.
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                startActivity(install);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * Builds the non-cancellable progress dialog on first use and reuses it afterwards. Either way
     * the bar is reset to 0 of 100, so a second download starts empty. The back button inside it
     * marks the download cancelled before cancelling the tagged request, so the resulting error
     * stays silent.
     */
    private void showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new AlertDialog.Builder(this).create();
            downloadDialog.setCanceledOnTouchOutside(false);    //点击dialog之外取消不掉dialog的
            downloadDialog.setCancelable(false);                //返回键取消不掉
            downloadDialog.show();
            Window window = downloadDialog.getWindow();
            window.setContentView(R.layout.dialog_download);
            window.setBackgroundDrawableResource(R.color.transparent); //要是对话框中有圆角，则要添加这句
            window.setWindowAnimations(R.style.dialogstyle); //动画
            Button btnBack = window.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCancel = true;
                    downloadDialog.dismiss();
                    OkHttpUtils.getInstance().cancelTag(newFileUrl);
                }
            });
            progressBar = window.findViewById(R.id.progressBar);
            progressBar.setMax(100f);
            progressBar.setProgress(0f);
        } else {
            //更新
            progressBar.setMax(100f);
            progressBar.setProgress(0f);
            downloadDialog.show();
        }
    }

}
