/*
 * Shows the fixed privacy policy layout; its only action is the back button, which finishes with a
 * fade.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;

/**
 * 隐私权政策
 */
public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Takes no extras; all the content comes from the layout itself.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PrivacyPolicyActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    protected void init() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
