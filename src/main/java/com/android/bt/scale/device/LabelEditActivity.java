/*
 * Lets the user edit one label item, received as a serialized TextViewBean under the "info" extra,
 * and hands the edited bean back to the caller. onCreate reads the bean and binds views, and every
 * onResume renders the bean through show(). Each click writes its choice straight into the bean,
 * and onPause copies typed text into it. Save checks the text for item types 100 and 6 and then
 * returns the bean through goback with result code 2. Back finishes without setting a result, so
 * the caller gets no bean on that path.
 */
package com.android.bt.scale.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.StatusBarUtils;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.io.UnsupportedEncodingException;

public class LabelEditActivity extends Activity implements View.OnClickListener {

    /**
     * Rows that show() hides or shows according to the bean's number; none of them is ever made
     * visible again once hidden, except rel_value.
     */
    private RelativeLayout rel_title, rel_size, rel_duiqi, rel_value;
    private TextView tv_name;
    private CheckBox checkbox_printf;
    private ImageView img_left, img_center, img_right;
    private ImageView img_1x, img_2x, img_3x;
    private EditText edit_value;
    /**
     * The only state this screen edits. It stays null when the activity is started without an
     * "info" extra, which is why every read and write of it is guarded.
     */
    private TextViewBean oldbean;

    /**
     * Callers should start this screen with this intent so the bean lands under the same "info"
     * key that onCreate reads; a null info yields an intent with no extras, so oldbean stays null.
     */
    public static Intent getLaunchIntent(Context context, TextViewBean info) {
        Intent intent = new Intent(context, LabelEditActivity.class);
        if (info != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", info);
            intent.putExtras(bundle);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_info_edit);
        StatusBarUtils.compat(this,R.color.status_bar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oldbean = (TextViewBean) bundle.getSerializable("info");
        }

        // Views are bound here, but nothing is drawn from the bean until show() runs in onResume.
        initView();
    }

    private void initView() {
        LinearLayout btn_back, lay_left, lay_center, lay_right, lay_1x, lay_2x, lay_3x;
        TextView tv_save;

        btn_back = findViewById(R.id.btn_back);

        tv_save = findViewById(R.id.tv_save);
        tv_name = findViewById(R.id.tv_name);

        img_left = findViewById(R.id.img_left);
        img_center = findViewById(R.id.img_center);
        img_right = findViewById(R.id.img_right);

        img_1x = findViewById(R.id.img_1x);
        img_2x = findViewById(R.id.img_2x);
        img_3x = findViewById(R.id.img_3x);

        edit_value = findViewById(R.id.edit_value);

        rel_value = findViewById(R.id.rel_value);

        lay_left = findViewById(R.id.lay_left);
        lay_center = findViewById(R.id.lay_center);
        lay_right = findViewById(R.id.lay_right);
        lay_1x = findViewById(R.id.lay_1x);
        lay_2x = findViewById(R.id.lay_2x);
        lay_3x = findViewById(R.id.lay_3x);
        rel_duiqi = findViewById(R.id.rel_duiqi);
        rel_title = findViewById(R.id.rel_title);
        rel_size = findViewById(R.id.rel_size);
        checkbox_printf = findViewById(R.id.checkbox_printf);

        // Every clickable view routes to the single onClick below, which tells them apart by view
        // id.
        checkbox_printf.setOnClickListener(this);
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
        // show() runs on every resume and refills edit_value from the bean, which onPause keeps
        // up to date with text typed but not yet saved.
        show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only types 100 and 6 have an editable text field, so only they copy the current text
        // into the bean; this keeps unsaved input when the screen is paused and later rebuilt by
        // show().
        if (oldbean != null && (oldbean.getNumber() == 100 || oldbean.getNumber() == 6)) {
            oldbean.setValue(edit_value.getText().toString());
        }
    }

    /**
     * Does nothing when there is no bean. Otherwise it sets which rows are visible from the bean's
     * number, then marks the saved size and alignment icons; any number other than those tested
     * keeps the layout's default visibility.
     */
    public void show() {

        if (oldbean != null) {

            tv_name.setText(oldbean.getText());

            if (oldbean.getNumber() == 1) {
                rel_value.setVisibility(View.GONE);
                rel_title.setVisibility(View.GONE);
            } else if (oldbean.getNumber() == 100) {
                edit_value.setText(oldbean.getValue());
                // Type 100 takes free text, while type 6 below switches the same field to a
                // numeric keyboard.
                edit_value.setInputType(InputType.TYPE_CLASS_TEXT);
                String hint = "请输入打印内容";
                SpannableString ss = new SpannableString(hint);
                edit_value.setHint(new SpannableString(ss));
                rel_value.setVisibility(View.VISIBLE);
                rel_title.setVisibility(View.GONE);
            } else if (oldbean.getNumber() == 2) {
                rel_value.setVisibility(View.GONE);
            } else if (oldbean.getNumber() == 3 || oldbean.getNumber() == 4 ||
                    oldbean.getNumber() == 5) {
                rel_value.setVisibility(View.GONE);
                rel_duiqi.setVisibility(View.GONE);
                rel_title.setVisibility(View.GONE);
            } else if (oldbean.getNumber() == 6) {//6:条码高度
                edit_value.setText(oldbean.getValue());
                String hint = "输入条码高度(1-255)";
                SpannableString ss = new SpannableString(hint);
                edit_value.setHint(new SpannableString(ss));
                edit_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                rel_value.setVisibility(View.VISIBLE);
                rel_duiqi.setVisibility(View.GONE);
                rel_size.setVisibility(View.GONE);
                rel_title.setVisibility(View.GONE);
            }

            // Shows the stored title flag; later taps change the bean directly through the
            // checkbox_printf case in onClick.
            if (oldbean.isShowtitle()) {
                checkbox_printf.setChecked(true);
            } else {
                checkbox_printf.setChecked(false);
            }

            // Sizes 1 to 3 light the matching icon and dim the other two; any other value leaves
            // the icons as the layout drew them.
            switch (oldbean.getSize()) {
                case 1:
                    img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
                    img_2x.setBackgroundResource(R.mipmap.icon_2x);
                    img_3x.setBackgroundResource(R.mipmap.icon_3x);
                    break;
                case 2:
                    img_1x.setBackgroundResource(R.mipmap.icon_1x);
                    img_2x.setBackgroundResource(R.mipmap.icon_2x_on);
                    img_3x.setBackgroundResource(R.mipmap.icon_3x);
                    break;
                case 3:
                    img_1x.setBackgroundResource(R.mipmap.icon_1x);
                    img_2x.setBackgroundResource(R.mipmap.icon_2x);
                    img_3x.setBackgroundResource(R.mipmap.icon_3x_on);
                    break;
                default:
                    break;
            }

            // Alignment uses the same 1 to 3 scheme: 1 left, 2 center, 3 right.
            switch (oldbean.getLocation()) {
                case 1:
                    img_left.setBackgroundResource(R.mipmap.icon_left_on);
                    img_center.setBackgroundResource(R.mipmap.icon_center);
                    img_right.setBackgroundResource(R.mipmap.icon_right);
                    break;
                case 2:
                    img_left.setBackgroundResource(R.mipmap.icon_left);
                    img_center.setBackgroundResource(R.mipmap.icon_center_on);
                    img_right.setBackgroundResource(R.mipmap.icon_right);
                    break;
                case 3:
                    img_left.setBackgroundResource(R.mipmap.icon_left);
                    img_center.setBackgroundResource(R.mipmap.icon_center);
                    img_right.setBackgroundResource(R.mipmap.icon_right_on);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving by back sets no result, so changes made in the bean here are not handed back
            // through goback.
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Each alignment or size case updates the icons at once and then stores the value in
            // the bean, using the same numbers show() reads, so a later resume redraws the same
            // choice.
            case R.id.lay_left:
                img_left.setBackgroundResource(R.mipmap.icon_left_on);
                img_center.setBackgroundResource(R.mipmap.icon_center);
                img_right.setBackgroundResource(R.mipmap.icon_right);
                if (oldbean != null) oldbean.setLocation(1);
                break;
            case R.id.lay_center:
                img_left.setBackgroundResource(R.mipmap.icon_left);
                img_center.setBackgroundResource(R.mipmap.icon_center_on);
                img_right.setBackgroundResource(R.mipmap.icon_right);
                if (oldbean != null) oldbean.setLocation(2);
                break;
            case R.id.lay_right:
                img_left.setBackgroundResource(R.mipmap.icon_left);
                img_center.setBackgroundResource(R.mipmap.icon_center);
                img_right.setBackgroundResource(R.mipmap.icon_right_on);
                if (oldbean != null) oldbean.setLocation(3);
                break;
            case R.id.lay_1x:
                img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
                img_2x.setBackgroundResource(R.mipmap.icon_2x);
                img_3x.setBackgroundResource(R.mipmap.icon_3x);
                if (oldbean != null) oldbean.setSize(1);
                break;
            case R.id.lay_2x:
                img_1x.setBackgroundResource(R.mipmap.icon_1x);
                img_2x.setBackgroundResource(R.mipmap.icon_2x_on);
                img_3x.setBackgroundResource(R.mipmap.icon_3x);
                if (oldbean != null) oldbean.setSize(2);
                break;
            case R.id.lay_3x:
                img_1x.setBackgroundResource(R.mipmap.icon_1x);
                img_2x.setBackgroundResource(R.mipmap.icon_2x);
                img_3x.setBackgroundResource(R.mipmap.icon_3x_on);
                if (oldbean != null) oldbean.setSize(3);
                break;
            case R.id.checkbox_printf:
                if (oldbean == null) {
                    break;
                }
                // The checkbox has already toggled by the time its click listener runs, so
                // isChecked() gives the new state being stored.
                if (checkbox_printf.isChecked()) {
                    oldbean.setShowtitle(true);
                } else {
                    oldbean.setShowtitle(false);
                }
                break;
            case R.id.tv_save:
                // Only types 100 and 6 are validated; for any other type, or a null bean, save
                // skips straight to goback and returns the bean as edited by the clicks.
                if (oldbean != null && oldbean.getNumber() == 100) {

                    // The empty check and the length check below both use the trimmed text.
                    if (ScaleUtil.isStringEmpty(edit_value.getText().toString().trim())) {
                        ToastUtils.showTextToast("输入用户自定义文字");
                        return;
                    }
                    String text = edit_value.getText().toString().trim();
                    try {
                        // GBK counts 2 bytes per Chinese character and 1 per ASCII character, so
                        // 10 Chinese characters (20 bytes) pass and 11 (22 bytes) are rejected.
                        // The limit applies to the trimmed text, which is what gets stored below.
                        if (text.getBytes("GBK").length > 20) {
                            ToastUtils.showTextToast("内容超过长度");
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    oldbean.setValue(text);
                } else if (oldbean != null && oldbean.getNumber() == 6) {
                    // Unlike type 100, this empty check uses the untrimmed text, so input made
                    // only of spaces passes here and reaches PatternUtil as an empty string.
                    if (ScaleUtil.isStringEmpty(edit_value.getText().toString())) {
                        ToastUtils.showTextToast("请输入条码高度");
                        return;
                    }
                    String value = edit_value.getText().toString().trim();
                    // The check itself lives in PatternUtil; the toast tells the user the accepted
                    // range is 1-255. As with type 100, the trimmed value is stored.
                    if (!PatternUtil.isValidGoodNumber(value)) {
                        ToastUtils.showTextToast("条码高度为(1-255)");
                        return;
                    }

                    oldbean.setValue(value);
                }
                // Reached only after validation passed or was not needed; each failed check
                // returns early, so the screen stays open with the user's input.
                goback(2);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the bean back under the same "info" key used to launch this screen and sets the given
     * result code; the only caller passes 2, which the receiving activity can check for.
     */
    private void goback(int type) {
        Intent intent = new Intent(this, LabelFormatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", oldbean);
        intent.putExtras(bundle);
        setResult(type, intent);
        finish();
        // Same fade pair as the back button, so both exits look alike.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
