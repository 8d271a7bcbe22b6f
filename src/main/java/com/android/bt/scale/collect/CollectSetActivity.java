/*
 * Shows and edits two settings kept through SPHelper: the checkbox_start_voice toggle, stored
 * under "isUsevidio", and a weight unit, stored under "checkboxUnit" as "kg" or "g".
 * BaseActivity's onCreate calls init, which reads the launch flag, binds the views and then paints
 * them from the stored values. onClick writes each change back at once, so nothing is saved when
 * the screen closes. Launching with isShowUnit false hides the unit row but leaves its stored
 * value alone.
 */
package com.android.bt.scale.collect;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.SPHelper;

/**
 * 收款设置
 */
public class CollectSetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * check_1 and check_2 act as a two-way choice drawn by swapping images: the chosen option gets
     * checkbox_2 and the other gets checkbox_3.
     */
    private ImageView check_1, check_2;
    private CheckBox checkbox_start_voice;
    private LinearLayout lay_unit;


    /**
     * Overwritten in init from the intent extra, which also defaults to true, so the unit row
     * shows unless a caller passes false.
     */
    private boolean isShowUnit = true;

    /**
     * The extra key "isShowUnit" must match the one read in init, or the flag is silently lost and
     * the default applies.
     */
    public static Intent getLaunchIntent(Context context, boolean isShowUnit) {
        Intent intent = new Intent(context, CollectSetActivity.class);
        intent.putExtra("isShowUnit", isShowUnit);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_set;
    }

    @Override
    protected void init() {
        // This must run before showView, which reads the flag to set the unit row's visibility.
        isShowUnit = getIntent().getBooleanExtra("isShowUnit", true);
        initView();
        showView();
    }

    private void initView() {
        LinearLayout btnBack = findViewById(R.id.btn_back);
        LinearLayout layCheck1 = findViewById(R.id.lay_check_1);
        LinearLayout layCheck2 = findViewById(R.id.lay_check_2);
        checkbox_start_voice = findViewById(R.id.checkbox_start_voice);
        check_1 = findViewById(R.id.check_1);
        check_2 = findViewById(R.id.check_2);
        lay_unit = findViewById(R.id.lay_unit);
        btnBack.setOnClickListener(this);
        checkbox_start_voice.setOnClickListener(this);
        layCheck1.setOnClickListener(this);
        layCheck2.setOnClickListener(this);
    }

    private void showView() {
        // When nothing is stored yet, the screen shows the toggle on and "kg" selected.
        boolean useVideo = (boolean) SPHelper.get(getContext(), "isUsevidio", true);
        String unit = (String) SPHelper.get(getContext(), "checkboxUnit", "kg");
        if (useVideo) {
            checkbox_start_voice.setChecked(true);
        } else {
            checkbox_start_voice.setChecked(false);
        }
        // Any stored value other than "kg" selects the second option; this screen only ever writes
        // "kg" or "g".
        if (unit.equals("kg")) {
            check_1.setBackgroundResource(R.mipmap.checkbox_2);
            check_2.setBackgroundResource(R.mipmap.checkbox_3);
        } else {
            check_1.setBackgroundResource(R.mipmap.checkbox_3);
            check_2.setBackgroundResource(R.mipmap.checkbox_2);
        }

        if (isShowUnit) {
            lay_unit.setVisibility(View.VISIBLE);
        } else {
            lay_unit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            case R.id.checkbox_start_voice: {
                // A CheckBox flips its state before the click listener runs, so isChecked already
                // holds the new value to store.
                if (checkbox_start_voice.isChecked()) {
                    SPHelper.put(getContext(), "isUsevidio", true);
                } else {
                    SPHelper.put(getContext(), "isUsevidio", false);
                }
                break;
            }
            case R.id.lay_check_1: {
                // The image swap matches showView's "kg" branch, so the screen agrees with the
                // stored unit without a reload.
                check_1.setBackgroundResource(R.mipmap.checkbox_2);
                check_2.setBackgroundResource(R.mipmap.checkbox_3);
                SPHelper.put(getContext(), "checkboxUnit", "kg");
                break;
            }
            case R.id.lay_check_2: {

                check_1.setBackgroundResource(R.mipmap.checkbox_3);
                check_2.setBackgroundResource(R.mipmap.checkbox_2);
                SPHelper.put(getContext(), "checkboxUnit", "g");
                break;
            }
        }
    }


}
