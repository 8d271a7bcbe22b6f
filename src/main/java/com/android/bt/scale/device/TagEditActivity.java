/*
 * Edits one TextViewBean passed in under the "info" extra: its size (1 to 3), its alignment (1
 * left, 2 center, 3 right) and, when its number is 100, a custom text value. Each tap on an option
 * row updates the selection images and writes the choice into the bean at once. onPause copies the
 * typed text into the bean, and onResume redraws every widget from it. Save checks the custom
 * text, then goback returns the bean under "info" with result code 2. Back only finishes, without
 * setting a result.
 */
package com.android.bt.scale.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.io.UnsupportedEncodingException;

/**
 *
 * 编辑静态标签
 */
public class TagEditActivity extends Activity implements View.OnClickListener{

    private TextView tv_name;

    /**
     * Within each group of three images, the one showing the "_s_" drawable marks the current
     * choice; every branch sets all three, so exactly one is marked.
     */
    private ImageView img_left, img_center, img_right, img_1x, img_2x, img_3x;
    private RelativeLayout rel_value;
    private EditText edit_value;
    /**
     * The bean under edit; it stays null when the activity is started without one, and every write
     * to it is guarded for that case.
     */
    private TextViewBean oldbean;

    /**
     * With a null bean no extras are added, so onCreate leaves oldbean null and show() draws
     * nothing.
     */
    public static Intent getLaunchIntent(Context from, TextViewBean bean) {
        Intent intent = new Intent(from, TagEditActivity.class);
        if (bean != null) {
            Bundle b = new Bundle();
            b.putSerializable("info", bean);
            intent.putExtras(b);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_info_edit);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            oldbean = (TextViewBean) b.getSerializable("info");
        }
        initView();
    }

    /**
     * Only the six option rows, back and save are clickable; the image fields are just redrawn to
     * show the selection.
     */
    private void initView() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        TextView tv_save = findViewById(R.id.tv_save);
        tv_name = findViewById(R.id.tv_name);
        img_left = findViewById(R.id.img_left);
        img_center = findViewById(R.id.img_center);
        img_right = findViewById(R.id.img_right);
        img_1x=findViewById(R.id.img_1x);
        img_2x=findViewById(R.id.img_2x);
        img_3x=findViewById(R.id.img_3x);
        edit_value=findViewById(R.id.edit_value);
        rel_value=findViewById(R.id.rel_value);

        LinearLayout lay_left=findViewById(R.id.lay_left);
        LinearLayout lay_center=findViewById(R.id.lay_center);
        LinearLayout lay_right=findViewById(R.id.lay_right);
        LinearLayout lay_1x=findViewById(R.id.lay_1x);
        LinearLayout lay_2x=findViewById(R.id.lay_2x);
        LinearLayout lay_3x=findViewById(R.id.lay_3x);

        btn_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        lay_left.setOnClickListener(this);
        lay_center.setOnClickListener(this);
        lay_right.setOnClickListener(this);
        lay_1x.setOnClickListener(this);
        lay_2x.setOnClickListener(this);
        lay_3x.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the widgets are redrawn from oldbean, which onClick and
        // onPause keep up to date.
        show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only number 100 has an editable value. Storing the raw, untrimmed text here lets show()
        // put it back into the field on the next resume.
        if (oldbean != null && oldbean.getNumber() == 100) {
            oldbean.setValue(edit_value.getText().toString());
        }
    }

    public void show() {
        if (oldbean != null) {
            tv_name.setText(oldbean.getText());
            // Number 1 hides the value row and 100 shows it; any other number leaves the row as
            // the layout defines it.
            if(oldbean.getNumber()==1){
                rel_value.setVisibility(View.GONE);
            }else if(oldbean.getNumber()==100){
                edit_value.setText(oldbean.getValue());
                rel_value.setVisibility(View.VISIBLE);
            }


            // A size outside 1 to 3 matches no case, so the size images keep whatever they showed
            // before.
            switch (oldbean.getSize()){
                case 1:
                    img_1x.setBackgroundResource(R.mipmap.size_s_1x);
                    img_2x.setBackgroundResource(R.mipmap.size_2x);
                    img_3x.setBackgroundResource(R.mipmap.size_3x);
                    break;
                case 2:
                    img_1x.setBackgroundResource(R.mipmap.size_1x);
                    img_2x.setBackgroundResource(R.mipmap.size_s_2x);
                    img_3x.setBackgroundResource(R.mipmap.size_3x);
                    break;
                case 3:
                    img_1x.setBackgroundResource(R.mipmap.size_1x);
                    img_2x.setBackgroundResource(R.mipmap.size_2x);
                    img_3x.setBackgroundResource(R.mipmap.size_s_3x);
                    break;
            }


            // Same pattern as size: 1 left, 2 center, 3 right; other values change nothing.
            switch (oldbean.getLocation()){
                case 1:
                    img_left.setBackgroundResource(R.mipmap.duiqi_s_left);
                    img_center.setBackgroundResource(R.mipmap.duiqi_center);
                    img_right.setBackgroundResource(R.mipmap.duiqi_right);
                    break;
                case 2:
                    img_left.setBackgroundResource(R.mipmap.duiqi_left);
                    img_center.setBackgroundResource(R.mipmap.duiqi_s_center);
                    img_right.setBackgroundResource(R.mipmap.duiqi_right);
                    break;
                case 3:
                    img_left.setBackgroundResource(R.mipmap.duiqi_left);
                    img_center.setBackgroundResource(R.mipmap.duiqi_center);
                    img_right.setBackgroundResource(R.mipmap.duiqi_s_right);
                    break;
            }



        }
    }

    @Override
    public void onClick(View v) {
        // The bean is changed on every tap, not only on save, so changes are already in the bean
        // before save is pressed.
        switch (v.getId()) {
            case R.id.btn_back:
                // The keyboard is closed before finishing so it does not stay open over the
                // previous screen.
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_save:
                // Text checks apply only to a number-100 bean; for other beans save returns the
                // bean at once.
                if(oldbean!=null&&oldbean.getNumber()==100){
                    if(ScaleUtil.isStringEmpty(edit_value.getText().toString())){
                        ToastUtils.showTextToast("请输入自定义文字");
                        // This break leaves the switch, so goback is skipped and the screen stays
                        // open for correction.
                        break;
                    }

                    String dataStr = edit_value.getText().toString().trim();
                    try {
                        // The limit is 16 bytes in GBK, not 16 characters. For example, eight
                        // Chinese characters take 2 bytes each, 16 bytes in all, and pass; nine
                        // take 18 and are rejected. Sixteen ASCII letters take 1 byte each and
                        // also pass.
                        byte[] dataByte = dataStr.getBytes("GBK");
                        if (dataByte.length> 16) {
                            ToastUtils.showTextToast("内容超过长度");
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The trimmed text is stored here, while onPause stores the untrimmed text.
                    oldbean.setValue(dataStr);
                }
                goback(2);
                break;
            // The three size rows select 1, 2 or 3 and use the same drawables as show(), so a
            // later redraw keeps the image that was tapped.
            case R.id.lay_1x:
                img_1x.setBackgroundResource(R.mipmap.size_s_1x);
                img_2x.setBackgroundResource(R.mipmap.size_2x);
                img_3x.setBackgroundResource(R.mipmap.size_3x);
                if (oldbean != null) oldbean.setSize(1);
                break;
            case R.id.lay_2x:
                img_1x.setBackgroundResource(R.mipmap.size_1x);
                img_2x.setBackgroundResource(R.mipmap.size_s_2x);
                img_3x.setBackgroundResource(R.mipmap.size_3x);
                if (oldbean != null) oldbean.setSize(2);
                break;
            case R.id.lay_3x:
                img_1x.setBackgroundResource(R.mipmap.size_1x);
                img_2x.setBackgroundResource(R.mipmap.size_2x);
                img_3x.setBackgroundResource(R.mipmap.size_s_3x);
                if (oldbean != null) oldbean.setSize(3);
                break;
            // The alignment rows map center to 2, left to 1 and right to 3, matching the values
            // show() reads.
            case R.id.lay_center:
                img_left.setBackgroundResource(R.mipmap.duiqi_left);
                img_center.setBackgroundResource(R.mipmap.duiqi_s_center);
                img_right.setBackgroundResource(R.mipmap.duiqi_right);
                if (oldbean != null) oldbean.setLocation(2);
                break;
            case R.id.lay_left:
                img_left.setBackgroundResource(R.mipmap.duiqi_s_left);
                img_center.setBackgroundResource(R.mipmap.duiqi_center);
                img_right.setBackgroundResource(R.mipmap.duiqi_right);
                if (oldbean != null) oldbean.setLocation(1);
                break;
            case R.id.lay_right:
                img_left.setBackgroundResource(R.mipmap.duiqi_left);
                img_center.setBackgroundResource(R.mipmap.duiqi_center);
                img_right.setBackgroundResource(R.mipmap.duiqi_s_right);
                if (oldbean != null) oldbean.setLocation(3);
                break;

        }
    }

    /**
     * The Intent only carries the bean back to the caller; setResult returns it as result data and
     * does not start TagFormatActivity.
     */
    private void goback(int what) {
        Intent intent = new Intent(this, TagFormatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", oldbean);
        intent.putExtras(bundle);
        // The only caller passes 2, so the caller receives result code 2 with the edited bean
        // under the same "info" key used to launch this screen.
        setResult(what, intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
