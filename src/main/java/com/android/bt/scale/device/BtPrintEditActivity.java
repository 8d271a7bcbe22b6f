/*
 * Edits the ordered list of print-format rows (TextViewBean) used for a directly connected
 * printer, and shows a live preview of the receipt they produce. init builds the RecyclerView and
 * its drag/swipe helper around mDataList. getData then loads the saved list on a worker thread
 * from the ORMLite DAO, keyed by the stored printer address and type "btPrint", or falls back to
 * the default list, and posts it as MSG_GET_DATA to mHandler. Adapter callbacks and results from
 * BtPrintInfoActivity change mDataList and call showView, which rebuilds the preview by measuring
 * text against the container width. Saving writes a copy of the list on a worker thread, and
 * MSG_SAVE_DATA then closes the screen.
 */
package com.android.bt.scale.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.widget.adapter.PrintRuleAdapter;
import com.android.bt.scale.widget.recyevent.RecyItemTouchHelperCallback;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * 直连打印格式规则修改页面
 * */
public class BtPrintEditActivity extends BaseActivity implements View.OnClickListener, PrintRuleAdapter.IEditClickListener, RecyItemTouchHelperCallback.IRemoveListener {

    /**
     * Built over the same mDataList instance, so any change to that list must be followed by
     * notifyDataSetChanged for the rows to match.
     */
    private PrintRuleAdapter mRecyAdapter;
    /**
     * Holds the rule rows in order. That order is both the drawing order of the preview and the
     * order that is serialized on save. The reference is never replaced, because the adapter keeps
     * it; toGetData refills it in place.
     */
    private List<TextViewBean> mDataList = new ArrayList<>();

    /**
     * Preview column. Its current width, minus 20 for the 10 px side margins, is the budget that
     * every padding, separator and line-wrap routine measures against.
     */
    private LinearLayout container;

    /**
     * Refreshed on each onResume. doDrawText reads it for row 5 to choose between the fixed owner
     * label and the stored employee nickname.
     */
    private boolean isBossLogin;
    /**
     * Row currently open in BtPrintInfoActivity. onEdit sets it and onActivityResult request 2
     * uses it. It is the same object held in mDataList, so changing it changes the list entry
     * itself.
     */
    private TextViewBean nowBean;

    /**
     * Logo, barcode and QR previews all get this fixed 200 x 200 pixel box, centered horizontally.
     */
    private static final int PICTURE_HEIGHT = 200;
    private static final int PICTURE_WIDTH = 200;

    /**
     * Row height in pixels and text size in sp for bean size 1, 2 and 3. Any other size keeps the
     * normal pair.
     */
    private static final int NORMAL_TEXT_HEIGHT = 50;
    private static final int NORMAL_SIZE = 14;
    private static final int DOUBLE_TEXT_HEIGHT = 70;
    private static final int DOUBLE_SIZE = 18;
    private static final int THREE_TEXT_HEIGHT = 100;
    private static final int THREE_SIZE = 22;

    /**
     * Receives the worker-thread results of getData and saveData, plus the reset action, and runs
     * them through toGetData or toSaveData.
     */
    private BtPrintEditHandler mHandler;
    /**
     * Message codes: GET carries a List<TextViewBean> in obj to replace the current rows; SAVE
     * carries nothing and ends the activity.
     */
    private static final int MSG_GET_DATA = 1301;
    private static final int MSG_SAVE_DATA = 1302;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, BtPrintEditActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bt_print_edit;
    }

    @Override
    protected void init() {
        // Must exist before getData starts its thread, because that thread posts through mHandler.
        mHandler = new BtPrintEditHandler(this);

        // initView has to run first so mRecyAdapter and container are set before toGetData and
        // showView use them.
        initView();
        getData();
    }

    private void initView() {
        RecyclerView recy = findViewById(R.id.recy);
        mRecyAdapter = new PrintRuleAdapter(this, mDataList);
        mRecyAdapter.setEditClickListener(this);
        recy.setLayoutManager(new LinearLayoutManager(this));
        recy.setHasFixedSize(true);
        // The callback works on the adapter and reports removals back through onRemove and
        // onRemoved, which keep the preview and the list in step.
        RecyItemTouchHelperCallback callback = new RecyItemTouchHelperCallback(mRecyAdapter);
        callback.setRemoveListener(this);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recy);
        recy.setAdapter(mRecyAdapter);

        container = findViewById(R.id.container);

        LinearLayout back = findViewById(R.id.btn_back);
        TextView tvSave = findViewById(R.id.tv_save);

        TextView tvReset = findViewById(R.id.text_reset);
        TextView tvAdd = findViewById(R.id.text_add);

        back.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvReset.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    public void onClick(View v) {
        // Back closes the screen without saving. Save persists the list and then closes. Reset
        // swaps in the defaults. Add opens a blank editor.
        Message msg;
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_save:
                saveData();
                break;
            case R.id.text_reset:
                //恢复默认格式
                msg = new Message();
                // Reset reuses the load path with the default list, so it only replaces the rows
                // in memory. Nothing is stored until the user presses save.
                msg.what = MSG_GET_DATA;
                msg.obj = ScaleUtil.getDefBtPrintfList();
                mHandler.sendMessage(msg);
                break;
            case R.id.text_add:
                // Passing a null bean opens the editor for a new row. The row comes back through
                // onActivityResult with request 1 and result 1.
                Intent intent = BtPrintInfoActivity.getLaunchIntent(BtPrintEditActivity.this, null);
                startActivityForResult(intent, 1);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing key is treated as the owner being logged in, because the default is true.
        isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onEdit(int position) {
        // Keeps the clicked row so the editor's result can be applied to this same object later,
        // with request code 2.
        nowBean = mDataList.get(position);
        Intent intent = BtPrintInfoActivity.getLaunchIntent(BtPrintEditActivity.this, nowBean);
        startActivityForResult(intent, 2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void getData() {
        // The DAO read and deserialization run off the UI thread. Only SQLException is caught; in
        // that case, or when no row is stored for this address and type, dataList stays null and
        // the defaults are used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TextViewBean> dataList = null;
                try {
                    String btPrintfAddress = (String) SPHelper.get(getContext(), "btPrintfAddress", null);
                    OrmlitePrintInfo ormlitePrintInfo = new OrmlitePrintInfoDao().getPrintFormatInfo(btPrintfAddress, "btPrint");
                    if (ormlitePrintInfo != null) {
                        // The stored info field holds the serialized list that saveData wrote with
                        // SPHelper.objectToString.
                        dataList = (List<TextViewBean>) SPHelper.stringToObject(ormlitePrintInfo.getInfo());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (dataList == null) {
                    dataList = ScaleUtil.getDefBtPrintfList();
                }
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = dataList;
                // Posted after 300 ms rather than at once, so toGetData and the first showView run
                // that much later.
                mHandler.sendMessageDelayed(msg, 300);
            }
        }).start();
    }

    private void saveData() {
        // A shallow copy: the worker iterates a list that later UI-thread edits cannot change, but
        // the beans inside are still shared.
        final List<TextViewBean> saveList = new ArrayList<>(mDataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty list writes nothing and leaves any stored format as it was. The save
                // message below is sent in every case, even after an SQLException, so the screen
                // always closes.
                if (saveList.size() > 0) {
                    try {
                        String btPrintfAddress = (String) SPHelper.get(getContext(), "btPrintfAddress", null);
                        OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                        OrmlitePrintInfo ormlitePrintInfo = dao.getPrintFormatInfo(btPrintfAddress, "btPrint");
                        // One record per printer address and type: an existing record is updated
                        // in place, otherwise a new one is inserted with the same key.
                        if (ormlitePrintInfo != null) {
                            ormlitePrintInfo.setInfo(SPHelper.objectToString(saveList));
                            dao.printInfoUpdate(ormlitePrintInfo);
                        } else {
                            OrmlitePrintInfo info = new OrmlitePrintInfo();
                            info.setType("btPrint");
                            info.setAddress(btPrintfAddress);
                            info.setInfo(SPHelper.objectToString(saveList));
                            dao.printInfoAdd(info);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                //回到主线程
                mHandler.sendEmptyMessage(MSG_SAVE_DATA);
            }
        }).start();
    }

    @Override
    public void onCheck(int position, boolean isCheck) {
        // Only the visibility flag changes, not the list's order or size, so the preview is
        // redrawn and the adapter is not notified.
        mDataList.get(position).setCheck(isCheck);
        showView();
    }

    @Override
    public void onRemove() {
        //删除动作之前
        showView();
    }

    @Override
    public void onRemoved() {
        //删除动作之后
        mRecyAdapter.notifyDataSetChanged();
    }

    private void showView() {
        // Rebuilds the preview from scratch every time, so views are never reused. Unchecked rows
        // are skipped, and the checked ones are drawn top to bottom in list order.
        container.removeAllViews();
        if (mDataList != null && mDataList.size() > 0) {
            for (TextViewBean bean : mDataList) {
                if (!bean.isCheck()) {
                    continue;
                }

                //15：logo，16：条码，17：二维码
                if (bean.getNumber() == 15 || bean.getNumber() == 17
                        || bean.getNumber() == 16) {
                    doDrawImage(bean);
                } else {
                    doDrawText(bean);
                }
            }
        }
    }

    // 确认绘制的数据，生成view
    private void doDrawImage(TextViewBean textbean) {
        // Every image shares one layout of 200 x 200 px with 10 px above and below. A blank value
        // is replaced by sample content, so the row always shows something.
        ImageView image = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.height = PICTURE_HEIGHT;
        imageParams.width = PICTURE_WIDTH;
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageParams.setMargins(0, 10, 0, 10);
        if (textbean.getNumber() == 15) {
            // A logo path is used only when the file exists; otherwise the bundled default icon is
            // shown. That icon is also the placeholder passed to the file loader.
            if (!ScaleUtil.isStringEmpty(textbean.getValue())) {
                File file = new File(textbean.getValue());
                if (file.exists()) {
                    PicassoImageViewUtil.showFileImage(getContext(), textbean.getValue(), image, PICTURE_WIDTH, PICTURE_HEIGHT, R.mipmap.icon_logo0);
                } else {
                    image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_logo0,null));
                }
            } else {
                image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_logo0, null));
            }
        } else if (textbean.getNumber() == 16) {
            if (!ScaleUtil.isStringEmpty(textbean.getValue())) {
                // The barcode bitmap is made at 300 x 150 and then scaled into the 200 x 200 view
                // by the ImageView's default fit-center scaling.
                image.setImageBitmap(ScaleUtil.getBarcodeBitmap(textbean.getValue(), 300, 150));
            } else {
                image.setImageBitmap(ScaleUtil.getBarcodeBitmap("abc.1234567", 300, 150));
            }
        } else if (textbean.getNumber() == 17) {
            if (!ScaleUtil.isStringEmpty(textbean.getValue())) {
                image.setImageBitmap(ScaleUtil.createQRImage(textbean.getValue(), PICTURE_WIDTH, PICTURE_HEIGHT));
            } else {
                image.setImageBitmap(ScaleUtil.createQRImage("我是打印测试二维码", PICTURE_WIDTH, PICTURE_HEIGHT));
            }
        }
        container.addView(image, imageParams);
    }

    private void doDrawText(TextViewBean bean) {
        // If no user info is saved, the method returns before adding any view, so every text row
        // is left out of the preview.
        UserInfo info = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
        if (info == null) {
            return;
        }

        TextView text = new TextView(this);
        text.setTextColor(getContext().getResources().getColor(R.color.white));

        // The height given here is only provisional; it is replaced at the params.height
        // assignment below with the height chosen for the size.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);

        int textHeight = NORMAL_TEXT_HEIGHT;
        float textSize = NORMAL_SIZE;
        int gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // Size 1 is normal, 2 is larger and 3 is largest. Each raises the row height together with
        // the font size.
        switch (bean.getSize()) {
            case 1:
                textHeight = NORMAL_TEXT_HEIGHT;
                textSize = NORMAL_SIZE;
                break;
            case 2:
                textHeight = DOUBLE_TEXT_HEIGHT;
                textSize = DOUBLE_SIZE;
                break;
            case 3:
                textHeight = THREE_TEXT_HEIGHT;
                textSize = THREE_SIZE;
                break;
            default:
                break;
        }

        // Location 1 is left, 2 is centered and 3 is right, each vertically centered. Any other
        // value keeps the left default.
        switch (bean.getLocation()) {
            case 1:
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 2:
                gravity = Gravity.CENTER;
                break;
            case 3:
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            default:
                break;
        }

        textParams.height = textHeight;
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Only rows that are not centered get the 10 px side margins. The width routines still
        // always subtract 20, whatever the alignment.
        if (gravity != Gravity.CENTER) {
            textParams.setMargins(10, 0, 10, 0);
        }
        text.setGravity(gravity);
        text.setLayoutParams(textParams);

        // Stays 0 for rows that are a single line of text. Rows 6, 7, 11, 14 and 100 set it to
        // their own number so the second switch can build measured or multi-line content. 7, 11,
        // 14 and 100 add their own views and return; 6 sets its text and falls through to the
        // final addView.
        int significantNumber = 0;
        switch (bean.getNumber()) {
            case 1:
                if (bean.isShowtitle()) {
                    text.setText("流水号:101号");
                } else {
                    text.setText("101号");
                }
                break;
            case 3:
                if (bean.isShowtitle()) {
                    text.setText("店铺名：" + info.getShopName());
                } else {
                    if (!ScaleUtil.isStringEmpty(info.getShopName())) {
                        text.setText(info.getShopName());
                    } else {
                        text.setText("");
                    }
                }
                break;
            case 4:
                if (bean.isShowtitle()) {
                    text.setText("时 间：" + TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    text.setText(TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                }
                break;
            case 5:
                String name;
                // When an employee is logged in, their stored nickname is shown; otherwise a fixed
                // owner label is used.
                if (!isBossLogin) {
                    EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
                    name = employeeInfo.getNickname();
                } else {
                    name = "店主";
                }

                if (bean.isShowtitle()) {
                    text.setText("收银员：" + name);
                } else {
                    text.setText(name);
                }
                break;
            case 6:
                //分割线
                significantNumber = 6;
                break;
            case 7:
                //商品表头与示例商品
                significantNumber = 7;
                break;
            case 8:
                if (bean.isShowtitle()) {
                    // Amount-style rows put the title at the left edge and the value at the right
                    // edge; getTwoTextLine fills the gap with measured spaces.
                    text.setText(getTwoTextLine(text, "应付金额：", "5.80"));
                } else {
                    text.setText(getTwoTextLine(text, "", "5.80"));
                }
                break;
            case 9:
                if (bean.isShowtitle()) {
                    text.setText(getTwoTextLine(text, "支付方式：", "支付宝"));
                } else {
                    text.setText(getTwoTextLine(text, "", "支付宝"));
                }
                break;
            case 10:
                if (bean.isShowtitle()) {
                    text.setText("店铺电话：" + info.getShopTelephoneNo());
                } else {
                    if (!ScaleUtil.isStringEmpty(info.getShopTelephoneNo())) {
                        text.setText(info.getShopTelephoneNo());
                    } else {
                        text.setText("");
                    }
                }
                break;
            case 11:
                //店铺地址多行打印
                significantNumber = 11;
                break;
            case 12:
                if (bean.isShowtitle()) {
                    text.setText("客户名称：张三");
                } else {
                    text.setText("张三");
                }
                break;
            case 13:
                if (bean.isShowtitle()) {
                    text.setText("客户电话：000000****00");
                } else {
                    text.setText("000000****00");
                }
                break;
            case 14:
                //客户地址多行打印
                significantNumber = 14;
                break;
            case 18:
                if (bean.isShowtitle()) {
                    text.setText(getTwoTextLine(text, "优惠金额：", "0.80"));
                } else {
                    text.setText(getTwoTextLine(text, "", "0.80"));
                }
                break;
            case 19:
                if (bean.isShowtitle()) {
                    text.setText(getTwoTextLine(text, "实付金额：", "5.00"));
                } else {
                    text.setText(getTwoTextLine(text, "", "5.00"));
                }
                break;
            case 20:
                if (bean.isShowtitle()) {
                    text.setText(getTwoTextLine(text, "是否记账：", "否"));
                } else {
                    text.setText(getTwoTextLine(text, "", "否"));
                }
                break;
            case 21:
                if (bean.isShowtitle()) {
                    text.setText("客户备注：乐呵呵超市");
                } else {
                    text.setText("乐呵呵超市");
                }
                break;
            case 100:
                //自定义内容多行打印
                significantNumber = 100;
                break;
            default:
                break;
        }

        // Every branch below measures with text's Paint, so the padding follows the size chosen
        // above.
        switch (significantNumber) {
            case 6:
                StringBuilder separateBuilder = new StringBuilder();
                float separateWidth = 0.0f;
                //测量宽度小于可用宽度时，继续添加横线
                while (separateWidth < container.getWidth() - 20) {//左右各10
                    separateBuilder.append("-");
                    separateWidth = text.getPaint().measureText(separateBuilder.toString());
                }
                text.setText(separateBuilder.toString().substring(0, separateBuilder.length() - 1));
                break;
            case 7:
                // The header labels come first, then the sample goods line, each as a separate
                // TextView with this row's height, size and alignment. bean.getValue() is the
                // column bitmask string.
                List<String> goodsTitelList = getGoodsTitel(text, bean.getValue());
                for (int i = 0; i < goodsTitelList.size(); i++) {
                    TextView tv = new TextView(this);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    params.height = textHeight;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        params.setMargins(10, 0, 10, 0);
                    }
                    tv.setGravity(gravity);
                    tv.setLayoutParams(params);

                    tv.setText(goodsTitelList.get(i));
                    tv.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv);
                }

                List<String> defList = getDefGoodsText(text, bean.getValue());
                for (int i = 0; i < defList.size(); i++) {
                    TextView tv = new TextView(this);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    params.height = textHeight;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        params.setMargins(10, 0, 10, 0);
                    }
                    tv.setGravity(gravity);
                    tv.setLayoutParams(params);

                    tv.setText(defList.get(i));
                    tv.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv);
                }
                return;//直接退出
            // The shop address is wrapped to the container width. With no title, a null address
            // becomes an empty string, so wrapping gives an empty list and no view is added.
            case 11://地址打印
                List<String> shopAddressList;
                if (bean.isShowtitle()) {
                    shopAddressList = getLongPrintStr(text, "店铺地址：" + info.getShopAddress());
                } else {
                    shopAddressList = getLongPrintStr(text, info.getShopAddress() != null ? info.getShopAddress() : "");
                }

                for (int i = 0; i < shopAddressList.size(); i++) {
                    TextView tv = new TextView(this);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    params.height = textHeight;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        params.setMargins(10, 0, 10, 0);
                    }
                    tv.setGravity(gravity);
                    tv.setLayoutParams(params);

                    tv.setText(shopAddressList.get(i));
                    tv.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv);
                }
                return;//直接返回
            // A fixed sample customer address, wrapped the same way as the shop address.
            case 14://地址打印
                List<String> customerAddressList;
                if (bean.isShowtitle()) {
                    customerAddressList = getLongPrintStr(text, "客户地址：示例省 示例市 示例区 示例路1号");
                } else {
                    customerAddressList = getLongPrintStr(text, "示例省 示例市 示例区 示例路1号");
                }
                for (int i = 0; i < customerAddressList.size(); i++) {
                    TextView mText = new TextView(this);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    params.height = textHeight;
                    mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        params.setMargins(10, 0, 10, 0);
                    }
                    mText.setGravity(gravity);
                    mText.setLayoutParams(params);

                    mText.setText(customerAddressList.get(i));
                    mText.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(mText);
                }
                return;//直接返回
            // A custom row joins the bean's own label and value when the title is shown; otherwise
            // it wraps the value alone.
            case 100:
                List<String> customList;
                if (bean.isShowtitle()) {
                    customList = getLongPrintStr(text, bean.getText() + "：" + bean.getValue());
                } else {
                    customList = getLongPrintStr(text, bean.getValue());
                }
                for (int i = 0; i < customList.size(); i++) {
                    TextView tv = new TextView(this);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    params.height = textHeight;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        params.setMargins(10, 0, 10, 0);
                    }
                    tv.setGravity(gravity);
                    tv.setLayoutParams(params);

                    tv.setText(customList.get(i));
                    tv.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv);
                }
                return;//直接返回
            default:
                break;
        }

        // Reached only by single-line rows and by the separator (6).
        container.addView(text);
    }

    private List<String> getLongPrintStr(TextView text, String address) {
        // Greedy wrap one character at a time. When a character pushes the measured width past
        // maxWidth, the line before it is emitted and only that character is kept to start the
        // next line. An exact fit emits everything and clears. Example: maxWidth 100 with 30 px
        // characters: "ABCDE" gives "ABC", then "DE" as the leftover.
        List<String> shopAddressList = new ArrayList<>();
        char[] mchars = address.toCharArray();
        StringBuilder addressBuilder = new StringBuilder();
        float addressWidth;
        float maxWidth = container.getWidth() - 20;
        for (int iCount = 0; iCount < mchars.length; iCount++) {
            addressBuilder.append(mchars[iCount]);
            addressWidth = text.getPaint().measureText(addressBuilder.toString());
            if (addressWidth > maxWidth) {
                shopAddressList.add(addressBuilder.toString().substring(0, addressBuilder.length() - 1));//截取好的字符串添加进数组
                // Deleting up to length - 1 keeps the overflowing character, so it begins the next
                // line instead of being lost.
                addressBuilder.delete(0, addressBuilder.length() - 1);//删除截取的内容
            } else if (addressWidth == maxWidth) {
                shopAddressList.add(addressBuilder.toString().substring(0, addressBuilder.length()));//截取好的字符串添加进数组
                addressBuilder.delete(0, addressBuilder.length());//删除截取的内容
            }
        }

        // Any leftover text shorter than maxWidth becomes the last line. An empty input adds
        // nothing, so the result is an empty list.
        if (addressBuilder.length() > 0) {
            shopAddressList.add(addressBuilder.toString());
        }

        return shopAddressList;
    }

    private String getTwoTextLine(TextView text, String title, String value) {
        // The gap is the container width minus the measured title plus value and the 20 px
        // margins. Spaces are added until they reach that gap, with at least one, and then one is
        // dropped so the line does not overflow. Example: container 400, text 150, 10 px spaces:
        // gap 230 gives 23 spaces, 22 kept (220). A gap of 0 or less leaves no space between title
        // and value.
        float textWidth = text.getPaint().measureText(title + value);
        float spaceWidth = container.getWidth() - textWidth - 20;//左右各10
        StringBuilder spaceBuilder = new StringBuilder();

        float width = 0.0f;
        //测量宽度小于剩余宽度时，继续添加空格
        while (width < spaceWidth || spaceBuilder.length() == 0) {
            spaceBuilder.append(" ");
            width = text.getPaint().measureText(spaceBuilder.toString());
        }

        String textConverValue = title + spaceBuilder.toString().substring(0, spaceBuilder.length() - 1) + value;
        return textConverValue;
    }

    private List<String> getDefGoodsText(TextView text, String value) {
        // value is a decimal integer bitmask: 1 is the name, 2 the unit price, 4 the weight and 8
        // the subtotal. Set bits map in that order to the internal codes "6" to "9". Higher bits
        // are ignored, and non-numeric text makes Integer.parseInt throw NumberFormatException. A
        // blank value yields an empty list.
        List<String> defGoodsList = new ArrayList<>();
        if (!ScaleUtil.isStringEmpty(value)) {
            //有内容
            String itemId = value;
            int record = Integer.parseInt(itemId);
            List<String> array = new ArrayList<>();
            if ((record & 0x0001) == 0x0001) {
                array.add("6");
            }
            if ((record & 0x0002) == 0x0002) {
                array.add("7");
            }
            if ((record & 0x0004) == 0x0004) {
                array.add("8");
            }
            if ((record & 0x0008) == 0x0008) {
                array.add("9");
            }

            int arrayLength = array.size();
            String[] arrays = new String[arrayLength];
            array.toArray(arrays);

            // With all four columns, the name sits on its own line. The three numbers go on the
            // next line after a six-space indent. oldWidth measures that indent and the numbers
            // without gaps, and the space left is split into three equal gaps.
            if (arrayLength == 4) {
                defGoodsList.add("测试商品");
                float oldWidth = text.getPaint().measureText("      5.801.05.80");

                float spaceWidth = container.getWidth() - oldWidth - 20;//左右各10
                float avgWidth = spaceWidth / 3.0f;

                StringBuilder detailBuilder = new StringBuilder();
                float newWidth = 0.0f;
                //测量宽度小于平均间隔宽度时，继续添加空格
                while (newWidth < avgWidth || detailBuilder.length() == 0) {
                    detailBuilder.append(" ");
                    newWidth = text.getPaint().measureText(detailBuilder.toString());
                }

                defGoodsList.add("      " + detailBuilder.toString().substring(0, detailBuilder.length() - 1) + "5.80" + detailBuilder.toString().substring(0, detailBuilder.length() - 1) + "1.0" + detailBuilder.toString().substring(0, detailBuilder.length() - 1) + "5.80");
            } else if (arrayLength == 1) {//只有某一列选中
                switch (arrays[0].trim()) {
                    case "6":
                        defGoodsList.add("测试商品");
                        break;
                    case "7":
                        defGoodsList.add("5.80");
                        break;
                    case "8":
                        defGoodsList.add("1.0");
                        break;
                    case "9":
                        defGoodsList.add("5.80");
                        break;
                    default:
                        break;
                }
            } else {
                // Two or three columns land here; a mask with none of the four bits does too, and
                // gives one empty line. The samples are measured joined together, and the
                // remaining width is split into arrayLength - 1 equal gaps placed only between
                // columns. Example: mask 5 selects name and weight, giving one gap.
                StringBuilder spaceBuilder = new StringBuilder();
                for (int j = 0; j < arrayLength; j++) {
                    switch (arrays[j].trim()) {
                        case "6":
                            spaceBuilder.append("测试商品");
                            break;
                        case "7":
                            spaceBuilder.append("5.80");
                            break;
                        case "8":
                            spaceBuilder.append("1.0");
                            break;
                        case "9":
                            spaceBuilder.append("5.80");
                            break;
                        default:
                            break;
                    }
                }
                float textWidth = text.getPaint().measureText(spaceBuilder.toString());

                float spaceWidth = container.getWidth() - textWidth - 20;//左右各10
                // Each gap is built like getTwoTextLine: spaces until at least avgWidth, then one
                // fewer, so the full line stays within the container.
                float avgWidth = spaceWidth / ((float) (arrayLength - 1));

                StringBuilder detailBuilder = new StringBuilder();
                float newWidth = 0.0f;
                //测量宽度小于平均间隔宽度时，继续添加空格
                while (newWidth < avgWidth || detailBuilder.length() == 0) {
                    detailBuilder.append(" ");
                    newWidth = text.getPaint().measureText(detailBuilder.toString());
                }

                StringBuilder showBuilder = new StringBuilder();
                for (int j = 0; j < arrayLength; j++) {
                    switch (arrays[j].trim()) {
                        case "6":
                            showBuilder.append("测试商品");
                            break;
                        case "7":
                            showBuilder.append("5.80");
                            break;
                        case "8":
                            showBuilder.append("1.0");
                            break;
                        case "9":
                            showBuilder.append("5.80");
                            break;
                        default:
                            break;
                    }
                    if (j != arrayLength - 1) {
                        showBuilder.append(detailBuilder.toString().substring(0, detailBuilder.length() - 1));
                    }
                }
                defGoodsList.add(showBuilder.toString());
            }
        }
        return defGoodsList;
    }

    private List<String> getGoodsTitel(TextView text, String value) {
        // Builds the header line or lines for the same bitmask as getDefGoodsText, and always ends
        // with a dashed separator. Example: 11 = 1 + 2 + 8 selects the name, unit price and
        // subtotal labels. A blank value gives an empty list, with no header and no separator.
        List<String> arrayList = new ArrayList<>();
        if (!ScaleUtil.isStringEmpty(value)) {
            //有内容
            String itemId = value;
            int record = Integer.parseInt(itemId);
            List<String> array = new ArrayList<>();
            if ((record & 0x0001) == 0x0001) {
                array.add("6");//"品名"
            }
            if ((record & 0x0002) == 0x0002) {
                array.add("7");//"单价(元)"
            }
            if ((record & 0x0004) == 0x0004) {
                array.add("8");//"重量(千克)"
            }
            if ((record & 0x0008) == 0x0008) {
                array.add("9");//"小计"
            }

            int arrayLength = array.size();
            String[] arrays = new String[arrayLength];
            array.toArray(arrays);

            // Several columns are spread across the width when their labels fit. If the labels
            // together are wider than the container, they are joined with no spacing and wrapped
            // by getLongPrintStr instead.
            if (arrayLength > 1) {
                StringBuilder builder = new StringBuilder();

                for (int j = 0; j < arrayLength; j++) {
                    switch (arrays[j].trim()) {
                        case "6":
                            builder.append("品名");
                            break;
                        case "7":
                            builder.append("单价(元)");
                            break;
                        case "8":
                            builder.append("重量(千克)");
                            break;
                        case "9":
                            builder.append("小计");
                            break;
                        default:
                            break;
                    }
                }
                float oldWidth = text.getPaint().measureText(builder.toString());
                float spaceWidth = container.getWidth() - oldWidth - 20;//左右各10
                if (spaceWidth > 0) {

                    // spaceWidth is positive here and there are at least two columns, so avgWidth
                    // is positive and the loop below adds at least one space.
                    float avgWidth = spaceWidth / ((float) (arrayLength - 1));

                    StringBuilder detailBuilder = new StringBuilder();
                    float newWidth = 0.0f;
                    //测量宽度小于平均间隔宽度时，继续添加空格
                    while (newWidth < avgWidth) {
                        detailBuilder.append(" ");
                        newWidth = text.getPaint().measureText(detailBuilder.toString());
                    }

                    StringBuilder showBuilder = new StringBuilder();
                    for (int j = 0; j < arrayLength; j++) {
                        switch (arrays[j].trim()) {
                            case "6":
                                showBuilder.append("品名");
                                break;
                            case "7":
                                showBuilder.append("单价(元)");
                                break;
                            case "8":
                                showBuilder.append("重量(千克)");
                                break;
                            case "9":
                                showBuilder.append("小计");
                                break;
                            default:
                                break;
                        }
                        if (j != arrayLength - 1) {
                            // Gaps go only between columns, never after the last one. Each gap is
                            // one space fewer than the loop produced, to stay within the width.
                            if (detailBuilder.length() > 0) {
                                showBuilder.append(detailBuilder.toString().substring(0, detailBuilder.length() - 1));
                            }
                        }
                    }
                    arrayList.add(showBuilder.toString());
                } else {
                    arrayList.addAll(getLongPrintStr(text, builder.toString()));
                }
            } else {//只有某一列选中
                switch (arrays[0].trim()) {
                    case "6":
                        arrayList.add("品名");
                        break;
                    case "7":
                        arrayList.add("单价(元)");
                        break;
                    case "8":
                        arrayList.add("重量(千克)");
                        break;
                    case "9":
                        arrayList.add("小计");
                        break;
                    default:
                        break;
                }
            }

            // Same dash rule as the separator row in doDrawText: fill to the container width minus
            // 20, then drop one dash.
            StringBuilder separateBuilder = new StringBuilder();
            float separateWidth = 0.0f;
            //测量宽度小于可用宽度时，继续添加横线
            while (separateWidth < container.getWidth() - 20) {//左右各10
                separateBuilder.append("-");
                separateWidth = text.getPaint().measureText(separateBuilder.toString());
            }

            arrayList.add(separateBuilder.toString().substring(0, separateBuilder.length() - 1));
        }
        return arrayList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TextViewBean bean = null;
        // The edited or new row comes back as the Serializable extra "info". With no data or no
        // bean, nothing changes.
        if (data != null) {
            bean = (TextViewBean) data.getExtras().getSerializable("info");
        }
        if (bean == null) {
            return;
        }
        if (requestCode == 1) {
            // Only result code 1 adds a row. The new row goes to the end of the list, so it is
            // drawn last until the user drags it.
            if (resultCode == 1) {
                mDataList.add(bean);
                showView();
                mRecyAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2) {//修改数据
            if (resultCode == 2) {
                // Copying into nowBean keeps its position and identity in mDataList and in the
                // adapter, so nothing has to be swapped in the list.
                nowBean.copy(bean);
                showView();
                mRecyAdapter.notifyDataSetChanged();
            } else if (resultCode == 3) {//删除
                // List.remove(Object) removes the first element that equals nowBean according to
                // TextViewBean.equals.
                mDataList.remove(nowBean);
                showView();
                mRecyAdapter.notifyDataSetChanged();
            }
        }
    }

    private void toGetData(Message msg) {
        // Clears and refills instead of reassigning, because the adapter keeps this list instance.
        // A null or empty payload leaves the list empty. The adapter is notified before the
        // preview is rebuilt.
        mDataList.clear();
        if (msg.obj != null) {
            List<TextViewBean> data = (List<TextViewBean>) msg.obj;
            if (data.size() > 0) {
                mDataList.addAll(data);
            }
        }
        mRecyAdapter.notifyDataSetChanged();
        showView();
    }

    private void toSaveData() {
        // Reached only after saveData's worker has finished its write attempt, so the record is
        // stored or the write has failed before the screen closes.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * Carries messages back to the activity through BaseHandler, which hands it to the handler at
     * construction. When getSolid() returns null the message is dropped, so a late load or save
     * result does nothing once the activity is gone.
     */
    static class BtPrintEditHandler extends BaseHandler<BtPrintEditActivity> {
        private BtPrintEditHandler(BtPrintEditActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BtPrintEditActivity activity = getSolid();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_GET_DATA:
                    activity.toGetData(msg);
                    break;
                case MSG_SAVE_DATA:
                    activity.toSaveData();
                    break;
                default:
                    break;
            }
        }
    }
}
