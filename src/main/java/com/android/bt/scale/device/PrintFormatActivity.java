/*
 * Edits, previews, saves and sends a scale's receipt print layout, which is a list of TextViewBean
 * items keyed by the device address passed in the launch intent. A worker thread loads the stored
 * layout, or the default one, and hands it to the UI thread through PrintFormatHandler; every
 * other worker thread reports back through the same handler with the MSG_* codes. Syncing starts
 * from the download button and takes one of two routes. One sends the packed layout over Bluetooth
 * through DevicesServiceUtil. The other opens a socket, logs in, asks whether the device is
 * online, and then sends paged transpond commands, while SocketReadThread parses the replies into
 * volatile fields that the sending thread polls. mDataList is shared by UI-thread edits and by the
 * sync threads that encode it.
 */
package com.android.bt.scale.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleCmdUtil;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.PrintRuleAdapter;
import com.android.bt.scale.widget.recyevent.RecyItemTouchHelperCallback;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrintFormatActivity extends BaseActivity implements View.OnClickListener ,
        PrintRuleAdapter.IEditClickListener, RecyItemTouchHelperCallback.IRemoveListener{

    private static final String TAG = "PrintFormatActivity";

    private PrintFormatHandler mHandler;
    /**
     * Message codes dispatched by PrintFormatHandler. For MSG_SYNC_FORMAT_PECENT, arg1 holds the
     * total page count and arg2 the page being sent.
     */
    private static final int MSG_GET_DATA = 0x835;
    private static final int MSG_SAVE_DATA = 0x836;
    private static final int MSG_SYNC_FORMAT_FAIL = 0x837;
    private static final int MSG_SYNC_FORMAT_SUCCEED = 0x838;
    public static final int MSG_SYNC_FORMAT_PECENT = 0x839;


    /**
     * Text sizes in sp, chosen in doDrawText by the bean's size value 1, 2 or 3.
     */
    private static final int NORMAL_SIZE = 14;
    private static final int DOUBLE_SIZE = 18;
    private static final int THREE_SIZE = 22;

    /**
     * Preview row heights in pixels, paired one to one with the three text sizes above.
     */
    private static final int NORMAL_TEXT_HEIGHT = 60;
    private static final int DOUBLE_TEXT_HEIGHT = 80;
    private static final int THREE_TEXT_HEIGHT = 120;

    /**
     * Fixed pixel box for the preview of an image item (number 15); the bitmap drawn inside it is
     * 200 by 200.
     */
    private static final int PICTURE_WIDTH = 300;
    private static final int PICTURE_HEIGHT = 300;

    /**
     * mDataList is only mutated in place (clear, addAll, add, remove), so the adapter built on it
     * in initView keeps seeing the same list instance.
     */
    private PrintRuleAdapter mRecyAdapter;
    private List<TextViewBean> mDataList = new ArrayList<>();
    /**
     * The bean opened for editing by onEdit. onActivityResult copies the edited values into this
     * same object, or removes it from mDataList.
     */
    private TextViewBean nowBean;
    /**
     * Preview layout that showView empties and rebuilds on every change. Its width, minus 20 for
     * the 10 px side margins, is the usable line width in every text-measuring helper.
     */
    private LinearLayout container;

    /**
     * Device address read from the "id" extra. It keys both the device lookup and the "print"
     * record in the database.
     */
    private String address;
    /**
     * Filled in by getData's worker thread, so it stays null until that query finishes; onClick's
     * sync branch does nothing while it is null.
     */
    private OrmliteDevices device;

    /**
     * Re-read in onResume with a default of true. It picks whether the cashier row previews the
     * stored employee nickname or the fixed owner label.
     */
    private boolean isBossLogin;
    /**
     * True from onPause until the next onResume. It silences the result toasts and makes the
     * service wait loops give up.
     */
    private boolean isquit;

    /**
     * Written by SocketReadThread and polled by the sync thread. socketSyncRet is the RESULT of
     * the last syncPrint reply and is reset to -1 before each page. errorcode is 0 while fine, 1
     * or 2 when set by the reader, and 3 or 4 when set by the sender. deviceOnlineResult is the
     * online field of getDeviceStatus and is -1 while no reply has come.
     */
    private volatile int socketSyncRet;
    private volatile int errorcode = 0;
    private volatile int deviceOnlineResult = 0;

    /**
     * Socket and streams opened by finalDoSendPrintFormatInfo and handed to SocketReadThread.
     * closeSocket closes them and resets each to null.
     */
    Socket mSocket = null;
    InputStream IN = null;
    OutputStream OUT = null;
    SocketReadThread mSocketReadThread = null;

    /**
     * The address is stored under "id", the same key init reads back.
     */
    public static Intent getLaunchIntent(Context context , String addrss) {
        Intent intent = new Intent(context, PrintFormatActivity.class);
        intent.putExtra("id",addrss);
        return intent;
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_print_edit;
    }

    @Override
    protected void init() {
        // Created before getData runs, because getData's worker thread posts MSG_GET_DATA to this
        // handler.
        mHandler = new PrintFormatHandler(this);

        address = getIntent().getStringExtra("id");

        // initView must run first so the adapter and the container exist by the time the delayed
        // MSG_GET_DATA arrives.
        initView();
        getData();

    }

    /**
     * Wires the list, swipe or drag handling and buttons. The touch helper callback wraps the same
     * adapter and reports removals back through onRemove and onRemoved. The button with id
     * text_download starts the sync.
     */
    private void initView(){
        RecyclerView recy = findViewById(R.id.recy);
        mRecyAdapter = new PrintRuleAdapter(this, mDataList);
        mRecyAdapter.setEditClickListener(this);
        recy.setLayoutManager(new LinearLayoutManager(this));
        recy.setHasFixedSize(true);

        RecyItemTouchHelperCallback itemTouchHelperCallback = new RecyItemTouchHelperCallback(mRecyAdapter);
        itemTouchHelperCallback.setRemoveListener(this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recy);

        recy.setAdapter(mRecyAdapter);

        container = findViewById(R.id.container);

        LinearLayout close = findViewById(R.id.btn_back);
        TextView save = findViewById(R.id.tv_save);
        TextView reset = findViewById(R.id.text_reset);
        TextView add = findViewById(R.id.text_add);
        TextView upload = findViewById(R.id.text_download);

        close.setOnClickListener(this);
        save.setOnClickListener(this);
        reset.setOnClickListener(this);
        add.setOnClickListener(this);
        upload.setOnClickListener(this);

    }

    /**
     * Runs every result on the UI thread. The activity comes from getSolid(); when that returns
     * null the message is dropped without any work.
     */
    static class PrintFormatHandler extends BaseHandler<PrintFormatActivity> {

        private PrintFormatHandler(PrintFormatActivity solidRef) {
            super(solidRef);
        }

        @Override
        public void handleMessage(Message msg) {
            PrintFormatActivity solid = getSolid();
            if (solid == null)
                return;
            switch (msg.what){
                case MSG_GET_DATA:
                    solid.toGetData(msg);
                    break;
                case MSG_SAVE_DATA:
                    solid.toSaveData();
                    break;
                case MSG_SYNC_FORMAT_FAIL:
                    solid.toSyncForamtFail(msg);
                    break;
                case MSG_SYNC_FORMAT_SUCCEED:
                    solid.toSyncForamtSucceed();
                    break;
                case MSG_SYNC_FORMAT_PECENT:
                    solid.toshowPercent(msg);
                    break;
                case MSG_CONNECT_FAIL:
                    solid.toConnectFail();
                    break;
                case MSG_NOT_GET_SYNC_FLAG:
                    solid.toConnectNotSyncFlag();
                    break;
                case MSG_SOCKET_SYNC_SUCCEED:
                    solid.toSocketSyncSucceed();
                    break;
                case MSG_SOCKET_SYNC_FAIL:
                    solid.toSyncCustomFail();
                    break;
                case MSG_DEV_IS_OFFLINE:
                    solid.toDeviceIsOffline();
                    break;

            }

        }
    }


    /**
     * Replaces the list contents with the delivered list. A null or empty obj leaves the list
     * empty, and the preview is then redrawn from scratch.
     */
    private void toGetData(Message msg){
        mDataList.clear();
        if( msg.obj != null ){
            List<TextViewBean> temp = ( List<TextViewBean>)msg.obj;
            if( temp.size() > 0 ){
                mDataList.addAll(temp);
            }
        }
        mRecyAdapter.notifyDataSetChanged();
        showView();
    }

    /**
     * Only shows the success toast; the write itself already happened in saveData's worker thread.
     */
    private void toSaveData(){
        ToastUtils.showTextToast("修改小票格式成功");
    }
    /**
     * Lets worker threads report an error text. The text travels in msg.obj and is shown by
     * toSyncForamtFail on the UI thread.
     */
    private void sendFailMsg(String errorstr){
        Message msg = new Message();
        msg.what = MSG_SYNC_FORMAT_FAIL;
        msg.obj = errorstr;
        mHandler.sendMessage(msg);
    }

    private void toSyncForamtFail(Message msg){
        // The dialog text is reset to null before hiding so the next showLoading does not open
        // with an old percentage.
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast((String)msg.obj);
    }

    private void toSyncForamtSucceed(){
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("同步小票格式成功");
    }
    /**
     * Progress for the socket sync, computed from the page numbers. With total 4 and page 1, 1/4 =
     * 0.25 and 0.25 * 100 gives 25%. On the last page, where total equals i, 99% is shown instead
     * of 100, and the success handler then closes the dialog.
     */
    private void toshowPercent(Message msg){

        int total = msg.arg1;
        int i = msg.arg2;

        double div = DoubleOperation.div(i, total, 2);
        int percent = (int) DoubleOperation.mul(div, 100);


        setLoadingDialogMessage("同步中. . . " + (total == i ? 99 : percent) + "%");

    }

    /**
     * Outcomes of the socket route in finalDoSendPrintFormatInfo, dispatched by PrintFormatHandler
     * like the codes above.
     */
    public static final int MSG_CONNECT_FAIL = 0x83A;
    public static final int MSG_NOT_GET_SYNC_FLAG = 0x83B;
    public static final int MSG_SOCKET_SYNC_SUCCEED = 0x83C;
    public static final int MSG_SOCKET_SYNC_FAIL = 0x83D;
    public static final int MSG_DEV_IS_OFFLINE = 0x83E;

    /**
     * Sent when login to the socket host fails. The dialog is hidden in every case, but the toast
     * is skipped while the activity is paused.
     */
    private void toConnectFail(){
        hideLoading();
        if( isquit == false )
            ToastUtils.showTextToast("连接服务器失败，请检测手机网络重试");
    }

    /**
     * Sent when the device is not reported online and is a btScale that is not the currently
     * connected, online Bluetooth scale.
     */
    private void toConnectNotSyncFlag(){
        hideLoading();
        if( isquit == false )
            ToastUtils.showTextToast("请先让电子秤连接wifi，或者蓝牙连接电子秤");
    }

    /**
     * When isquit is true nothing happens here, including hiding the loading dialog.
     */
    private void toSocketSyncSucceed(){
        if( isquit == false ){
            setLoadingDialogMessage(null);
            hideLoading();
            ToastUtils.showTextToast("同步小票格式成功");
        }

    }

    /**
     * Sent when the device is not reported online and its type is not btScale, so no Bluetooth
     * fallback is tried.
     */
    private void toDeviceIsOffline(){
        setLoadingDialogMessage(null);
        hideLoading();
        ToastUtils.showTextToast("设备不在线，请先让设备联网");
    }

    /**
     * errorcode 3 is set by the sender when a page gets no zero syncPrint RESULT, and 4 when the
     * packed layout is empty.
     */
    private void toSyncCustomFail(){
        if( isquit == false ){
            setLoadingDialogMessage(null);
            hideLoading();

            // errorcode 1 comes from a transpond RESULT of 1 and 2 from a negative available() or a
            // read error on the socket. 3 and 4 fall through to the generic text.
            if( errorcode == 1 )
                ToastUtils.showTextToast("设备不在线，请重试");
            else if( errorcode == 2 )
                ToastUtils.showTextToast("网络连接失败，请重试");
            else
                ToastUtils.showTextToast("同步小票格式失败");
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Reset, add and download only change the list or the device; nothing here writes to the
        // database except the save button and the sync routes.
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_save:
                saveData();
                break;
            case R.id.text_reset:

                // Reset goes through MSG_GET_DATA like a load, so the list and preview are
                // replaced with the default items. Nothing is saved until save or sync runs.
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = ScaleUtil.getDefPrintfList();
                mHandler.sendMessage(msg);

                break;
            case R.id.text_add:
                // Adding is capped at 30 items. The new item comes back in onActivityResult under
                // request code 1.
                if( mDataList.size() >= 30 ){
                    ToastUtils.showTextToast("最多只能添加30条打印条目");
                }else{
                    intent = BtPrintInfoActivity.getLaunchIntent(PrintFormatActivity.this,null);
                    startActivityForResult(intent,1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                break;
            case R.id.text_download:

                // A btScale whose info has bit 0x10 set uses the socket route, which can still
                // fall back to Bluetooth. Without that bit, a direct Bluetooth send is used only
                // when this MAC is the connected one and the scale is online.
                if( device != null && device.getType().equals("btScale") ){   //蓝牙连接

                    if( device != null && (device.getInfo() & 0x10) == 0x10 ){

                        setLoadingDialogMessage("同步中");
                        showLoading();

                        finalDoSendPrintFormatInfo();

                    }else if( device != null && device.getMacAddress().equals(DevicesServiceUtil.isConnectId)
                            && DevicesServiceUtil.isScaleOnline ){

                        setLoadingDialogMessage("同步中");
                        showLoading();
                        // Direct Bluetooth route: it saves the list and sends the packed layout
                        // through DevicesServiceUtil on its own thread.
                        doSendPrintFormatInfo();

                    }else{
                        ToastUtils.showTextToast("蓝牙未连接，请先连接该电子秤");
                    }
                }else if( device != null && device.getType().equals("netScale") ){  //局域网连接

                    // A netScale always takes the socket route. A device of any other type, or a
                    // null device, makes the button do nothing.
                    setLoadingDialogMessage("同步中");
                    showLoading();
                    finalDoSendPrintFormatInfo();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isquit = false;
        // A missing "isBossLogin" entry counts as true.
        isBossLogin = (boolean)SPHelper.get(getContext() ,"isBossLogin",true );
    }

    @Override
    protected void onPause() {
        super.onPause();
        isquit = true;
    }

    @Override
    public void onEdit(int position) {
        Intent intent;
        // The bean object itself is kept rather than its index, so the result can be copied into
        // it, or removed, even if the list order changes.
        nowBean = mDataList.get(position);
        intent = BtPrintInfoActivity.getLaunchIntent(PrintFormatActivity.this,nowBean);
        startActivityForResult(intent,2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Loads the device and the saved layout off the UI thread and delivers the list through
     * MSG_GET_DATA after a 300 ms delay.
     */
    private void getData(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Polls every 100 ms until the database singleton exists; there is no time limit.
                while ( OrmliteDatabaseHandler.getInstance() == null){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                List<TextViewBean> resultList = null;
                try {
                    OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
                    device = ormliteDevicesDao.queryDevicesById(address);

                    OrmlitePrintInfoDao printDao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo  printInfo = printDao.getPrintFormatInfo( address,"print");
                    if( printInfo != null ){
                        // The stored info string is turned back into the list by
                        // SPHelper.stringToObject, the reverse of the objectToString used when
                        // saving.
                        resultList = (List<TextViewBean>) SPHelper.stringToObject(printInfo.getInfo());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Both a missing record and a SQLException end here with the default list; after a
                // SQLException, device may also be left null.
                if( resultList == null ){
                    resultList = ScaleUtil.getDefPrintfList();
                }
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = resultList;
                mHandler.sendMessageDelayed(msg,300);
            }
        }).start();
    }

    /**
     * Runs off the UI thread. It updates this address's "print" record, or inserts one if none
     * exists. An empty list writes nothing, and MSG_SAVE_DATA is sent unless a SQLException was
     * caught.
     */
    private void saveData(){
        // The copy is taken on the UI thread, so edits made while the write runs do not change
        // what gets serialized.
        final List<TextViewBean> saveList = new ArrayList<>(mDataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if( saveList.size() > 0 ){
                    OrmlitePrintInfoDao printDao = null;
                    try {
                        printDao = new OrmlitePrintInfoDao();
                        OrmlitePrintInfo  printInfo = printDao.getPrintFormatInfo( address,"print");
                        if( printInfo != null ){
                            printInfo.setInfo(SPHelper.objectToString(saveList));
                            printDao.printInfoUpdate(printInfo);
                        }else{
                            printInfo  = new OrmlitePrintInfo();
                            printInfo.setType("print");
                            printInfo.setAddress(address);
                            printInfo.setInfo(SPHelper.objectToString(saveList));
                            printDao.printInfoAdd(printInfo);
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
                mHandler.sendEmptyMessage(MSG_SAVE_DATA);

            }
        }).start();
    }

    /**
     * The check flag decides whether the item appears in the preview. It is also packed into the
     * sync data: bit 0x80 on Bluetooth, and a separate flag byte on the socket route.
     */
    @Override
    public void onCheck(int position, boolean isCheck) {
        mDataList.get(position).setCheck(isCheck);
        showView();
    }

    /**
     * Called through the touch helper callback; redraws the preview after a swipe or drag has
     * changed mDataList.
     */
    @Override
    public void onRemove() {
        showView();
    }

    /**
     * Also called through the touch helper callback; refreshes the whole list display.
     */
    @Override
    public void onRemoved() {
        mRecyAdapter.notifyDataSetChanged();
    }

    /**
     * Unchecked items are skipped. Item number 15 is drawn as an image, and every other number as
     * one or more text rows, in list order.
     */
    private void showView(){
        container.removeAllViews();
        if( mDataList != null && mDataList.size() > 0 ){
            for ( TextViewBean item : mDataList ) {
                if( !item.isCheck() ){
                    continue;
                }
                if( item.getNumber() == 15 ){
                    doDrawImage(item);
                }else{
                    doDrawText(item);
                }
            }
        }

    }

    /**
     * The value is treated as a file path. An existing file is loaded into the view at 200 by 200
     * with a placeholder; an empty value or a missing file shows a generated sample QR code
     * instead. The view is centred with 20 px above and below.
     */
    private void doDrawImage( TextViewBean txtBean ){
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = PICTURE_HEIGHT;
        params.width = PICTURE_WIDTH;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0,20,0,20);

        if( !ScaleUtil.isStringEmpty(txtBean.getValue()) ){

            File image = new File(txtBean.getValue());
            if( image.exists() ){
                PicassoImageViewUtil.showFileImage(getContext(), txtBean.getValue(), imageView, 200, 200, R.mipmap.def_good_now);
            }else{
                imageView.setImageBitmap(ScaleUtil.createQRImage("我是打印测试二维码",200,200));
            }

        }else{
            imageView.setImageBitmap(ScaleUtil.createQRImage("我是打印测试二维码",200,200));
        }

        container.addView(imageView,params);
    }

    /**
     * Builds one preview row, or several rows for numbers 7, 11, 14 and 100, with sample or stored
     * shop data. It returns without drawing anything when no "userInfo" object is stored. A size
     * outside 1 to 3 keeps the normal size, and a location outside 1 to 3 falls back to left.
     */
    private void doDrawText(TextViewBean txtBean){

        UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
        if( userInfo == null ) return;

        TextView tv = new TextView(this);
        tv.setTextColor(getContext().getResources().getColor(R.color.white));
        LinearLayout.LayoutParams paramTxt = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
        int textSize = NORMAL_SIZE;
        int textHeight = NORMAL_TEXT_HEIGHT;
        int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        switch (txtBean.getSize()){
            case 1:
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
        switch (txtBean.getLocation()){
            case 1:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 2:
                gravity = Gravity.CENTER;
                break;

            case 3:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            default:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
        }

        // Overrides the NORMAL_TEXT_HEIGHT given to the constructor with the height chosen for the
        // bean's size.
        paramTxt.height = textHeight;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The 10 px side margins are what the "- 20" in the width helpers accounts for. Centred
        // rows get no margins.
        if( gravity != Gravity.CENTER ) {
            paramTxt.setMargins(10, 0, 10, 0);
        }
        tv.setGravity(gravity);
        tv.setLayoutParams(paramTxt);

        // Numbers with no case here, such as 2 or 15, still add tv at the end, but with no text,
        // so they show as blank rows.
        switch (txtBean.getNumber()){
            case 1:
                if( txtBean.isShowtitle() ){
                    tv.setText("流水号：101号");
                }else{
                    tv.setText("101号");
                }
                break;
            case 3:
                if( txtBean.isShowtitle() ){
                    tv.setText("店铺名：" + userInfo.getShopName() );
                }else{
                    if( !ScaleUtil.isStringEmpty(userInfo.getShopName()) ){
                        tv.setText(userInfo.getShopName());
                    }else{
                        tv.setText("");
                    }
                }
                break;
            case 4:
                if( txtBean.isShowtitle() ){
                    tv.setText("时 间：" + TimeUlit.timeMillisToDateStr(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
                }else{
                    tv.setText(TimeUlit.timeMillisToDateStr(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
                }

                break;
            case 5:
                String value;
                // When not logged in as the owner, the nickname comes from the stored
                // "employeeInfo" object.
                if( !isBossLogin ){
                    EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
                    value = employeeInfo.getNickname();
                }else{
                    value = "店主";
                }
                if( txtBean.isShowtitle() ){
                    tv.setText("收银员：" + value);
                }else{
                    tv.setText(value);
                }
                break;
            case 6:

                // Adds dashes until the measured width reaches the usable width, then drops one so
                // the line stays inside it. With 10 px dashes and 95 px usable, the loop stops at
                // 10 dashes (100 px) and 9 are shown.
                StringBuilder lineBuilder = new StringBuilder();
                float lineWidth = 0;
                float lineLen = container.getWidth() - 20;
                while ( lineWidth < lineLen ){
                    lineBuilder.append("-");
                    Paint tempPaint = tv.getPaint();
                    lineWidth = tempPaint.measureText(lineBuilder.toString());

                }
                tv.setText(lineBuilder.toString().substring(0,lineBuilder.length() - 1));

                break;
            case 7:

                // The value is a column bitmask. Header rows plus a divider come first, then one
                // or two sample product rows. Each becomes its own TextView and the method
                // returns, so tv itself is never added.
                List<String> goodsTitelList = getGoodsTitel( tv ,txtBean.getValue());

                for( int i = 0 ; i < goodsTitelList.size() ; i++ ) {
                    TextView tv_temp = new TextView(this);
                    LinearLayout.LayoutParams paramTxt_temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    paramTxt_temp.height = textHeight;
                    tv_temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        paramTxt_temp.setMargins(10, 0, 10, 0);
                    }
                    tv_temp.setGravity(gravity);
                    tv_temp.setLayoutParams(paramTxt_temp);
                    tv_temp.setText(goodsTitelList.get(i));
                    tv_temp.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv_temp);
                }

                List<String> defGoodsText = getDefGoodsText( tv ,txtBean.getValue());

                for( int i = 0 ; i < defGoodsText.size() ; i++ ) {
                    TextView tv_temp = new TextView(this);
                    LinearLayout.LayoutParams paramTxt_temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    paramTxt_temp.height = textHeight;
                    tv_temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        paramTxt_temp.setMargins(10, 0, 10, 0);
                    }
                    tv_temp.setGravity(gravity);
                    tv_temp.setLayoutParams(paramTxt_temp);
                    tv_temp.setText(defGoodsText.get(i));
                    tv_temp.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv_temp);
                }

                return;

            case 8:
                if( txtBean.isShowtitle() ){
                    tv.setText(getTwoTextLine(tv,"应付金额：","5.80"));
                }else{
                    tv.setText(getTwoTextLine(tv,"","5.80"));
                }
                break;
            case 9:
                if( txtBean.isShowtitle() ){
                    tv.setText(getTwoTextLine(tv,"支付方式：","现金"));
                }else{
                    tv.setText(getTwoTextLine(tv,"","现金"));
                }

                break;
            case 10:
                if( txtBean.isShowtitle() ){
                    tv.setText("店铺电话：" + userInfo.getShopTelephoneNo() );
                }else{
                    if( !ScaleUtil.isStringEmpty(userInfo.getShopTelephoneNo()) ){
                        tv.setText(userInfo.getShopTelephoneNo());
                    }else{
                        tv.setText("");
                    }
                }
                break;
            case 11:

                List<String> addressList;
                if( txtBean.isShowtitle() ){
                    addressList = getLongPrintStr(tv,"店铺地址：" + userInfo.getShopAddress());
                }else{
                    // A null address becomes an empty string, which getLongPrintStr turns into no
                    // rows at all.
                    addressList = getLongPrintStr(tv,userInfo.getShopAddress() != null ? userInfo.getShopAddress() : "");
                }

                for( int i = 0 ; i < addressList.size() ; i++ ) {
                    TextView tv_temp = new TextView(this);
                    LinearLayout.LayoutParams paramTxt_temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    paramTxt_temp.height = textHeight;
                    tv_temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        paramTxt_temp.setMargins(10, 0, 10, 0);
                    }
                    tv_temp.setGravity(gravity);
                    tv_temp.setLayoutParams(paramTxt_temp);
                    tv_temp.setText(addressList.get(i));
                    tv_temp.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv_temp);
                }

                return;

            case 12:
                if( txtBean.isShowtitle() ){
                    tv.setText("客户名称：张三");
                }else{
                    tv.setText("张三");
                }
                break;
            case 13:
                if( txtBean.isShowtitle() ){
                    tv.setText("客户电话：000000****00");
                }else{
                    tv.setText("000000****00");
                }

                break;
            case 14:

                List<String> clientAddressList;
                if( txtBean.isShowtitle() ){
                    // The customer address is fixed sample text, wrapped the same way as the shop
                    // address.
                    clientAddressList = getLongPrintStr(tv,"客户地址：示例省 示例市 示例区 示例路1号A座101");
                }else{
                    clientAddressList = getLongPrintStr(tv,"示例省 示例市 示例区 示例路1号A座101");
                }

                for( int i = 0 ; i < clientAddressList.size() ; i++ ) {
                    TextView tv_temp = new TextView(this);
                    LinearLayout.LayoutParams paramTxt_temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    paramTxt_temp.height = textHeight;
                    tv_temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        paramTxt_temp.setMargins(10, 0, 10, 0);
                    }
                    tv_temp.setGravity(gravity);
                    tv_temp.setLayoutParams(paramTxt_temp);
                    tv_temp.setText(clientAddressList.get(i));
                    tv_temp.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv_temp);
                }

                return;

            case 18:
                if( txtBean.isShowtitle() ){
                    tv.setText(getTwoTextLine(tv,"优惠金额：","0.80"));
                }else{
                    tv.setText(getTwoTextLine(tv,"","0.80"));
                }
                break;
            case 19:
                if( txtBean.isShowtitle() ){
                    tv.setText(getTwoTextLine(tv,"实付金额：","5.00"));
                }else{
                    tv.setText(getTwoTextLine(tv,"","5.00"));
                }
                break;
            case 21:
                if( txtBean.isShowtitle() ){
                    tv.setText("客户备注：乐呵呵超市");
                }else{
                    tv.setText("乐呵呵超市");
                }
                break;
            case 100:

                List<String> valueList;
                if( txtBean.isShowtitle() ){
                    // A custom item shows its own title, a full-width colon and its value, wrapped
                    // to the line width.
                    valueList = getLongPrintStr(tv,txtBean.getText() + "：" + txtBean.getValue());
                }else{
                    valueList = getLongPrintStr(tv,txtBean.getValue());
                }

                for( int i = 0 ; i < valueList.size() ; i++ ) {
                    TextView tv_temp = new TextView(this);
                    LinearLayout.LayoutParams paramTxt_temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NORMAL_TEXT_HEIGHT);
                    paramTxt_temp.height = textHeight;
                    tv_temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    if (gravity != Gravity.CENTER) {
                        paramTxt_temp.setMargins(10, 0, 10, 0);
                    }
                    tv_temp.setGravity(gravity);
                    tv_temp.setLayoutParams(paramTxt_temp);
                    tv_temp.setText(valueList.get(i));
                    tv_temp.setTextColor(getContext().getResources().getColor(R.color.white));
                    container.addView(tv_temp);
                }

                return;

        }

        container.addView(tv);
    }

    /**
     * Wraps text one char at a time by measured width. After each append, a width over the limit
     * emits everything except the last char and keeps that char to start the next line; an exact
     * fit emits the whole buffer. With 100 px usable and 30 px chars, the 4th char gives 120, so 3
     * chars are emitted and the 4th carries over. Leftover chars form the last line, and an empty
     * input gives an empty list.
     */
    private List<String> getLongPrintStr( TextView tv , String printStr ){
        List<String> mResultList = new ArrayList<>();
        float readTextWidth = 0;
        float restLineWidth = container.getWidth() - 20;
        StringBuilder tempBuilder = new StringBuilder();
        char[] shopAddrStr = printStr.toCharArray();
        for( int i = 0; i < shopAddrStr.length ; i++ ){
            tempBuilder.append(shopAddrStr[i]);
            Paint tempPaint = tv.getPaint();
            readTextWidth = tempPaint.measureText(tempBuilder.toString());
            if( readTextWidth > restLineWidth ){
                mResultList.add(tempBuilder.toString().substring(0,tempBuilder.length() - 1));
                tempBuilder.delete( 0,tempBuilder.length() - 1);
            }else if( readTextWidth == restLineWidth ){
                mResultList.add(tempBuilder.toString().substring(0,tempBuilder.length()));
                tempBuilder.delete( 0,tempBuilder.length());
            }
        }
        if( tempBuilder.length() > 0 ){
            mResultList.add(tempBuilder.toString());
        }

        return mResultList;
    }

    /**
     * Puts text1 at the left and text2 at the right edge by measuring both together and filling
     * the gap with spaces. The gap is the container width minus their width minus 20. With a 400
     * px container and 150 px of text the gap is 230; at 10 px per space the loop stops at 23
     * spaces and 22 are kept. The length check makes at least one space get added before trimming,
     * so a gap of zero or less yields no padding.
     */
    private String getTwoTextLine( TextView tv,String text1 , String text2 ){
        String lineText = "";
        float headTextWidth = 0;
        float lineWidth = 0;
        float restLineWidth = 0;

        StringBuilder lineBuilder = new StringBuilder();

        lineBuilder.append(text1).append(text2);
        Paint tempPaint = tv.getPaint();
        headTextWidth = tempPaint.measureText(lineBuilder.toString());

        restLineWidth = container.getWidth() - headTextWidth - 20;

        lineBuilder.delete(0,lineBuilder.length());
        while ( lineWidth < restLineWidth || lineBuilder.length() == 0 ){
            lineBuilder.append(" ");
            tempPaint = tv.getPaint();
            lineWidth = tempPaint.measureText(lineBuilder.toString());

        }
        lineText = text1 + lineBuilder.toString().substring(0,lineBuilder.length() - 1) + text2;

        return lineText;
    }


    /**
     * Builds the header rows for the goods item from the bitmask in value. Bits 0 to 3 select the
     * name, unit price, weight and subtotal columns, in that order, tagged "6" to "9". For
     * example, "5" sets bits 0 and 2 and gives name and weight. An empty value returns an empty
     * list; otherwise a dashed divider row always ends the list.
     */
    private List<String> getGoodsTitel( TextView tv ,String value ){
        List<String> mResult = new ArrayList<>();
        if( !ScaleUtil.isStringEmpty(value) ){
            int saveFlag = Integer.parseInt(value);
            List<String> tempList = new ArrayList<>();
            if( (saveFlag & (1 << 0)) == ( 1 << 0)){
                tempList.add("6");
            }
            if( (saveFlag & (1 << 1)) == ( 1 << 1)){
                tempList.add("7");
            }
            if( (saveFlag & (1 << 2)) == ( 1 << 2)){
                tempList.add("8");
            }
            if( (saveFlag & (1 << 3)) == ( 1 << 3)){
                tempList.add("9");
            }
            String[] needShowArray = new String[tempList.size()];
            tempList.toArray(needShowArray);
            if( needShowArray.length > 1 ){
                StringBuilder titleBuilder = new StringBuilder();
                for( int i = 0 ; i < needShowArray.length ; i++ ){
                    switch (needShowArray[i].trim()){
                        case "6":
                            titleBuilder.append("品名");
                            break;
                        case "7":
                            titleBuilder.append("单价(元)");
                            break;
                        case "8":
                            titleBuilder.append("重量(千克)");
                            break;
                        case "9":
                            titleBuilder.append("小计");
                            break;
                    }
                }
                float readTextWidth = 0;
                Paint tempPaint = tv.getPaint();
                readTextWidth = tempPaint.measureText(titleBuilder.toString());
                // The free width is shared evenly by the gaps between columns, so there is one gap
                // fewer than there are columns. With 200 px free and three columns, each gap is
                // filled with spaces up to at least 100 px, then trimmed by one space.
                float freeWidth = container.getWidth() - readTextWidth - 20;
                if( freeWidth > 0 ){
                    float space =  freeWidth / (needShowArray.length - 1);
                    StringBuilder spaceBuilder = new StringBuilder();
                    float curleftLen = 0;
                    while ( curleftLen < space ){
                        spaceBuilder.append(" ");
                        tempPaint = tv.getPaint();
                        curleftLen = tempPaint.measureText(spaceBuilder.toString());
                    }
                    StringBuilder tempStrBuilder = new StringBuilder();
                    for( int i = 0 ; i < needShowArray.length ; i++ ){
                        switch (needShowArray[i].trim()){
                            case "6":
                                tempStrBuilder.append("品名");
                                break;
                            case "7":
                                tempStrBuilder.append("单价(元)");
                                break;
                            case "8":
                                tempStrBuilder.append("重量(千克)");
                                break;
                            case "9":
                                tempStrBuilder.append("小计");
                                break;
                        }

                        if( i != (needShowArray.length - 1 ) ){
                            if( spaceBuilder.length() > 0 ){
                                tempStrBuilder.append(spaceBuilder.toString().substring(0,spaceBuilder.length() - 1));
                            }

                        }
                    }

                    mResult.add(tempStrBuilder.toString());

                }else{
                    // When the labels alone are wider than the line, they are run together with no
                    // gaps and wrapped.
                    mResult.addAll( getLongPrintStr(tv,titleBuilder.toString()) );
                }
            }else{
                switch (needShowArray[0].trim()){
                    case "6":
                        mResult.add("品名");
                        break;
                    case "7":
                        mResult.add("单价(元)");
                        break;
                    case "8":
                        mResult.add("重量(千克)");
                        break;
                    case "9":
                        mResult.add("小计");
                        break;
                }

            }
            // 加上画线
            StringBuilder lineBuilder = new StringBuilder();
            float lineWidth = 0;
            float lineLen = container.getWidth() - 20;
            while ( lineWidth < lineLen ){
                lineBuilder.append("-");
                Paint tempPaint = tv.getPaint();
                lineWidth = tempPaint.measureText(lineBuilder.toString());

            }
            mResult.add(lineBuilder.toString().substring(0,lineBuilder.length() - 1));
        }

        return mResult;
    }

    /**
     * Builds the sample product row(s) that line up under getGoodsTitel's headers, using the same
     * bitmask. With all four columns, the name gets its own row. Price, weight and subtotal then
     * follow a six-space indent, and the three gaps each get a third of the free width. With one
     * column only its sample value is shown. With two or three columns, the values share one row
     * with (n - 1) gaps. An empty value returns an empty list.
     */
    private List<String> getDefGoodsText( TextView tv ,String value ){
        List<String> result = new ArrayList<>();
        if( !ScaleUtil.isStringEmpty(value) ){
            int saveFlag = Integer.parseInt(value);
            List<String> tempList = new ArrayList<>();
            if( (saveFlag & (1 << 0)) == ( 1 << 0)){
                tempList.add("6");
            }
            if( (saveFlag & (1 << 1)) == ( 1 << 1)){
                tempList.add("7");
            }
            if( (saveFlag & (1 << 2)) == ( 1 << 2)){
                tempList.add("8");
            }
            if( (saveFlag & (1 << 3)) == ( 1 << 3)){
                tempList.add("9");
            }
            String[] titleArray = new String[tempList.size()];
            tempList.toArray(titleArray);
            if( titleArray.length == 4 ){
                result.add("测试商品");
                StringBuilder tempbuilder = new StringBuilder();
                tempbuilder.append("      ").append("5.80").append("1.0").append("5.80");
                float readTextWidth = 0;
                Paint tempPaint = tv.getPaint();
                readTextWidth = tempPaint.measureText(tempbuilder.toString());
                float freeWidth = container.getWidth() - readTextWidth - 20;

                float space =  freeWidth / 3;
                StringBuilder spaceBuilder = new StringBuilder();
                float curleftLen = 0;
                // Requiring at least one space keeps the later substring(0, length - 1) from
                // running on an empty builder when the free width is zero or less.
                while ( curleftLen < space || spaceBuilder.length() == 0 ){
                    spaceBuilder.append(" ");
                    tempPaint = tv.getPaint();
                    curleftLen = tempPaint.measureText(spaceBuilder.toString());
                }
                tempbuilder.delete(0,tempbuilder.length());
                tempbuilder.append("      ");
                tempbuilder.append(spaceBuilder.toString().substring(0,spaceBuilder.length() - 1));
                tempbuilder.append("5.80");
                tempbuilder.append(spaceBuilder.toString().substring(0,spaceBuilder.length() - 1));
                tempbuilder.append("1.0");
                tempbuilder.append(spaceBuilder.toString().substring(0,spaceBuilder.length() - 1));
                tempbuilder.append("5.80");
                result.add(tempbuilder.toString());
            }else if( titleArray.length == 1 ){
                switch (titleArray[0].trim()){
                    case "6":
                        result.add("测试商品");
                        break;
                    case "7":
                        result.add("5.80");
                        break;
                    case "8":
                        result.add("1.0");
                        break;
                    case "9":
                        result.add("5.80");
                        break;
                }
            }else{
                StringBuilder tempStrBuilder = new StringBuilder();
                for( int i = 0 ; i < titleArray.length ; i++ ){
                    switch (titleArray[i].trim()){
                        case "6":
                            tempStrBuilder.append("测试商品");
                            break;
                        case "7":
                            tempStrBuilder.append("5.80");
                            break;
                        case "8":
                            tempStrBuilder.append("1.0");
                            break;
                        case "9":
                            tempStrBuilder.append("5.80");
                            break;
                    }
                }
                float readTextWidth = 0;
                Paint tempPaint = tv.getPaint();
                readTextWidth = tempPaint.measureText(tempStrBuilder.toString());
                float freeWidth = container.getWidth() - readTextWidth - 20;
                float space =  freeWidth / (titleArray.length - 1);
                StringBuilder spaceBuilder = new StringBuilder();
                float curleftLen = 0;
                while ( curleftLen < space || spaceBuilder.length() == 0 ){
                    spaceBuilder.append(" ");
                    tempPaint = tv.getPaint();
                    curleftLen = tempPaint.measureText(spaceBuilder.toString());
                }

                StringBuilder tempBuilder = new StringBuilder();
                for( int i = 0 ; i < titleArray.length ; i++ ){
                    switch (titleArray[i].trim()){
                        case "6":
                            tempBuilder.append("测试商品");
                            break;
                        case "7":
                            tempBuilder.append("5.80");
                            break;
                        case "8":
                            tempBuilder.append("1.0");
                            break;
                        case "9":
                            tempBuilder.append("5.80");
                            break;
                    }
                    if( i != (titleArray.length - 1 ) ){
                        tempBuilder.append(spaceBuilder.toString().substring(0,spaceBuilder.length() - 1));
                    }
                }
                result.add(tempBuilder.toString());

            }

        }

        return result;
    }

    /**
     * Request 1 with result 1 appends a new item. Request 2 with result 2 copies the edit into
     * nowBean in place, so the list keeps the same object. Request 2 with result 3 removes
     * nowBean. No data or no "info" bean changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TextViewBean bean = null;
        if( data != null ){  //返回的bean
            bean = (TextViewBean) data.getExtras().getSerializable("info");
        }
        if( bean != null ){
            if( requestCode == 1 && resultCode == 1 ){        //添加
                mDataList.add(bean);
                showView();
                mRecyAdapter.notifyDataSetChanged();
            }else if( requestCode == 2 && resultCode == 2 ){  //编辑
                nowBean.copy(bean);
                showView();
                mRecyAdapter.notifyDataSetChanged();
            }else if( requestCode == 2 && resultCode == 3 ){        //删除
                mDataList.remove(nowBean);
                showView();
                mRecyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Bluetooth-only route. It waits every 500 ms for the DevicesServiceUtil instance, giving up
     * once isquit is set, then saves the list the same way saveData does. Each item is packed into
     * a fixed-size hex record, a checksum is appended, and everything is sent as one config
     * command. When the device lookup finds nothing, or the send returns false, the failure
     * message is sent instead.
     */
    private void doSendPrintFormatInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (DevicesServiceUtil.getInstance() == null ){
                    if( isquit )
                        return;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");

                OrmliteDevicesDao ormliteDevicesDao;
                OrmliteDevices ormliteDevice = null;
                try {
                    ormliteDevicesDao = new OrmliteDevicesDao();
                    ormliteDevice = ormliteDevicesDao.queryDevicesById(address);

                    OrmlitePrintInfoDao printDao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo  printInfo = printDao.getPrintFormatInfo( address,"print");
                    if( printInfo != null ){
                        // mDataList is read here from the worker thread while the UI thread can
                        // still edit it.
                        printInfo.setInfo(SPHelper.objectToString(mDataList));
                        printDao.printInfoUpdate(printInfo);
                    }else{
                        printInfo  = new OrmlitePrintInfo();
                        printInfo.setType("print");
                        printInfo.setAddress(address);
                        printInfo.setInfo(SPHelper.objectToString(mDataList));
                        printDao.printInfoAdd(printInfo);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if( ormliteDevice != null ){

                    StringBuilder dataBuilder = new StringBuilder();
                    for( int i = 0 ; i < mDataList.size() ; i++ ){
                        TextViewBean bean = mDataList.get(i);

                        // 第1字节为序号，第2字节为位置、字号以及是否打印、是否显示标题
                        byte[] sizetemp = new byte[2];
                        // Second byte layout: bit 7 is the check flag, bit 6 is the show-title
                        // flag, bits 2 to 3 hold the location and bits 0 to 1 hold the size.
                        // Location 2, size 3, checked and with a title gives (2 << 2) | 3 = 0x0B,
                        // then 0x0B | 0x80 | 0x40 = 0xCB. The & masks only keep the flag bits
                        // clear.
                        sizetemp[0] = (byte)(bean.getNumber() & 0xFF);
                        sizetemp[1] = (byte) (((bean.getLocation() & 0x03) << 2) | (bean.getSize() & 0x03));

                        if( bean.isCheck() ){
                            sizetemp[1] |= 0x80;
                        }else{
                            sizetemp[1] &= 0x7F;
                        }

                        if( bean.isShowtitle() ){
                            sizetemp[1] |= 0x40;
                        }else{
                            sizetemp[1] &= 0XBF;
                        }

                        String dataTemp = "";
                        String textCmd = "";
                        try {
                            // The title and values are sent as GBK bytes in hex, two hex chars per
                            // byte.
                            textCmd = ScaleUtil.bytesToHexString(bean.getText().getBytes("GBK"));
                            switch (bean.getNumber()){
                                case 3:
                                    if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopName()) ){
                                        dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopName().getBytes("GBK"));
                                    }
                                    break;
                                case 7:
                                case 100:
                                    if( !ScaleUtil.isStringEmpty(bean.getValue()) ){
                                        dataTemp = ScaleUtil.bytesToHexString(bean.getValue().getBytes("GBK"));
                                    }
                                    break;
                                case 10:
                                    if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopTelephoneNo()) ){
                                        dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopTelephoneNo().getBytes("GBK"));
                                    }
                                    break;
                                case 11:
                                    if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopAddress()) ){
                                        // The shop address is split on spaces and the first part
                                        // is dropped before joining the rest without spaces, so "A
                                        // B C" is sent as "BC". An address with no space is sent
                                        // whole.
                                        String[] needcut = userInfo.getShopAddress().split(" ");
                                        if( needcut.length > 1 ){
                                            StringBuilder valueBuilder = new StringBuilder();
                                            for( int j = 1; j < needcut.length ; j++ ){
                                                valueBuilder.append(needcut[j]);
                                            }
                                            dataTemp = ScaleUtil.bytesToHexString(valueBuilder.toString().getBytes("GBK"));
                                        }else{
                                            dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopAddress().getBytes("GBK"));
                                        }
                                    }
                                    break;
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The title is fitted to 20 hex chars (10 bytes): a longer one is cut, a
                        // shorter one is padded with "00" pairs. A 3-byte title is 6 hex chars, so
                        // seven "00" pairs fill it to 20.
                        int restTextZoom = 20 - (textCmd.length());
                        String restText = "";
                        if( restTextZoom < 0 ){
                            restText = textCmd.substring(0,20);
                        }else{
                            String apply = "00";
                            restText = textCmd;
                            if( restTextZoom == 0 ){

                            }else{
                                for( int a = 0 ; a < (restTextZoom/2) ; a++ ){
                                    restText += apply;
                                }
                            }
                        }

                        // The data field is fitted the same way to 40 hex chars (20 bytes), or 104
                        // (52 bytes) for item 11, the shop address.
                        int restDataZoom = 40 - dataTemp.length();
                        if( bean.getNumber() == 11 ){
                            restDataZoom = 104 - dataTemp.length();
                        }

                        if( bean.getNumber() == 11 ){
                            if( restDataZoom < 0 ){
                                dataTemp = dataTemp.substring(0,104);
                            }else{
                                String apply = "00";
                                if( restDataZoom == 0 ){

                                }else{
                                    for( int a = 0 ; a < (restDataZoom/2) ; a++ ){
                                        dataTemp += apply;
                                    }
                                }
                            }
                        }else{
                            if( restDataZoom < 0 ){
                                dataTemp = dataTemp.substring(0,40);
                            }else{
                                String apply = "00";

                                if( restDataZoom == 0 ){

                                }else{
                                    for( int a = 0 ; a < (restDataZoom/2) ; a++ ){
                                        dataTemp += apply;
                                    }
                                }
                            }
                        }


                        // Each record is 4 + 20 + 40 = 64 hex chars, or 4 + 20 + 104 = 128 for
                        // item 11, and records are appended in list order.
                        dataBuilder.append(ScaleUtil.bytesToHexString(sizetemp)).append(restText).append(dataTemp);
                    }

                    // The checksum is computed over the whole concatenated hex string of all
                    // records and appended after it.
                    String checkSum = NettyProtocolNative.getCheckSum(dataBuilder.toString());

                    String allCmd = dataBuilder.toString() + checkSum;
                    // Success is reported only when sendConfigPrintCmd returns true; mHandler is
                    // passed along with the command.
                    if( DevicesServiceUtil.getInstance() != null && DevicesServiceUtil.getInstance().sendConfigPrintCmd(ormliteDevice.getMacAddress(), allCmd,mHandler) ){
                        mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_SUCCEED);
                        return;
                    }

                }
                sendFailMsg("同步小票打印格式失败");
            }
        }).start();
    }

    /**
     * Reads the login socket after appConnect succeeds and splits the incoming bytes into frames.
     * It answers heartBeat, and stores getDeviceStatus and syncPrint results in the volatile
     * fields the sender polls. It exits on a transpond RESULT of 1, a negative available() or an
     * IOException, or once stopThread clears isStart.
     */
    class SocketReadThread extends Thread{

        private InputStream IN;
        private OutputStream OUT;
        /**
         * Volatile because stopThread clears it from another thread while run() loops on it.
         */
        private volatile boolean isStart;

        public SocketReadThread(  InputStream IN , OutputStream OUT ){
            this.IN = IN;
            this.OUT = OUT;
        }

        /**
         * The interrupt breaks the 50 ms sleep. The resulting InterruptedException lands in the
         * general catch, and the loop then sees isStart false and ends.
         */
        public void stopThread(){
            isStart = false;
            interrupt();
        }

        @Override
        public void run() {
            LogUtils.d(TAG,"开启socket读数据线程");
            isStart = true;
            String cmd;
            StringBuilder readCmdBuilder = new StringBuilder();
            int startIndex,left,needLen;
            // Reset when each reader starts, so a failure from an earlier sync does not end the
            // new one.
            errorcode = 0;
            while ( isStart ){
                if( IN != null && OUT != null ){
                    try {
                        // available() is polled rather than blocking in read(), so the loop can
                        // notice isStart being cleared.
                        int avalibleLen = IN.available();
                        if( avalibleLen > 0 ){
                            byte[] inBuff = new byte[avalibleLen];
                            IN.read(inBuff);
                            // Bytes are kept as upper-case hex text, two chars per byte, so every
                            // index below counts hex chars.
                            cmd = ScaleUtil.bytesToHexString(inBuff).toUpperCase();
                            readCmdBuilder.append(cmd);
                            while ( true ){
                                // The frame start marker and the 3-byte length take the first 10
                                // hex chars, so with 10 or fewer buffered there is nothing to
                                // parse yet.
                                if( readCmdBuilder.length() <= 10 ){
                                    break;
                                }
                                startIndex = readCmdBuilder.toString().indexOf("2953");
                                // Junk before the "2953" marker is discarded. When no marker is
                                // found at all (index -1), the buffer is kept and the loop waits
                                // for more bytes.
                                if( startIndex > 0 ){
                                    readCmdBuilder.delete(0,startIndex);
                                    LogUtils.e(TAG,"非法数据，丢掉 ：" + startIndex + "个");
                                }else if( startIndex == 0 ){
                                    //继续判断长度是否足够
                                    String cmdLenStr = readCmdBuilder.toString().substring(4,10);
                                    // needLen below is the length value times two hex chars, plus
                                    // 14. A length of 10 needs 34 hex chars buffered before the
                                    // frame is taken, and a shorter buffer waits for more reads.
                                    int cmdLenInt = ScaleUtil.stringToIntLen(cmdLenStr);
                                    left = readCmdBuilder.length();
                                    needLen = cmdLenInt * 2 + 14;
                                    if( left >= needLen ){
                                        cmd = readCmdBuilder.toString().substring(0,needLen);
                                        // The last 4 hex chars (2 bytes) of the frame are cut off
                                        // before it is passed to doParseCmd.
                                        cmd = cmd.substring(0,cmd.length() - 4);
                                        String json = NettyProtocolNative.doParseCmd((ScaleUtil.hexStringToBytes(cmd)));
                                        LogUtils.d(TAG,"read data = " + cmd + " json[" + json + "]");
                                        if( json != null && !json.equals("parseCmdError") ){
                                            JSONObject jsonObject = new JSONObject(json);
                                            // The heartBeat reply is packaged by doPackageCmd and
                                            // written with 0D0A appended, like every command this
                                            // class sends.
                                            if( jsonObject.getString("CMD").equals("heartBeat") ){
                                                cmd = NettyProtocolNative.doPackageCmd("{\"CMD\":\"heartBeat\"}");
                                                OUT.write(ScaleUtil.hexStringToBytes(cmd+"0D0A"));
                                                OUT.flush();
                                            }else if( jsonObject.getString("CMD").equals("transpond") && jsonObject.getInt("RESULT") == 1 ){
                                                errorcode = 1;
                                                return;
                                            }else if( jsonObject.getString("CMD").equals("getDeviceStatus") ){
                                                deviceOnlineResult = jsonObject.getInt("online");
                                            }else if( jsonObject.getString("CMD").equals("syncPrint") ){
                                                socketSyncRet = jsonObject.getInt("RESULT");
                                            }
                                        }
                                        // The frame is removed only after it has been handled, and
                                        // the inner loop then looks for another frame in the same
                                        // buffer.
                                        readCmdBuilder.delete(0,needLen);
                                    }else{
                                        break;
                                    }
                                }else{
                                    break;
                                }
                            }

                        }else if( avalibleLen == 0 ){
                            // Nothing available yet, so the thread waits 50 ms before polling
                            // again.
                            Thread.sleep(50);
                        }else{
                            // A negative count is treated like a read error: errorcode 2 and the
                            // reader ends.
                            errorcode = 2;
                            return;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        errorcode = 2;
                        return;
                    } catch (Exception e) {
                        // Any other exception, such as bad JSON, is only logged and the loop keeps
                        // reading.
                        e.printStackTrace();
                    }
                }
            }

            LogUtils.d(TAG,"退出socket读数据线程");
        }
    }

    /**
     * Stops the reader first, then closes the input, output and socket. Each field is set to null,
     * so a second call does nothing, and close errors are only logged.
     */
    private void closeSocket(){

        if( mSocketReadThread != null ){
            mSocketReadThread.stopThread();
            mSocketReadThread = null;
        }

        if( IN != null ){
            try {
                IN.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            IN = null;
        }
        if( OUT != null ){
            try {
                OUT.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            OUT = null;
        }
        if( mSocket != null ){
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * Bluetooth send used as the fallback of the socket route. It runs on
     * finalDoSendPrintFormatInfo's worker thread after that thread has already saved the list, and
     * uses the device field instead of a fresh query. The records are packed the same way as in
     * doSendPrintFormatInfo: a 2-byte header, a 20-hex-char title and a 40- or 104-hex-char data
     * field. It reports MSG_SYNC_FORMAT_SUCCEED or the failure text.
     */
    private void doSendFormatInfoOnBt(){
        if( device != null ){
            UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");

            StringBuilder dataBuilder = new StringBuilder();
            for( int i = 0 ; i < mDataList.size() ; i++ ){
                TextViewBean bean = mDataList.get(i);

                // 第1字节为序号，第2字节为位置、字号以及是否打印、是否显示标题
                byte[] sizetemp = new byte[2];
                sizetemp[0] = (byte)(bean.getNumber() & 0xFF);
                // Same header layout as in doSendPrintFormatInfo: check flag in bit 7, show-title
                // flag in bit 6, location in bits 2 to 3 and size in bits 0 to 1.
                sizetemp[1] = (byte) (((bean.getLocation() & 0x03) << 2) | (bean.getSize() & 0x03));

                if( bean.isCheck() ){
                    sizetemp[1] |= 0x80;
                }else{
                    sizetemp[1] &= 0x7F;
                }

                if( bean.isShowtitle() ){
                    sizetemp[1] |= 0x40;
                }else{
                    sizetemp[1] &= 0XBF;
                }

                String dataTemp = "";
                String textCmd = "";
                try {
                    // When the GBK encoding throws, textCmd and dataTemp keep whatever they held
                    // before, and both are then padded with zeros.
                    textCmd = ScaleUtil.bytesToHexString(bean.getText().getBytes("GBK"));
                    switch (bean.getNumber()){
                        case 3:
                            if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopName()) ){
                                dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopName().getBytes("GBK"));
                            }
                            break;
                        case 7:
                        case 100:
                            if( !ScaleUtil.isStringEmpty(bean.getValue()) ){
                                dataTemp = ScaleUtil.bytesToHexString(bean.getValue().getBytes("GBK"));
                            }
                            break;
                        case 10:
                            if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopTelephoneNo()) ){
                                dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopTelephoneNo().getBytes("GBK"));
                            }
                            break;
                        case 11:
                            if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopAddress()) ){
                                String[] needcut = userInfo.getShopAddress().split(" ");
                                if( needcut.length > 1 ){
                                    StringBuilder valueBuilder = new StringBuilder();
                                    for( int j = 1; j < needcut.length ; j++ ){
                                        valueBuilder.append(needcut[j]);
                                    }
                                    dataTemp = ScaleUtil.bytesToHexString(valueBuilder.toString().getBytes("GBK"));
                                }else{
                                    dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopAddress().getBytes("GBK"));
                                }
                            }
                            break;
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int restTextZoom = 20 - (textCmd.length());
                String restText = "";
                if( restTextZoom < 0 ){
                    restText = textCmd.substring(0,20);
                }else{
                    String apply = "00";
                    restText = textCmd;
                    if( restTextZoom == 0 ){

                    }else{
                        for( int a = 0 ; a < (restTextZoom/2) ; a++ ){
                            restText += apply;
                        }
                    }
                }

                int restDataZoom = 40 - dataTemp.length();
                if( bean.getNumber() == 11 ){
                    restDataZoom = 104 - dataTemp.length();
                }

                if( bean.getNumber() == 11 ){
                    if( restDataZoom < 0 ){
                        dataTemp = dataTemp.substring(0,104);
                    }else{
                        String apply = "00";
                        if( restDataZoom == 0 ){

                        }else{
                            for( int a = 0 ; a < (restDataZoom/2) ; a++ ){
                                dataTemp += apply;
                            }
                        }
                    }
                }else{
                    if( restDataZoom < 0 ){
                        dataTemp = dataTemp.substring(0,40);
                    }else{
                        String apply = "00";

                        if( restDataZoom == 0 ){

                        }else{
                            for( int a = 0 ; a < (restDataZoom/2) ; a++ ){
                                dataTemp += apply;
                            }
                        }
                    }
                }


                dataBuilder.append(ScaleUtil.bytesToHexString(sizetemp)).append(restText).append(dataTemp);
            }

            String checkSum = NettyProtocolNative.getCheckSum(dataBuilder.toString());

            String allCmd = dataBuilder.toString() + checkSum;
            // A missing service instance fails the same way as a send that returns false.
            if( DevicesServiceUtil.getInstance() != null && DevicesServiceUtil.getInstance().sendConfigPrintCmd(device.getMacAddress(), allCmd,mHandler) ){
                mHandler.sendEmptyMessage(MSG_SYNC_FORMAT_SUCCEED);
                return;
            }

        }
        sendFailMsg("同步小票打印格式失败");
    }




    /**
     * Socket sync route on its own thread. It waits for the service, saves the list, logs in to
     * ScaleConstants.NETTY_SERVER_HOST on port 7820, and starts SocketReadThread. It then asks up
     * to three times whether the device is online. If it is, the layout is sent in pages over the
     * socket; if not, a btScale that is the connected, online Bluetooth scale gets the Bluetooth
     * send, and every other case ends with a failure message.
     */
    private void finalDoSendPrintFormatInfo(){
        new Thread(new Runnable() {

            // Set only once an appConnect reply with RESULT 0 has been read; any other outcome
            // closes the socket and reports MSG_CONNECT_FAIL.
            boolean isInit = false;

            // Page size in hex chars: 680 chars is 340 bytes of packed layout per transpond
            // command.
            int CMD_LEN = 680;

            @Override
            public void run() {
                LogUtils.d(TAG,"开始最新同步小票打印格式流程");
                while (DevicesServiceUtil.getInstance() == null ){
                    if( isquit )
                        return;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                OrmliteDevices ormliteDevice = null;
                try {
                    OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
                    ormliteDevice = ormliteDevicesDao.queryDevicesById(address);

                    OrmlitePrintInfoDao printDao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo  printInfo = printDao.getPrintFormatInfo( address,"print");
                    if( printInfo != null ){
                        printInfo.setInfo(SPHelper.objectToString(mDataList));
                        printDao.printInfoUpdate(printInfo);
                    }else{
                        printInfo  = new OrmlitePrintInfo();
                        printInfo.setType("print");
                        printInfo.setAddress(address);
                        printInfo.setInfo(SPHelper.objectToString(mDataList));
                        printDao.printInfoAdd(printInfo);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                String mac = ormliteDevice.getMacAddress();
                // The login token is used both in the connect command and, in
                // doSendFormatInfoOnWifi, as the string whose hashCode is packed into each page.
                final String loginToken = (String) SPHelper.get(getContext(),"loginToken",null);

                try {
                    mSocket = new Socket(ScaleConstants.NETTY_SERVER_HOST, 7820);
                    // Reads that wait longer than 15 s throw, which here ends in the catch and a
                    // failed login.
                    mSocket.setSoTimeout(15000);
                    OUT = mSocket.getOutputStream();
                    IN  = mSocket.getInputStream();
                    String loginkey = (String) SPHelper.get(getContext(),"loginKey",null);

                    // The key sent is built from three substrings of the stored "loginKey", so it
                    // must be at least 86 chars long. A shorter or missing key throws, and the
                    // catch below leaves isInit false.
                    String appConnectCmd = ScaleCmdUtil.packageConnectServerCmd(loginToken, loginkey.substring(10,12)+loginkey.substring(5,13)+loginkey.substring(64,86));

                    if( appConnectCmd != null ){
                        String conncetcmd = NettyProtocolNative.doPackageCmd(appConnectCmd);

                        if( conncetcmd != null && !conncetcmd.equals("packageCmdError") ){
                            LogUtils.d(TAG,"netty login");
                            byte[] writeBuff = ScaleUtil.hexStringToBytes(conncetcmd + "0D0A");
                            OUT.write(writeBuff);
                            OUT.flush();

                            byte[] inBuff = new byte[256];
                            // A single read of at most 256 bytes is taken as the whole login
                            // reply. Its last two bytes are dropped before parsing, and a reply of
                            // one byte makes the array size negative, which ends in the catch.
                            int in_len = IN.read(inBuff);
                            if( in_len > 0 ){
                                byte[] temp_ch_buff = new byte[in_len - 2];
                                System.arraycopy(inBuff,0,temp_ch_buff,0,(in_len - 2));
                                String json = NettyProtocolNative.doParseCmd(temp_ch_buff);
                                LogUtils.d(TAG,"netty login : " + json);
                                if( json != null && !json.equals("parseCmdError") ){
                                    JSONObject jsonObject = new JSONObject(json);
                                    if( jsonObject.getString("CMD").equals("appConnect") && jsonObject.getInt("RESULT") == 0 ){

                                        // From here on only the reader thread reads IN; this
                                        // thread learns later replies through deviceOnlineResult,
                                        // socketSyncRet and errorcode.
                                        if( mSocketReadThread == null ){
                                            mSocketReadThread = new SocketReadThread( IN , OUT );
                                            mSocketReadThread.start();
                                        }
                                        isInit = true;

                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isInit) {
                    closeSocket();
                    LogUtils.e(TAG, "socket连接服务器失败");
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    return;
                }

                //设备是否在线
                String deviceonlinecmd = ScaleCmdUtil.packageDevGetStatusCmd(mac);
                // The status query is packaged with the device MAC; a null or failed packaging
                // skips it, which leaves deviceOnlineResult as it was.
                if( deviceonlinecmd != null ){
                    String cmd = NettyProtocolNative.doPackageCmd(deviceonlinecmd);
                    if( cmd != null && !cmd.equals("packageCmdError")){
                        try {
                            // The -1 sentinel marks "no reply yet". The query is written up to
                            // three times, with trycount going 2, 1, 0, and 300 ms of waiting
                            // after each write, so a device gets about 900 ms in all to answer.
                            deviceOnlineResult = -1;
                            int trycount = 2;
                            while ( true ){
                                LogUtils.d(TAG,"GetStatus : " + cmd + "0D0A");
                                byte[] writeBuff = ScaleUtil.hexStringToBytes(cmd+"0D0A");
                                OUT.write(writeBuff);
                                OUT.flush();
                                Thread.sleep(300);
                                if( deviceOnlineResult != -1 ){
                                    break;
                                }

                                if( trycount <= 0 ){
                                    break;
                                }
                                trycount--;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                int connectType = 0;
                // Only an online value of 1 selects the socket send. 0, any other value, or no
                // reply at all falls through to the offline handling.
                if( deviceOnlineResult == 1 ){
                    connectType = 1;
                }else{
                    // The socket is closed before any fallback, because the Bluetooth send does
                    // not use it.
                    closeSocket();
                    /**
                     * 设备不在线或者无返回数据
                     */
                    if( !ormliteDevice.getType().equals("btScale") ){
                        mHandler.sendEmptyMessage(MSG_DEV_IS_OFFLINE);
                        return;
                    }

                    // The Bluetooth fallback is chosen only when this device's MAC equals
                    // DevicesServiceUtil.isConnectId and isScaleOnline is true, the same test
                    // onClick uses.
                    if( ormliteDevice != null && ormliteDevice.getMacAddress().equals(DevicesServiceUtil.isConnectId)
                            && DevicesServiceUtil.isScaleOnline ){
                        connectType = 0;
                    }else{
                        connectType = -1;
                    }
                }

                if( connectType == -1 ){
                    Message msg = new Message();
                    msg.arg1 = connectType;
                    msg.what = MSG_NOT_GET_SYNC_FLAG;
                    mHandler.sendMessage(msg);
                    return;
                }else if( connectType == 1 ){  //走的wifi + socket的方式打印
                    // Socket send of all pages; it closes the socket on every exit path.
                    doSendFormatInfoOnWifi(loginToken);
                }else{
                    // Bluetooth fallback, run on this worker thread.
                    doSendFormatInfoOnBt();
                }
            }

            // Sends the packed layout in CMD_LEN pages, each wrapped by
            // packageSocketSyncCustomCmd. Every page posts a progress message, resets
            // socketSyncRet to -1, and is written up to three times with a 2 s wait after each
            // write until a syncPrint reply arrives. A page without a zero RESULT, or any reader
            // error, ends the sync with MSG_SOCKET_SYNC_FAIL; if every page succeeds,
            // MSG_SOCKET_SYNC_SUCCEED is sent.
            private void doSendFormatInfoOnWifi( String mobile ){

                if( mDataList != null ){

                    String alldataStr = "";
                    try {
                        // If GBK encoding throws, the string stays empty and the empty-data branch
                        // below reports errorcode 4.
                        alldataStr = packageAllFormatInfo();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    LogUtils.d(TAG,"全部打印信息 ： " + alldataStr);

                    if( alldataStr.length() > 0 ){

                        // Ceiling division. 1500 hex chars gives 1500 / 680 = 2 with 140 left
                        // over, so 3 pages, covering chars 0–680, 680–1360 and 1360–1500.
                        int totalpage = (alldataStr.length() % CMD_LEN) > 0 ? ((alldataStr.length() / CMD_LEN) + 1) : (alldataStr.length() / CMD_LEN);
                        int page = 1;
                        for( int i = 0 ; i < totalpage ; i++ ){

                            Message msg = new Message();
                            msg.what = MSG_SYNC_FORMAT_PECENT;
                            msg.arg1 = totalpage;
                            msg.arg2 = page++;
                            mHandler.sendMessage(msg);

                            String temp2Package = "";
                            // Every page but the last is exactly CMD_LEN chars; the last takes
                            // whatever remains.
                            if( alldataStr.length() > (CMD_LEN* (i + 1)) ){
                                temp2Package = alldataStr.substring(CMD_LEN*i,CMD_LEN*(i + 1));
                            }else{
                                temp2Package = alldataStr.substring(CMD_LEN*i);
                            }
                            // The page is addressed to the device field's MAC and carries its page
                            // number from 1 up, so pages 1..totalpage.
                            String packageStr = packageSocketSyncCustomCmd(device.getMacAddress(), mobile,temp2Package,i + 1,totalpage);
                            LogUtils.d(TAG,"第" + (i + 1) + "包 总共:" + (totalpage) + "包，内容为：" + temp2Package);
                            // Cleared before each page so a result left from the previous page is
                            // not taken as this page's answer.
                            socketSyncRet = -1;
                            if( packageStr != null ){
                                try {
                                    // The first write plus up to two repeats. timeoutcount goes 2,
                                    // 1, 0 through the continue branch, and after the third empty
                                    // wait it drops to -1, which marks the timeout below. That is
                                    // three writes and about 6 s per page at most.
                                    int timeoutcount = 2;
                                    boolean istimeout = false;
                                    while ( true ){
                                        if( OUT != null ){
                                            LogUtils.d(TAG,"sync print format info scale data = " + packageStr);
                                            byte[] writeBuff = ScaleUtil.hexStringToBytes(packageStr);
                                            OUT.write(writeBuff);
                                            OUT.flush();
                                        }
                                        try {
                                            // The 2 s pause gives the reader thread time to store
                                            // a reply before the fields below are checked.
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // errorcode is written by SocketReadThread. It becomes 1
                                        // when the server answers transpond with RESULT 1, and 2
                                        // when available() reports a negative count or a read
                                        // fails. Either value ends the whole sync.
                                        if( errorcode != 0 ){
                                            mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                                            closeSocket();
                                            return;
                                        }else if( socketSyncRet == -1 ){
                                            // 未收到结果时重发
                                            if( timeoutcount-- > 0 ){
                                                continue;
                                            }
                                        }

                                        // Only reached with -1 after the third write got no
                                        // syncPrint reply; a reply at any earlier point breaks out
                                        // with timeoutcount still at 0 or above.
                                        if( timeoutcount < 0 ){
                                            istimeout = true;
                                            break;
                                        }

                                        break;
                                    }
                                    if( istimeout ){
                                        mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                                        closeSocket();
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Any nonzero RESULT stops the sync with errorcode 3. A page whose
                            // command could not be packaged also ends here, since socketSyncRet is
                            // still -1.
                            if( socketSyncRet != 0 ){
                                errorcode = 3;
                                mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                                closeSocket();
                                return;
                            }

                        }

                        // Sent only after every page returned RESULT 0; the socket is closed right
                        // after.
                        mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_SUCCEED);

                    }else{
                        // An empty packed string means there is nothing to send, and the sync
                        // fails with errorcode 4.
                        errorcode = 4;
                        mHandler.sendEmptyMessage(MSG_SOCKET_SYNC_FAIL);
                    }

                }

                closeSocket();
            }

            // Builds one page command. The inner frame starts with "3239", then the token's
            // hashCode as ASCII hex padded with byte 20 pairs to 40 hex chars, then the total and
            // current page numbers, then the content. The payload length goes in front and the
            // checksum after, all behind the "2953" marker, and the result is wrapped in a
            // transpond JSON addressed to macAddress. It returns null when the checksum or the
            // packaging fails.
            public String packageSocketSyncCustomCmd( String macAddress , String token , String cmdContent , int nowp ,int maxp ){

                /**
                 * 长度(3字节)-命令(3239)-token哈希-总包数-当前包-内容，外加头2953和校验
                 */

                StringBuilder dataBuilder = new StringBuilder();
                // hashCode can be negative; the decimal text, minus sign included, is what gets
                // converted.
                String mobileStr = ScaleUtil.stringToAscii(String.valueOf(token.hashCode()));
                while ( mobileStr.length() < 40 ){
                    mobileStr += "20";
                }
                dataBuilder.append("3239").append(mobileStr);  // token.hashCode()

                byte[] maxiPage = new byte[2];
                // Page numbers keep only their low 8 bits, split into two nibbles, each turned
                // into one byte by intToAscii, so page counts above 255 wrap.
                maxiPage[0] = (byte) ScaleUtil.intToAscii(maxp >> 4 & 0x0F);
                maxiPage[1] = (byte) ScaleUtil.intToAscii(maxp & 0x0F);

                byte[] nowPage = new byte[2];
                nowPage[0] = (byte) ScaleUtil.intToAscii(nowp >> 4 & 0x0F);
                nowPage[1] = (byte) ScaleUtil.intToAscii(nowp & 0x0F);

                dataBuilder.append(ScaleUtil.bytesToHexString(maxiPage)).append(ScaleUtil.bytesToHexString(nowPage)).append(cmdContent);

                byte[] len = new byte[3];
                // The payload length in bytes is half the hex length plus 2. A full page has 2 +
                // 20 + 2 + 2 + 340 = 366 bytes, which becomes 368 = 0x170, sent as the nibbles 1,
                // 7 and 0.
                int payLoadLen = dataBuilder.length() / 2;
                payLoadLen += 2;
                len[0] = (byte) ScaleUtil.intToAscii(payLoadLen >> 8 & 0x000F);
                len[1] = (byte) ScaleUtil.intToAscii(payLoadLen >> 4 & 0x000F);
                len[2] = (byte) ScaleUtil.intToAscii(payLoadLen & 0x000F);

                String lenstr = ScaleUtil.bytesToHexString(len) + dataBuilder.toString();

                // The checksum covers the 3 length bytes and the payload, but not the "2953"
                // marker.
                String jnicrc = NettyProtocolNative.getCheckSum(lenstr);

                if( jnicrc != null ){
                    // The checksum hex is parsed as an int, and only its low 8 bits are kept, as
                    // two nibble bytes.
                    int icrc = Integer.parseInt(jnicrc,16);
                    byte[] crcbyte = new byte[2];
                    crcbyte[0] = (byte) ScaleUtil.intToAscii(icrc >> 4 & 0x000F);
                    crcbyte[1] = (byte) ScaleUtil.intToAscii(icrc & 0x000F);

                    String cmd38 = "2953" + lenstr + ScaleUtil.bytesToHexString(crcbyte);

                    // macAddress and cmd38 are put into the JSON text as they are, without
                    // escaping.
                    String cmd = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + macAddress + "\",\"data\":\"" + cmd38 + "\"}";

                    String socketcmd = NettyProtocolNative.doPackageCmd(cmd);
                    if( socketcmd != null && !socketcmd.equals("packageCmdError") ){

                        // 0D0A ends every command this class writes to the socket.
                        socketcmd += "0D0A";

                        return socketcmd;
                    }

                }

                return null;
            }

            // Packs every list item into one hex string for the socket route. Each record has the
            // number as two nibble bytes, then four bytes for location, size, check flag and title
            // flag, a 20-hex-char title and a 104-hex-char data field. That makes 4 + 8 + 20 + 104
            // = 136 hex chars per item, so five items fill exactly one 680-char page.
            private String packageAllFormatInfo() throws UnsupportedEncodingException {
                StringBuilder dataBuilder = new StringBuilder();
                if( mDataList != null ){
                    for( int i = 0 ; i < mDataList.size() ; i++ ){
                        TextViewBean bean = mDataList.get(i);
                        //处理序号
                        byte[] number = new byte[2];
                        // Only the low 8 bits of the number survive the two-nibble split, unlike
                        // the single raw byte used by the Bluetooth packing.
                        number[0] = (byte)ScaleUtil.intToAscii(bean.getNumber() >> 4 & 0x0F);
                        number[1] = (byte)ScaleUtil.intToAscii(bean.getNumber()  & 0x0F);
                        dataBuilder.append(ScaleUtil.bytesToHexString(number));

                        byte[] allvalue = new byte[4];
                        // Location and size each keep only their low 4 bits here, where the
                        // Bluetooth header keeps 2 bits of each.
                        allvalue[0] = (byte)ScaleUtil.intToAscii(bean.getLocation() & 0x0F);

                        allvalue[1] = (byte)ScaleUtil.intToAscii(bean.getSize() & 0x0F);

                        if( bean.isCheck() ){
                            allvalue[2] = (byte)ScaleUtil.intToAscii(1);
                        }else{
                            allvalue[2] = (byte)ScaleUtil.intToAscii(0);
                        }

                        if( bean.isShowtitle() ){
                            allvalue[3] = (byte)ScaleUtil.intToAscii(1);
                        }else{
                            allvalue[3] = (byte)ScaleUtil.intToAscii(0);
                        }
                        dataBuilder.append(ScaleUtil.bytesToHexString(allvalue));

                        String dataTemp = "";
                        // GBK encoding errors propagate out of this method, and
                        // doSendFormatInfoOnWifi catches them.
                        String textCmd = ScaleUtil.bytesToHexString(bean.getText().getBytes("GBK"));

                        // The stored user info is read again for each item, so a missing object
                        // leaves numbers 3, 10 and 11 with an all-zero data field.
                        UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
                        switch (bean.getNumber()){
                            case 3:
                                if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopName()) ){
                                    dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopName().getBytes("GBK"));
                                }
                                break;
                            case 7:
                            case 100:
                                if( !ScaleUtil.isStringEmpty(bean.getValue()) ){
                                    dataTemp = ScaleUtil.bytesToHexString(bean.getValue().getBytes("GBK"));
                                }
                                break;
                            case 10:
                                if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopTelephoneNo()) ){
                                    dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopTelephoneNo().getBytes("GBK"));
                                }
                                break;
                            case 11:
                                if( userInfo != null && !ScaleUtil.isStringEmpty(userInfo.getShopAddress()) ){
                                    String[] needcut = userInfo.getShopAddress().split(" ");
                                    if( needcut.length > 1 ){
                                        StringBuilder valueBuilder = new StringBuilder();
                                        for( int j = 1; j < needcut.length ; j++ ){
                                            valueBuilder.append(needcut[j]);
                                        }
                                        dataTemp = ScaleUtil.bytesToHexString(valueBuilder.toString().getBytes("GBK"));
                                    }else{
                                        dataTemp = ScaleUtil.bytesToHexString(userInfo.getShopAddress().getBytes("GBK"));
                                    }
                                }
                                break;
                        }

                        int restTextZoom = 20 - (textCmd.length());
                        String restText = "";
                        if( restTextZoom < 0 ){
                            restText = textCmd.substring(0,20);
                        }else{
                            String apply = "00";
                            restText = textCmd;
                            if( restTextZoom == 0 ){

                            }else{
                                for( int a = 0 ; a < (restTextZoom/2) ; a++ ){
                                    restText += apply;
                                }
                            }
                        }

                        // Unlike the Bluetooth packing, every item here gets the 104-char data
                        // field, not only item 11.
                        int restDataZoom = 104 - dataTemp.length();

                        if( restDataZoom < 0 ){
                            dataTemp = dataTemp.substring(0,104);
                        }else{
                            String apply = "00";
                            if( restDataZoom == 0 ){

                            }else{
                                for( int a = 0 ; a < (restDataZoom/2) ; a++ ){
                                    dataTemp += apply;
                                }
                            }
                        }

                        // Records are appended in list order with no separator; the receiving side
                        // can only split them by the fixed 136-char size.
                        dataBuilder.append(restText).append(dataTemp);

                    }
                }

                return dataBuilder.toString();
            }
        }).start();
    }





}
