/*
 * Shows the progress of a scale's firmware update and closes itself when it ends. init resets the
 * bar and text and registers one receiver for the three update broadcasts, and doDestroy
 * unregisters it. Percent broadcasts move the bar, while the success and failure broadcasts show a
 * toast and finish the page with a fade.
 */
package com.android.bt.scale.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

/**
 * 电子秤蓝牙模块OTA升级进度页
 * Opened by DevicesServiceUtil.startOtaActiviyt() with FLAG_ACTIVITY_NEW_TASK; the progress comes
 * from the ACTION_SERVICE_OTA_PERCENT/SUCCEED/FAIL broadcasts of DevicesServiceUtil.
 */
public class OtaUpdateActivity extends BaseActivity {

    private TextView tv_percent;
    private TextView text_status;
    private ProgressBar progressBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ota_update;
    }

    @Override
    protected void init() {
        tv_percent = findViewById(R.id.tv_percent);
        text_status = findViewById(R.id.text_status);
        progressBar = findViewById(R.id.progressBar);
        // The bar runs from 0 to 100 so a percent value can be set on it as it is.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        tv_percent.setText("0%");
        text_status.setText("电子秤正在升级，请勿关闭电子秤和蓝牙");

        // Registered for the whole life of the page, so the result is not lost while it is
        // paused.
        registerReceiver(mReceiver, makeBroadcastFilter());
    }

    @Override
    protected void doDestroy() {
        // Pairs with the registration in init; the receiver stays registered until the page is
        // destroyed.
        unregisterReceiver(mReceiver);
    }

    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DevicesServiceUtil.ACTION_SERVICE_OTA_PERCENT);
        intentFilter.addAction(DevicesServiceUtil.ACTION_SERVICE_OTA_SUCCEED);
        intentFilter.addAction(DevicesServiceUtil.ACTION_SERVICE_OTA_FAIL);
        return intentFilter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (DevicesServiceUtil.ACTION_SERVICE_OTA_PERCENT.equals(action)) {
                // "prcent" is a whole number as a string, e.g. "46".
                String prcent = intent.getStringExtra("prcent");
                // A broadcast without the extra is ignored. The text is set before parsing, so a
                // value that is not a whole number still shows as text while the bar keeps its
                // last value; "46" sets the bar to 46 and the text to "46%".
                if (prcent != null) {
                    tv_percent.setText(prcent + "%");
                    try {
                        progressBar.setProgress(Integer.parseInt(prcent));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (DevicesServiceUtil.ACTION_SERVICE_OTA_SUCCEED.equals(action)) {
                // Forces a full bar, since the last percent broadcast may have been below 100.
                progressBar.setProgress(100);
                tv_percent.setText("100%");
                ToastUtils.showTextToast("电子秤升级成功");
                finish();
                // Called right after finish() so the page closes with a fade instead of the
                // default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (DevicesServiceUtil.ACTION_SERVICE_OTA_FAIL.equals(action)) {
                // On failure the bar is left where it stopped.
                ToastUtils.showTextToast("电子秤升级失败");
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };
}
