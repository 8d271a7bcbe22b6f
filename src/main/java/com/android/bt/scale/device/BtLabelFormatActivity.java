/*
 * Lets the user edit, preview, save and test-print the label layout for a Bluetooth printer. The
 * layout is a list of TextViewBean rows, shown in a RecyclerView through LabelRuleAdapter and
 * mirrored as a live preview in the container layout, which updateContainer rebuilds after every
 * change. Loading, saving and test printing run on new threads that read or write one
 * OrmlitePrintInfo record, keyed by the stored printer address and the type btPrintlabel. Load and
 * save results return as LabelFormatHandler messages, so that mDataList, the adapter and the
 * preview change together. A row is edited in LabelEditActivity, and the edited row comes back in
 * onActivityResult.
 */
package com.android.bt.scale.device;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.android.bt.scale.common.bean.OrderGoodData;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.LabelRuleAdapter;
import com.android.bt.scale.widget.recyevent.RecyItemTouchHelperLabelCallback;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 执行蓝牙打印机设置页
 */
public class BtLabelFormatActivity extends BaseActivity implements View.OnClickListener,
        LabelRuleAdapter.IEditClickListener,
        RecyItemTouchHelperLabelCallback.IRemoveListener {
    private static final String TAG = "TagFormatActivity";

    /**
     * Preview area. updateContainer empties it and refills it with one view per checked row, in
     * list order.
     */
    private LinearLayout container;

    public static Intent getLaunchIntent(Context context) {
        Intent localIntent = new Intent(context, BtLabelFormatActivity.class);
        return localIntent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bt_print_label_edit;
    }

    /**
     * Created in init before getData starts, because the loader thread posts its result through
     * this handler.
     */
    private LabelFormatHandler mHandler;

    @Override
    protected void init() {
        // initView must run before getData, since toGetData uses mAdapter and container when the
        // loaded list arrives.
        mHandler = new LabelFormatHandler(this);
        initView();
        getData();
    }

    private static final int MSG_GET_DATA = 30;
    private static final int MSG_SAVE_DATA = 31;

    /**
     * Replaces the whole in-memory list. A null obj or an empty list leaves mDataList empty, and
     * the adapter and preview then show nothing.
     */
    private void toGetData(Message msg) {
        mDataList.clear();
        if (msg.obj != null) {
            List<TextViewBean> wifiList = (List<TextViewBean>) msg.obj;
            if (wifiList.size() > 0) {
                mDataList.addAll(wifiList);
            }
        }
        // The adapter holds mDataList itself, so it only needs a refresh here, followed by a
        // redraw of the preview.
        mAdapter.notifyDataSetChanged();
        updateContainer();
    }

    private void toSaveData() {
        ToastUtils.showTextToast("保存成功");
    }

    @Override
    protected void doDestroy() {

    }

    /**
     * 初始化
     */
    private void initView() {
        container = (LinearLayout) findViewById(R.id.container);

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.btn_back);
        TextView test = (TextView) findViewById(R.id.text_test);
        TextView save = (TextView) findViewById(R.id.tv_save);
        TextView reset = (TextView) findViewById(R.id.text_reset);

        // The adapter is given the same list instance that toGetData, onCheck and onActivityResult
        // change, so edits made through either side are seen by both.
        mAdapter = new LabelRuleAdapter(this, mDataList);
        mAdapter.setEditClickListener(this);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.listview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        //创建并设置Callback
        RecyItemTouchHelperLabelCallback callback = new RecyItemTouchHelperLabelCallback(mAdapter);
        // Removal callbacks from the swipe/drag helper come back to onRemove and onRemoved in this
        // activity.
        callback.setRemoveListener(this);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(mRecyclerView);
        //设置适配器
        mRecyclerView.setAdapter(mAdapter);

        reset.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        save.setOnClickListener(this);
        test.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Reset feeds the default list through the same MSG_GET_DATA path used by loading. It
            // replaces only the in-memory list; the stored record changes only on save or test.
            case R.id.text_reset: {
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = ScaleUtil.getDefLabelList();
                mHandler.sendMessage(msg);
            }
            break;
            case R.id.tv_save:
                saveData();
                break;

            case R.id.text_test: {
                // The test print runs only if the stop preference is false and the printer-online
                // flag is set; otherwise a toast is shown and nothing is written or printed.
                boolean isStopBtPrintf = (boolean) SPHelper.get(getContext(), "isStopBtPrintf", false);
                if (isStopBtPrintf) {
                    ToastUtils.showTextToast("蓝牙打印机已经停止使用");
                    break;
                }
                if (!DevicesServiceUtil.isPrintfOnline) {
                    ToastUtils.showTextToast("蓝牙打印机还未连接");
                    break;
                }
                doTest();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isQuit = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isQuit = true;
    }

    private boolean isQuit;

    /**
     * Each call rebuilds the preview from scratch. Unchecked rows are skipped, and any number not
     * listed in the switch adds no view. For example, checked rows numbered 1, 3 and 6 give a text
     * line, the goods-info block and a barcode image, in that order.
     */
    private void updateContainer() {
        container.removeAllViews();
        for (TextViewBean bean : mDataList) {
            if (!bean.isCheck()) {
                continue;
            }
            switch (bean.getNumber()) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 7:
                case 100:
                    doDrawText(bean);
                    break;
                case 3: {
                    doDrawGoodinfo(bean);
                    break;
                }
                case 6: {
                    doDrawImage(bean);
                    break;
                }
            }

        }
    }

    /**
     * Text sizes in sp for label size codes 1, 2 and 3. Any other code falls back to the normal
     * size.
     */
    private static final int NORMAL_SIZE = 16;
    private static final int DOUBLE_SIZE = 22;
    private static final int THREE_SIZE = 26;

    /**
     * Row heights in pixels, paired with the text sizes above. The picture constants set the
     * barcode view size in pixels.
     */
    private static final int NORMAL_TEXT_HEIGHT = 60;
    private static final int DOUBLE_TEXT_HEIGHT = 80;
    private static final int THREE_TEXT_HEIGHT = 120;
    private static final int PICTURE_HEIGHT = 100;
    private static final int PICTURE_WIDTH = 300;

    /**
     * Draws a sample barcode for the row. A non-empty value is parsed with Integer.parseInt and
     * passed as the third argument; a non-numeric value throws NumberFormatException. An empty
     * value uses 100.
     */
    private void doDrawImage(TextViewBean bean) {
        ImageView imageView = new ImageView(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = PICTURE_HEIGHT;
        layoutParams.width = PICTURE_WIDTH;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0, 10, 0, 10);

        if (!ScaleUtil.isStringEmpty(bean.getValue())) {
            imageView.setImageBitmap(ScaleUtil.getBarcodeBitmap("abc.1234567", 200,
                    Integer.parseInt(bean.getValue())));
        } else {
            imageView.setImageBitmap(ScaleUtil.getBarcodeBitmap("abc.1234567", 200,
                    100));
        }
        container.addView(imageView, layoutParams);
    }

    /**
     * Builds one preview text line from the row's size, location, number and bold flag. For
     * example, size 2 and location 3 give 22sp text in an 80px row, right-aligned with 10px side
     * margins.
     */
    private void doDrawText(TextViewBean bean) {
        TextView textView = new TextView(this);
        textView.setTextColor(getContext().getResources().getColor(R.color.white));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
        int fontSize = NORMAL_SIZE;
        int fontHeight = NORMAL_TEXT_HEIGHT;
        int gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        switch (bean.getSize()) {
            case 1:
                break;
            case 2:
                fontSize = DOUBLE_SIZE;
                fontHeight = DOUBLE_TEXT_HEIGHT;
                break;
            case 3:
                fontSize = THREE_SIZE;
                fontHeight = THREE_TEXT_HEIGHT;
                break;
        }
        switch (bean.getLocation()) {
            case 1:
                break;
            case 2:
                gravity = Gravity.CENTER;
                break;
            case 3:
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
        }
        layoutParams.height = fontHeight;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Only centered text (location 2) drops the 10px side margins. Left and right alignment
        // keep them, as does any unknown location, which stays left.
        if (gravity != Gravity.CENTER) {
            layoutParams.setMargins(10, 0, 10, 0);
        }
        textView.setGravity(gravity);
        // addView below is called without params, so the params set here decide the row's height
        // and margins.
        textView.setLayoutParams(layoutParams);

        // Numbers 1 and 100 show the row's own value. Number 2 shows the current time, prefixed by
        // the row text when the title is enabled. Numbers 4 and 5 show fixed sample amount and
        // weight lines.
        switch (bean.getNumber()) {
            case 1:
                textView.setText(bean.getValue());
                break;
            case 2: {
                if (bean.isShowtitle()) {
                    textView.setText(bean.getText() + "："
                            + TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    textView.setText(TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                }
            }
            break;
            case 4:
                textView.setText("金额:    30.00");
                break;
            case 5:
                textView.setText("重量:    2.000千克");
                break;
            case 100:
                textView.setText(bean.getValue());
                break;
        }

        if (bean.isBold()) {
            textView.getPaint().setFakeBoldText(true);
        }

        container.addView(textView);
    }

    /**
     * Shows the goods-info block from layout_good_print_info. It uses the same size table as
     * doDrawText and ignores location.
     */
    private void doDrawGoodinfo(TextViewBean bean) {
        // The layout is inflated with a null root, so the root's XML layout params are not kept;
        // layoutParams2 below supplies them.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_good_print_info, null);
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text12 = (TextView) view.findViewById(R.id.text12);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        TextView text22 = (TextView) view.findViewById(R.id.text22);

        // One LayoutParams instance is shared by all four text views, so they all get the same
        // height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
        int fontSize = NORMAL_SIZE;
        int fontHeight = NORMAL_TEXT_HEIGHT;
        switch (bean.getSize()) {
            case 1:
                break;
            case 2:
                fontSize = DOUBLE_SIZE;
                fontHeight = DOUBLE_TEXT_HEIGHT;
                break;
            case 3:
                fontSize = THREE_SIZE;
                fontHeight = THREE_TEXT_HEIGHT;
                break;
        }
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        text12.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        text22.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        layoutParams.height = fontHeight;
        text1.setLayoutParams(layoutParams);
        text12.setLayoutParams(layoutParams);
        text2.setLayoutParams(layoutParams);
        text22.setLayoutParams(layoutParams);

        if (bean.isBold()) {
            text1.getPaint().setFakeBoldText(true);
            text12.getPaint().setFakeBoldText(true);
            text2.getPaint().setFakeBoldText(true);
            text22.getPaint().setFakeBoldText(true);
        }

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(5, 0, 5, 0);
        view.setLayoutParams(layoutParams2);
        container.addView(view);
    }

    /**
     * 列表适配相关
     */
    private LabelRuleAdapter mAdapter;
    private List<TextViewBean> mDataList = new ArrayList<>();

    /**
     * Loads the saved layout on a background thread. When there is no stored record or a
     * SQLException occurs, the default list is used, so the handler always receives a non-null
     * list after the 300 ms delay.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TextViewBean> list = null;
                try {
                    String printName = (String) SPHelper.get(getContext(), "btPrintfAddress", null);
                    OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo temp = dao.getPrintFormatInfo(printName, "btPrintlabel");
                    if (temp != null) {
                        // The stored info is a serialized list, converted back with
                        // SPHelper.stringToObject.
                        list = (List<TextViewBean>) SPHelper.stringToObject(temp.getInfo());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (list == null) {
                    list = ScaleUtil.getDefLabelList();
                }
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = list;
                mHandler.sendMessageDelayed(msg, 300);
            }
        }).start();
    }

    /**
     * Stores the current layout in the same way as saveData, then prints a fixed sample item as a
     * label. The print still runs when the list is empty or the database write fails, and no save
     * toast is shown.
     */
    private void doTest() {
        // The list is copied on the calling thread, so the background thread works on a snapshot
        // that later edits cannot change.
        final List<TextViewBean> testList = new ArrayList<>(mDataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (testList.size() > 0) {
                    try {
                        String printName = (String) SPHelper.get(getContext(), "btPrintfAddress", null);
                        OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                        // Upsert keyed by printer address and type btPrintlabel: an existing
                        // record is updated in place, otherwise a new record with the address is
                        // added.
                        OrmlitePrintInfo temp = dao.getPrintFormatInfo(printName, "btPrintlabel");
                        if (temp != null) {
                            temp.setInfo(SPHelper.objectToString(testList));
                            dao.printInfoUpdate(temp);
                        } else {
                            temp = new OrmlitePrintInfo();
                            temp.setType("btPrintlabel");
                            temp.setInfo(SPHelper.objectToString(testList));
                            temp.setAddress(printName);
                            dao.printInfoAdd(temp);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                OrderGoodData data = new OrderGoodData();
                data.setName("苹果");
                data.setMoney(30.00);
                data.setNumber(2);
                data.setUnit(5);
                data.setWeight(2.0);
                data.setPrice(15.00);
                PrintUtil.getInstance().printLabel(data, System.currentTimeMillis());
            }
        }).start();
    }

    /**
     * Persists a snapshot of the current layout with the same update-or-insert rule as doTest. A
     * SQLException shows the failure toast through mHandler.post and returns before the success
     * message.
     */
    private void saveData() {
        final List<TextViewBean> saveList = new ArrayList<>(mDataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (saveList.size() > 0) {
                    try {
                        String printName = (String) SPHelper.get(getContext(), "btPrintfAddress", null);
                        OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                        OrmlitePrintInfo temp = dao.getPrintFormatInfo(printName, "btPrintlabel");
                        if (temp != null) {
                            temp.setInfo(SPHelper.objectToString(saveList));
                            dao.printInfoUpdate(temp);
                        } else {
                            temp = new OrmlitePrintInfo();
                            temp.setType("btPrintlabel");
                            temp.setInfo(SPHelper.objectToString(saveList));
                            temp.setAddress(printName);
                            dao.printInfoAdd(temp);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showTextToast("保存失败");
                            }
                        });
                        return;
                    }
                }
                // MSG_SAVE_DATA is sent unless a SQLException was caught, so the success toast
                // also follows an empty list.
                mHandler.sendEmptyMessage(MSG_SAVE_DATA);
            }
        }).start();
    }

    /**
     * Routes loader and save results back to the activity. When getSolid returns null, the message
     * is dropped.
     */
    static class LabelFormatHandler extends BaseHandler<BtLabelFormatActivity> {

        private LabelFormatHandler(BtLabelFormatActivity translate) {
            super(translate);
        }

        @Override
        public void handleMessage(Message msg) {
            BtLabelFormatActivity activity = getSolid();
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
            }
        }
    }

    /**
     * The list entry most recently opened for editing. onActivityResult copies the edit into it in
     * place.
     */
    private TextViewBean nowBean;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepted only for request code 2, which onEdit uses, combined with result code 2 and
        // non-null data.
        if (requestCode == 2 && resultCode == 2) {
            if (data != null) {
                TextViewBean bean = (TextViewBean) data.getExtras().getSerializable("info");
                // Copying into the existing bean, rather than replacing it, keeps the same object
                // in mDataList and in the adapter.
                nowBean.copy(bean);
                updateContainer();
            }
        }
    }

    @Override
    public void onEdit(int pos) {
        //打开标签项编辑页，用以输入新的信息
        nowBean = mDataList.get(pos);
        Intent mIntent = LabelEditActivity.getLaunchIntent(this, nowBean);
        startActivityForResult(mIntent, 2);
        //使用动画
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCheck(int pos, boolean isCancle) {
        // The isCancle argument is stored as the row's check flag, and the preview is redrawn so a
        // newly checked row appears and an unchecked one disappears.
        mDataList.get(pos).setCheck(isCancle);
        updateContainer();
    }

    @Override
    public void onRemove() {
        updateContainer();
    }

    @Override
    public void onRemoved() {
        mAdapter.notifyDataSetChanged();
    }
}
