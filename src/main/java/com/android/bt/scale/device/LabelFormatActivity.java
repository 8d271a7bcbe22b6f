/*
 * Edits the label print layout for one scale, shows a live preview of it, stores it in the local
 * database and sends it to the scale either directly over Bluetooth or through a socket relay
 * server. init reads the device id, and getData loads the device record and any saved layout on a
 * worker thread; LabelFormatHandler hands the list to toGetData, which refills mDataList and
 * rebuilds the preview. Adapter callbacks and the LabelEditActivity result change entries in
 * mDataList and redraw the preview. Worker threads report back through message codes that
 * LabelFormatHandler turns into to* calls on the main thread. During a socket sync,
 * SocketReadThread writes volatile result fields that the sending thread polls between sleeps, and
 * isQuit, set by onPause, stops threads that are still waiting for the device service.
 */
package com.android.bt.scale.device;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleCmdUtil;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.LabelRuleAdapter;
import com.android.bt.scale.widget.recyevent.RecyItemTouchHelperLabelCallback;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the adapter's edit and check callbacks and the touch helper's remove callbacks, so
 * each change to the rule list comes back here to redraw the preview.
 */
public class LabelFormatActivity extends BaseActivity implements View.OnClickListener, LabelRuleAdapter.IEditClickListener, RecyItemTouchHelperLabelCallback.IRemoveListener {
    /**
     * Log tag used by every LogUtils call in this class, including those made from the worker
     * threads and the socket reader.
     */
    private static final String TAG = "TagFormatActivity";

    /**
     * Built in initView over mDataList and refreshed with notifyDataSetChanged whenever toGetData
     * or onRemoved changes the list.
     */
    private LabelRuleAdapter mAdapter;

    /**
     * Working list of label rules. It is cleared and refilled in place, never reassigned, so the
     * adapter, the preview and the sync threads all read the same object.
     */
    private List<TextViewBean> mDataList = new ArrayList<>();
    /**
     * Created in init before any worker thread starts, because every thread posts its results
     * through it.
     */
    private LabelFormatHandler mHandler;

    /**
     * Rule being edited in LabelEditActivity; set by onEdit and overwritten in place by
     * onActivityResult.
     */
    private TextViewBean nowBean;


    /**
     * Preview area that updateContainer empties and fills again from the checked rules.
     */
    private LinearLayout container;

    /**
     * Preview row heights in pixels for label sizes 1, 3 and 2, chosen by bean.getSize() in
     * doDrawText and doDrawGoodinfo.
     */
    private static final int NORMAL_TEXT_HEIGHT = 60;
    private static final int THREE_TEXT_HEIGHT = 120;
    private static final int DOUBLE_TEXT_HEIGHT = 80;

    /**
     * Text sizes in sp that pair with the row heights above: size 1 gives 16 sp in a 60 px row,
     * size 2 gives 22 sp in 80 px, size 3 gives 26 sp in 120 px.
     */
    private static final int NORMAL_SIZE = 16;
    private static final int THREE_SIZE = 26;
    private static final int DOUBLE_SIZE = 22;

    /**
     * Fixed pixel box for the barcode preview image.
     */
    private static final int PICTURE_WIDTH = 300;
    private static final int PICTURE_HEIGHT = 100;
    /**
     * Device record loaded by getData on a worker thread. It stays null until that load finishes,
     * and while it is null the sync button does nothing.
     */
    private OrmliteDevices device;
    /**
     * Device id taken from the "id" extra. It is the key for both the device query and the saved
     * "printlabel" record.
     */
    private String address;

    /**
     * Handler codes 30 to 39 dispatched by LabelFormatHandler. The public ones are also the codes
     * the device service may post back, since mHandler is handed to sendLabelPrintCmd.
     */
    private static final int MSG_GET_DATA = 30;
    private static final int MSG_SAVE_DATA = 31;

    /**
     * Result codes for the direct Bluetooth send.
     */
    private static final int MSG_SYNC_FORMAT_FAIL = 32;
    private static final int MSG_SYNC_FORMAT_SUCCEED = 33;
    /**
     * Sent once for each socket page, with arg1 holding the page count and arg2 the page number,
     * to drive the progress text.
     */
    public static final int MSG_SYNC_FORMAT_PECENT = 34;

    /**
     * Results of the socket flow: login failure, no usable route to the scale, relay success or
     * failure, and a network scale that is offline.
     */
    public static final int MSG_CONNECT_FAIL = 35;
    public static final int MSG_NOT_GET_SYNC_FLAG = 36;
    public static final int MSG_SOCKET_SYNC_SUCCEED = 37;
    public static final int MSG_SOCKET_SYNC_FAIL = 38;
    public static final int MSG_DEV_IS_OFFLINE = 39;

    /**
     * Builds the intent that opens this screen; the id is read back in init as the device address.
     */
    public static Intent getLaunchIntent(Context context, String id) {
        Intent intent = new Intent(context, LabelFormatActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    /**
     * Set true in onPause and false in onResume. Waiting loops exit on it, and several result
     * handlers skip their toast while it is set.
     */
    private boolean isQuit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_print_label_edit;
    }

    /**
     * Runs once when the screen is created. The handler must exist before getData starts its
     * thread, because that thread posts to it.
     */
    @Override
    protected void init() {
        mHandler = new LabelFormatHandler(this);

        Intent intent = getIntent();
        // May be null if the launcher did not supply the extra. The onClick and DAO paths then use
        // it as is.
        address = intent.getStringExtra("id");
        initView();
        getData();
    }

    /**
     * Wires the list, the swipe and drag helper and the four buttons. The preview stays empty
     * until the first MSG_GET_DATA arrives.
     */
    private void initView() {
        container = findViewById(R.id.container);

        LinearLayout btnBack = findViewById(R.id.btn_back);
        TextView tvSync = findViewById(R.id.text_sync);
        TextView tvSave = findViewById(R.id.tv_save);
        TextView textReset = findViewById(R.id.text_reset);

        // The adapter receives the same list object that toGetData refills later.
        mAdapter = new LabelRuleAdapter(this, mDataList);
        mAdapter.setEditClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Item size does not depend on the adapter contents, which lets RecyclerView skip
        // relayouts when items change.
        recyclerView.setHasFixedSize(true);


        // The touch callback works on the adapter directly and reports removals through onRemove
        // and onRemoved.
        RecyItemTouchHelperLabelCallback callback = new RecyItemTouchHelperLabelCallback(mAdapter);
        callback.setRemoveListener(this);
        //创建ItemTouchHelper
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        //绑定到recycleView
        touchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(mAdapter);
        textReset.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvSync.setOnClickListener(this);
    }


    /**
     * Back closes with a fade. Reset reloads the default rule list through the same MSG_GET_DATA
     * path used at startup. Save persists the list, and sync picks a transport from the device
     * type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Reset builds a new Message instead of calling the helper directly, so the default
            // list goes through toGetData exactly like a loaded one.
            case R.id.text_reset:
                Message message = new Message();
                message.what = MSG_GET_DATA;
                message.obj = ScaleUtil.getDefLabelList();
                mHandler.sendMessage(message);
                break;
            case R.id.tv_save:
                saveData();
                break;
            // Bluetooth scales with bit 0x10 of getInfo() set use the socket flow, which can still
            // fall back to Bluetooth. Other Bluetooth scales go straight to Bluetooth. Network
            // scales always use the socket flow.
            case R.id.text_sync://同步
                if (device != null && device.getType().equals("btScale") &&
                        device != null && (device.getInfo() & 0x10) == 0x10) {
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    finalDoSendPrintFormatInfo();
                } else if (device != null && device.getType().equals("btScale")) {

                    // A direct Bluetooth send is only tried when this device is the one
                    // DevicesServiceUtil reports as connected and that scale is online; otherwise
                    // the user is told to connect first.
                    if (!address.equals(DevicesServiceUtil.isConnectId) || !DevicesServiceUtil.isScaleOnline) {
                        ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                    } else {
                        showLoading();
                        setLoadingDialogMessage("同步中");
                        doSyncLabelFormat();
                    }
                } else if (device != null && device.getType().equals("netScale")) {
                    // A network scale has no Bluetooth fallback, so the socket flow decides
                    // success or failure on its own.
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    finalDoSendPrintFormatInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发送普通数据
     */
    private void doSyncLabelFormat() {

        // Saves the list and sends it over Bluetooth on a worker thread. The result comes back as
        // MSG_SYNC_FORMAT_SUCCEED or MSG_SYNC_FORMAT_FAIL, which closes the loading dialog shown
        // by onClick.
        new Thread(new Runnable() {
            @Override
            public void run() {


                // Polls every 500 ms until the device service exists, and gives up without posting
                // anything if the screen is paused in the meantime.
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isQuit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // The current list is saved as the "printlabel" record before sending, updating
                // the existing row or adding a new one. A SQLException is only logged, which
                // leaves devices null so the send is reported as failed.
                OrmliteDevices devices = null;
                try {
                    devices = new OrmliteDevicesDao().queryDevicesById(address);

                    OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo info = dao.getPrintFormatInfo(address, "printlabel");

                    if (info != null) {
                        info.setInfo(SPHelper.objectToString(mDataList));
                        dao.printInfoUpdate(info);
                    } else {
                        info = new OrmlitePrintInfo();
                        info.setType("printlabel");
                        info.setAddress(address);
                        info.setInfo(SPHelper.objectToString(mDataList));
                        dao.printInfoAdd(info);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (devices != null) {

                    StringBuilder cmdText = new StringBuilder();

                    String shopName = "";
                    String cmdLabel = "";
                    // Each checked rule adds its number as one raw byte in hex, for example rule 5
                    // adds "05". A checked rule 100 also supplies the GBK bytes of its value as
                    // the name field.
                    for (int i = 0; i < mDataList.size(); ++i) {
                        TextViewBean bean = mDataList.get(i);
                        if (bean.isCheck()) {
                            cmdLabel += ScaleUtil.bytesToHexString(new byte[]{(byte) (bean.getNumber() & 0xFF)});
                            if (bean.getNumber() == 100) {
                                try {
                                    if (!ScaleUtil.isStringEmpty(bean.getValue())) {
                                        shopName = ScaleUtil.bytesToHexString(bean.getValue().getBytes("GBK"));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The name field is exactly 40 hex characters (20 bytes). A 2-byte value
                    // "ABCD" is padded with eighteen "00" pairs, and anything longer is cut to its
                    // first 20 bytes.
                    if (shopName.length() > 40) {
                        shopName = shopName.substring(0, 40);
                    } else {
                        while (shopName.length() < 40) {
                            shopName += "00";
                        }
                    }
                    cmdText.append(shopName);
                    cmdText.append(cmdLabel);
                    // Payload layout: 40-character name field, then one byte per checked rule,
                    // then the checksum computed over those two parts.
                    String sumData = NettyProtocolNative.getCheckSum(cmdText.toString());
                    cmdText.append(sumData);

                    // The handler is passed along with the command, and success or failure here
                    // depends only on what sendLabelPrintCmd returns.
                    if (DevicesServiceUtil.getInstance() != null && DevicesServiceUtil.getInstance().sendLabelPrintCmd(devices.getMacAddress(), cmdText.toString(), mHandler)) {
                        mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_SUCCEED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_FAIL);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_FAIL);
                }
            }
        }).start();
    }

    /**
     * Clearing isQuit here lets threads started after a pause and resume keep waiting, and lets
     * result toasts show again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isQuit = false;
    }

    /**
     * Background threads are not stopped here; only the flag changes, and waiting loops and some
     * toasts check it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isQuit = true;
    }


    @Override
    protected void doDestroy() {
    }

    /**
     * Rebuilds the whole preview from scratch in list order, so any reorder, check change or edit
     * shows up after one call. Unchecked rules and rule numbers other than 1 to 7 and 100 add
     * nothing.
     */
    private void updateContainer() {
        container.removeAllViews();
        for (TextViewBean bean : mDataList) {
            if (bean.isCheck()) {
                switch (bean.getNumber()) {
                    case 1://店铺名
                    case 2://时间
                    case 4://金额
                    case 5://重量
                    // Rule 7 goes through doDrawText but gets no text there, so it shows as an
                    // empty row of the chosen height.
                    case 7:
                        doDrawText(bean);
                        break;
                    case 100://自定义
                        doDrawText(bean);
                        break;
                    case 3://商品
                        doDrawGoodinfo(bean);
                        break;
                    case 6://条码
                        doDrawImage(bean);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adds a barcode sample image centred in a fixed 300 by 100 px box with 10 px above and below.
     */
    private void doDrawImage(TextViewBean bean) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = PICTURE_HEIGHT;
        params.width = PICTURE_WIDTH;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 10, 0, 10);

        // A non-empty value must parse as an integer, because it is passed through
        // Integer.parseInt as the third argument of getBarcodeBitmap; an empty value uses 100
        // instead. The encoded content is always the same sample string.
        if (!ScaleUtil.isStringEmpty(bean.getValue())) {
            imageView.setImageBitmap(ScaleUtil.getBarcodeBitmap("abc.1234567", 200, Integer.parseInt(bean.getValue())));
        } else {
            imageView.setImageBitmap(ScaleUtil.getBarcodeBitmap("abc.1234567", 200, 100));
        }
        container.addView(imageView, params);
    }

    /**
     * Adds one text row. Size picks the text size and row height, location picks the alignment,
     * the rule number picks the content, and bold is applied through the paint.
     */
    private void doDrawText(TextViewBean bean) {
        TextView textView = new TextView(this);
        textView.setTextColor(getContext().getResources().getColor(R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);

        int textSize;
        int textHeight;

        // Sizes outside 1 to 3 fall back to the normal size and height, the same as size 1.
        switch (bean.getSize()) {
            case 1:
            default:
                textSize = NORMAL_SIZE;
                textHeight = NORMAL_TEXT_HEIGHT;
                break;
            case 2:
                textSize = DOUBLE_SIZE;
                textHeight = DOUBLE_TEXT_HEIGHT;
                break;
            case 3:
                textSize = THREE_SIZE;
                textHeight = THREE_TEXT_HEIGHT;
                break;
        }

        int gravity;
        // Location 1 or any unknown value aligns left, 2 centres, 3 aligns right.
        switch (bean.getLocation()) {
            case 1:
            default:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 2:
                gravity = Gravity.CENTER;
                break;
            case 3:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;

        }
        params.height = textHeight;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Only left and right aligned rows get 10 px side margins, so centred text keeps the full
        // width.
        if (gravity != Gravity.CENTER) {
            params.setMargins(10, 0, 10, 0);
        }
        textView.setGravity(gravity);
        textView.setLayoutParams(params);

        // Shop name and custom text show the rule's value. Time shows the current time with an
        // optional title prefix. Amount and weight show fixed sample figures, and other numbers
        // leave the row blank.
        switch (bean.getNumber()) {
            case 1://店铺名
                textView.setText(bean.getValue());
                break;
            case 2://时间
                if (bean.isShowtitle()) {
                    textView.setText("时 间：" + TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    textView.setText(TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                }
                break;
            case 4://金额
                textView.setText("金额:    30.00");
                break;
            case 5://重量
                textView.setText("重量:    2.000千克");
                break;
            case 100://自定义
                textView.setText(bean.getValue());
                break;
            default:
                break;
        }


        // Fake bold changes the TextView's own paint, which is why it is set after the text.
        if (bean.isBold()) {
            TextPaint tp = textView.getPaint();
            tp.setFakeBoldText(true);
        }
        container.addView(textView);
    }

    /**
     * Adds the goods block from layout_good_print_info and applies the rule's size, height and
     * bold to all four of its text fields. Location is ignored for this block.
     */
    private void doDrawGoodinfo(TextViewBean bean) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_good_print_info, null);

        TextView text1 = view.findViewById(R.id.text1);
        TextView text12 = view.findViewById(R.id.text12);
        TextView text2 = view.findViewById(R.id.text2);
        TextView text22 = view.findViewById(R.id.text22);


        int textSize;
        int textHeight;

        // One LayoutParams object is shared by the four text fields, so they all get the same full
        // width and the height chosen below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
        switch (bean.getSize()) {
            case 1:
            default:
                textSize = NORMAL_SIZE;
                textHeight = NORMAL_TEXT_HEIGHT;
                break;
            case 2:
                textSize = DOUBLE_SIZE;
                textHeight = DOUBLE_TEXT_HEIGHT;
                break;
            case 3:
                textSize = THREE_SIZE;
                textHeight = THREE_TEXT_HEIGHT;
                break;
        }
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        text12.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        text22.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        params.height = textHeight;
        text1.setLayoutParams(params);
        text12.setLayoutParams(params);
        text2.setLayoutParams(params);
        text22.setLayoutParams(params);

        if (bean.isBold()) {
            TextPaint tp = text1.getPaint();
            tp.setFakeBoldText(true);
            tp = text12.getPaint();
            tp.setFakeBoldText(true);
            tp = text2.getPaint();
            tp.setFakeBoldText(true);
            tp = text22.getPaint();
            tp.setFakeBoldText(true);
        }


        // The inflated block is given its own full-width, wrap-height params with 5 px side
        // margins, because it was inflated without a parent.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(5, 0, 5, 0);
        view.setLayoutParams(params1);

        container.addView(view);

    }

    /**
     * 获取数据
     */
    private void getData() {
        // Loads the device and the saved layout on a worker thread, and always ends by posting
        // MSG_GET_DATA, even when loading fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TextViewBean> beans = null;
                // Polls every 100 ms until the device service exists. A pause stops the wait, and
                // then no list is ever delivered.
                while (DevicesServiceUtil.getInstance() == null) {
                    if (isQuit) {
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
                    // The device field is set here from the worker thread; onClick reads it on the
                    // main thread to choose a sync route.
                    device = devicesDao.queryDevicesById(address);
                    OrmlitePrintInfoDao infoDao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo info = infoDao.getPrintFormatInfo(address, "printlabel");
                    if (info != null) {
                        beans = (List<TextViewBean>) SPHelper.stringToObject(info.getInfo());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // No saved record, a failed cast or a SQLException all leave beans null, so the
                // default rule list is shown instead.
                if (beans == null) {
                    beans = ScaleUtil.getDefLabelList();
                }

                Message message = new Message();
                message.what = MSG_GET_DATA;
                message.obj = beans;
                // Delivered after a 300 ms delay rather than immediately.
                mHandler.sendMessageDelayed(message, 300);
            }
        }).start();
    }


    /**
     * Saves the list as the "printlabel" record and reports success with MSG_SAVE_DATA or failure
     * with a toast.
     */
    private void saveData() {
        // The copy is taken on the main thread, so edits made while the save runs do not change
        // what gets serialized.
        final List<TextViewBean> saveList = new ArrayList<>(mDataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty list skips the database entirely but still reports "saved".
                if (saveList.size() > 0) {
                    try {
                        OrmlitePrintInfoDao infoDao = new OrmlitePrintInfoDao();
                        OrmlitePrintInfo info = infoDao.getPrintFormatInfo(address, "printlabel");
                        if (info != null) {
                            info.setInfo(SPHelper.objectToString(saveList));
                            infoDao.printInfoUpdate(info);
                        } else {
                            info = new OrmlitePrintInfo();
                            info.setType("printlabel");
                            info.setInfo(SPHelper.objectToString(saveList));
                            info.setAddress(address);
                            infoDao.printInfoAdd(info);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // The failure toast is posted to the handler so it runs on the main
                        // thread, and the early return keeps MSG_SAVE_DATA from also being sent.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showTextToast("保存失败");
                            }
                        });
                        return;
                    }
                }
                mHandler.sendEmptyMessage(MSG_SAVE_DATA);
            }
        }).start();
    }

    /**
     * Handles the result of the editor started by onEdit. Request code 2 and result code 2 must
     * both match, and the edited rule comes back as the "info" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == 2 && data != null) {
            TextViewBean bean = (TextViewBean) data.getExtras().getSerializable("info");
            // Copying into nowBean changes the entry inside mDataList itself, so the redraw and
            // any later save or sync see the edit.
            nowBean.copy(bean);
            updateContainer();
        }
    }

    /**
     * Remembers which list entry is being edited so onActivityResult can write the result back
     * into it.
     */
    @Override
    public void onEdit(int pos) {
        nowBean = mDataList.get(pos);
        startActivityForResult(LabelEditActivity.getLaunchIntent(this, nowBean), 2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Changes the flag on the shared entry and redraws the preview, so unchecked rules disappear
     * from it immediately.
     */
    @Override
    public void onCheck(int pos, boolean isChecked) {
        mDataList.get(pos).setCheck(isChecked);
        updateContainer();
    }

    /**
     * Removal and move callbacks from the touch helper: onRemove redraws the preview and onRemoved
     * refreshes the list view.
     */
    @Override
    public void onRemove() {
        updateContainer();
    }

    @Override
    public void onRemoved() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the list contents with the beans in msg.obj. A null or empty payload leaves the
     * list empty, and the list view and preview are refreshed either way.
     */
    private void toGetData(Message msg) {
        mDataList.clear();
        if (msg.obj != null) {
            List<TextViewBean> beans = (List<TextViewBean>) msg.obj;
            if (beans.size() > 0) {
                mDataList.addAll(beans);
            }
        }
        mAdapter.notifyDataSetChanged();
        updateContainer();
    }

    private void toSaveData() {
        ToastUtils.showTextToast("保存成功");
    }

    /**
     * Ends the direct Bluetooth sync: clears the dialog text, hides the loading dialog and reports
     * the outcome.
     */
    private void toSyncForamtFail() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("同步标签打印格式失败");
    }

    private void toSyncForamtSucceed() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("同步标签格式成功");
    }




    /**
     * Turns the page counter into progress text. Page 1 of 2 gives 1/2 = 0.5, times 100 = 50%. The
     * last page is pinned at 99% so the text never reads 100% before the success message arrives.
     */
    private void toshowPercent(Message msg) {
        int pageCount = msg.arg1;
        int pageNo = msg.arg2;

        int percent = (int)DoubleOperation.mul(DoubleOperation.div(pageNo,pageCount,2),100);

        if (pageCount == pageNo) {
            percent = 99;
        }
        setLoadingDialogMessage("同步中. . . " + percent + "%");
    }

    /**
     * Login to the relay server failed. The toast is skipped if the screen is paused, but the
     * dialog is hidden in both cases.
     */
    private void toConnectFail() {
        hideLoading();
        if (!isQuit) {
            ToastUtils.showTextToast("连接服务器失败，请检测手机网络重试");
        }
    }

    /**
     * Posted when the scale is neither online through the server nor connected over Bluetooth; the
     * message asks the user to put the scale on wifi or connect it by Bluetooth.
     */
    private void toConnectNotSyncFlag() {
        hideLoading();
        if (!isQuit) {
            ToastUtils.showTextToast("请先让电子秤连接wifi，或者蓝牙连接电子秤");
        }
    }

    /**
     * Picks the failure text from errorcode: 1 means the device is offline, 2 means the network
     * connection failed, and anything else, such as 3 or 4, gives the generic failure.
     */
    private void toSyncCustomFail() {
        if (!isQuit) {
            setLoadingDialogMessage(null);
            hideLoading();
            if(errorcode==1){//设备不在线
                ToastUtils.showTextToast("设备不在线，请重试");
            }else if(errorcode==2){//网络连接断开
                ToastUtils.showTextToast("网络连接失败，请重试");
            }else{
                ToastUtils.showTextToast("同步标签格式失败");
            }
        }
    }

    private void toSocketSyncSucceed() {
        if (!isQuit) {
            setLoadingDialogMessage(null);
            hideLoading();
            ToastUtils.showTextToast("同步标签格式成功");
        }
    }

    /**
     * Socket and streams of the current relay session. They are opened by the sync thread, shared
     * with SocketReadThread, and released together by closeSocket.
     */
    Socket mSocket = null;
    InputStream IN = null;
    OutputStream OUT = null;
    SocketReadThread mSocketReadThread = null;
    /**
     * The three volatile fields are written by SocketReadThread and polled by the sync thread
     * after each sleep, so changes must be visible across threads.
     */
    private volatile int errorcode = 0;// 1 设备不在线 2 网络连接断开 3 同步命令返回失败 4 无同步数据
    /**
     * Set to -1 before each status query; the reader replaces it with the "online" value of a
     * getDeviceStatus reply.
     */
    private volatile int deviceOnlineResult = 0;//检测设备在线返回标志 -1：未返回 1：在线
    /**
     * Set to -1 before each page is sent; the reader replaces it with the RESULT of a syncLabel
     * reply, and only 0 lets the next page go out.
     */
    private volatile int socketSyncRet = 0;//同步标签命令结果标志 -1：未返回 0：成功

    /**
     * Runs every message code on the main thread and maps it to the matching to* method of the
     * activity. Unknown codes are ignored.
     */
    static class LabelFormatHandler extends BaseHandler<LabelFormatActivity> {

        private LabelFormatHandler(LabelFormatActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            LabelFormatActivity activity = getSolid();
            // When getSolid() gives null, the message is dropped without any UI work.
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA:
                    activity.toGetData(msg);
                    break;
                case MSG_SAVE_DATA:
                    activity.toSaveData();
                    break;
                case MSG_SYNC_FORMAT_FAIL:
                    activity.toSyncForamtFail();
                    break;
                case MSG_SYNC_FORMAT_SUCCEED:
                    activity.toSyncForamtSucceed();
                    break;
                case MSG_SYNC_FORMAT_PECENT:
                    activity.toshowPercent(msg);
                    break;
                case MSG_CONNECT_FAIL:
                    activity.toConnectFail();
                    break;
                case MSG_SOCKET_SYNC_SUCCEED:
                    activity.toSocketSyncSucceed();
                    break;
                case MSG_NOT_GET_SYNC_FLAG:
                    activity.toConnectNotSyncFlag();
                    break;
                case MSG_SOCKET_SYNC_FAIL:
                    activity.toSyncCustomFail();
                    break;
                case MSG_DEV_IS_OFFLINE:
                    activity.toDeviceIsOffline();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * A network scale did not report itself online, so the sync stops without a Bluetooth attempt.
     */
    private void toDeviceIsOffline() {
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("设备不在线，请先让设备联网");
    }


    /**
     * Stops the reader first so it no longer polls the input stream, then closes input, output and
     * socket. Each field is nulled, which makes a second call do nothing.
     */
    private void closeSocket() {
        if (mSocketReadThread != null) {
            mSocketReadThread.stopThread();
            mSocketReadThread = null;
        }
        if (IN != null) {
            try {
                IN.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            IN = null;
        }
        if (OUT != null) {
            try {
                OUT.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            OUT = null;
        }

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * Maximum number of hex characters of layout data per socket page, which is 340 bytes.
     */
    private static final int CMD_LEN = 680;

    /**
     * 标签打印格式信息采用socket同步
     */
    private void finalDoSendPrintFormatInfo() {
        // Runs the whole socket sync on a worker thread: save the list, log in to the relay
        // server, ask whether the scale is online, then send pages through the server or fall back
        // to Bluetooth.
        new Thread(new Runnable() {
            // Becomes true only after the server answers appConnect with RESULT 0; without it the
            // thread reports MSG_CONNECT_FAIL and closes the socket.
            boolean isInit = false;

            // Same name field and rule list as the Bluetooth payload, except that each rule number
            // is sent as two nibbles, each passed through intToAscii, and no checksum is added.
            // For example, rule 100 (0x64) goes in as nibbles 6 and 4.
            private String packageAllFormatInfo() throws UnsupportedEncodingException {

                StringBuilder cmdText = new StringBuilder();

                String shopName = "";
                String cmdLabel = "";

                if (mDataList != null) {

                    for (int i = 0; i < mDataList.size(); ++i) {
                        TextViewBean bean = mDataList.get(i);
                        if (bean.isCheck()) {
                            byte[] labelNum = new byte[]{(byte) ScaleUtil.intToAscii((bean.getNumber() >> 4) & 0x0F), (byte) ScaleUtil.intToAscii(bean.getNumber() & 0x0F)};
                            cmdLabel += ScaleUtil.bytesToHexString(labelNum);
                            if (bean.getNumber() == 100) {
                                try {
                                    if (!ScaleUtil.isStringEmpty(bean.getValue())) {
                                        shopName = ScaleUtil.bytesToHexString(bean.getValue().getBytes("GBK"));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Name field fixed at 40 hex characters: shorter values are padded with "00"
                    // pairs, and longer ones are cut to their first 20 bytes.
                    if (shopName.length() > 40) {
                        shopName = shopName.substring(0, 40);
                    } else {
                        while (shopName.length() < 40) {
                            shopName += "00";
                        }
                    }
                    cmdText.append(shopName);
                    cmdText.append(cmdLabel);
                }
                return cmdText.toString();
            }


            // Wraps one page in a scale command, puts it in a "transpond" JSON for the given
            // scale, and has the native layer package that JSON. Returns null if the checksum is
            // null or packaging fails.
            public String packageSocketSyncCustomCmd(String macAddress, String pass, String params, int pageNo, int pageCount) {

                // The password part is built from the decimal string of the token's hashCode,
                // converted by stringToAscii and padded with "20" pairs until it is at least 40
                // hex characters long. A null token throws here.
                String passStr = ScaleUtil.stringToAscii(String.valueOf(pass.hashCode()));
                while (passStr.length() < 40) {
                    passStr += "20";//以空格补齐
                }
                String preStr = "3241" + passStr;//命令 + 密码校验码

                // Page count and page number each go in as two nibbles, so only their low 8 bits
                // are sent.
                byte[] pageCountArray = new byte[]{(byte) ScaleUtil.intToAscii((pageCount>>4)&0x0f), (byte) ScaleUtil.intToAscii(pageCount&0x0f)};//2位
                String pageCountStr = ScaleUtil.bytesToHexString(pageCountArray);

                byte[] pageNoArray = new byte[]{(byte) ScaleUtil.intToAscii((pageNo>>4)&0x0f),(byte) ScaleUtil.intToAscii(pageNo&0x0f)};//2位
                String pageNoStr = ScaleUtil.bytesToHexString(pageNoArray);

                preStr += pageCountStr + pageNoStr + params;

                // Length counts the bytes of the command, password, page fields and data, plus 2
                // bytes. A full page with a 40-character password part is 2+20+2+2+340 = 366
                // bytes, giving 368 (0x170), which is sent as the three nibbles 1, 7 and 0.
                int length = preStr.length() / 2;//cmd长度指令数据的字符个数，CMD_LEN CMD_PARAMS CHECK_SUM除外
                length += 1 + 1;//长度包含校验位 和 CMD_PARAMS
                byte[] lenArr = new byte[]{(byte) ScaleUtil.intToAscii((length>>8)&0x0f), (byte) ScaleUtil.intToAscii((length>>4)&0x0f), (byte) ScaleUtil.intToAscii(length&0x0f)};//3位
                String lenStr = ScaleUtil.bytesToHexString(lenArr);
                String cmdParams = lenStr + preStr;
                // The checksum covers the length field and everything after it. Its hex value is
                // parsed and re-sent as two nibbles, so only its low byte counts.
                String checkSum = NettyProtocolNative.getCheckSum(cmdParams);
                if (checkSum != null) {
                    int sum = Integer.parseInt(checkSum, 16);
                    byte[] sumByte = new byte[] {(byte) ScaleUtil.intToAscii((sum>>4)&0x0f), (byte) ScaleUtil.intToAscii(sum&0x0f)};//2位
                    checkSum = ScaleUtil.bytesToHexString(sumByte);
                    // Frame order: fixed prefix, length field, body, checksum.
                    String cmdStr = "2953" + cmdParams + checkSum;
                    // Neither value is escaped before it goes into the JSON text.
                    String json = "{\"CMD\":\"transpond\",\"scaleImei\":\"%s\",\"data\":\"%s\"}";
                    json = String.format(json, macAddress,
                            cmdStr);
                    String packageCmd = NettyProtocolNative.doPackageCmd(json);
                    if (packageCmd != null && !packageCmd.equals("packageCmdError")) {
                        packageCmd += "0D0A";
                        return packageCmd;
                    }
                }
                return null;
            }


            // Sends the layout page by page over the open socket, waiting for a syncLabel reply
            // after each page. Any failure posts MSG_SOCKET_SYNC_FAIL and closes the socket, and
            // success posts MSG_SOCKET_SYNC_SUCCEED.
            private void doSendFormatInfoOnWifi(String token) {
                if (mDataList != null) {

                    String params = "";
                    try {
                        // If encoding fails, params stays empty and the empty-data branch below
                        // reports failure.
                        params = packageAllFormatInfo();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    LogUtils.d(TAG,"全部标签打印信息 ： " + params);
                    // The name field alone is 40 characters, so params is only empty when
                    // mDataList is null.
                    if(params.length()>0){

                        //计算传输几帧
                        int beyond = params.length()%CMD_LEN;
                        // Ceiling division: 1000 characters give 1000/680 = 1 with 320 left over,
                        // so 2 pages; exactly 1360 gives 2 pages with nothing left over.
                        int monad = params.length()/CMD_LEN;
                        int pageCount = beyond>0?monad+1:monad;

                        // Progress for a page is posted before that page is sent, so the dialog
                        // shows the page that is in flight.
                        int pageNo = 1;
                        for (int i = 0; i < pageCount; i++){

                            Message message = new Message();
                            message.what = MSG_SYNC_FORMAT_PECENT;
                            message.arg1 = pageCount;
                            message.arg2 = pageNo;
                            mHandler.sendMessage(message);
                            pageNo++;

                            // Page i covers characters i*680 up to (i+1)*680, and the last page
                            // takes whatever remains; with 1000 characters the pages are 0 to 680
                            // and 680 to 1000.
                            String cmdParams = params.length()>(CMD_LEN*(i+1))?params.substring(i*CMD_LEN,CMD_LEN*(i+1)):params.substring(i*CMD_LEN);
                            // Uses device.getMacAddress() from the field, not the record just
                            // loaded in run, to address the scale.
                            String packageCmd = packageSocketSyncCustomCmd(device.getMacAddress(), token, cmdParams,i+1,pageCount);

                            LogUtils.d(TAG,"第" + (i+1) + "包 总共:" + pageCount + "包，内容为：" + cmdParams);

                            // Reset before every page so a reply left over from the previous page
                            // is not mistaken for this one.
                            socketSyncRet = -1;
                            if(packageCmd != null){
                                try {
                                    // Up to three sends of the same page, each followed by a 5 s
                                    // wait, so a page gives up after about 15 s without a reply.
                                    int count = 2;

                                    do {
                                        if (OUT != null) {
                                            LogUtils.d(TAG, "sync label print format scale data = " + packageCmd);
                                            OUT.write(ScaleUtil.hexStringToBytes(packageCmd));
                                            OUT.flush();
                                        }
                                        try {//5秒之内等待返回
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Any error the reader raised, such as an offline scale or
                                        // a dropped connection, ends the sync at once instead of
                                        // waiting for a reply.
                                        if (errorcode != 0) {
                                            mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                                            closeSocket();
                                            return;
                                        }
                                        if (socketSyncRet == -1) {
                                            count--;
                                        }
                                    }while (socketSyncRet == -1 && count>=0);

                                    // The counter only drops below zero after the third send went
                                    // unanswered.
                                    if (count<0){
                                        mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                                        closeSocket();
                                        return;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            // A page counts as delivered only if the reply RESULT is 0. Anything
                            // else, including a page that could not be packaged, sets errorcode 3
                            // and stops.
                            if(socketSyncRet!=0){// 0 成功
                                errorcode = 3;
                                mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                                closeSocket();
                                return;
                            }
                        }

                        mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_SUCCEED);
                    }else{
                        //长度是0则同步失败
                        errorcode = 4;
                        // Errorcode 4 has no message of its own, so toSyncCustomFail shows the
                        // generic failure text.
                        mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                    }
                }

                // Also reached after success, which ends the reader thread and releases the server
                // connection.
                closeSocket();
            }

            // Bluetooth fallback used when the server says the scale is offline but the scale is
            // connected locally. It builds the same raw-byte payload with checksum as
            // doSyncLabelFormat.
            private void doSendFormatInfoOnBt() {
                if (device != null) {

                    StringBuilder cmdText = new StringBuilder();

                    String shopName = "";
                    String cmdLabel = "";
                    for (int i = 0; i < mDataList.size(); ++i) {
                        TextViewBean bean = mDataList.get(i);
                        if (bean.isCheck()) {
                            // One raw byte per rule number, unlike the two-nibble form used for
                            // the socket pages.
                            cmdLabel += ScaleUtil.bytesToHexString(new byte[]{(byte) (bean.getNumber() & 0xFF)});
                            if (bean.getNumber() == 100) {
                                try {
                                    if (!ScaleUtil.isStringEmpty(bean.getValue())) {
                                        shopName = ScaleUtil.bytesToHexString(bean.getValue().getBytes("GBK"));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    if (shopName.length() > 40) {
                        shopName = shopName.substring(0, 40);
                    } else {
                        while (shopName.length() < 40) {
                            shopName += "00";
                        }
                    }
                    cmdText.append(shopName);
                    cmdText.append(cmdLabel);
                    // The checksum is appended after the name field and rule bytes, and the
                    // finished string is passed whole to the device service.
                    String sumData = NettyProtocolNative.getCheckSum(cmdText.toString());
                    cmdText.append(sumData);

                    // The target is the MAC address of the device field, not the record loaded in
                    // run.
                    if (DevicesServiceUtil.getInstance() != null && DevicesServiceUtil.getInstance().sendLabelPrintCmd(device.getMacAddress(), cmdText.toString(), mHandler)) {
                        mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_SUCCEED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_FAIL);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_FAIL);
                }
            }

            // Same wait for the device service as the other workers, then save, login, status
            // query and route choice, in that order, because each step needs the result of the one
            // before.
            @Override
            public void run() {

                LogUtils.d(TAG, "开始最新同步小票打印格式流程");

                while (DevicesServiceUtil.getInstance() == null) {
                    if (isQuit) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The layout is saved before sending, exactly as in doSyncLabelFormat, so the
                // stored copy matches what the scale is sent.
                OrmliteDevices devices = null;
                String token;
                try {
                    devices = new OrmliteDevicesDao().queryDevicesById(address);

                    OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo info = dao.getPrintFormatInfo(address, "printlabel");

                    if (info != null) {
                        info.setInfo(SPHelper.objectToString(mDataList));
                        dao.printInfoUpdate(info);
                    } else {
                        info = new OrmlitePrintInfo();
                        info.setType("printlabel");
                        info.setAddress(address);
                        info.setInfo(SPHelper.objectToString(mDataList));
                        dao.printInfoAdd(info);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The record must have loaded, because its MAC address is used both for the status
                // query and for the Bluetooth check.
                String macAddress = devices.getMacAddress();
                //获取token
                token = (String) SPHelper.get(getContext(),"loginToken",null);

                try {
                    // The 15 s read timeout bounds the blocking login read below. The reader
                    // thread polls available() and does not block on it.
                    mSocket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    mSocket.setSoTimeout(15000);
                    OUT = mSocket.getOutputStream();
                    IN = mSocket.getInputStream();

                    //登录服务器就同步
                    String loginKey = (String) SPHelper.get(getContext(),"loginKey", null);
                    // The login key is cut into three fixed substrings, so the stored value must
                    // be at least 86 characters long. A shorter or missing key throws, which is
                    // caught below and reported as a connection failure.
                    String data = ScaleCmdUtil.packageConnectServerCmd(token, loginKey.substring(10, 12) + loginKey.substring(5, 13) + loginKey.substring(64, 86));
                    if (data != null) {
                        String packageCmd = NettyProtocolNative.doPackageCmd(data);
                        // The native packer signals failure with the string "packageCmdError"
                        // rather than null, so both cases are checked.
                        if (packageCmd != null && !packageCmd.equals("packageCmdError")) {
                            packageCmd += "0D0A";
                            LogUtils.d(TAG, "netty login");
                            OUT.write(ScaleUtil.hexStringToBytes(packageCmd));
                            OUT.flush();
                            byte[] readBuf = new byte[256];

                            // A single read is taken as the whole login reply. Its last 2 bytes
                            // are dropped before parsing, and a 1-byte read fails when the copy
                            // array is created, which also counts as a failed login.
                            int readLen = IN.read(readBuf);

                            if (readLen > 0) {
                                byte[] readData = new byte[readLen - 2];
                                System.arraycopy(readBuf, 0, readData, 0, readData.length);
                                String json = NettyProtocolNative.doParseCmd(readData);
                                LogUtils.d(TAG, "netty login : " + json);
                                if (json != null && !json.equals("parseCmdError")) {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // Only a parsed appConnect reply with RESULT 0 starts the
                                    // reader thread and marks the session as set up.
                                    if (jsonObject.getString("CMD").equals("appConnect")) {
                                        if (jsonObject.getInt("RESULT") == 0) {
                                            // The reader starts before the status query is sent,
                                            // so that the getDeviceStatus reply can reach
                                            // deviceOnlineResult.
                                            if(mSocketReadThread == null){
                                                mSocketReadThread = new SocketReadThread(IN, OUT);
                                                mSocketReadThread.start();
                                            }
                                            isInit = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(!isInit){
                    closeSocket();
                    LogUtils.e(TAG, "socket连接服务器失败");
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }


                // Asks the server whether the scale is online. The reply is read by
                // SocketReadThread, not by this thread.
                String result = ScaleCmdUtil.packageDevGetStatusCmd(macAddress);
                //检测设备是否在线
                if (result != null) {
                    String packageCmd = NettyProtocolNative.doPackageCmd(result);
                    if (packageCmd != null && !packageCmd.equals("packageCmdError")) {
                        packageCmd += "0D0A";
                        try {
                            // Up to three status requests 300 ms apart, stopping early once the
                            // reader has stored any reply.
                            deviceOnlineResult = -1;
                            int count = 2;
                            do {
                                LogUtils.d(TAG, "GetStatus : " + packageCmd);
                                OUT.write(ScaleUtil.hexStringToBytes(packageCmd));
                                OUT.flush();
                                //睡眠300毫秒等待返回
                                Thread.sleep(300);
                                count--;
                            }while (deviceOnlineResult == -1 && count>=0);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                // 1 means send through the server, 2 means send over Bluetooth, and -1 means no
                // route is available.
                int syncType = 0;//1 wifi 2 蓝牙

                // Only an online value of exactly 1 keeps the socket open for the page transfer;
                // every other outcome closes it first.
                if (deviceOnlineResult == 1) {
                    syncType = 1;
                } else {
                    closeSocket();
                    // A scale that is not "btScale" has no fallback and stops with
                    // MSG_DEV_IS_OFFLINE.
                    if(!devices.getType().equals("btScale")){
                        mHandler.sendEmptyMessage(MSG_DEV_IS_OFFLINE);
                        return;
                    }else{
                        if(devices != null) {
                            // The Bluetooth fallback needs this scale's MAC address to match the
                            // connected id and the scale to be online.
                            if (!devices.getMacAddress().equals(DevicesServiceUtil.isConnectId) || !DevicesServiceUtil.isScaleOnline) {
                                syncType = -1;
                            }else{
                                syncType = 2;
                            }
                        }else{
                            syncType = -1;
                        }
                    }
                }

                if(syncType == -1){
                    Message message = new Message();
                    message.arg1 = syncType;
                    message.what = MSG_NOT_GET_SYNC_FLAG;
                    mHandler.sendMessage(message);
                    return;
                }

                // The token was read earlier from SPHelper and is passed on to build the password
                // part of each page.
                if(syncType == 1){
                    doSendFormatInfoOnWifi(token);
                }else{
                    doSendFormatInfoOnBt();
                }
            }
        }).start();
    }

    /**
     * Reads the relay socket until stopped, splits the incoming bytes into frames, answers
     * heartbeats and stores sync-relevant replies in the activity's volatile fields.
     */
    class SocketReadThread extends Thread {
        private InputStream IN;
        private OutputStream OUT;
        /**
         * Cleared by stopThread. The interrupt also cuts short the 50 ms idle sleep.
         */
        private volatile boolean isStart;

        public SocketReadThread(InputStream IN, OutputStream OUT) {
            this.IN = IN;
            this.OUT = OUT;
        }

        public void stopThread(){
            isStart = false;
            interrupt();
        }

        /**
         * Resets errorcode when it starts, so a fresh session does not inherit an earlier error.
         */
        @Override
        public void run() {
            LogUtils.d(TAG,"开启socket读数据线程");
            isStart = true;
            StringBuilder stringBuilder = new StringBuilder();
            errorcode = 0;
            while (isStart) {
                if (IN != null && OUT != null) {
                    try {
                        // available() does not block, so the loop polls and sleeps 50 ms whenever
                        // nothing is waiting.
                        int len = IN.available();

                        if (len > 0) {
                            byte[] readData = new byte[len];
                            IN.read(readData);
                            // Incoming bytes are stored as uppercase hex, so every byte is two
                            // characters and all offsets below are doubled.
                            stringBuilder.append(ScaleUtil.bytesToHexString(readData).toUpperCase());

                            // Frames are only parsed while more than 10 hex characters, which is 5
                            // bytes, are buffered, because the length field ends at byte 5.
                            while (stringBuilder.length() > 10) {
                                //非法数据
                                int index = stringBuilder.toString().indexOf("2953");
                                // Bytes before the frame marker "2953" are discarded. When the
                                // marker is missing, the buffer is kept and the loop waits for
                                // more data.
                                if (index > 0) {
                                    stringBuilder.delete(0, index);
                                    LogUtils.e(TAG, "非法数据，丢掉 ：" + index +"个");
                                    continue;
                                }else if(index != 0){
                                    break;
                                }
                                // Bytes 2 to 4 hold the length field. A whole frame is that length
                                // plus 7 bytes, so a length of 20 needs 54 buffered hex
                                // characters.
                                int length = ScaleUtil.stringToIntLen(stringBuilder.toString().substring(2*2, 2*5));
                                if (stringBuilder.length() >= length*2 + 7*2) {
                                    // The last 2 bytes of the frame are removed before it is
                                    // handed to the native parser.
                                    String subString = stringBuilder.toString().substring(0, length*2+7*2);
                                    //去除校验位
                                    subString = subString.substring(0, subString.length() - 4);
                                    String json = NettyProtocolNative.doParseCmd(ScaleUtil.hexStringToBytes(subString));
                                    LogUtils.d(TAG,"read data = " + subString + " json[" + json +"]");
                                    if (json != null && !json.equals("parseCmdError")) {
                                        JSONObject jsonObject = new JSONObject(json);
                                        // A heartbeat from the server is answered at once with a
                                        // heartbeat so the relay keeps the session open.
                                        if(jsonObject.getString("CMD").equals("heartBeat")){
                                            String lookAlive = "{\"CMD\":\"heartBeat\"}";
                                            String packageCmd = NettyProtocolNative.doPackageCmd(lookAlive);
                                            packageCmd += "0D0A";
                                            OUT.write(ScaleUtil.hexStringToBytes(packageCmd));
                                            OUT.flush();
                                        }else if(jsonObject.getString("CMD").equals("transpond") && jsonObject.getInt("RESULT") == 1){
                                            // A transpond reply with RESULT 1 means the scale is
                                            // offline. The reader sets errorcode 1 and exits,
                                            // which the page loop notices after its next wait.
                                            errorcode = 1;
                                            return;
                                        }else if(jsonObject.getString("CMD").equals("getDeviceStatus")){//检测设备是否在线返回
                                            // Ends the status polling loop in run as soon as it is
                                            // no longer -1.
                                            deviceOnlineResult = jsonObject.getInt("online");
                                        }else if(jsonObject.getString("CMD").equals("syncLabel")){
                                            // Lets the page loop stop waiting; only 0 counts as
                                            // success there.
                                            socketSyncRet = jsonObject.getInt("RESULT");
                                        }
                                    }
                                    // The consumed frame is removed even when it could not be
                                    // parsed, so one bad frame cannot stall the buffer.
                                    stringBuilder.delete(0, length*2 + 7*2);
                                }else {
                                    break;
                                }
                            }

                        } else if (len == 0) {
                            // Idle wait between polls. An interrupt from stopThread lands in the
                            // generic catch, and the loop then ends on isStart.
                            Thread.sleep(50);
                        } else {
                            // A negative count from available() is treated like a dropped
                            // connection.
                            errorcode = 2;
                            return;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any I/O failure ends the reader with errorcode 2, which the sync thread
                        // reports as a network failure.
                        errorcode = 2;
                        return;
                    } catch (Exception e) {
                        // Other errors, such as malformed JSON in a reply, are logged and the loop
                        // goes on reading.
                        e.printStackTrace();
                    }
                }
            }
            LogUtils.d(TAG,"退出socket读数据线程");
        }
    }
}
