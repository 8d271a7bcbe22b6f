package com.android.bt.scale.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.servies.DevicesServiceUtil;

/**
 * 同步电子秤销售记录提示页
 * Opened by DevicesServiceUtil.startSyncOrderActivity() when the scale starts sending its stored
 * sales; OrderSaveUtil sends ACTION_SYNC_ORDER_END once they are saved, which closes the page.
 */
public class SyncOrderActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sync_order;
    }

    @Override
    protected void init() {
        // While this page is open, a further start of the sync is not shown again.
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().setShowSyncDailog(false);
        }
        // Registered for the whole life of the page, so the end broadcast is not lost while it is
        // paused.
        registerReceiver(mReceiver, makeBroadcastFilter());
    }

    @Override
    protected void doDestroy() {
        unregisterReceiver(mReceiver);
        if (DevicesServiceUtil.getInstance() != null) {
            DevicesServiceUtil.getInstance().setShowSyncDailog(true);
        }
    }

    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DevicesServiceUtil.ACTION_SYNC_ORDER_END);
        return intentFilter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DevicesServiceUtil.ACTION_SYNC_ORDER_END.equals(intent.getAction())) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };
}
