/*
 * Edits one print-line item of a receipt layout, held as a TextViewBean, and hands it back to the
 * calling screen as an activity result. onCreate reads the bean from the "info" extra. onResume
 * then runs show(), which either lays out the form for the bean's item number or, when there is no
 * bean, calls add() to create a new custom-text item. Text watchers and click handlers write every
 * change straight into that bean, and goback returns it with result code 1 (added), 2 (edited) or
 * 3 (delete). Shop name, phone and address items are first posted to the server and cached through
 * SPHelper before returning. Network callbacks and the picture-compression thread reach the form
 * through BtPrintInfoHandler messages.
 */
package com.android.bt.scale.device;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.ProvinceBean;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.LoadingDialog;
import com.android.bt.scale.widget.popwindow.AddPhotoPopupWindow;
import com.android.bt.scale.widget.popwindow.ChangeAddressPopwindow;
import com.android.bt.scale.widget.popwindow.PrintNumberWindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.StatusBarUtils;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every form view and both popups, and as the callback for the
 * item-type menu. All handlers work on the single mutable oldbean.
 */
public class BtPrintInfoActivity extends Activity implements View.OnClickListener, PrintNumberWindow.IWindowOnClickListener {

    /**
     * Row groups whose visibility show(), add(), onOther, onSpace and onDivie switch to suit the
     * current item number.
     */
    private RelativeLayout rel_title, rel_value, rel_duiqi, rel_size, rel_delete, rel_where;
    private LinearLayout lay_add_picture, lay_good, lay_delete, lay_name_edit;
    private TextView text_detail, text_title, tv_city;
    private EditText tv_name, edit_value;
    private ImageView img_left, img_center, img_right, image_1, img_1x, img_2x, img_3x;

    private CheckBox ckbox_name, ckbox_price, ckbox_weight, ckbox_money, checkbox_printf;
    /**
     * The bean being edited. It comes from the launch extras, or add() creates it. It stays null
     * between onCreate and onResume in add mode, which is why the text watchers check for null.
     */
    private TextViewBean oldbean;
    /**
     * Cached seller profile from SPHelper. The save path changes it before uploading and reloads
     * it from SPHelper whenever the upload fails.
     */
    private UserInfo userInfo;
    private AlertDialog deleteDialog;
    private LoadingDialog loadingDialog;
    private BtPrintInfoHandler mHandler;
    /**
     * Set by add() and never cleared there. While true, onResume skips show(), so coming back from
     * a popup or another activity does not rebuild the new item as an edit.
     */
    private boolean isAdd;

    /**
     * Request codes for startActivityForResult. The camera and album results both lead to a crop,
     * and the crop result leads to compression.
     */
    private static final int FORM_TAKEPHOTOS = 11;
    private static final int FORM_ALBUM = 12;
    private static final int SCREENSHOT = 13;
    /**
     * Message codes handled by BtPrintInfoHandler. Both background work and the save button finish
     * through these messages.
     */
    private static final int MSG_GET_PICTURE_URL = 1401;
    private static final int MSG_GO_NEXT = 1402;
    /**
     * Target size passed to ScaleUtil.compressImage for the cropped picture.
     */
    private static final int PICTURE_WIDTH = 240;
    private static final int PICTURE_HEIGHT = 240;

    private PrintNumberWindow printNumberWindow;
    private AddPhotoPopupWindow addPhotoPopupWindow;
    /**
     * The camera output target, set on each camera click and checked in onActivityResult before
     * cropping.
     */
    private Uri takePhotoUri;
    private File takePhotoFile;
    /**
     * Crop output file, created in startPhotoZoom and read by the compression thread in
     * updateUserHeadImg.
     */
    private File shotPhotoFile;


    /**
     * Result 1 is sent only while isAdd is true; it stays set once add() has run.
     */
    private void toGoNext() {
        // Reached only through MSG_GO_NEXT. That message is sent directly by the save button, or
        // by updateUserInfo after the server accepts a shop change.
        if (isAdd) {
            goback(1);
        } else {
            // Result 2 reports an edited existing item. The bean carries whatever the form wrote
            // into it.
            goback(2);

        }
    }

    /**
     * Receives the compressed image path from updateUserHeadImg through the handler. An empty path
     * still replaces the bean value but leaves the layout untouched.
     */
    private void toGetPictureUrl(Message msg) {
        hideLoading();
        String url = (String) msg.obj;
        // The picture item keeps its local file path as the bean value. show() later checks that
        // this file exists before displaying it.
        oldbean.setValue(url);
        if (!ScaleUtil.isStringEmpty(url)) {
            // These are the same visibilities show() uses for item 15 with an existing file, so
            // the form matches what a later resume would draw.
            rel_delete.setVisibility(View.VISIBLE);
            lay_add_picture.setVisibility(View.GONE);
            rel_value.setVisibility(View.GONE);
            lay_good.setVisibility(View.GONE);
            rel_duiqi.setVisibility(View.GONE);
            rel_size.setVisibility(View.GONE);
            rel_title.setVisibility(View.GONE);
            text_detail.setVisibility(View.GONE);
            PicassoImageViewUtil.showFileImage(BtPrintInfoActivity.this, url, image_1, 200, 200, R.mipmap.def_good_now);
        }
    }

    /**
     * A null info adds no extras, so onCreate leaves oldbean null and the activity opens in add
     * mode. The "info" key must match onCreate and goback.
     */
    public static Intent getLaunchIntent(Context context, TextViewBean info) {
        Intent intent = new Intent(context, BtPrintInfoActivity.class);
        if (info != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", info);
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * Clears the window backgrounds and then uses reflection to call the hidden Activity methods
     * getActivityOptions and convertToTranslucent.
     */
    private void translucentActivity(Activity activity) {
        try {
            // The backgrounds are cleared first, so they stay transparent even if the reflective
            // steps below fail.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            activity.getWindow().getDecorView().setBackground(null);

            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            // Finds the nested listener type by a substring of its simple name. If several match,
            // the last one wins; if none match, the variable stays null.
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // Passes a null listener together with the options read above.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView, because initView looks up every view by id.
        setContentView(R.layout.activity_print_info);

        StatusBarUtils.compat(this, R.color.status_bar);

        // Created before anything can send MSG_GO_NEXT or MSG_GET_PICTURE_URL.
        mHandler = new BtPrintInfoHandler(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras, oldbean stays null and the first onResume turns the screen into add
        // mode.
        if (bundle != null) {
            oldbean = (TextViewBean) bundle.getSerializable("info");
        }

        initView();
    }

    /**
     * Needs initView to have created loadingDialog first.
     */
    public void showLoading() {
        loadingDialog.show();
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    /**
     * Builds both popups with this activity as their listener, binds all views, attaches the click
     * listener and installs the text watchers that mirror typed text into oldbean.
     */
    private void initView() {
        loadingDialog = new LoadingDialog(BtPrintInfoActivity.this);
        // The PrintNumberWindow reports menu choices back through onOther, onSpace and onDivie.
        printNumberWindow = new PrintNumberWindow(BtPrintInfoActivity.this, this);
        // The photo popup gets this activity as its click listener. That is how the rel_take_phone
        // and rel_phone ids reach onClick without being wired here.
        addPhotoPopupWindow = new AddPhotoPopupWindow(this, this);
        LinearLayout btn_back = findViewById(R.id.btn_back);
        TextView tv_save = findViewById(R.id.tv_save);
        lay_name_edit = findViewById(R.id.lay_name_edit);
        lay_delete = findViewById(R.id.lay_delete);
        text_title = findViewById(R.id.text_title);
        tv_name = findViewById(R.id.tv_name);
        text_detail = findViewById(R.id.text_detail);
        img_left = findViewById(R.id.img_left);
        img_center = findViewById(R.id.img_center);
        img_right = findViewById(R.id.img_right);
        image_1 = findViewById(R.id.image_1);
        img_1x = findViewById(R.id.img_1x);
        img_2x = findViewById(R.id.img_2x);
        img_3x = findViewById(R.id.img_3x);
        edit_value = findViewById(R.id.edit_value);
        rel_value = findViewById(R.id.rel_value);
        rel_duiqi = findViewById(R.id.rel_duiqi);
        rel_size = findViewById(R.id.rel_size);
        rel_title = findViewById(R.id.rel_title);
        lay_good = findViewById(R.id.lay_good);
        LinearLayout lay_left = findViewById(R.id.lay_left);
        LinearLayout lay_center = findViewById(R.id.lay_center);
        LinearLayout lay_right = findViewById(R.id.lay_right);
        LinearLayout lay_1x = findViewById(R.id.lay_1x);
        LinearLayout lay_2x = findViewById(R.id.lay_2x);
        LinearLayout lay_3x = findViewById(R.id.lay_3x);
        rel_where = findViewById(R.id.rel_where);
        lay_add_picture = findViewById(R.id.lay_add_picture);
        ckbox_name = findViewById(R.id.ckbox_name);
        ckbox_price = findViewById(R.id.ckbox_price);
        ckbox_weight = findViewById(R.id.ckbox_weight);
        ckbox_money = findViewById(R.id.ckbox_money);
        checkbox_printf = findViewById(R.id.checkbox_printf);
        ImageView image_delete = findViewById(R.id.image_delete);
        rel_delete = findViewById(R.id.rel_delete);
        tv_city = findViewById(R.id.tv_city);

        rel_where.setOnClickListener(this);
        image_delete.setOnClickListener(this);
        lay_add_picture.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        lay_name_edit.setOnClickListener(this);
        ckbox_name.setOnClickListener(this);
        ckbox_price.setOnClickListener(this);
        ckbox_weight.setOnClickListener(this);
        ckbox_money.setOnClickListener(this);
        lay_left.setOnClickListener(this);
        lay_center.setOnClickListener(this);
        lay_right.setOnClickListener(this);
        lay_1x.setOnClickListener(this);
        lay_2x.setOnClickListener(this);
        lay_3x.setOnClickListener(this);
        checkbox_printf.setOnClickListener(this);
        lay_delete.setOnClickListener(this);

        // Copies the name field into the bean's text after every change. Calls to tv_name.setText
        // in show, add, onOther, onSpace and onDivie trigger it as well.
        tv_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips updates while no bean exists yet, for example if the field changes before
                // show() runs.
                if (oldbean != null) {
                    oldbean.setText(s.toString());
                }
            }
        });
        // Copies the value field into the bean's value. Any programmatic setText overwrites it
        // too: for shop items, show() fills the value with the stored shop name, phone or address
        // detail.
        edit_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (oldbean != null) {
                    oldbean.setValue(s.toString());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume so the shop fields reflect the last saved upload. It can be
        // null if nothing was saved, and cases 3, 10 and 11 read it.
        userInfo = (UserInfo) SPHelper.getObject(this, "userInfo");

        // Rebuilds the form from oldbean on every resume outside add mode, including after
        // returning from the camera, album or crop. View state that is not kept in oldbean, such
        // as tv_city, is reset.
        if (!isAdd) {
            show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * With a bean, sets up the edit form for its item number, then its size, alignment, title flag
     * and name editability. Without a bean, it switches to add mode.
     */
    public void show() {
        if (oldbean != null) {
            // Reached only in edit mode; onResume skips show() once add() has run.
            isAdd = false;

            // Hides the type-menu row in edit mode so the item kind cannot change. INVISIBLE keeps
            // the row's space in the layout.
            lay_name_edit.setVisibility(View.INVISIBLE);
            text_title.setText("编辑");
            tv_name.setText(oldbean.getText());
            // The delete row is offered only when the bean allows deletion; the confirmation
            // dialog then returns result 3.
            if (oldbean.isDelete()) {
                lay_delete.setVisibility(View.VISIBLE);
            } else {
                lay_delete.setVisibility(View.GONE);
            }

            // Item numbers not listed here keep whatever row visibilities were already on screen.
            switch (oldbean.getNumber()) {
                // Picture item. The value is a local image path, and the image is shown only if
                // that file still exists; otherwise the add-picture button returns.
                case 15:
                    rel_where.setVisibility(View.GONE);
                    rel_value.setVisibility(View.GONE);
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.GONE);
                    rel_size.setVisibility(View.GONE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.GONE);
                    if (!ScaleUtil.isStringEmpty(oldbean.getValue())) {
                        File bitmap_f = new File(oldbean.getValue());
                        if (bitmap_f.exists()) {
                            rel_delete.setVisibility(View.VISIBLE);
                            lay_add_picture.setVisibility(View.GONE);
                            PicassoImageViewUtil.showFileImage(BtPrintInfoActivity.this, oldbean.getValue(), image_1, 200, 200, R.mipmap.def_good_now);
                        } else {

                            rel_delete.setVisibility(View.GONE);
                            lay_add_picture.setVisibility(View.VISIBLE);
                        }
                    } else {
                        rel_delete.setVisibility(View.GONE);
                        lay_add_picture.setVisibility(View.VISIBLE);
                    }
                    break;
                case 7://商品明细
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.GONE);
                    lay_good.setVisibility(View.VISIBLE);
                    rel_duiqi.setVisibility(View.GONE);
                    rel_size.setVisibility(View.GONE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.GONE);
                    lay_add_picture.setVisibility(View.GONE);
                    // All four boxes are cleared first, so a flag missing from the value ends up
                    // unchecked.
                    ckbox_name.setChecked(false);
                    ckbox_price.setChecked(false);
                    ckbox_weight.setChecked(false);
                    ckbox_money.setChecked(false);
                    // The goods-detail value is a decimal bitmask of four flags. For example, "5"
                    // has bits 0x01 and 0x04 set, which gives codes 6 and 8 and checks the name
                    // and weight boxes.
                    int goodvalues = Integer.parseInt(oldbean.getValue());
                    List<String> stringlist = new ArrayList<String>();
                    // Each bit maps to a code from 6 to 9. These are the same codes onClick passes
                    // to addNumber and removeNumber.
                    if ((goodvalues & 0x01) == 1) {
                        stringlist.add("6");
                    }
                    if ((goodvalues & 0x02) == 2) {
                        stringlist.add("7");
                    }
                    if ((goodvalues & 0x04) == 4) {
                        stringlist.add("8");
                    }
                    if ((goodvalues & 0x08) == 8) {
                        stringlist.add("9");
                    }
                    int size = stringlist.size();
                    String[] strArray = new String[size];
                    stringlist.toArray(strArray);

                    // Maps each collected code to its checkbox. The empty-string check cannot fail
                    // here, because only the literals "6" to "9" are added.
                    for (int i = 0; i < size; i++) {
                        if (!ScaleUtil.isStringEmpty(strArray[i])) {
                            switch (Integer.parseInt(strArray[i])) {
                                case 6:
                                    ckbox_name.setChecked(true);
                                    break;
                                case 7:
                                    ckbox_price.setChecked(true);
                                    break;
                                case 8:
                                    ckbox_weight.setChecked(true);
                                    break;
                                case 9:
                                    ckbox_money.setChecked(true);
                                    break;
                            }
                        }
                    }

                    break;
                case 6://分割线
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.GONE);
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.GONE);
                    rel_size.setVisibility(View.GONE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.VISIBLE);
                    lay_add_picture.setVisibility(View.GONE);
                    text_detail.setText("将打印一行分割线 \"-------------------------\"");
                    break;
                case 2://空白
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.GONE);
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.GONE);
                    rel_size.setVisibility(View.GONE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.VISIBLE);
                    lay_add_picture.setVisibility(View.GONE);
                    text_detail.setText("将打印一行空白");
                    break;
                // The shop name comes from userInfo, not from the bean. The value watcher then
                // copies it, or an empty string, into oldbean.
                case 3://店铺名称
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.VISIBLE);
                    if (userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopName())) {
                        edit_value.setText(userInfo.getShopName());
                    } else {
                        edit_value.setText("");
                    }
                    edit_value.setHint(new SpannableString("请输入店铺名称"));
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.VISIBLE);
                    rel_size.setVisibility(View.VISIBLE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.GONE);
                    lay_add_picture.setVisibility(View.GONE);

                    break;
                // Same pattern as the shop name, using the stored telephone number.
                case 10://店铺电话
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.VISIBLE);
                    if (userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopTelephoneNo())) {
                        edit_value.setText(userInfo.getShopTelephoneNo());
                    } else {
                        edit_value.setText("");
                    }
                    edit_value.setHint(new SpannableString("请输入店铺电话"));
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.VISIBLE);
                    rel_size.setVisibility(View.VISIBLE);
                    rel_title.setVisibility(View.VISIBLE);
                    text_detail.setVisibility(View.GONE);
                    lay_add_picture.setVisibility(View.GONE);
                    break;
                // The stored address is split on single spaces. The last token is the detail shown
                // in edit_value, and the earlier tokens make up the region in tv_city. For
                // example, "A B C Road" gives tv_city "A B C" and edit_value "Road".
                case 11://店铺地址
                    rel_where.setVisibility(View.VISIBLE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.VISIBLE);
                    if (userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopAddress())) {
                        String str1[] = userInfo.getShopAddress().split(" ");
                        edit_value.setText(str1[str1.length - 1]);
                        // A stored address without spaces has no region part. The default region
                        // is shown and the whole string goes into edit_value.
                        if (str1.length <= 1) {
                            tv_city.setText("广东省 深圳市 宝安区");
                            edit_value.setText(userInfo.getShopAddress());
                        } else {
                            String address = "";
                            // Rejoins every token except the last with a trailing space each; trim
                            // removes the final space.
                            for (int i = 0; i < str1.length - 1; i++) {
                                address += str1[i] + " ";
                            }
                            tv_city.setText(address.trim());
                            edit_value.setText(str1[str1.length - 1]);
                        }
                    } else {
                        // With no stored address, the default region is shown with an empty
                        // detail.
                        tv_city.setText("广东省 深圳市 宝安区");
                        edit_value.setText("");

                    }
                    edit_value.setHint(new SpannableString("请输入店铺地址"));

                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.VISIBLE);
                    rel_size.setVisibility(View.VISIBLE);
                    rel_title.setVisibility(View.VISIBLE);
                    text_detail.setVisibility(View.GONE);
                    lay_add_picture.setVisibility(View.GONE);
                    break;
                // These items carry no editable content. Only the alignment, size and title rows
                // are offered.
                case 13:
                case 14:
                case 4:
                case 8:
                case 9:
                case 5:
                case 12:
                case 18:
                case 19:
                case 20:
                case 21:
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.GONE);
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.VISIBLE);
                    rel_size.setVisibility(View.VISIBLE);
                    rel_title.setVisibility(View.VISIBLE);
                    text_detail.setVisibility(View.GONE);
                    lay_add_picture.setVisibility(View.GONE);
                    break;
                // Custom text item. The value is copied into the field, and the cursor goes to its
                // end; this needs a non-null value.
                case 100://自定义
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.VISIBLE);
                    edit_value.setHint(new SpannableString("输入打印内容"));
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.VISIBLE);
                    rel_size.setVisibility(View.VISIBLE);
                    rel_title.setVisibility(View.VISIBLE);
                    text_detail.setVisibility(View.GONE);
                    edit_value.setText(oldbean.getValue());
                    edit_value.setSelection(oldbean.getValue().length());
                    lay_add_picture.setVisibility(View.GONE);
                    break;
                // Barcode item. Alignment, size and title rows are hidden, and the content is
                // checked by the save handler.
                case 16://条码
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.VISIBLE);
                    edit_value.setHint(new SpannableString("输入条码内容"));
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.GONE);
                    rel_size.setVisibility(View.GONE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.GONE);
                    edit_value.setText(oldbean.getValue());
                    edit_value.setSelection(oldbean.getValue().length());
                    lay_add_picture.setVisibility(View.GONE);
                    break;
                // QR-code item, laid out like the barcode but without the save-time format check.
                case 17:// 二维码
                    rel_where.setVisibility(View.GONE);
                    rel_delete.setVisibility(View.GONE);
                    rel_value.setVisibility(View.VISIBLE);
                    edit_value.setHint(new SpannableString("输入二维码内容"));
                    lay_good.setVisibility(View.GONE);
                    rel_duiqi.setVisibility(View.GONE);
                    rel_size.setVisibility(View.GONE);
                    rel_title.setVisibility(View.GONE);
                    text_detail.setVisibility(View.GONE);
                    edit_value.setText(oldbean.getValue());
                    edit_value.setSelection(oldbean.getValue().length());
                    lay_add_picture.setVisibility(View.GONE);
                    break;
            }

            // Size codes 1 to 3 highlight one of the three size icons. Any other value leaves the
            // icons as they were.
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
            }

            // Location codes 1, 2 and 3 select the left, center and right icons. These are the
            // same codes the alignment clicks store.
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
            }

            if (oldbean.isShowtitle()) {
                checkbox_printf.setChecked(true);
            } else {
                checkbox_printf.setChecked(false);
            }

            // The name is editable only when the bean allows it, with the cursor placed at the
            // end. Otherwise it cannot take focus and has no click listener.
            if (oldbean.isEdit()) {
                tv_name.setFocusableInTouchMode(true);
                tv_name.setFocusable(true);
                tv_name.setSelection(oldbean.getText().length());
            } else {
                tv_name.setFocusableInTouchMode(false);
                tv_name.setFocusable(false);
                tv_name.setOnClickListener(null);
            }
        } else {
            add();
        }
    }

    /**
     * Creates a fresh custom-text bean and draws the matching add form. Setting isAdd keeps later
     * resumes from calling show(), which would otherwise treat the new bean as an edit.
     */
    public void add() {//添加
        isAdd = true;
        oldbean = new TextViewBean();
        text_title.setText("添加");
        rel_where.setVisibility(View.GONE);
        rel_delete.setVisibility(View.GONE);
        lay_add_picture.setVisibility(View.GONE);

        lay_delete.setVisibility(View.GONE);
        lay_name_edit.setVisibility(View.VISIBLE);
        rel_value.setVisibility(View.VISIBLE);
        lay_good.setVisibility(View.GONE);
        rel_duiqi.setVisibility(View.VISIBLE);
        rel_size.setVisibility(View.VISIBLE);
        rel_title.setVisibility(View.VISIBLE);
        text_detail.setVisibility(View.GONE);

        // These setText calls fire the watchers on the new bean; the explicit setters below then
        // set the same empty values.
        edit_value.setText("");
        tv_name.setText("");

        tv_name.setFocusableInTouchMode(true);
        tv_name.setFocusable(true);

        img_left.setBackgroundResource(R.mipmap.icon_left_on);
        img_center.setBackgroundResource(R.mipmap.icon_center);
        img_right.setBackgroundResource(R.mipmap.icon_right);

        img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
        img_2x.setBackgroundResource(R.mipmap.icon_2x);
        img_3x.setBackgroundResource(R.mipmap.icon_3x);

        checkbox_printf.setChecked(false);

        // The bean defaults must match the UI state set above: left alignment, 1x size, title
        // unchecked, type 100.
        oldbean.setShowtitle(false);
        oldbean.setValue("");
        oldbean.setText("");
        oldbean.setSize(1);
        oldbean.setLocation(1);
        oldbean.setCheck(true);
        oldbean.setDelete(true);
        oldbean.setEdit(true);
        oldbean.setNumber(100);
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the form views and from the photo popup, which shares this
        // listener.
        switch (v.getId()) {
            case R.id.btn_back:
                // The IME is closed before finishing. Because setResult is never called on this
                // path, the caller receives RESULT_CANCELED.
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Each item type has its own checks, and a failing check shows a toast and returns. A
            // changed shop field returns early and continues from the upload callback; every other
            // valid path reaches MSG_GO_NEXT at the end.
            case R.id.tv_save:
                if (oldbean != null) {
                    if (oldbean.getNumber() == 100) {
                        if (ScaleUtil.isStringEmpty(tv_name.getText().toString())) {
                            ToastUtils.showTextToast("请输入名称");
                            return;
                        } else if (ScaleUtil.isStringEmpty(edit_value.getText().toString())) {
                            ToastUtils.showTextToast("请输入打印内容");
                            return;
                        } else {
                            String name = tv_name.getText().toString().trim();
                            String value = edit_value.getText().toString().trim();
                            try {
                                // Limits are in GBK bytes: 10 for the name and 20 for the content.
                                // A CJK character takes 2 bytes in GBK and ASCII takes 1, so a
                                // name can hold 5 CJK or 10 ASCII characters.
                                if (name.getBytes("GBK").length > 10) {
                                    ToastUtils.showTextToast("名称超过长度");
                                    return;
                                }
                                if (value.getBytes("GBK").length > 20) {
                                    ToastUtils.showTextToast("内容超过长度");
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (oldbean.getNumber() == 3) {//店鋪名称
                        if (ScaleUtil.isStringEmpty(edit_value.getText().toString())) {
                            ToastUtils.showTextToast("请输入店铺名");
                            return;
                        }
                        // With no cached profile there is nothing to update, so the save stops
                        // here.
                        if (userInfo == null) {
                            ToastUtils.showTextToast("更新用户信息失败！请重试");
                            return;
                        }
                        // An unchanged trimmed name skips the network and goes straight to
                        // MSG_GO_NEXT. A changed one is written into userInfo before the upload,
                        // and the failure callbacks restore it from SPHelper.
                        if (ScaleUtil.isStringEmpty(userInfo.getShopName()) || !userInfo.getShopName().equals(edit_value.getText().toString().trim())) {//修改了店铺名称
                            userInfo.setShopName(edit_value.getText().toString().trim());
                            updateUserInfo();
                            return;
                        }
                    } else if (oldbean.getNumber() == 10) {//店鋪电话
                        if (ScaleUtil.isStringEmpty(edit_value.getText().toString())) {
                            ToastUtils.showTextToast("请输入店铺电话");
                            return;
                        }
                        if (userInfo == null) {
                            ToastUtils.showTextToast("更新用户信息失败！请重试");
                            return;
                        }

                        // Same flow as the shop name, comparing and updating the telephone number.
                        if (ScaleUtil.isStringEmpty(userInfo.getShopTelephoneNo()) || !userInfo.getShopTelephoneNo().equals(edit_value.getText().toString().trim())) {//修改了店铺电话
                            userInfo.setShopTelephoneNo(edit_value.getText().toString().trim());
                            updateUserInfo();
                            return;
                        }
                    } else if (oldbean.getNumber() == 11) {//店鋪地址
                        if (ScaleUtil.isStringEmpty(edit_value.getText().toString())) {
                            ToastUtils.showTextToast("请输入店铺地址");
                            return;
                        }
                        if (userInfo == null) {
                            ToastUtils.showTextToast("更新用户信息失败！请重试");
                            return;
                        }

                        // Joins region and detail with one space, the format that show() splits
                        // apart. For example, region "A B C" and detail "Road" become "A B C
                        // Road".
                        String shop_addres = tv_city.getText().toString().trim() + " " + edit_value.getText().toString().trim();
                        if (ScaleUtil.isStringEmpty(userInfo.getShopAddress()) || !userInfo.getShopAddress().equals(shop_addres)) {//修改了店铺地址
                            userInfo.setShopAddress(shop_addres);
                            updateUserInfo();
                            return;
                        }
                    } else if (oldbean.getNumber() == 16) {//条码
                        if (ScaleUtil.isStringEmpty(edit_value.getText().toString())) {
                            ToastUtils.showTextToast("输入条码内容");
                            return;
                        }
                        String barcode = edit_value.getText().toString().trim();
                        // The trimmed barcode may have at most 14 characters and must then pass
                        // ScaleUtil.isBarCode128.
                        if (barcode.length() > 14) {
                            ToastUtils.showTextToast("条码内容长度不能超过14");
                            return;
                        }
                        if (!ScaleUtil.isBarCode128(barcode)) {
                            ToastUtils.showTextToast("条码内容格式错误");
                            return;
                        }

                    }
                }
                // Sent through the handler so that goback runs on a later message dispatch rather
                // than inside this click.
                mHandler.sendEmptyMessage(MSG_GO_NEXT);
                break;
            // The alignment and size clicks each update their icon group and store the matching
            // code, 1 to 3, that show() reads back.
            case R.id.lay_left:
                img_left.setBackgroundResource(R.mipmap.icon_left_on);
                img_center.setBackgroundResource(R.mipmap.icon_center);
                img_right.setBackgroundResource(R.mipmap.icon_right);
                oldbean.setLocation(1);
                break;
            case R.id.lay_center:
                img_left.setBackgroundResource(R.mipmap.icon_left);
                img_center.setBackgroundResource(R.mipmap.icon_center_on);
                img_right.setBackgroundResource(R.mipmap.icon_right);
                oldbean.setLocation(2);
                break;
            case R.id.lay_right:
                img_left.setBackgroundResource(R.mipmap.icon_left);
                img_center.setBackgroundResource(R.mipmap.icon_center);
                img_right.setBackgroundResource(R.mipmap.icon_right_on);
                oldbean.setLocation(3);
                break;
            case R.id.lay_1x:
                img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
                img_2x.setBackgroundResource(R.mipmap.icon_2x);
                img_3x.setBackgroundResource(R.mipmap.icon_3x);
                oldbean.setSize(1);
                break;
            case R.id.lay_2x:
                img_1x.setBackgroundResource(R.mipmap.icon_1x);
                img_2x.setBackgroundResource(R.mipmap.icon_2x_on);
                img_3x.setBackgroundResource(R.mipmap.icon_3x);
                oldbean.setSize(2);
                break;
            case R.id.lay_3x:
                img_1x.setBackgroundResource(R.mipmap.icon_1x);
                img_2x.setBackgroundResource(R.mipmap.icon_2x);
                img_3x.setBackgroundResource(R.mipmap.icon_3x_on);
                oldbean.setSize(3);
                break;
            // A CheckBox has already toggled when its click listener runs, so isChecked gives the
            // new state.
            case R.id.checkbox_printf:
                if (checkbox_printf.isChecked()) {
                    oldbean.setShowtitle(true);
                } else {
                    oldbean.setShowtitle(false);
                }
                break;
            case R.id.lay_name_edit:
                // Opens the item-type menu under the name row. Its choices return through onOther,
                // onSpace and onDivie.
                printNumberWindow.showAsDropDown(v, 0, 0);
                break;
            case R.id.ckbox_name:
                // The goods boxes change the bean only for item 7. Codes 6 to 9 select the bits
                // 0x01 to 0x08 in the value.
                if (oldbean != null && oldbean.getNumber() == 7) {
                    if (ckbox_name.isChecked()) {
                        oldbean.setValue(addNumber(oldbean, 6));
                    } else {
                        oldbean.setValue(removeNumber(oldbean, 6));
                    }
                }
                break;
            case R.id.ckbox_price:
                if (oldbean != null && oldbean.getNumber() == 7) {
                    if (ckbox_price.isChecked()) {
                        oldbean.setValue(addNumber(oldbean, 7));
                    } else {
                        oldbean.setValue(removeNumber(oldbean, 7));
                    }
                }
                break;
            case R.id.ckbox_weight:
                if (oldbean != null && oldbean.getNumber() == 7) {
                    if (ckbox_weight.isChecked()) {
                        oldbean.setValue(addNumber(oldbean, 8));
                    } else {
                        oldbean.setValue(removeNumber(oldbean, 8));
                    }
                }

                break;
            case R.id.ckbox_money:
                if (oldbean != null && oldbean.getNumber() == 7) {
                    if (ckbox_money.isChecked()) {
                        oldbean.setValue(addNumber(oldbean, 9));
                    } else {
                        oldbean.setValue(removeNumber(oldbean, 9));
                    }
                }
                break;
            case R.id.lay_delete:
                showDeleteDialog();
                break;
            case R.id.lay_add_picture://添加照片
                // Offers camera or album. Either choice comes back to this method as
                // rel_take_phone or rel_phone.
                addPhotoPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.image_delete://删除照片
                // Clears only the stored path and brings back the add-picture button; the image
                // file stays on disk.
                oldbean.setValue("");
                rel_delete.setVisibility(View.GONE);
                lay_add_picture.setVisibility(View.VISIBLE);
                break;
            case R.id.rel_take_phone://拍照
                // Each capture gets a new timestamped file under SdcardUtils.SOC_EXCEL_DIR.
                // onActivityResult later checks that the file exists before cropping it.
                takePhotoFile = new File(SdcardUtils.SOC_EXCEL_DIR + "/take_" + System.currentTimeMillis() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // From API 24 the camera receives a FileProvider content URI with read permission.
                // The "android.bt.rc" authority must match a provider declared in the manifest.
                // Older versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= 24) {
                    //7.0拍照调用方式
                    takePhotoUri = FileProvider.getUriForFile(BtPrintInfoActivity.this, "android.bt.rc", takePhotoFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    takePhotoUri = Uri.fromFile(takePhotoFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
                startActivityForResult(intent, FORM_TAKEPHOTOS);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_phone://相册
                // The picked image's URI comes back in the result data and goes straight to the
                // crop step.
                Intent openAlbumIntent = new Intent(
                        Intent.ACTION_PICK);
                openAlbumIntent.setType("image/*");
                //用startActivityForResult方法，待会儿重写onActivityResult()方法，拿到图片做裁剪操作
                startActivityForResult(openAlbumIntent, FORM_ALBUM);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_where:
                // Builds a new address picker on every click. The chosen province, city and area
                // are joined with spaces into tv_city, which is the region format the address save
                // expects.
                IMEUtil.closeIME(v, this);
                ChangeAddressPopwindow changeAddressPopwindow = new ChangeAddressPopwindow(BtPrintInfoActivity.this);
                changeAddressPopwindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                changeAddressPopwindow.setAddresskListener(new ChangeAddressPopwindow.OnAddressCListener() {
                    @Override
                    public void onClick(ProvinceBean province, CityBean city, AreaBean area) {
                        tv_city.setText(province.getName() + " " + city.getName() + " " + area.getName());
                    }

                });
                break;
        }
    }

    /**
     * Posts the whole current profile to the seller-update endpoint with the stored login token.
     * Only codeId 1 counts as success: it persists userInfo and continues to goback. Every other
     * outcome reloads the cached profile and shows a toast.
     */
    private void updateUserInfo() {
        showLoading();

        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateSeller";

        // Reads the login token from SPHelper with null as the default.
        String token = (String) SPHelper.get(this, "loginToken", null);
        String json = ScaleOkHttpUtils.updateOwnerUserInfo(this, token, null, userInfo.getGender(),
                0, userInfo.getShopName(), userInfo.getShopAddress(), userInfo.getShopTelephoneNo(), null);

        OkHttpUtils.post().url(url)
                .addParams("json", json)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A transport error drops the unsaved change by reloading the cached
                        // profile.
                        userInfo = (UserInfo) SPHelper.getObject(BtPrintInfoActivity.this, "userInfo");
                        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                        hideLoading();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // The loading dialog closes before parsing, so every response path
                        // dismisses it.
                        hideLoading();
                        if (!ScaleUtil.isStringEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int codeId = jsonObject.getInt("codeId");

                                if (codeId == 1) {
                                    // The profile is saved locally only after the server accepts
                                    // it. The next onResume reads this copy.
                                    SPHelper.saveObject(BtPrintInfoActivity.this, userInfo, "userInfo");
                                    mHandler.sendEmptyMessage(MSG_GO_NEXT);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reached for an empty response, any codeId other than 1, or a JSON error.
                        userInfo = (UserInfo) SPHelper.getObject(BtPrintInfoActivity.this, "userInfo");
                        ToastUtils.showTextToast("更新用户信息失败！请重试");
                    }

                });
    }

    /**
     * Returns the edited bean under "info", the key getLaunchIntent uses, with code 1 for add, 2
     * for edit or 3 for delete, and then closes the screen.
     */
    private void goback(int type) {
        Intent intent = new Intent(BtPrintInfoActivity.this, BtPrintEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", oldbean);
        intent.putExtras(bundle);
        setResult(type, intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return;
    }

    /**
     * Sets the bit for a goods code in the bean's value. For example, value "5" with code 7 gives
     * 5 | 0x02 = 7, returned as "7".
     */
    private String addNumber(TextViewBean info, int number) {
        String values = info.getValue();
        // An empty value counts as all four flags set (0x0F), so adding to it still gives "15".
        int values_number = 0x0F;
        if (!ScaleUtil.isStringEmpty(values)) {
            values_number = Integer.parseInt(values);
        }
        // Codes outside 6 to 9 return the value unchanged.
        switch (number) {
            case 6:
                values_number |= 0x01;
                break;
            case 7:
                values_number |= 0x02;
                break;
            case 8:
                values_number |= 0x04;
                break;
            case 9:
                values_number |= 0x08;
                break;
        }
        return String.valueOf(values_number);
    }

    /**
     * Clears the bit for a goods code. For example, "15" with code 7 gives 15 & 0xFD = 13,
     * returned as "13".
     */
    private String removeNumber(TextViewBean info, int number) {
        String values = info.getValue();
        // An empty value counts as all four flags set, so removing code 8 from it gives 15 & 0xFB
        // = 11.
        int values_number = 0x0F;

        if (!ScaleUtil.isStringEmpty(values)) {
            values_number = Integer.parseInt(values);
        }
        // Each mask keeps the low byte except one bit. For values from 0 to 15, only the chosen
        // flag changes.
        switch (number) {
            case 6:
                values_number &= 0xFE;
                break;
            case 7:
                values_number &= 0xFD;
                break;
            case 8:
                values_number &= 0xFB;
                break;
            case 9:
                values_number &= 0xF7;
                break;
        }
        return String.valueOf(values_number);
    }

    @Override
    public void onOther() {
        if (oldbean != null) {
            lay_delete.setVisibility(View.GONE);
            lay_name_edit.setVisibility(View.VISIBLE);
            rel_value.setVisibility(View.VISIBLE);
            lay_good.setVisibility(View.GONE);
            rel_duiqi.setVisibility(View.VISIBLE);
            rel_size.setVisibility(View.VISIBLE);
            rel_title.setVisibility(View.VISIBLE);
            text_detail.setVisibility(View.GONE);
            edit_value.setText("");
            tv_name.setText("");
            tv_name.setFocusableInTouchMode(true);
            tv_name.setFocusable(true);
            img_left.setBackgroundResource(R.mipmap.icon_left_on);
            img_center.setBackgroundResource(R.mipmap.icon_center);
            img_right.setBackgroundResource(R.mipmap.icon_right);
            img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
            img_2x.setBackgroundResource(R.mipmap.icon_2x);
            img_3x.setBackgroundResource(R.mipmap.icon_3x);
            checkbox_printf.setChecked(false);
            oldbean.setShowtitle(false);
            oldbean.setValue("");
            oldbean.setText("");
            oldbean.setSize(1);
            oldbean.setLocation(1);
            oldbean.setCheck(true);
            oldbean.setDelete(true);
            oldbean.setEdit(true);
            oldbean.setNumber(100);
        }
    }

    @Override
    public void onSpace() {
        if (oldbean != null) {
            tv_name.setText("空格");
            tv_name.setFocusableInTouchMode(false);
            tv_name.setFocusable(false);
            tv_name.setOnClickListener(null);
            rel_value.setVisibility(View.GONE);
            lay_good.setVisibility(View.GONE);
            rel_duiqi.setVisibility(View.GONE);
            rel_size.setVisibility(View.GONE);
            rel_title.setVisibility(View.GONE);
            text_detail.setVisibility(View.VISIBLE);
            text_detail.setText("将打印一行空白");
            img_left.setBackgroundResource(R.mipmap.icon_left_on);
            img_center.setBackgroundResource(R.mipmap.icon_center);
            img_right.setBackgroundResource(R.mipmap.icon_right);
            img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
            img_2x.setBackgroundResource(R.mipmap.icon_2x);
            img_3x.setBackgroundResource(R.mipmap.icon_3x);
            checkbox_printf.setChecked(false);
            oldbean.setShowtitle(false);
            oldbean.setValue("");
            oldbean.setText("空格");
            oldbean.setSize(1);
            oldbean.setLocation(1);
            oldbean.setCheck(true);
            oldbean.setDelete(true);
            oldbean.setEdit(false);
            oldbean.setNumber(2);
        }
    }

    @Override
    public void onDivie() {
        tv_name.setText("分割线");
        tv_name.setFocusableInTouchMode(false);
        tv_name.setFocusable(false);
        tv_name.setOnClickListener(null);
        rel_value.setVisibility(View.GONE);
        lay_good.setVisibility(View.GONE);
        rel_duiqi.setVisibility(View.GONE);
        rel_size.setVisibility(View.GONE);
        rel_title.setVisibility(View.GONE);
        text_detail.setVisibility(View.VISIBLE);
        text_detail.setText("将打印一行分割线 \"-------------------------\"");
        img_left.setBackgroundResource(R.mipmap.icon_left_on);
        img_center.setBackgroundResource(R.mipmap.icon_center);
        img_right.setBackgroundResource(R.mipmap.icon_right);
        img_1x.setBackgroundResource(R.mipmap.icon_1x_on);
        img_2x.setBackgroundResource(R.mipmap.icon_2x);
        img_3x.setBackgroundResource(R.mipmap.icon_3x);
        checkbox_printf.setChecked(false);
        oldbean.setShowtitle(false);
        oldbean.setValue("");
        oldbean.setText("分割线");
        oldbean.setSize(1);
        oldbean.setLocation(1);
        oldbean.setCheck(true);
        oldbean.setDelete(true);
        oldbean.setEdit(false);
        oldbean.setNumber(6);
    }

    private void showDeleteDialog() {
        // The dialog is built on the first request only; later requests reuse it and its button
        // listeners.
        if (deleteDialog == null) {
            (deleteDialog = new AlertDialog.Builder(this).create()).setCanceledOnTouchOutside(false);
            deleteDialog.setCancelable(false);
            // show() runs before the window content is replaced, so the custom delete layout takes
            // the dialog's place.
            deleteDialog.show();
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_print_delete);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);

            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    // Confirming returns the bean with result code 3.
                    goback(3);
                }
            });
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
        } else {
            deleteDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the camera and album results into the crop step, and a successful crop into
        // compression. The photo popup is dismissed after either source returns.
        switch (requestCode) {
            case FORM_TAKEPHOTOS:
                //用相机获取照片数据
                if (resultCode == RESULT_OK) {
                    // The crop starts only if the camera actually wrote the expected file.
                    if (takePhotoFile != null && takePhotoFile.exists() && takePhotoUri != null) {
                        startPhotoZoom(takePhotoUri);
                    }
                }
                if (addPhotoPopupWindow.isShowing()) {
                    addPhotoPopupWindow.dismiss();
                }
                break;
            case FORM_ALBUM:
                //用相册获取图片数据
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        startPhotoZoom(data.getData());
                    }
                }
                if (addPhotoPopupWindow.isShowing()) {
                    addPhotoPopupWindow.dismiss();
                }
                break;
            case SCREENSHOT://裁剪后的数据
                // The loading dialog shown here is closed by toGetPictureUrl once compression
                // finishes.
                if (resultCode == RESULT_OK) {
                    showLoading();//压缩图片拉去图片URL
                    updateUserHeadImg();
                }
                break;
        }
    }

    /**
     * Starts the system crop activity on the given image and writes the result to a new file under
     * SdcardUtils.SOC_EXCEL_DIR.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        shotPhotoFile = new File(SdcardUtils.SOC_EXCEL_DIR + "/shot_" + System.currentTimeMillis() + ".jpg");
        // The output file is created in advance. If that fails, a toast is shown and no crop
        // starts.
        if (!shotPhotoFile.exists()) {
            try {
                shotPhotoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showTextToast("存储空间不够或者未开启读写存储空间权限");
                return;
            }
        }

        // The crop output always uses a file URI, even from API 24.
        Uri picUri = Uri.fromFile(shotPhotoFile);
        if (Build.VERSION.SDK_INT >= 24) {
            //7.0拍照调用方式
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 9998);   //X方向上的比例
        intent.putExtra("aspectY", 9999);   //Y方向上的比例
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The output width and height both come from the dimen_135 resource.
        intent.putExtra("outputX", getResources().getDimension(R.dimen.dimen_135));   //裁剪区的宽
        intent.putExtra("outputY", getResources().getDimension(R.dimen.dimen_135));  //裁剪区的高
        // With return-data false, the result is read from shotPhotoFile in updateUserHeadImg, not
        // from the result intent.
        intent.putExtra("return-data", false);//是否返回数据
        intent.putExtra("noFaceDetection", true); //不需要脸部识别
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

        startActivityForResult(intent, SCREENSHOT);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Compresses the cropped picture on a new thread and reports the resulting path through
     * MSG_GET_PICTURE_URL. The handler applies it to the form, not this thread.
     */
    private void updateUserHeadImg() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String imgUrl = "";
                // If the crop file is missing, an empty path is sent instead.
                if (shotPhotoFile != null && shotPhotoFile.exists()) {
                    imgUrl = ScaleUtil.compressImage(shotPhotoFile.getAbsolutePath(), PICTURE_WIDTH, PICTURE_HEIGHT);
                }

                Message msg = new Message();
                msg.obj = imgUrl;
                msg.what = MSG_GET_PICTURE_URL;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Dispatches the two message codes to the activity it holds through BaseHandler.
     */
    static class BtPrintInfoHandler extends BaseHandler<BtPrintInfoActivity> {

        private BtPrintInfoHandler(BtPrintInfoActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            BtPrintInfoActivity solidRef = getSolid();
            // Messages that arrive when getSolid returns null are dropped.
            if (solidRef == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_PICTURE_URL:
                    solidRef.toGetPictureUrl(msg);
                    break;
                case MSG_GO_NEXT:
                    solidRef.toGoNext();
                    break;

            }
        }
    }
}
