/*
 * Shows one message passed as the "message" extra and closes with a fade when the confirm button
 * is tapped.
 */
package com.android.bt.scale.my;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;

/**
 * 消息详情弹框，显示MyShopMessageActivity传入的"message"
 */
public class MessageDailgActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_dialog;
    }

    @Override
    protected void init() {
        TextView tv_msg = findViewById(R.id.tv_msg);
        Button btn_sure = findViewById(R.id.btn_sure);
        // A missing extra reads as null, which leaves the text view empty.
        tv_msg.setText(getIntent().getStringExtra("message"));
        btn_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sure) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
