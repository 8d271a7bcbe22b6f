/*
 * Shows one answer from a fixed set of FAQ layouts, chosen by the position extra that
 * getLaunchIntent puts on the intent. init reads the extra before calling initView. initView then
 * hides every layout except the one at that index in a list of nine.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题界面
 *
 */

public class QuestionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Index into the nine-entry list built in initView, not the number in a question view id; it
     * is -1 when the extra is missing.
     */
    private int position;

    /**
     * Callers pass the list index used in initView, so for example 1 selects question_4 and not
     * question_1.
     */
    public static Intent getLaunchIntent(Context context, int position) {
        Intent intent = new Intent(context, QuestionActivity.class);
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question;
    }

    @Override
    protected void init() {
        // Must be set before initView, because the visibility loop compares against it; with no
        // extra, -1 matches no index and all listed questions stay hidden.
        position = getIntent().getIntExtra("position", -1);
        initView();
    }

    private void initView() {

        final LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        List<LinearLayout> mLayoutLists = new ArrayList<>();
        LinearLayout question_0 = (LinearLayout) findViewById(R.id.question_0);
        LinearLayout question_1 = (LinearLayout) findViewById(R.id.question_1);
        LinearLayout question_2 = (LinearLayout) findViewById(R.id.question_2);
        LinearLayout question_3 = (LinearLayout) findViewById(R.id.question_3);
        LinearLayout question_4 = (LinearLayout) findViewById(R.id.question_4);
        LinearLayout question_5 = (LinearLayout) findViewById(R.id.question_5);
        LinearLayout question_6 = (LinearLayout) findViewById(R.id.question_6);
        LinearLayout question_7 = (LinearLayout) findViewById(R.id.question_7);
        LinearLayout question_8 = (LinearLayout) findViewById(R.id.question_8);
        LinearLayout question_9 = (LinearLayout) findViewById(R.id.question_9);
        LinearLayout question_10 = (LinearLayout) findViewById(R.id.question_10);
        LinearLayout question_11 = (LinearLayout) findViewById(R.id.question_11);

        // 问题1~3不显示，也不参与按位置选择
        question_1.setVisibility(View.GONE);
        question_2.setVisibility(View.GONE);
        question_3.setVisibility(View.GONE);
        // The order of these adds fixes the position mapping: index 0 is question_0, index 1 is
        // question_4 and so on up to index 8 for question_11, so position 2 shows question_5.
        mLayoutLists.add(question_0);
        mLayoutLists.add(question_4);
        mLayoutLists.add(question_5);
        mLayoutLists.add(question_6);
        mLayoutLists.add(question_7);
        mLayoutLists.add(question_8);
        mLayoutLists.add(question_9);
        mLayoutLists.add(question_10);
        mLayoutLists.add(question_11);

        // Exactly one layout becomes visible when position is between 0 and 8; any other value
        // hides all nine.
        for (int x = 0; x < mLayoutLists.size(); x++) {
            if (x == position) {
                mLayoutLists.get(x).setVisibility(View.VISIBLE);
            } else {
                mLayoutLists.get(x).setVisibility(View.GONE);
            }
        }

    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Only btn_back is handled here, and every other view id falls through to default and is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_back:
                QuestionActivity.this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }
    @Override
    protected void doDestroy() {

    }
}
