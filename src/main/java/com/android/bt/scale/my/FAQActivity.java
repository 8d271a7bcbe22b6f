/*
 * Lists the FAQ questions held in ScaleConstants.questions_new, numbered from 1, with a hot marker
 * on a fixed set of rows. Tapping a row opens QuestionActivity with that row's position as the
 * question index, and the back button closes the list with a fade.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.constants.ScaleConstants;

public class FAQActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_faq;
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, FAQActivity.class);
    }

    @Override
    protected void init() {
        initView();
    }

    private void initView() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        ListView lv_question = findViewById(R.id.lv_question);
        btn_back.setOnClickListener(this);
        lv_question.setAdapter(new QuestionAdapter());
        lv_question.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter position doubles as the index into questions_new, so
                // QuestionActivity gets the same 0-based index.
                startActivity(QuestionActivity.getLaunchIntent(FAQActivity.this, position));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    protected void doDestroy() {

    }

    /**
     * The row count is the array length. getItem returns null, so clicks rely on position alone,
     * and the item id is the position itself.
     */
    private class QuestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ScaleConstants.questions_new.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View arg1, ViewGroup arg2) {
            View view = getLayoutInflater()
                    .inflate(R.layout.item_question, null);
            TextView tv_name = view.findViewById(R.id.tv_name);
            TextView tv_pos = view.findViewById(R.id.tv_pos);
            ImageView image_hot = view.findViewById(R.id.image_hot);
            // Numbering is 1-based: position 0 shows "1.".
            tv_pos.setText((position + 1) + ".");
            tv_name.setText(ScaleConstants.questions_new[position]);
            // 部分问题标记为热门
            if (position == 0 || position == 11 || position == 7 || position == 8) {
                image_hot.setVisibility(View.VISIBLE);
            } else {
                image_hot.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
