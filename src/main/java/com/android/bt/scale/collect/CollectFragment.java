/*
 * Runs the cashier screen of a weighing scale. Weight readings arrive from a Bluetooth scale
 * (through the doShowWieght listener or a broadcast) or from a wireless scale (a broadcast
 * carrying JSON), and each reading becomes a line price of unit price times weight, or unit price
 * times count in count mode. Goods build up in an in-memory OrderData, which can be swapped with
 * two parked orders; on payment it is written to the database and printed on a worker thread.
 * Worker threads and broadcasts send their results through CollectHandler, so every UI change
 * happens on the main thread. onResume reloads goods and devices, and the load result starts the
 * chain permission dialog, openBluetooth, connectDev, sendBroadcastStart; onPause stops collection
 * unless isGoToEasyMode marks a hop to one of this screen's own sub-screens.
 */
package com.android.bt.scale.collect;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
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

import com.android.bt.rc.R;
import com.android.bt.rc.application.ScaleApplication;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.OrderData;
import com.android.bt.scale.common.bean.OrderGoodData;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SpeechUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;
import com.android.bt.scale.my.CustomerActivity;
import com.android.bt.scale.protocol.WirelessProtocolNative;
import com.android.bt.scale.servies.BtScaleUtils;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.BezierAnim;
import com.android.bt.scale.widget.popwindow.ChooseGoodPopwindow;
import com.android.bt.scale.widget.popwindow.CollectBasketWindow;
import com.android.bt.scale.widget.popwindow.CollectDeviceWindow;
import com.android.bt.scale.widget.uitls.DisplayUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银模式主页
 */
public class CollectFragment extends BaseFragment implements View.OnClickListener, CollectBasketWindow.IDeleteClickListener, BtScaleUtils.IShowWieghtListener {

    private final boolean isDebug = false; // 是否调试模式
    private static final String TAG = "CollectFragment";

    /**
     * Sets both the length of the parabolic cart animation and the delay of MSG_ADD_GOOD, so the
     * item finishes adding at the moment the animation lands.
     */
    private static final int ANIM_TIME_MS = 1000;//抛物线动画时间
    /**
     * Request code of the system enable-Bluetooth dialog; onActivityResult acts on it only
     * together with RESULT_OK.
     */
    private static final int REQUEST_OPEN_BLUETOOTH = 101;//去打开蓝牙页面code

    /**
     * The one public message code. CollectHandler passes it to toChooseGood, which expects the
     * picked OrmliteGood in msg.obj; the same handler object is given to ChooseGoodPopwindow when
     * the popup is built.
     */
    public static final int MSG_CHOOSE_GOOD = 5004;//选择商品结束
    private static final int MSG_GET_DATA = 1102;//获取显示内容数据
    private static final int MSG_GET_WEIGTH_DATA = 1103;//获取无线电子称数据
    private static final int MSG_GET_BT_WEIGTH_DATA = 1104;//获取蓝牙电子称数据
    private static final int MSG_SAVE_ORDER_SUCCEED = 1105;//保存订单成功
    private static final int MSG_SAVE_ORDER_FAIL = 1106;//保存订单失败
    /**
     * arg1 of this message holds the length the price text is cut back to by setEditText.
     */
    private static final int MSG_EDIT_DELAY = 1112;//编辑金额延时
    private static final int MSG_ADD_GOOD = 1114;//添加商品结束
    /**
     * Posted 100 ms after doGetTotalPrice finds a money value above 100000; each delivery removes
     * one character from the field being edited.
     */
    private static final int MSG_TO_LONG = 1115;//金额超过10w请删除
    /**
     * Posted 2000 ms after the user switches from one wireless scale to another; it makes the next
     * readings go through the initialisation gate again.
     */
    private static final int MSG_DELAY_TO_CHANAGE = 1116;//切换设备后延时处理
    /**
     * This and the next three codes carry the result of a tare or zero command sent from a worker
     * thread; all four only close the loading dialog, and the failures also show a toast.
     */
    private static final int MSG_GO_TAB_SUCCEED = 1117;//发送去皮成功
    private static final int MSG_GO_TAB_FIAL = 1118;//发送去皮失败
    private static final int MSG_GO_ZERO_SUCCEED = 1119;//发送置零成功
    private static final int MSG_GO_ZERO_FIAL = 1120;//发送置零失败

    //UI
    private LinearLayout lay_coustom;
    private TextView text_select_coustom;
    private TextView text_coustom_name;
    private TextView tv_goodname;
    private ImageView img_good;
    private TextView tv_goods_number;
    private TextView text_cumulative;
    private TextView text_all_money;

    /**
     * Holds the displayed weight as text. doGetTotalPrice, addGood and the order builders parse it
     * as a double, so it must always be numeric, for example "0.000" or "-1.250".
     */
    private TextView tv_weight;
    /**
     * Holds the line amount as text. addGood, addGood1 and checkIsHaveGood add a line only when it
     * parses to more than zero, so "0.00" means there is nothing to add.
     */
    private TextView tv_total_price;
    private TextView text_qupi;
    private TextView text_zhiling;
    private TextView text_wending;
    private CheckBox checkbox_qupi;
    private CheckBox checkbox_zhiling;
    private CheckBox checkbox_wending;
    private TextView tv_guada_number_a;
    private TextView tv_guada_number_b;
    private TextView text_device_name;
    private TextView text_unit;
    private TextView text_price_unit;
    private TextView main_unit;

    private ImageView img_car;
    /**
     * Unit price typed by the user. Its TextWatcher trims bad input through doEditPrice; setText
     * calls from code fire the same watcher.
     */
    private EditText tv_prices;
    /**
     * Piece count used in count mode; its TextWatcher recomputes the amount straight away, without
     * any input trimming.
     */
    private EditText edit_number;
    /**
     * Weight panel. It is shown when isUserNumber is false, while rel_n, the count panel, is shown
     * when it is true.
     */
    private RelativeLayout rel_w;
    private RelativeLayout rel_n;

    private BezierAnim bezier_anim;

    private CollectBasketWindow collectBasketWindow;//购物清单弹窗
    private CollectDeviceWindow collectDeviceWindow;//电子秤列表弹窗
    private ChooseGoodPopwindow chooseGoodPopwindow;//选择商品popwindow

    private ImageView img_collect_print;//打印机连接是否
    private ImageView img_collect_bt;//秤连接是否
    private TextView text_status;//连接状态 未通讯、通讯中
    private TextView main_weight; //重量显示
    //蓝牙
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Once a weighed item is added, this freezes the amount: doGetTotalPrice returns early until a
     * reading of exactly zero, or a switch to count mode, clears it. This stops the goods still on
     * the pan from being priced again.
     */
    private boolean isAddOrder;//当前称重商品是否已加入订单

    /**
     * Lets playWeithVedio speak once per load. It is set on the first spoken reading and cleared
     * only by a zero reading.
     */
    private boolean isPlayVedioStable;//重量是否稳定过
    /**
     * "kg" or another value that the code treats as grams. showView loads it from the
     * "checkboxUnit" preference, and the kg path is forced for Bluetooth scales, when no device
     * exists and after a device switch. It picks line unit code 1 or 4.
     */
    private String unit;
    private String customName;//客户名称
    /**
     * 0 means no customer is attached; every customer display check tests for 0 rather than for a
     * null name.
     */
    private int customId;//客户id
    private String customPhone;//客户手机号
    private String customAddress;//客户地址
    private String customComment;//客户备注

    /**
     * Null until the first line is added; addGood, addGood1 and checkIsHaveGood create it on
     * demand, and clearing or saving sets it back to null.
     */
    private OrderData orderData;//当前订单

    /**
     * Parked order A; doGuaDanA swaps it with orderData. Parked orders survive clear, save and
     * onResume.
     */
    private OrderData oldOrderDataA;//挂单A
    private OrderData oldOrderDataB;//挂单B

    private RelativeLayout rel_two;//无线电子秤
    private RelativeLayout rel_main;//蓝牙电子秤

    /**
     * True for a Bluetooth scale and also when there is no device at all. It controls the online
     * animation and makes both voice methods return without speaking.
     */
    private boolean isBt;//是否是蓝牙秤

    /**
     * Set by beforeTextChanged of the price field, together with isInputNumber for the count
     * field, so that toLong knows which field to shorten when an amount goes over 100000.
     */
    private boolean isInputPrices;//是否在输入价格

    private boolean isInputNumber;//是否在输入件数

    private AlertDialog requestPermissionDialog;

    private CollectHandler mHandler;
    /**
     * Set by addGood while the cart animation runs and cleared by toAddGood; meanwhile onClick
     * ignores every button, so one item can't be added twice.
     */
    private boolean isClicking;

    /**
     * checkPermission asks XXPermissions whether all five names are granted; the request itself
     * asks for the library's Bluetooth group plus the two location permissions.
     */
    private final String[] BT_PERMISSION = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Wireless scale only. While false, readings only switch the "初始化 ..." loading dialog on or
     * off and are then dropped. It is cleared on a scale switch (in toGetData, or after the 2 s
     * delayed message) and set by the first reading that is not both weight 0 and zero flag 0.
     */
    private boolean isInit;//无线电子秤是否完成初始化
    /**
     * After the first runtime request, requestPermission goes straight to connectDev instead of
     * asking again.
     */
    private boolean isRequest;//是否请求过权限
    //--------------------------------------------------
    private OrmliteDevices nowdevice;
    /**
     * Last wireless scale seen. A different MAC address in nowdevice means the scale was switched
     * and its protocol state must be reset.
     */
    private OrmliteDevices oldWirelessdevice;

    /**
     * Count mode. The amount is unit price times edit_number, weight readings no longer change the
     * price or the indicators, and lines are stored with unit code 5.
     */
    private boolean isUserNumber;

    /**
     * Set before opening the customer, settings or easy-mode screens. Then onPause does not stop
     * scale collection, and connectDev does not restart it when the screen comes back; toGetData
     * clears it after the reload.
     */
    private boolean isGoToEasyMode;//是否跳转其他界面的标志

    /**
     * These lists are filled on the main thread with what the getData thread loads, and handed to
     * the goods popup.
     */
    private List<OrmliteGood> oftenList = new ArrayList<>();//常用商品
    private List<OrmliteGood> weightList = new ArrayList<>();//称重商品
    private List<OrmliteGood> numberList = new ArrayList<>();//计件商品
    /**
     * Good shown in the item area. Null stands for the generic "其他" item with no id, image or
     * original price; cleanUi resets it after every add.
     */
    private OrmliteGood chooseGood;//当前商品

    /**
     * Bound devices, Bluetooth scales first and then wireless scales. The device popup index
     * refers into this exact order.
     */
    private List<OrmliteDevices> devicelist = new ArrayList<>();//绑定设备集合

    //--------------------------------------------------
    private RestartBleScanThread restartThread;
    /**
     * Frame animation for the Bluetooth scale's online state. It is started only while isBt is
     * true and online, and each stop resets it to frame 0.
     */
    private AnimationDrawable animationDrawable;


    //--------------------------发送去皮指令，只给toast 无页面操作----------------------------------

    /**
     * 发送去皮指令成功
     */
    private void toSendGoTabSucceed() {
        // Closes the loading dialog opened in onClick before doSendGoTab; the tare indicator
        // changes only when a later weight reading reports it.
        hideLoading();
    }

    /**
     * 发送去皮指令失败
     */
    private void toSendGoTabFail() {
        hideLoading();
        ToastUtils.showTextToast("发送去皮指令失败");
    }

    /**
     * 发送置零指令成功
     */
    private void toSendGoZeroSucceed() {
        hideLoading();
    }

    /**
     * 发送置零指令失败
     */
    private void toSendGoZeroFail() {
        hideLoading();
        ToastUtils.showTextToast("发送置零指令失败");
    }

    //--------------------------------------------------

    /**
     * 切换设备延时后 重新进入初始化
     */
    private void toDelayToChanage() {
        // Runs 2 s after a wireless scale switch. Clearing isInit makes the next readings wait for
        // the new scale to report a valid zero. Recording nowdevice as oldWirelessdevice stops
        // toGetData from resetting the protocol again for the same scale.
        isInit = false;
        oldWirelessdevice = nowdevice;
    }

    /**
     * 单价金额超过10w ,请删除
     */
    private void toLong() {
        // Removes the last character of whichever field is being edited. The setText fires that
        // field's watcher, which recomputes and may post MSG_TO_LONG again, so characters keep
        // being removed until the amount fits. Example: price "2000" at 60 kg gives 120000, is cut
        // to "200", and gives 12000.
        if (isInputNumber && !TextUtils.isEmpty(edit_number.getText())) {
            String str = edit_number.getText().toString();
            edit_number.setText(str.substring(0, str.length() - 1));
            edit_number.setSelection(str.length() - 1);
        }
        if (isInputPrices && !TextUtils.isEmpty(tv_prices.getText())) {
            String str = tv_prices.getText().toString();
            tv_prices.setText(str.substring(0, str.length() - 1));
            tv_prices.setSelection(str.length() - 1);
        }
    }

    /**
     * 添加商品完成
     */
    private void toAddGood() {
        // Runs when the cart animation ends. addGood only appended the line, so updateLeijiUi now
        // recomputes the order totals and badges from the whole list.
        updateLeijiUi();
        // In weight mode the price is frozen until the pan reads zero, so the same goods are not
        // priced again; in count mode there is no reading to wait for.
        if (!isUserNumber) {
            isAddOrder = true;
        }
        //clean ui
        cleanUi();
        //动画结束，允许再次点击
        isClicking = false;
    }

    private void toEditDelay(Message msg) {
        // Cuts the price text to msg.arg1 characters. It runs from a posted message, so the cut
        // happens after afterTextChanged has returned rather than inside the watcher.
        setEditText(msg.arg1, tv_prices);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the request code passed when CustomerActivity is started from onClick; the
        // chosen customer comes back as "id", "name", "phone", "address" and "comment" extras.
        if (requestCode == 3 && resultCode == 3) {//选择的客户
            if (data != null) {
                customId = data.getIntExtra("id", 0);
                customName = data.getStringExtra("name");
                customPhone = data.getStringExtra("phone");
                customAddress = data.getStringExtra("address");
                customComment = data.getStringExtra("comment");
                //显示客户信息
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
                text_coustom_name.setText(customName);
            }
        } else if (requestCode == REQUEST_OPEN_BLUETOOTH && resultCode == Activity.RESULT_OK) {//去开启蓝牙操作
            if (mBluetoothAdapter != null) {
                //主动开启蓝牙
                mBluetoothAdapter.enable();
                //开启连接
                connectDev();
            }
        }
    }

    /**
     * 保存数据成功
     */
    private void toSaveOrderSucceed() {
        // Resets the active order, the customer and the item area after a save. The parked orders
        // A and B are left as they are.
        hideLoading();
        ToastUtils.showTextToast("保存订单成功");
        //清除收银台订单和ui数据
        cleanUi();
        orderData = null;
        //清除客户信息
        customId = 0;
        customAddress = null;
        customPhone = null;
        customName = null;
        customComment = null;
        //清除客户显示
        text_select_coustom.setVisibility(View.VISIBLE);
        lay_coustom.setVisibility(View.GONE);
        //重置上方数据
        updateLeijiUi();
    }

    /**
     * 保存数据失败
     */
    private void toSaveOrderFail() {
        hideLoading();
        ToastUtils.showTextToast("保存订单失败");
    }

    /**
     * 获取蓝牙重量数据
     *
     * @param msg
     */
    private void toGetBtWeightData(Message msg) {

        // Parses the Bluetooth scale payload, a JSON object with CMD, RESULT as a weight string,
        // and isStable, isZero and isShelling as 0 or 1 flags. A JSONException is only printed and
        // the screen keeps its last values.
        if (msg.obj != null) {
            String btWeightDate = (String) msg.obj;
            LogUtils.d(TAG, "收到蓝牙秤重量数据：" + btWeightDate);
            //显示稳定 和零位
            try {
                JSONObject jsonObject = new JSONObject(btWeightDate);
                String CMD = jsonObject.getString("CMD");
                // Only "wightData" payloads are handled; any other CMD value is ignored.
                if (CMD.equals("wightData")) {
                    String RESULT = jsonObject.getString("RESULT");
                    int isStable = jsonObject.getInt("isStable");
                    int isZero = jsonObject.getInt("isZero");
                    int isShelling = jsonObject.getInt("isShelling");

                    // A reading of exactly zero means the pan was emptied, so pricing is unfrozen
                    // and the next stable load may be spoken again.
                    if (Double.valueOf(RESULT).compareTo(Double.valueOf(0.000)) == 0) {
                        isAddOrder = false;
                        isPlayVedioStable = false;
                    }

                    //设置零点 皮重 稳定灯
                    if (isZero == 1) {
                        checkbox_zhiling.setChecked(true);
                        text_zhiling.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_zhiling.setChecked(false);
                        text_zhiling.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (isShelling == 1) {
                        checkbox_qupi.setChecked(true);
                        text_qupi.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_qupi.setChecked(false);
                        text_qupi.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (isStable == 1) {
                        checkbox_wending.setChecked(true);
                        text_wending.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_wending.setChecked(false);
                        text_wending.setTextColor(getResources().getColor(R.color.white));
                    }

                    //显示重量
                    tv_weight.setText(ScaleUtil.formatWeightValue(RESULT, "0.000"));
                    main_weight.setText(ScaleUtil.formatWeightValue(RESULT, "0.000"));
                    //重量变化 计算金额
                    if (!isAddOrder && !isUserNumber) {
                        doGetTotalPrice();
                        //语音播报
                        String prices = tv_total_price.getText().toString();
                        // Speech is attempted only for a stable reading with a non-zero amount;
                        // playWeithVedio itself checks isBt, the voice setting and whether this
                        // load was already spoken.
                        if (isStable == 1 && !ScaleUtil.isStringEmpty(prices) && Double.valueOf(prices).compareTo(Double.valueOf(0.000)) != 0) {
                            String goodName = tv_goodname.getText().toString();
                            // The generic item is spoken as "其他商品"; the weight is formatted with
                            // up to three decimals and the amount with up to two, for example 1.25
                            // and 6.4.
                            playWeithVedio(goodName.equals("其他") ? "其他商品" : goodName, ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_weight.getText().toString()), "#.###"), ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_total_price.getText().toString()), "#.##"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 获取电子称重量数据
     */
    private void toGetWeightData(Message msg) {
        // Parses the wireless scale payload. Every field comes as a string and is turned into an
        // int: a raw weight integer, a decimal point count from 0 to 3, a sign, and stable, zero
        // and tare flags.
        if (msg.obj != null) {
            String weithDate = (String) msg.obj;
            LogUtils.d(TAG, "收到无线电子秤重量数据：" + weithDate);
            //显示稳定 和零位
            try {
                JSONObject jsonObject = new JSONObject(weithDate);
                int wight = Integer.parseInt(jsonObject.getString("wight"));//重量
                int point = Integer.parseInt(jsonObject.getString("point"));//小数位数 0~3
                int stable = Integer.parseInt(jsonObject.getString("stable"));//是否稳定 0，不稳定 1，稳定
                int voltage = Integer.parseInt(jsonObject.getString("voltage"));//电量
                int sign = Integer.parseInt(jsonObject.getString("sign"));//正负号 0,正数，1,负数
                int zero = Integer.parseInt(jsonObject.getString("zero"));//是否零位 0，没有到零位，1，零位
                int tabe = Integer.parseInt(jsonObject.getString("tabe"));//是否去皮 0.没有去皮 1，去皮

                // Initialisation gate. A reading with wight 0 and zero 0 keeps the loading dialog
                // up; any other reading closes it and sets isInit, but is itself dropped, so
                // display starts with the next reading.
                if (!isInit) {
                    //如果秤初始零位没有完成，不让选择商品及显示重量
                    if (wight == 0 && zero == 0) {
                        //没有完成初始化
                        setLoadingDialogMessage("初始化 ...");
                        showLoading();
                    } else {

                        setLoadingDialogMessage(null);
                        hideLoading();
                        isInit = true;
                    }
                    //不再继续执行
                    return;
                }

                //计件模式不接受秤的数据
                if (!isUserNumber) {
                    String weithValue = "0.000";
                    // In kg mode the raw integer is divided by a power of ten given by point.
                    // Example: wight 1234 with point 2 gives 12.34, shown as "12.34"; a point
                    // value outside 0 to 3 leaves "0.000". In the other unit the raw integer is
                    // shown unscaled.
                    if (unit.equals("kg")) {
                        switch (point) {
                            case 0:
                                weithValue = String.valueOf(wight);
                                break;
                            case 1:
                                weithValue = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(wight, 10, 1), "0.0");
                                break;
                            case 2:
                                weithValue = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(wight, 100, 2), "0.00");
                                break;
                            case 3:
                                weithValue = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(wight, 1000, 3), "0.000");
                                break;
                        }
                    } else {
                        weithValue = String.valueOf(wight);
                    }
                    //重量为零时重置状态
                    if (Double.valueOf(weithValue).compareTo(Double.valueOf(0.000)) == 0) {
                        isAddOrder = false;
                        isPlayVedioStable = false;
                    }

                    //显示重量
                    if (sign == 0) {
                        tv_weight.setText(weithValue);
                        main_weight.setText(weithValue);
                    } else if (sign == 1) {
                        tv_weight.setText("-" + weithValue);
                        main_weight.setText("-" + weithValue);
                        tv_total_price.setText("0.00");
                    }

                    // Unlike the Bluetooth path, speech below is tried even while the price is
                    // frozen, since it depends only on the amount shown.
                    if (!isAddOrder) {
                        //重量变化 重新计算金额
                        doGetTotalPrice();
                    }
                    String prices = tv_total_price.getText().toString();
                    if (stable == 1 && !ScaleUtil.isStringEmpty(prices) && Double.valueOf(prices).compareTo(Double.valueOf(0.000)) != 0) {
                        String goodName = tv_goodname.getText().toString();
                        playWeithVedio(goodName.equals("其他") ? "其他商品" : goodName, ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_weight.getText().toString()), "#.###"), ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_total_price.getText().toString()), "#.##"));
                    }

                    if (stable == 1) {
                        checkbox_wending.setChecked(true);
                        text_wending.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_wending.setChecked(false);
                        text_wending.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (zero == 1) {
                        checkbox_zhiling.setChecked(true);
                        text_zhiling.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_zhiling.setChecked(false);
                        text_zhiling.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (tabe == 1) {
                        checkbox_qupi.setChecked(true);
                        text_qupi.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_qupi.setChecked(false);
                        text_qupi.setTextColor(getResources().getColor(R.color.white));
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始自动读取电子秤重量之前调用--用于启动电子秤服务
     */
    private void sendBroadcastStart() {
        //通知开始读取秤的重量数据
        if (nowdevice == null || DevicesServiceUtil.getInstance() == null) {
            return;
        }
        DevicesServiceUtil.getInstance().doDeviceCollectStart(nowdevice.getMacAddress());

        if (nowdevice.getType().equals("wirelessScale")) {
            //去扫描
            doRestartBleScan();
        } else {
            stopRestartBleScan();
        }
    }

    /**
     * 停止自动读取电子秤重量
     */
    private void sendBroadcastStop() {
        //通知停止读取秤的重量数据
        if (nowdevice == null || DevicesServiceUtil.getInstance() == null) {
            return;
        }
        DevicesServiceUtil.getInstance().doDeviceCollectStop(nowdevice.getMacAddress());

        stopRestartBleScan();
    }

    /**
     * 通知服务切换设备
     */
    private void sendBroadcastChanage() {
        // Tells the service to move collection to nowdevice, so nowdevice must already hold the
        // new device. The rescan thread is started or stopped by type, as in sendBroadcastStart.
        if (nowdevice == null || DevicesServiceUtil.getInstance() == null) {
            return;
        }
        DevicesServiceUtil.getInstance().doDeviceCollectChanage(nowdevice.getMacAddress());

        if (nowdevice.getType().equals("wirelessScale")) {
            //去扫描
            doRestartBleScan();
        } else {
            stopRestartBleScan();
        }
    }

    /**
     * Handles the getData result on the main thread. msg.obj is the device marked as connected, or
     * the first bound device, or null when none is bound.
     */
    private void toGetData(Message msg) {
        if (msg.obj != null) {
            //当前连接的设备
            nowdevice = (OrmliteDevices) msg.obj;
            //加载ui
            if (nowdevice.getType().equals("wirelessScale")) {
                rel_two.setVisibility(View.VISIBLE);
                rel_main.setVisibility(View.GONE);
                isBt = false;
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            } else {
                rel_two.setVisibility(View.GONE);
                rel_main.setVisibility(View.VISIBLE);
                isBt = true;
            }
            text_device_name.setText(nowdevice.getName());
            if (nowdevice.getType().equals("wirelessScale")) {
                // Moving from one known wireless scale to another resets the protocol state and
                // requires a new zero initialisation; the first wireless scale seen only gets
                // recorded.
                if (oldWirelessdevice != null && !oldWirelessdevice.getMacAddress().equals(nowdevice.getMacAddress())) {
                    //换了一台秤，先将设备状态置于未进入初始化
                    isInit = false;
                    //无线电子秤--清空部分数据值
                    WirelessProtocolNative.reset();
                }
                oldWirelessdevice = nowdevice;
            }
            // Bluetooth scales are always priced in kg, and the choice is written back to the
            // "checkboxUnit" preference that showView reads.
            if (nowdevice.getType().equals("btScale")) {
                SPHelper.put(ScaleApplication.getInstance(), "checkboxUnit", "kg");
                text_unit.setText("千克");
                main_unit.setText("Kg");
                unit = "kg";
            }
            //有设备在连接 判断该界面是否有权限
            showRequestPermissionDialog("申请蓝牙、地理位置权限", "用于打开蓝牙、搜索连接蓝牙设备");
        } else {
            // With no bound scale, permissions are asked for only when the "isHaveBtPrintf"
            // preference marks that a printer is used.
            if ((Boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false)) {
                showRequestPermissionDialog("申请蓝牙、地理位置权限", "用于打开蓝牙、搜索连接蓝牙设备");
            }
            SPHelper.put(getContext(), "checkboxUnit", "kg");
            text_unit.setText("千克");
            main_unit.setText("Kg");
            unit = "kg";

            nowdevice = null;
            text_device_name.setText("未连接设备");
            rel_two.setVisibility(View.GONE);
            rel_main.setVisibility(View.VISIBLE);
            isBt = true;
        }
        // Cleared only after the permission chain above, so the next onPause stops collection
        // again.
        isGoToEasyMode = false;
    }


    /**
     * Registered in onResume and removed in onPause, and it runs on the main thread. Weight
     * payloads are forwarded to mHandler, so broadcast data goes through the same handlers as the
     * listener path.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS")) {
                //电子秤连接状态
                if (intent.getBooleanExtra("online", false)) {
                    //连接了
                    text_status.setText("通讯中");
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
                    if (isBt) {
                        animationDrawable.start();
                    }
                } else {
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
                    text_status.setText("未通讯");
                    if (isBt) {
                        animationDrawable.stop();
                        animationDrawable.selectDrawable(0);
                    }
                }
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS")) {
                //打印机连接状态
                if (intent.getBooleanExtra("online", false)) {
                    //连接了
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
                } else {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
                }
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE")) {
                //收到无线电子称重量数据
                String weithDate = intent.getStringExtra("value");
                Message msg = new Message();
                msg.what = MSG_GET_WEIGTH_DATA;
                msg.obj = weithDate;
                mHandler.sendMessage(msg);
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA")) {
                //收到蓝牙电子秤数据（是否去皮零位，是否稳定）
                String btWeightDate = intent.getStringExtra("data");
                Message msg = new Message();
                msg.what = MSG_GET_BT_WEIGTH_DATA;
                msg.obj = btWeightDate;
                mHandler.sendMessage(msg);
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE".equals(action)) {
                /*************无线电子秤状态*****************/
                img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE".equals(action)) {
                img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
            }
        }
    };

    /**
     * These six actions must match the ones tested in onReceive; an action missing here is never
     * delivered.
     */
    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE");
        return intentFilter;
    }

    /**
     * 检查蓝牙权限是否已经授权
     *
     * @return
     */
    private boolean checkPermission() {
        // True only when every name in BT_PERMISSION is granted; openBluetooth and connectDev both
        // stop without it.
        return XXPermissions.isGranted(getActivity(), BT_PERMISSION);
    }

    @Override
    protected void init() {
        // The adapter is null on hardware without Bluetooth; openBluetooth then shows a toast and
        // onActivityResult skips the enable call.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created before any thread or broadcast can send to it; getData, the receiver and the
        // command threads all use mHandler.
        mHandler = new CollectHandler(this);

        //重置无线电子秤协议数据
        WirelessProtocolNative.reset();
    }

    @Override
    protected void initView(View view) {
        //获取布局中的控件对象
        ImageView img_animation = (ImageView) view.findViewById(R.id.animationIV);
        // The image must be a frame animation list, because the cast below expects an
        // AnimationDrawable.
        img_animation.setImageResource(R.drawable.weight_anim_list);
        animationDrawable = (AnimationDrawable) img_animation.getDrawable();

        LinearLayout lay_set = (LinearLayout) view.findViewById(R.id.lay_set);

        rel_two = (RelativeLayout) view.findViewById(R.id.rel_two);
        rel_main = (RelativeLayout) view.findViewById(R.id.rel_main);
        text_select_coustom = (TextView) view.findViewById(R.id.text_select_coustom);
        img_collect_print = (ImageView) view.findViewById(R.id.img_collect_print);
        img_collect_bt = (ImageView) view.findViewById(R.id.img_collect_bt);
        img_good = (ImageView) view.findViewById(R.id.img_good);
        text_device_name = (TextView) view.findViewById(R.id.text_device_name);
        text_coustom_name = (TextView) view.findViewById(R.id.text_coustom_name);
        tv_goodname = (TextView) view.findViewById(R.id.tv_goodname);
        tv_weight = (TextView) view.findViewById(R.id.tv_weight);
        tv_total_price = (TextView) view.findViewById(R.id.tv_total_price);

        text_qupi = (TextView) view.findViewById(R.id.text_qupi);
        text_zhiling = (TextView) view.findViewById(R.id.text_zhiling);
        text_wending = (TextView) view.findViewById(R.id.text_wending);

        tv_goods_number = (TextView) view.findViewById(R.id.tv_goods_number);
        text_cumulative = (TextView) view.findViewById(R.id.text_cumulative);
        text_all_money = (TextView) view.findViewById(R.id.text_all_money);

        lay_coustom = (LinearLayout) view.findViewById(R.id.lay_coustom);

        tv_prices = (EditText) view.findViewById(R.id.tv_prices);
        edit_number = (EditText) view.findViewById(R.id.edit_number);
        rel_w = (RelativeLayout) view.findViewById(R.id.rel_w);
        rel_n = (RelativeLayout) view.findViewById(R.id.rel_n);

        checkbox_qupi = (CheckBox) view.findViewById(R.id.checkbox_qupi);
        checkbox_zhiling = (CheckBox) view.findViewById(R.id.checkbox_zhiling);
        checkbox_wending = (CheckBox) view.findViewById(R.id.checkbox_wending);

        tv_guada_number_a = (TextView) view.findViewById(R.id.tv_guada_number_a);
        tv_guada_number_b = (TextView) view.findViewById(R.id.tv_guada_number_b);
        text_unit = (TextView) view.findViewById(R.id.text_unit);
        text_price_unit = (TextView) view.findViewById(R.id.text_price_unit);

        img_car = (ImageView) view.findViewById(R.id.img_car);
        bezier_anim = (BezierAnim) view.findViewById(R.id.bezier_anim);

        LinearLayout lay_device = (LinearLayout) view.findViewById(R.id.lay_device);
        TextView btn_easy = (TextView) view.findViewById(R.id.btn_easy);
        RelativeLayout rel_list = (RelativeLayout) view.findViewById(R.id.rel_list);
        TextView text_allFood = (TextView) view.findViewById(R.id.text_allFood);
        RelativeLayout rel_guadan_a = (RelativeLayout) view.findViewById(R.id.rel_guadan_a);
        RelativeLayout rel_guadan_b = (RelativeLayout) view.findViewById(R.id.rel_guadan_b);
        TextView key_zhiling = (TextView) view.findViewById(R.id.key_zhiling);
        TextView key_qupi = (TextView) view.findViewById(R.id.key_qupi);

        TextView key_clear = (TextView) view.findViewById(R.id.text_qingchu);
        TextView key_add = (TextView) view.findViewById(R.id.text_leiji);
        TextView key_back = (TextView) view.findViewById(R.id.text_back);
        TextView key_number = (TextView) view.findViewById(R.id.text_jijian);
        TextView key_pay = (TextView) view.findViewById(R.id.text_shoukuan);
        TextView text_pay = (TextView) view.findViewById(R.id.text_pay);

        LinearLayout lay_good1 = (LinearLayout) view.findViewById(R.id.lay_good1);

        //-------------------------------------------------------------------
        lay_coustom.setOnClickListener(this);
        text_select_coustom.setOnClickListener(this);
        lay_device.setOnClickListener(this);
        btn_easy.setOnClickListener(this);
        rel_list.setOnClickListener(this);
        text_allFood.setOnClickListener(this);
        rel_guadan_a.setOnClickListener(this);
        rel_guadan_b.setOnClickListener(this);
        key_zhiling.setOnClickListener(this);
        key_qupi.setOnClickListener(this);
        key_clear.setOnClickListener(this);
        key_add.setOnClickListener(this);
        key_back.setOnClickListener(this);
        key_number.setOnClickListener(this);
        key_pay.setOnClickListener(this);
        text_pay.setOnClickListener(this);

        lay_good1.setOnClickListener(this);

        lay_set.setOnClickListener(this);

        text_status = (TextView) view.findViewById(R.id.text_status);
        main_unit = (TextView) view.findViewById(R.id.main_unit);
        // Loads the "digifaw.ttf" digit font from assets for the large weight display only.
        Typeface mFaceB = Typeface.createFromAsset(getActivity().getAssets(), "digifaw.ttf");//数字字体
        main_weight = (TextView) view.findViewById(R.id.main_weight);
        main_weight.setTypeface(mFaceB);

        collectBasketWindow = new CollectBasketWindow(getActivity());
        collectBasketWindow.setDeleteClickListener(this);

        collectDeviceWindow = new CollectDeviceWindow(getActivity());
        // pos indexes devicelist, the same list handed to the popup in onClick, so the list must
        // not change while the popup is open.
        collectDeviceWindow.setItemClickListener(new CollectDeviceWindow.OnDeviceItemClickListener() {
            @Override
            public void onDeviceItemClickListener(int pos) {
                OrmliteDevices device = devicelist.get(pos);
                // Picking the device that is already active does nothing, so no switch is sent and
                // no state is reset.
                if (nowdevice != null && device.getMacAddress().equals(nowdevice.getMacAddress())) {
                    //同一个设备，不再进行切换
                } else {
                    //换一个设备
                    nowdevice = devicelist.get(pos);

                    //改变ui
                    if (nowdevice.getType().equals("wirelessScale")) {
                        rel_two.setVisibility(View.VISIBLE);
                        rel_main.setVisibility(View.GONE);
                        isBt = false;
                    } else {
                        rel_two.setVisibility(View.GONE);
                        rel_main.setVisibility(View.VISIBLE);
                        isBt = true;
                    }
                    text_device_name.setText(nowdevice.getName());
                    // Must run after nowdevice is replaced, because it reads the new device's MAC
                    // address and type.
                    sendBroadcastChanage();

                    // Every switch resets the unit to kg and clears the weight and indicators, so
                    // nothing from the old scale stays on screen.
                    SPHelper.put(getContext(), "checkboxUnit", "kg");
                    text_unit.setText("千克");
                    main_unit.setText("Kg");
                    unit = "kg";
                    tv_weight.setText("0.000");
                    main_weight.setText("0.000");
                    //清空三个状态
                    cleanAllCheckBox();
                    text_status.setText("未通讯");
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
                    //关闭动画
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                    if (nowdevice.getType().equals("wirelessScale")) {

                        // Switching between two wireless scales resets the protocol now and clears
                        // isInit after 2000 ms through MSG_DELAY_TO_CHANAGE; until then isInit
                        // keeps its old value. With no earlier wireless scale neither step
                        // happens.
                        if (oldWirelessdevice != null && !oldWirelessdevice.getMacAddress().equals(nowdevice.getMacAddress())) {
                            //无线电子秤--清空部分数据值
                            WirelessProtocolNative.reset();
                            //2秒钟后重新进入初始化
                            mHandler.sendEmptyMessageDelayed(MSG_DELAY_TO_CHANAGE, 2000);
                        }

                    }
                }
            }
        });
        // beforeTextChanged marks the price field as the one toLong should shorten, and
        // afterTextChanged runs the input rules; programmatic setText from cleanUi or showGood
        // fires both too.
        tv_prices.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                isInputPrices = true;
                isInputNumber = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //跟随修改金额
                doEditPrice();
            }
        });

        // Marks the count field for toLong and recomputes the amount on every change, including
        // the setText("1") calls made when count mode is entered or left.
        edit_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                isInputPrices = false;
                isInputNumber = true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //跟随修改金额
                doGetTotalPrice();
            }
        });
    }

    /**
     * 截取输入框内容并保持光标位置
     *
     * @param len
     * @param edittext
     */
    private void setEditText(int len, EditText edittext) {
        // Keeps the first len characters and restores the cursor, clamped to the new end. Example:
        // "12.345" with the cursor at 6 and len 5 gives "12.34" with the cursor at 5. len must not
        // be larger than the current text length.
        Editable editable = edittext.getText();
        int selEndIndex = Selection.getSelectionEnd(editable);
        String str = editable.toString();
        //截取新字符串
        String newStr = str.substring(0, len);
        edittext.setText(newStr);
        editable = edittext.getText();

        int newLen = editable.length();
        if (selEndIndex > newLen) {
            selEndIndex = editable.length();
        }
        //设置新光标所在的位置
        Selection.setSelection(editable, selEndIndex);
    }

    /**
     * 修改单价
     */
    private void doEditPrice() {
        // Input rules for the unit price. Each violation posts MSG_EDIT_DELAY with the length to
        // keep and skips pricing; the cut then fires this watcher again with the fixed text.
        String str = tv_prices.getText().toString();
        if (str.length() == 1) {
            // A lone "." is cleared completely (length 0).
            if (str.equals(".")) {
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 0;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
        } else if (str.length() == 2) {
            // A leading zero followed by a digit, such as "05", is cut back to "0".
            if (str.startsWith("0") && !str.contains(".")) {
                //立马删除第二位字符
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 1;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
        } else if (str.length() == 4) {
            // "0.00" is cut back to "0.0". Example: typing "0.001" first fails the two-decimal
            // rule and becomes "0.00", which this rule then cuts to "0.0".
            if (str.startsWith("0.00")) {
                //立马删除第4位字符
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 3;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }

        } else if (str.length() > 9) {
            Message msg = new Message();
            msg.what = MSG_EDIT_DELAY;
            msg.arg1 = 9;
            mHandler.sendMessageDelayed(msg, 100);
            return;
        } else {
            //小数点后最多两位
            int num = str.indexOf(".");
            if (num > 0) {
                if (str.length() > num + 3) {
                    Message msg = new Message();
                    msg.what = MSG_EDIT_DELAY;
                    msg.arg1 = str.length() - 1;
                    mHandler.sendMessageDelayed(msg, 100);
                    return;
                }
            }
        }
        // Empty text means no price, so the amount is shown as zero without calling
        // doGetTotalPrice.
        if (!ScaleUtil.isStringEmpty(str)) {
            doGetTotalPrice();
        } else {
            tv_total_price.setText("0.00");
        }
    }


    /**
     * 单价、件数变化，自动计算金额
     */
    private void doGetTotalPrice() {
        // Returns at once while the price is frozen after an add, so the amount on screen stays
        // the last one computed.
        if (isAddOrder) {
            return;
        }
        String price = tv_prices.getText().toString();
        // A price of just "." can't be parsed, so it counts as zero.
        if (".".equals(price)) {
            tv_total_price.setText("0.00");
            return;
        }
        // Count mode: amount is price times pieces, for example 3.5 × 4 = 14.00. An empty price or
        // count shows "0.00".
        if (isUserNumber) {
            String number = edit_number.getText().toString();
            if (ScaleUtil.isStringEmpty(price) || ScaleUtil.isStringEmpty(number)) {
                tv_total_price.setText("0.00");
                return;
            }
            double money = DoubleOperation.mul(Double.parseDouble(price), Double.parseDouble(number));
            if (Double.valueOf(money).compareTo(Double.valueOf(0.00)) > 0) {
                //开始计算金额收款金额不超过10万
                if (Double.valueOf(money).compareTo(Double.valueOf(100000.00)) > 0) {
                    ToastUtils.showTextToast("收款金额最大不能超过10万元");
                    mHandler.sendEmptyMessageDelayed(MSG_TO_LONG, 100);
                    return;
                }
                money = ScaleUtil.formatDouble(money, 2);
                tv_total_price.setText(ScaleUtil.getTwoValidDecimal(money, "0.00"));
            } else {
                tv_total_price.setText("0.00");
            }
        } else {
            String weight = tv_weight.getText().toString();
            if (ScaleUtil.isStringEmpty(price) || ScaleUtil.isStringEmpty(weight)) {
                tv_total_price.setText("0.00");
                return;
            }
            double money;
            // kg multiplies directly. In grams the weight is first divided by 1000 to three
            // decimals, so 12.8 per kg × 500 g gives 0.5 kg and 6.40.
            if (unit != null && unit.equals("kg")) {
                money = DoubleOperation.mul(Double.parseDouble(price), Double.parseDouble(weight));
            } else {
                //g --> kg
                money = DoubleOperation.mul(Double.parseDouble(price), DoubleOperation.div(Double.parseDouble(weight), 1000, 3));
            }
            // Zero or negative amounts, for example from a negative reading, are shown as "0.00".
            if (Double.valueOf(money).compareTo(Double.valueOf(0.00)) > 0) {
                //开始计算金额收款金额不超过10万
                if (Double.valueOf(money).compareTo(Double.valueOf(100000.00)) > 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_TO_LONG, 100);
                    ToastUtils.showTextToast("收款金额最大不能超过10万");
                    return;
                }
                money = ScaleUtil.formatDouble(money, 2);
                tv_total_price.setText(ScaleUtil.getTwoValidDecimal(money, "0.00"));
            } else {
                tv_total_price.setText("0.00");
            }
        }
    }

    /**
     * 重置状态标签
     */
    private void cleanAllCheckBox() {
        // Turns off all three indicator lamps and their labels; used on resume and when switching
        // device, before the next reading sets them again.
        checkbox_qupi.setChecked(false);
        checkbox_zhiling.setChecked(false);
        checkbox_wending.setChecked(false);
        text_qupi.setTextColor(getResources().getColor(R.color.white));
        text_zhiling.setTextColor(getResources().getColor(R.color.white));
        text_wending.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bluetooth scale readings come in through doShowWieght on this listener; a reading is
        // posted as MSG_GET_BT_WEIGTH_DATA.
        DevicesServiceUtil.getInstance().btScaleUtils.setShowWieghtListener(this);

        //注册监听广播
        getActivity().registerReceiver(mReceiver, makeBroadcastFilter());

        // Lists and the current device are reset, and getData refills them. The goods popup is
        // dropped so chooseGood rebuilds it with the new lists. getData refills the same list
        // objects on the main thread.
        oftenList.clear();
        if (weightList != null) {
            weightList.clear();
        }
        if (numberList != null) {
            numberList.clear();
        }
        devicelist.clear();

        nowdevice = null;
        chooseGoodPopwindow = null;

        cleanAllCheckBox();

        // The load is asynchronous, so showView below runs with nowdevice still null; toGetData
        // later sets the device, layout and unit.
        getData();
        //更新ui
        showView();
    }

    @Override
    public void onPause() {
        super.onPause();
        //停止动画
        animationDrawable.stop();
        animationDrawable.selectDrawable(0);
        // When leaving for this screen's own customer, settings or easy-mode screens, collection
        // keeps running; any other exit stops it.
        if (!isGoToEasyMode) {
            sendBroadcastStop();
        }
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored while the add animation runs.
        if (isClicking) {
            return;
        }
        switch (v.getId()) {
            case R.id.lay_coustom:
            case R.id.text_select_coustom:
                //挂客户
                isGoToEasyMode = true;//跳转界面，离开时不停止读取秤数据
                // Request code 3 is the one onActivityResult matches, together with result code 3.
                startActivityForResult(CustomerActivity.getLaunchIntent(getActivity(), true), 3);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_set:
                //设置
                if (nowdevice != null) {
                    isGoToEasyMode = true;//跳转界面，离开时不停止读取秤数据
                    if (nowdevice.getType().equals("wirelessScale")) {
                        // The flag tells the settings screen whether the active device is a
                        // wireless scale.
                        startActivity(CollectSetActivity.getLaunchIntent(getActivity(), true));
                    } else {
                        startActivity(CollectSetActivity.getLaunchIntent(getActivity(), false));
                    }
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    ToastUtils.showTextToast("请先选择一个设备连接");
                }
                break;
            case R.id.lay_device:
                //连接蓝牙设备
                if (devicelist != null && devicelist.size() > 0) {
                    collectDeviceWindow.setData(devicelist);
                    collectDeviceWindow.showAsDropDown(v, 0, 5);
                } else {
                    //没有绑定蓝牙设备
                    ToastUtils.showTextToast("请先绑定一个智能收银秤或者无线电子秤");
                }
                break;
            case R.id.btn_easy:
                //极简模式
                if (nowdevice != null) {
                    isGoToEasyMode = true;
                    // Bit 256 of the device info is passed to easy mode as isScreen, and the zero
                    // and tare commands for Bluetooth scales also depend on it.
                    boolean isScreen = (nowdevice.getInfo() & 256) == 256;
                    if (nowdevice.getType().equals("wirelessScale")) {
                        // Only wireless scales pass their code; Bluetooth scales pass null.
                        startActivity(EasyActivity.getLaunchIntent(getActivity(), true, nowdevice.getMacAddress(), nowdevice.getCode(), isScreen));
                    } else {
                        startActivity(EasyActivity.getLaunchIntent(getActivity(), false, nowdevice.getMacAddress(), null, isScreen));
                    }
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    ToastUtils.showTextToast("请先选择一个设备连接");
                }
                break;
            case R.id.rel_list:
                //购物清单
                if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
                    collectBasketWindow.setChartdata(orderData.getGoods());
                    collectBasketWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.text_allFood:
                //选择商品
                chooseGood();
                break;
            case R.id.rel_guadan_a:
                //挂单a
                doGuaDanA();
                break;
            case R.id.rel_guadan_b:
                //挂单b
                doGuaDanB();
                break;
            case R.id.key_zhiling:
                //置零
                if (nowdevice != null) {
                    // Wireless zero and tare go through the native protocol with no dialog and
                    // only after initialisation; Bluetooth commands show loading and run on a
                    // worker thread.
                    if (nowdevice.getType().equals("wirelessScale")) {
                        //判断是否进入初始化
                        if (isInit) {
                            WirelessProtocolNative.clickZero(0);
                        }
                    } else {
                        if ((nowdevice.getInfo() & 256) == 256) {
                            showLoading();
                            doSendGoZero();
                        } else {
                            ToastUtils.showTextToast("该智能收银秤不支持该操作");
                        }
                    }
                }
                break;
            case R.id.key_qupi:
                //去皮
                if (nowdevice != null) {
                    if (nowdevice.getType().equals("wirelessScale")) {
                        //判断是否进入初始化
                        if (isInit) {
                            WirelessProtocolNative.clicktape(0);
                        }
                    } else {
                        if ((nowdevice.getInfo() & 256) == 256) {
                            showLoading();
                            doSendGoTab();
                        } else {
                            ToastUtils.showTextToast("该智能收银秤不支持该操作");
                        }
                    }
                }

                break;
            // Drops the active order and the customer; parked orders stay, and the frozen price
            // state is left unchanged.
            case R.id.text_qingchu:
                //清除
                orderData = null;
                //ui
                tv_goods_number.setVisibility(View.GONE);
                text_cumulative.setVisibility(View.GONE);
                text_all_money.setText("¥0.00");
                cleanUi();

                //清除客户信息
                customId = 0;
                customAddress = null;
                customPhone = null;
                customName = null;
                customComment = null;
                //清除客户显示
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
                break;
            case R.id.text_leiji:
                //累计
                addGood();
                break;
            case R.id.text_back:
                //返回
                if (isUserNumber) {
                    rel_w.setVisibility(View.VISIBLE);
                    rel_n.setVisibility(View.GONE);
                    tv_total_price.setText("0.00");
                    text_price_unit.setText("元/千克");
                    isUserNumber = false;
                    edit_number.setText("1");
                }
                break;
            case R.id.text_jijian:
                //计件
                if (!isUserNumber) {
                    isUserNumber = true;
                    isAddOrder = false;
                    rel_w.setVisibility(View.GONE);
                    rel_n.setVisibility(View.VISIBLE);
                    edit_number.setText("1");
                }
                text_price_unit.setText("元/件");
                edit_number.requestFocus();
                edit_number.setSelection(edit_number.getText().length());
                break;
            case R.id.text_shoukuan:
                //挂账
                if (customName == null) {
                    ToastUtils.showTextToast("请先选择挂账客户");
                    return;
                }
                // The flags are isBack and isNoPay: (false, true) is credit, (false, false) is
                // cash and (true, false) is a refund.
                doCashPay(false, true);
                break;
            case R.id.text_pay:
                //收款
                //现金收款
                doCashPay(false, false);
                break;
            case R.id.lay_good1:
                //退款
                doCashPay(true, false);
                break;
        }
    }

    /**
     * 检查当前是否有未添加的商品
     */
    private void checkIsHaveGood() {

        // Same line building as addGood, but with no animation and with the totals updated at
        // once. It is used before parking an order so the item on the scale is not lost.
        String money = tv_total_price.getText().toString();
        //价格必须大于0
        if (Double.valueOf(money).compareTo(Double.valueOf(0.00)) > 0) {
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                List<OrderGoodData> goods = new ArrayList<>();
                orderData.setGoods(goods);
            }

            OrderGoodData data = new OrderGoodData();
            if (chooseGood != null) {
                data.setGoodId(chooseGood.getGoodNumber());
                data.setImgUrl(chooseGood.getGoodPictureUrl());
                data.setMoney(Double.valueOf(money));
                data.setName(chooseGood.getGoodName());
                data.setPrice(Double.valueOf(tv_prices.getText().toString()));
                // The original price comes from the stored price in cents, scaled by unit code: 1
                // and 5 divide by 100, 2 multiplies by 2, 3 by 20 and 4 by 1000 first. Example:
                // 1250 with unit 2 gives 25.00. Other codes leave it unset.
                switch (chooseGood.getGoodUnit()) {
                    case 1:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                    case 2:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 2L, 100, 2));
                        break;
                    case 3:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 20L, 100, 2));
                        break;
                    case 4:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 1000L, 100, 2));
                        break;
                    case 5:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                }
                // The line unit code is 5 for pieces, 1 for kg and 4 for grams; the weight is
                // stored in the displayed unit.
                if (isUserNumber) {
                    data.setUnit(5);
                    data.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        data.setUnit(1);
                    } else {
                        data.setUnit(4);
                    }
                    data.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }

            } else {
                // The generic item gets good id 0 and the name "其他", with no image and no original
                // price, so no price change is ever recorded for it.
                data.setGoodId(0);
                data.setMoney(Double.valueOf(money));
                data.setName("其他");
                data.setPrice(Double.valueOf(tv_prices.getText().toString()));
                if (isUserNumber) {
                    data.setUnit(5);
                    data.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        data.setUnit(1);
                    } else {
                        data.setUnit(4);
                    }
                    data.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            }
            orderData.getGoods().add(data);

            // Running totals: the money adds up directly, and a gram weight is turned into kg
            // before it is added, so 500 g adds 0.5.
            double allFoodMoney = DoubleOperation.add(orderData.getTotalPrices(), Double
                    .valueOf(tv_total_price.getText().toString()));

            double goodWeight = Double.valueOf(tv_weight.getText().toString());
            if (unit != null && !unit.equals("kg")) {
                //g --> kg
                goodWeight = DoubleOperation.div(goodWeight, 1000, 3);
            }
            orderData.setTotalWeight(DoubleOperation.add(orderData.getTotalWeight(), goodWeight));

            orderData.setClosePrices(allFoodMoney);
            orderData.setTotalPrices(allFoodMoney);
        }

    }

    /**
     * 挂单A
     */
    private void doGuaDanA() {
        //保存当前商品到订单
        checkIsHaveGood();
        // The pending item goes into orderData first, then the current customer is stored on it so
        // it comes back with the order.
        if (customId != 0) {
            if (orderData != null) {
                orderData.setCustomId(customId);
                orderData.setCustomAddress(customAddress);
                orderData.setCustomName(customName);
                orderData.setCustomPhone(customPhone);
                orderData.setCustomComment(customComment);
            }
        }
        // Customer fields are cleared so that only the swapped-in order's customer, if any, is
        // shown next.
        customId = 0;
        customAddress = null;
        customName = null;
        customPhone = null;
        customComment = null;
        OrderData temp = orderData;

        // Swap rules. If A has lines, A becomes current and the old current (possibly null) is
        // parked. Otherwise a non-empty current is parked and the screen is left empty. With both
        // empty, nothing changes.
        if (oldOrderDataA != null && oldOrderDataA.getGoods() != null && oldOrderDataA.getGoods().size() > 0) {
            orderData = oldOrderDataA;
        } else if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            orderData = null;
        } else {
            //当前订单为空，不处理
            return;
        }
        oldOrderDataA = temp;

        // Rebuilds the badge, the total weight and the total money from the swapped-in order's
        // stored totals, not by summing its lines again.
        if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            tv_goods_number.setVisibility(View.VISIBLE);
            if (orderData.getGoods().size() > 99) {
                tv_goods_number.setText("···");
            } else {
                tv_goods_number.setText(String.valueOf(orderData.getGoods().size()));
            }
            if (Double.valueOf(orderData.getTotalWeight()).compareTo(Double.valueOf(0)) > 0) {
                text_cumulative.setVisibility(View.VISIBLE);
                text_cumulative.setText("累计重量" + ScaleUtil.getTwoValidDecimal(orderData.getTotalWeight(), "#.###") + "千克");
            } else {
                text_cumulative.setVisibility(View.GONE);
            }
            text_all_money.setText("¥" + ScaleUtil.getTwoValidDecimal(orderData.getTotalPrices(), "#.##") + "元");
        } else {
            tv_goods_number.setVisibility(View.GONE);
            text_cumulative.setVisibility(View.GONE);
            text_all_money.setText("¥0.00");
        }

        if (orderData != null) {
            //恢复订单中保存的客户信息
            if (orderData.getCustomId() != 0) {
                customId = orderData.getCustomId();
                customAddress = orderData.getCustomAddress();
                customName = orderData.getCustomName();
                customPhone = orderData.getCustomPhone();
                customComment = orderData.getCustomComment();
                //显示客户信息
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
                text_coustom_name.setText(customName);

            } else if (customId == 0) {
                //清除客户显示
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        } else {
            if (customId == 0) {
                //清除客户显示
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        }

        // The A badge shows the parked line count, or "···" above 99 lines.
        if (oldOrderDataA != null && oldOrderDataA.getGoods() != null && oldOrderDataA.getGoods().size() > 0) {
            tv_guada_number_a.setVisibility(View.VISIBLE);
            if (oldOrderDataA.getGoods().size() > 99) {
                tv_guada_number_a.setText("···");
            } else {
                tv_guada_number_a.setText(String.valueOf(oldOrderDataA.getGoods().size()));
            }
        } else {
            tv_guada_number_a.setVisibility(View.GONE);
        }

        cleanUi();
    }

    /**
     * 挂单B
     */
    private void doGuaDanB() {

        // Works exactly like doGuaDanA, but with slot B and its badge.
        checkIsHaveGood();
        if (customId != 0) {
            if (orderData != null) {
                orderData.setCustomId(customId);
                orderData.setCustomAddress(customAddress);
                orderData.setCustomName(customName);
                orderData.setCustomPhone(customPhone);
                orderData.setCustomComment(customComment);
            }
        }
        customId = 0;
        customAddress = null;
        customName = null;
        customPhone = null;
        customComment = null;
        OrderData temp = orderData;

        if (oldOrderDataB != null && oldOrderDataB.getGoods() != null && oldOrderDataB.getGoods().size() > 0) {
            orderData = oldOrderDataB;
        } else if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            orderData = null;
        } else {
            //当前订单为空，不处理
            return;
        }
        oldOrderDataB = temp;

        if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            tv_goods_number.setVisibility(View.VISIBLE);
            if (orderData.getGoods().size() > 99) {
                tv_goods_number.setText("···");
            } else {
                tv_goods_number.setText(String.valueOf(orderData.getGoods().size()));
            }
            if (Double.valueOf(orderData.getTotalWeight()).compareTo(Double.valueOf(0)) > 0) {
                text_cumulative.setVisibility(View.VISIBLE);
                text_cumulative.setText("累计重量" + ScaleUtil.getTwoValidDecimal(orderData.getTotalWeight(), "#.###") + "千克");
            } else {
                text_cumulative.setVisibility(View.GONE);
            }
            text_all_money.setText("¥" + ScaleUtil.getTwoValidDecimal(orderData.getTotalPrices(), "#.##") + "元");
        } else {
            tv_goods_number.setVisibility(View.GONE);
            text_cumulative.setVisibility(View.GONE);
            text_all_money.setText("¥0.00");
        }

        if (orderData != null) {
            //恢复订单中保存的客户信息
            if (orderData.getCustomId() != 0) {
                customId = orderData.getCustomId();
                customAddress = orderData.getCustomAddress();
                customName = orderData.getCustomName();
                customPhone = orderData.getCustomPhone();
                customComment = orderData.getCustomComment();
                //显示客户信息
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
                text_coustom_name.setText(customName);

            } else if (customId == 0) {
                //清除客户显示
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        } else {
            if (customId == 0) {
                //清除客户显示
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        }

        if (oldOrderDataB != null && oldOrderDataB.getGoods() != null && oldOrderDataB.getGoods().size() > 0) {
            tv_guada_number_b.setVisibility(View.VISIBLE);
            if (oldOrderDataB.getGoods().size() > 99) {
                tv_guada_number_b.setText("···");
            } else {
                tv_guada_number_b.setText(String.valueOf(oldOrderDataB.getGoods().size()));
            }
        } else {
            tv_guada_number_b.setVisibility(View.GONE);
        }
        cleanUi();
    }

    /**
     * Redraws the whole screen from the fields on resume: the order summary, the item area, the
     * parked badges, the unit and the online icons.
     */
    private void showView() {
        if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            tv_goods_number.setVisibility(View.VISIBLE);
            if (orderData.getGoods().size() > 99) {
                tv_goods_number.setText("···");
            } else {
                tv_goods_number.setText(String.valueOf(orderData.getGoods().size()));
            }
            if (Double.valueOf(orderData.getTotalWeight()).compareTo(Double.valueOf(0)) > 0) {
                text_cumulative.setVisibility(View.VISIBLE);
                text_cumulative.setText("累计重量" + ScaleUtil.getTwoValidDecimal(orderData.getTotalWeight(), "#.###") + "千克");
            } else {
                text_cumulative.setVisibility(View.GONE);
            }
            text_all_money.setText("¥" + ScaleUtil.getTwoValidDecimal(orderData.getTotalPrices(), "#.##") + "元");
        } else {
            tv_goods_number.setVisibility(View.GONE);
            text_cumulative.setVisibility(View.GONE);
            text_all_money.setText("¥0.00");
        }

        // A still-selected good is shown again with its price; otherwise the item area goes back
        // to the generic weight-mode item.
        if (chooseGood != null) {
            showGood(chooseGood);
        } else {
            PicassoImageViewUtil.showResImage(getContext(), R.mipmap.main_good, img_good);
            tv_goodname.setText("其他");
            text_price_unit.setText("元/千克");
            tv_prices.setText("");
            rel_w.setVisibility(View.VISIBLE);
            rel_n.setVisibility(View.GONE);
            tv_weight.setText("0.000");
            main_weight.setText("0.000");
            tv_total_price.setText("0.00");
            isUserNumber = false;
            edit_number.setText("1");
        }

        if (oldOrderDataA != null && oldOrderDataA.getGoods() != null && oldOrderDataA.getGoods().size() > 0) {
            tv_guada_number_a.setVisibility(View.VISIBLE);
            if (oldOrderDataA.getGoods().size() > 99) {
                tv_guada_number_a.setText("···");
            } else {
                tv_guada_number_a.setText(String.valueOf(oldOrderDataA.getGoods().size()));
            }
        } else {
            tv_guada_number_a.setVisibility(View.GONE);
        }

        if (oldOrderDataB != null && oldOrderDataB.getGoods() != null && oldOrderDataB.getGoods().size() > 0) {
            tv_guada_number_b.setVisibility(View.VISIBLE);
            if (oldOrderDataB.getGoods().size() > 99) {
                tv_guada_number_b.setText("···");
            } else {
                tv_guada_number_b.setText(String.valueOf(oldOrderDataB.getGoods().size()));
            }
        } else {
            tv_guada_number_b.setVisibility(View.GONE);
        }

        //重量的单位
        unit = (String) SPHelper.get(getContext(), "checkboxUnit", "kg");
        if (unit.equals("kg")) {

            text_unit.setText("千克");
            main_unit.setText("Kg");
            tv_weight.setText("0.000");
            main_weight.setText("0.000");
        } else {
            text_unit.setText("克");
            main_unit.setText("g");
            tv_weight.setText("0");
            main_weight.setText("0");
        }
        //客户显示
        if (customId == 0) {
            //清除客户显示
            text_select_coustom.setVisibility(View.VISIBLE);
            lay_coustom.setVisibility(View.GONE);
        } else {
            //显示客户信息
            text_select_coustom.setVisibility(View.GONE);
            lay_coustom.setVisibility(View.VISIBLE);
            text_coustom_name.setText(customName);
        }


        // Uses the service's static online flags, because connection broadcasts sent while the
        // screen was paused were not received.
        if (DevicesServiceUtil.isScaleOnline || DevicesServiceUtil.isWirelessScaleOnline) {
            img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
            text_status.setText("通讯中");
            if (isBt) {
                animationDrawable.start();
            }
        } else {
            img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
            text_status.setText("未通讯");
            if (isBt) {
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
        }

        if (DevicesServiceUtil.isPrintfOnline) {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
        } else {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
        }
    }

    /**
     * Loads goods and devices on a worker thread, waiting in 500 ms steps until the database
     * handler exists. The results are copied to the fields on the main thread and the chosen
     * device is sent as MSG_GET_DATA.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OrmliteDevices device = null;
                final List<OrmliteGood> weights = new ArrayList<>();
                final List<OrmliteGood> numbers = new ArrayList<>();
                final List<OrmliteGood> often = new ArrayList<>();
                final List<OrmliteDevices> devices = new ArrayList<>();
                while (true) {
                    try {
                        //等待数据库就绪
                        if (OrmliteDatabaseHandler.getInstance() == null) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();

                        OrmliteGoodDao goodDao = new OrmliteGoodDao();
                        List<OrmliteGood> weightResult = goodDao.queryWeightShowGood();
                        if (weightResult != null) {
                            weights.addAll(weightResult);
                        }
                        List<OrmliteGood> numberResult = goodDao.queryNumberShowGood();
                        if (numberResult != null) {
                            numbers.addAll(numberResult);
                        }
                        List<OrmliteGood> times = goodDao.queryChooseTimes();
                        if (times != null) {
                            // The often-chosen list keeps at most the first 12 rows of
                            // queryChooseTimes.
                            int count = times.size() <= 12 ? times.size() : 12;
                            for (int i = 0; i < count; i++) {
                                often.add(times.get(i));
                            }
                        }
                        //查询本地绑定的设备 智能收银秤排在前面
                        List<OrmliteDevices> list = devicesDao.queryDevicesByTpye("btScale");
                        List<OrmliteDevices> wirelessList = devicesDao.queryDevicesByTpye("wirelessScale");
                        if (list != null && !list.isEmpty()) {
                            devices.addAll(list);
                        }

                        if (wirelessList != null && !wirelessList.isEmpty()) {
                            devices.addAll(wirelessList);
                        }

                        // The device flagged as connected wins. Without one, the first device (a
                        // Bluetooth scale if any is bound) is flagged and saved, so the next load
                        // picks the same one.
                        for (OrmliteDevices device1 : devices) {
                            if (device1.getIsConnect() == 1) {
                                device = device1;
                                break;
                            }
                        }
                        if (device == null && devices.size() > 0) {
                            device = devices.get(0);
                            device.setIsConnect(1);
                            devicesDao.devicesUpdate(device);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                // Posted before MSG_GET_DATA from the same thread to the same handler, so the
                // lists are filled before toGetData runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        oftenList.clear();
                        oftenList.addAll(often);
                        weightList.clear();
                        weightList.addAll(weights);
                        numberList.clear();
                        numberList.addAll(numbers);
                        devicelist.clear();
                        devicelist.addAll(devices);
                        // The popup builds its pages once, so one opened before this load is rebuilt.
                        if (chooseGoodPopwindow != null && !chooseGoodPopwindow.isShowing()) {
                            chooseGoodPopwindow = null;
                        }
                    }
                });
                Message msg = new Message();
                msg.obj = device;
                msg.what = MSG_GET_DATA;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 添加商品
     */
    private void addGood() {
        // Appends the line but leaves the totals to toAddGood, which runs after the animation. A
        // zero amount does nothing, with no toast.
        String money = tv_total_price.getText().toString();
        //价格必须大于0
        if (Double.valueOf(money).compareTo(Double.valueOf(0.00)) > 0) {
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                List<OrderGoodData> goods = new ArrayList<>();
                orderData.setGoods(goods);
            }

            OrderGoodData data = new OrderGoodData();
            String imageUrl = null;
            if (chooseGood != null) {
                imageUrl = chooseGood.getGoodPictureUrl();
                data.setGoodId(chooseGood.getGoodNumber());
                data.setImgUrl(chooseGood.getGoodPictureUrl());
                data.setMoney(Double.valueOf(money));
                data.setName(chooseGood.getGoodName());
                data.setPrice(Double.valueOf(tv_prices.getText().toString()));
                switch (chooseGood.getGoodUnit()) {
                    case 1:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                    case 2:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 2L, 100, 2));
                        break;
                    case 3:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 20L, 100, 2));
                        break;
                    case 4:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 1000L, 100, 2));
                        break;
                    case 5:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                }
                if (isUserNumber) {
                    data.setUnit(5);
                    data.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        data.setUnit(1);
                    } else {
                        data.setUnit(4);
                    }
                    data.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }

            } else {
                data.setGoodId(0);
                data.setMoney(Double.valueOf(money));
                data.setName("其他");
                data.setPrice(Double.valueOf(tv_prices.getText().toString()));
                if (isUserNumber) {
                    data.setUnit(5);
                    data.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        data.setUnit(1);
                    } else {
                        data.setUnit(4);
                    }
                    data.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            }
            orderData.getGoods().add(data);

            // Flies a view from the item image to the cart icon; imageUrl stays null for the
            // generic item.
            bezier_anim.startCartAnim(img_good, img_car, R.layout.moveview, imageUrl, ANIM_TIME_MS);
            mHandler.sendEmptyMessageDelayed(MSG_ADD_GOOD, ANIM_TIME_MS);
            //禁止快速点击，防止快速多次添加一个商品
            isClicking = true;
        }
    }

    /**
     * 添加商品
     */
    private void addGood1() {
        // Adds the pending item at once, with no animation or click lock. doCashPay calls it so
        // that the item on the scale is charged too.
        String money = tv_total_price.getText().toString();
        //价格必须大于0
        if (Double.valueOf(money).compareTo(Double.valueOf(0.00)) > 0) {
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                List<OrderGoodData> goods = new ArrayList<>();
                orderData.setGoods(goods);
            }

            OrderGoodData data = new OrderGoodData();
            if (chooseGood != null) {
                data.setGoodId(chooseGood.getGoodNumber());
                data.setImgUrl(chooseGood.getGoodPictureUrl());
                data.setMoney(Double.valueOf(money));
                data.setName(chooseGood.getGoodName());
                data.setPrice(Double.valueOf(tv_prices.getText().toString()));
                switch (chooseGood.getGoodUnit()) {
                    case 1:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                    case 2:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 2L, 100, 2));
                        break;
                    case 3:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 20L, 100, 2));
                        break;
                    case 4:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 1000L, 100, 2));
                        break;
                    case 5:
                        data.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                }
                if (isUserNumber) {
                    data.setUnit(5);
                    data.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        data.setUnit(1);
                    } else {
                        data.setUnit(4);
                    }
                    data.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }

            } else {
                data.setGoodId(0);
                data.setMoney(Double.valueOf(money));
                data.setName("其他");
                data.setPrice(Double.valueOf(tv_prices.getText().toString()));
                if (isUserNumber) {
                    data.setUnit(5);
                    data.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        data.setUnit(1);
                    } else {
                        data.setUnit(4);
                    }
                    data.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            }
            orderData.getGoods().add(data);

            // updateLeijiUi below recomputes both totals from the lines and converts gram lines,
            // so the sums set here are replaced.
            double allFoodMoney = DoubleOperation.add(orderData.getTotalPrices(), Double
                    .valueOf(tv_total_price.getText().toString()));

            orderData.setTotalWeight(DoubleOperation.add(orderData.getTotalWeight(), Double
                            .valueOf(tv_weight.getText()
                                    .toString())));

            orderData.setClosePrices(allFoodMoney);
            orderData.setTotalPrices(allFoodMoney);
            updateLeijiUi();
            if (!isUserNumber) {
                isAddOrder = true;
            }
            //clean ui
            cleanUi();
        }
    }

    /**
     * 商品选择次数加一【thread】
     *
     * @param good
     */
    private void updateGoodChooseTimes(final OrmliteGood good) {
        // Adds one to the good's choose count in the database on a worker thread, changing the
        // passed object itself; SQL errors are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteGoodDao dao = new OrmliteGoodDao();
                    good.setChoose(good.getChoose() + 1);
                    dao.goodUpdate(good);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Recomputes the totals from every line, rounding money to 2 and weight to 3 decimals. Gram
     * lines are divided by 1000. Example: 500 g at 6.40 plus 1.2 kg at 10.00 gives 16.40 and 1.7
     * kg.
     */
    private void updateLeijiUi() {
        if (orderData != null && orderData.getGoods() != null) {
            double money = 0;
            double weight = 0;
            for (OrderGoodData data : orderData.getGoods()) {
                money = DoubleOperation.add(data.getMoney(), money);
                if (data.getUnit() == 4) {
                    weight = DoubleOperation.add(DoubleOperation.div(data.getWeight(), 1000, 3), weight);
                } else {
                    // kg lines add their weight as it is; count lines add whatever weight they
                    // hold, and the add paths never set a weight for them.
                    weight = DoubleOperation.add(data.getWeight(), weight);
                }
            }
            money = ScaleUtil.formatDouble(money, 2);
            weight = ScaleUtil.formatDouble(weight, 3);
            orderData.setTotalPrices(money);
            orderData.setClosePrices(money);
            orderData.setTotalWeight(weight);

            if (orderData.getGoods().size() > 0) {
                tv_goods_number.setVisibility(View.VISIBLE);
                if (orderData.getGoods().size() > 99) {
                    tv_goods_number.setText("···");
                } else {
                    tv_goods_number.setText(String.valueOf(orderData.getGoods().size()));
                }
                if (Double.valueOf(weight).compareTo(Double.valueOf(0)) > 0) {

                    text_cumulative.setVisibility(View.VISIBLE);
                    text_cumulative.setText("累计重量" + ScaleUtil.getTwoValidDecimal(weight, "#.###") + "千克");
                } else {
                    text_cumulative.setVisibility(View.GONE);
                }
                text_all_money.setText("¥" + ScaleUtil.getTwoValidDecimal(money, "#.##") + "元");
            } else {
                tv_goods_number.setVisibility(View.GONE);
                text_cumulative.setVisibility(View.GONE);
                text_all_money.setText("¥0.00");
            }
        } else {
            tv_goods_number.setVisibility(View.GONE);
            text_cumulative.setVisibility(View.GONE);
            text_all_money.setText("¥0.00");
        }
    }

    /**
     * 清除界面
     */
    private void cleanUi() {
        // Resets the item area to the generic item in weight mode. The weight display and the
        // frozen price are not touched, and setText("") fires the price watcher, which shows
        // "0.00".
        chooseGood = null;
        rel_w.setVisibility(View.VISIBLE);
        rel_n.setVisibility(View.GONE);
        tv_total_price.setText("0.00");
        text_price_unit.setText("元/千克");
        isUserNumber = false;
        edit_number.setText("1");
        tv_goodname.setText("其他");
        tv_prices.setText("");
        PicassoImageViewUtil.showResImage(getContext(), R.mipmap.main_good, img_good);
    }

    @Override
    public void onDeleteClick(int pos) {
        if (orderData != null && orderData.getGoods() != null) {
            orderData.getGoods().remove(pos);
            //修改ui
            updateLeijiUi();
            if (orderData.getGoods().size() == 0) {
                collectBasketWindow.dismiss();
            }
        }
    }

    /**
     * 查询商品
     */
    private void chooseGood() {
        // Built on first use with the current list objects. Its height is the screen height below
        // the item image, capped at 480 dp; for example 1920 − 600 = 1320 px stays 1320 when 480
        // dp is 1440 px.
        if (chooseGoodPopwindow == null) {
            int[] location = new int[2];
            img_good.getLocationInWindow(location);
            // 商品图片下方可用高度，最大480dp
            int height = ScaleUtil.getScreenHeight(getActivity()) - location[1] - img_good.getHeight();
            height = height > DisplayUtil.dip2px(getActivity(), 480) ? DisplayUtil.dip2px(getActivity(), 480) : height;

            chooseGoodPopwindow = new ChooseGoodPopwindow(getActivity(), mHandler, ScaleUtil.getScreenWidth(getActivity()), height, weightList, numberList, oftenList);
            chooseGoodPopwindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus closes the popup.
                    if (!hasFocus) {
                        chooseGoodPopwindow.dismiss();
                    }
                }
            });
        }

        chooseGoodPopwindow.setFocusable(true);
        chooseGoodPopwindow.showAsDropDown(img_good, 0, 0);
        chooseGoodPopwindow.update();
    }

    /**
     * Shows a good and prices it. The stored cents are scaled by unit code as in checkIsHaveGood
     * and formatted "#.##", so 1250 with unit 1 shows "12.5".
     */
    private void showGood(OrmliteGood good) {
        if (good == null) {
            return;
        }
        chooseGood = good;
        tv_goodname.setText(good.getGoodName());
        PicassoImageViewUtil.showGoodImage(getContext(), good.getGoodPictureUrl(), img_good);
        String prices = "";
        switch (good.getGoodUnit()) {
            case 1:
                prices = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100, 2), "#.##");
                break;
            case 2:
                prices = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices() * 2L, 100, 2), "#.##");
                break;
            case 3:
                prices = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices() * 20L, 100, 2), "#.##");
                break;
            case 4:
                prices = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices() * 1000L, 100, 2), "#.##");
                break;
            case 5:
                prices = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100, 2), "#.##");
                break;
        }
        // Unit code 5 is a piece good: the price label becomes per piece and count mode starts
        // with 1 piece; any other code uses weight mode.
        if (good.getGoodUnit() == 5) {
            text_price_unit.setText("元/件");
        } else {
            text_price_unit.setText("元/千克");
        }
        tv_prices.setText(prices);
        tv_prices.setSelection(prices.length());

        if (good.getGoodUnit() == 5) {
            isUserNumber = true;
            isAddOrder = false;
            rel_w.setVisibility(View.GONE);
            rel_n.setVisibility(View.VISIBLE);
            edit_number.setText("1");
            edit_number.requestFocus();
            edit_number.setSelection(edit_number.getText().length());
        } else {
            isUserNumber = false;
            rel_w.setVisibility(View.VISIBLE);
            rel_n.setVisibility(View.GONE);
        }
        doGetTotalPrice();
    }

    /**
     * 现金收款
     */
    private void doCashPay(boolean isBack, boolean isNoPay) {
        //如果有加载的商品，也加入购物车里面

        addGood1();
        if (orderData == null || orderData.getGoods() == null || orderData.getGoods().size() <= 0) {
            return;
        }
        //判断金额太大，不允许收款
        if (Double.valueOf(orderData.getTotalPrices()).compareTo(Double.valueOf(100000.00)) > 0) {
            ToastUtils.showTextToast("收款总金额不能超过10万元");
            return;
        }
        // The loading dialog stays up until the save thread reports success or failure through the
        // handler.
        showLoading();
        playLeijinVedio(String.valueOf(orderData.getTotalPrices()), isBack, isNoPay);
        saveOrderData(0, isBack, isNoPay);
    }

    /**
     * @param paytpye 支付类型，0为现金
     */
    private void saveOrderData(final int paytpye, final boolean isback, final boolean isNoPay) {
        //保存订单记录
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteOrderDao orderDao = new OrmliteOrderDao();
                    OrmliteOrderDetailDao orderDetailDao = new OrmliteOrderDetailDao();
                    //订单名称
                    StringBuilder orderNameBuilder = new StringBuilder();
                    // Reads orderData and the customer fields from this worker thread;
                    // toSaveOrderSucceed clears them only after the success message arrives.
                    List<OrderGoodData> list = null;
                    if (orderData != null) {
                        list = orderData.getGoods();
                    }
                    if (list == null || list.size() <= 0) {
                        mHandler.sendEmptyMessage(MSG_SAVE_ORDER_FAIL);
                        LogUtils.e(TAG, "保存订单，操作数据库失败！");
                        return;
                    }
                    // The order name joins all line names with single spaces, for example "苹果 其他";
                    // ScaleUtil.formatOrderName then receives it.
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        orderNameBuilder.append(list.get(i).getName());
                        if (i != count - 1) {
                            orderNameBuilder.append(" ");
                        }
                    }
                    //订单key为空时自动生成订单号
                    long time = System.currentTimeMillis() / 1000;
                    // The employee id is filled only when the "isBossLogin" preference is false;
                    // the seller id comes from the saved user info, or 0.
                    boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
                    int sellerId = 0;
                    UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
                    if (userInfo != null) {
                        sellerId = userInfo.getSellerId();
                    }
                    int empoyerId = 0;
                    if (!isBossLogin) {
                        EmployeeInfo info = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
                        if (info != null) {
                            empoyerId = info.getEmployeeId();
                        }
                    }

                    String key = orderData.getOrderKey();
                    if (orderData.getOrderKey() == null) {
                        key = orderDao.createOrderKey(time);
                    }
                    List<OrmliteOrderDetail> ormliteOrderDetails = new ArrayList<>();
                    // Amounts are stored in cents: total, collected, and discount as total minus
                    // collected. Example: 25.40 becomes 2540, and with no discount the discount is
                    // 0.
                    OrmliteOrder order = new OrmliteOrder(
                            key,
                            (long) DoubleOperation.mul(orderData.getTotalPrices(), 100), //原价
                            (long) DoubleOperation.mul(orderData.getClosePrices(), 100), //实收
                            (long) DoubleOperation.mul(DoubleOperation.sub(orderData.getTotalPrices(), orderData.getClosePrices()), 100),//优惠
                            0,
                            time,
                            count,//商品种类数量
                            paytpye,//支付类型
                            0,
                            1,
                            sellerId,
                            empoyerId,
                            customId,
                            ScaleUtil.formatOrderName(orderNameBuilder.toString()),
                            "app"
                    );

                    //判断退款
                    if (isback) {
                        // A refund rebuilds the same order with all three amounts negated.
                        order = new OrmliteOrder(
                                key,
                                -(long) DoubleOperation.mul(orderData.getTotalPrices(), 100), //原价
                                -(long) DoubleOperation.mul(orderData.getClosePrices(), 100), //实收
                                -(long) DoubleOperation.mul(DoubleOperation.sub(orderData.getTotalPrices(), orderData.getClosePrices()), 100),//优惠
                                0,
                                time,
                                count,//商品种类数量
                                paytpye,//支付类型
                                0,
                                1,
                                sellerId,
                                empoyerId,
                                customId,
                                ScaleUtil.formatOrderName(orderNameBuilder.toString()),
                                "app"
                        );
                    }

                    order.setCustomAddress(customAddress);
                    order.setCustomName(customName);
                    order.setCustomPhone(customPhone);
                    order.setCustomComment(customComment);
                    // Money type 1 marks a credit sale; other sales keep the constructor's value.
                    if (isNoPay) {
                        //挂账
                        order.setMoneyType(1);
                    }
                    //添加订单明细
                    for (int i = 0; i < count; i++) {
                        OrderGoodData goodData = list.get(i);
                        if (goodData == null) {
                            continue;
                        }
                        // Each line's share of the collected amount is collected × line money ÷
                        // total, to 2 decimals; while collected equals total, the share equals the
                        // line money.
                        long goodPrice = (long) DoubleOperation.mul(goodData.getPrice(), 100);
                        //按实收比例分摊的商品金额（元）
                        double shareMoney = DoubleOperation.div(DoubleOperation.mul(orderData.getClosePrices(), goodData.getMoney()), orderData.getTotalPrices(),
                                2);
                        long orderShareGoodMoney = (long) DoubleOperation.mul(shareMoney, 100);
                        //分摊后的单价（分）
                        long detailQualityPrice = 0;
                        if (goodData.getUnit() == 1) {
                            detailQualityPrice = (long) ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(shareMoney, goodData.getWeight(), 2), 100), 2);
                        } else if (goodData.getUnit() == 5) {
                            detailQualityPrice = (long) ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(shareMoney, goodData.getNumber(), 2), 100), 2);
                        } else if (goodData.getUnit() == 4) {
                            detailQualityPrice = (long) ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(shareMoney, DoubleOperation.div(goodData.getWeight(), 1000, 3), 2), 100), 2);
                        }
                        OrmliteOrderDetail detail = null;
                        // kg lines store their weight × 1000 and gram lines store it as is, so
                        // both store grams; count lines store weight 0 and the piece count.
                        if (goodData.getUnit() == 1) {
                            //kg
                            detail = new OrmliteOrderDetail(
                                    goodData.getName(),//    商品名称
                                    goodData.getImgUrl(),//    商品图片
                                    goodData.getGoodId(),//    商品编号
                                    (long) DoubleOperation.mul(goodData.getWeight(), 1000),//商品重量
                                    0,
                                    goodData.getUnit(),
                                    goodPrice,
                                    detailQualityPrice,
                                    orderShareGoodMoney,//fen
                                    time
                            );
                        } else if (goodData.getUnit() == 5) {
                            //件 number
                            detail = new OrmliteOrderDetail(
                                    goodData.getName(),//    商品名称
                                    goodData.getImgUrl(),//    商品图片
                                    goodData.getGoodId(),//    商品编号
                                    0,//商品重量
                                    goodData.getNumber(),
                                    goodData.getUnit(),
                                    goodPrice,
                                    detailQualityPrice,
                                    orderShareGoodMoney,//fen
                                    time
                            );
                        } else if (goodData.getUnit() == 4) {
                            //gram
                            detail = new OrmliteOrderDetail(
                                    goodData.getName(),//    商品名称
                                    goodData.getImgUrl(),//    商品图片
                                    goodData.getGoodId(),//    商品编号
                                    (long) goodData.getWeight(),//商品重量
                                    goodData.getNumber(),
                                    goodData.getUnit(),
                                    goodPrice,
                                    detailQualityPrice,
                                    orderShareGoodMoney,//fen
                                    time
                            );
                        }

                        //判断原先单价是否 大于0，且与当前单价不同
                        if (Double.valueOf(goodData.getOldPrice()).compareTo(Double.valueOf(0)) > 0) {
                            if (Double.doubleToLongBits(goodData.getOldPrice()) != Double.doubleToLongBits(goodData.getPrice())) {
                                detail.setOrderOldPrices((int) DoubleOperation.mul(goodData.getOldPrice(), 100));
                            }
                        }

                        //判断退款
                        if (isback) {
                            detail.setOrderMoney(-detail.getOrderMoney());
                            detail.setOrderGoodCount(-detail.getOrderGoodCount());
                            detail.setOrderGoodWeight(-detail.getOrderGoodWeight());
                        }

                        detail.setOrder(order);
                        ormliteOrderDetails.add(detail);
                    }
                    // A Bluetooth scale order carries the scale's MAC address; anything else
                    // carries the seller id as text.
                    if (nowdevice != null && nowdevice.getType().equals("btScale")) {
                        order.setSecretid(nowdevice.getMacAddress());
                    } else {
                        order.setSecretid(String.valueOf(sellerId));
                    }
                    // The order row is written before its detail rows, which each point at it
                    // through setOrder.
                    orderDao.orderAdd(order);
                    orderDetailDao.orderDetailBatchAdd(ormliteOrderDetails);

                    LogUtils.d(TAG, "保持订单，记账到数据库");
                    // Printing errors are only printed to the log and don't turn a saved order
                    // into a failure; two copies are printed 1 s apart when "isPrintTwoTitick" is
                    // set.
                    try {
                        boolean isDoublePrintf = (boolean) SPHelper.get(getContext(), "isPrintTwoTitick", false);
                        if (isDoublePrintf) {
                            //打印两联
                            PrintUtil.getInstance().newPrintOrderData(0, order, ormliteOrderDetails);
                            Thread.sleep(1000);
                            PrintUtil.getInstance().newPrintOrderData(1, order, ormliteOrderDetails);
                        } else {
                            PrintUtil.getInstance().newPrintOrderData(0, order, ormliteOrderDetails);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(MSG_SAVE_ORDER_SUCCEED);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception while building or writing the order ends here and reports
                // failure; printing errors after the write do not.
                mHandler.sendEmptyMessage(MSG_SAVE_ORDER_FAIL);
                LogUtils.e(TAG, "保存订单，操作数据库失败！");
            }
        }).start();
    }

    /**
     * 播放重量和金额
     */
    private void playWeithVedio(String goodname, String weight, String prices) {
        // Speaks the weight and amount only for wireless scales, when the "isUsevidio" setting is
        // on, and once per load. The flag is set even when the speech engine is not ready, so that
        // load is not spoken later.
        if (isBt) {
            return;
        }
        if ((boolean) SPHelper.get(getContext(), "isUsevidio", true) && !isPlayVedioStable) {
            isPlayVedioStable = true;
            if (SpeechUtils.getInstance().isInit) {
                String textWeith = "";
                textWeith += goodname + weight;
                //重量单位
                String unit = (String) SPHelper.get(getContext(), "checkboxUnit", "kg");
                if (unit.equals("kg")) {
                    textWeith += "千克";
                } else {
                    textWeith += "克";
                }
                SpeechUtils.getInstance().speakText(textWeith + prices + "元");
            }
        }
    }

    /**
     * 总金额
     */
    private void playLeijinVedio(String prices, boolean isback, boolean isNoPay) {
        // Accepts display text too, by dropping a trailing "元" and a leading "¥", then formats
        // with "#.##"; for example "25.40" is spoken as "总金额25.4元".
        if (isBt) {
            return;
        }
        if ((boolean) SPHelper.get(getContext(), "isUsevidio", true)) {
            if (prices.endsWith("元")) {
                prices = prices.substring(0, prices.length() - 1);
            }
            if (prices.startsWith("¥")) {
                prices = prices.substring(1);
            }
            prices = ScaleUtil.getTwoValidDecimal(Double.parseDouble(prices), "#.##");
            if (SpeechUtils.getInstance().isInit) {
                String produce = "";
                // Credit takes priority over refund in the spoken prefix.
                if (isNoPay) {
                    produce = "挂账";
                } else {
                    if (isback) {
                        produce = "退款";
                    } else {
                        produce = "总金额";
                    }
                }
                produce += prices;
                produce += "元";
                SpeechUtils.getInstance().speakText(produce);
            }
        }
    }

    /**
     * Sends every message code to the matching fragment method on the main thread; when getSolid()
     * gives null the message is dropped.
     */
    static class CollectHandler extends BaseHandler<CollectFragment> {

        private CollectHandler(CollectFragment solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            CollectFragment solid = getSolid();
            if (solid == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA:
                    //获取加载数据完成
                    solid.toGetData(msg);
                    break;
                case MSG_DELAY_TO_CHANAGE:
                    //切换设备延时结束
                    solid.toDelayToChanage();
                    break;
                case MSG_TO_LONG:
                    //单价金额超过10w ,请删除
                    solid.toLong();
                    break;
                case MSG_CHOOSE_GOOD:
                    //选择商品完成
                    solid.toChooseGood(msg);
                    break;
                case MSG_ADD_GOOD:
                    //添加商品完成
                    solid.toAddGood();
                    break;
                case MSG_GET_WEIGTH_DATA:
                    //收到电子秤数据
                    solid.toGetWeightData(msg);
                    break;
                case MSG_GET_BT_WEIGTH_DATA:
                    //收到蓝牙电子秤数据
                    solid.toGetBtWeightData(msg);
                    break;
                case MSG_EDIT_DELAY:
                    //编辑单价完成
                    solid.toEditDelay(msg);
                    break;
                case MSG_SAVE_ORDER_SUCCEED:
                    //订单保存成功
                    solid.toSaveOrderSucceed();
                    break;
                case MSG_SAVE_ORDER_FAIL:
                    //订单保存失败
                    solid.toSaveOrderFail();
                    break;
                case MSG_GO_TAB_SUCCEED:
                    //发送去皮指令成功
                    solid.toSendGoTabSucceed();
                    break;
                case MSG_GO_TAB_FIAL:
                    //发送去皮指令失败
                    solid.toSendGoTabFail();
                    break;
                case MSG_GO_ZERO_SUCCEED:
                    //发送置零指令成功
                    solid.toSendGoZeroSucceed();
                    break;
                case MSG_GO_ZERO_FIAL:
                    //发送置零指令失败
                    solid.toSendGoZeroFail();
                    break;
            }
        }
    }

    /**
     * Shows the picked good, closes the popup and adds one to its choose count.
     */
    private void toChooseGood(Message msg) {
        if (msg.obj != null) {
            showGood((OrmliteGood) msg.obj);
            if (chooseGoodPopwindow != null) {
                chooseGoodPopwindow.dismiss();
            }
            updateGoodChooseTimes((OrmliteGood) msg.obj);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_collect;
    }

    /**
     * With every permission already granted, it goes straight to openBluetooth. Otherwise the
     * explanation dialog is built once, later calls only show it again, and the two texts are
     * refreshed every time.
     */
    private void showRequestPermissionDialog(String s1, String s2) {
        if (checkPermission()) {//已有权限，直接去打开蓝牙
            openBluetooth();
            return;
        }
        if (requestPermissionDialog == null) {
            requestPermissionDialog = new AlertDialog.Builder(getActivity()).create();
            requestPermissionDialog.setCanceledOnTouchOutside(false);
            requestPermissionDialog.setCancelable(false);
            requestPermissionDialog.show();
            Window window = requestPermissionDialog.getWindow();
            window.setContentView(R.layout.dialog_request_camare_permission);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);

            Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
            Button btn_next = (Button) window.findViewById(R.id.btn_next);
            // These fields are assigned only when the dialog is first built, then reused for the
            // later text updates.
            text_1 = (TextView) window.findViewById(R.id.text_1);
            text_2 = (TextView) window.findViewById(R.id.text_2);

            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissionDialog.dismiss();
                }
            });
            btn_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Continue leads to the runtime request; Cancel only closes the dialog, so
                    // nothing connects until the next resume.
                    requestPermissionDialog.dismiss();
                    requestPermission();
                }
            });
        } else {
            requestPermissionDialog.show();
        }
        text_1.setText(s1);
        text_2.setText(s2);
    }

    private TextView text_1;
    private TextView text_2;

    private void requestPermission() {
        // A repeat request skips the system prompt; connectDev still checks the permissions itself
        // and returns when they are missing.
        if (isRequest) {
            //已请求过权限，直接去连接设备
            connectDev();
        } else {
            isRequest = true;
            XXPermissions.with(this)
                    .permission(Permission.Group.BLUETOOTH)
                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                    .permission("android.permission.ACCESS_FINE_LOCATION")
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            //判断是否需要单独申请后台定位权限
                            requestAccessBackGroundLocationPermission();
                            if (all) {
                                //去开启蓝牙并连接设备
                                openBluetooth();
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // Only a permanent denial shows a toast asking the user to grant the
                            // permissions by hand.
                            if (never) {
                                ToastUtils.showTextToast("蓝牙和位置相关权限被拒绝，将无法连接设备接收数据，请手动开启所需权限");
                            }
                        }
                    });
        }

    }

    private void requestAccessBackGroundLocationPermission() {
        // Background location is a separate permission only from Android 10 (Q) on; both results
        // are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        XXPermissions.with(this)
                .permission(Permission.ACCESS_BACKGROUND_LOCATION)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                    }
                });
    }

    /**
     * 去打开蓝牙
     */
    private void openBluetooth() {
        // If Bluetooth is off, it asks the system to turn it on and lets onActivityResult continue
        // to connectDev; if it is on, it connects directly.
        if (!checkPermission()) {//check bt permission
            return;
        }
        if (mBluetoothAdapter != null) {
            //如果蓝牙没有打开，去打开
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_OPEN_BLUETOOTH);
            } else {
                //开启连接
                connectDev();
            }
        } else {
            ToastUtils.showTextToast("该手机不支持蓝牙功能，请更换可以使用蓝牙的手机！");
        }
    }

    /**
     * 连接设备
     */
    private void connectDev() {
        // Needs a device and permissions, and does nothing while isGoToEasyMode is set, because
        // collection from before leaving is still running.
        if (nowdevice == null) {
            return;
        }
        if (!checkPermission()) {
            return;
        }
        //去连接
        if (!isGoToEasyMode) {
            sendBroadcastStart();
        }
    }

    @Override
    protected void doDestroy() {
        // The rescan thread is stopped on destroy as well as in sendBroadcastStop.
        stopRestartBleScan();
    }

    @Override
    public void doShowWieght(String weith) {
        Message msg = new Message();
        msg.what = MSG_GET_BT_WEIGTH_DATA;
        msg.obj = weith;
        mHandler.sendMessage(msg);
    }

    // 定时（每10分钟）重启无线电子秤扫描的线程
    class RestartBleScanThread extends Thread {

        /**
         * Counted in one-second ticks, so 10 × 60 = 600 ticks, about ten minutes between restarts.
         */
        private static final int RESTART_TIME = 10;

        private int times;
        private boolean isQuit;

        /**
         * Sets the quit flag and interrupts, so a pending sleep wakes up; the loop then sees
         * isQuit and ends.
         */
        public void stopThread() {
            isQuit = true;
            interrupt();
        }

        /**
         * Stops the wireless scan, waits 1 s, then scans again for nowdevice's code. Each step is
         * skipped once quit was requested or the service is missing.
         */
        private void doRestart() {
            if (!isQuit) {
                if (DevicesServiceUtil.getInstance() != null) {
                    DevicesServiceUtil.getInstance().toStopScanWireless();
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (nowdevice != null) {
                if (!isQuit) {
                    if (DevicesServiceUtil.getInstance() != null) {
                        DevicesServiceUtil.getInstance().startScanWireless(nowdevice.getCode());
                    }
                }
            }
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "重新刷新线程开启....");
            while (true) {
                if (isQuit) {
                    break;
                }
                times++;
                // After 600 one-second ticks it restarts the scan and starts counting again from
                // zero.
                if (times >= RESTART_TIME * 60) {

                    doRestart();

                    times = 0;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d(TAG, "重新刷新线程关闭");
        }
    }

    private void doRestartBleScan() {
        // Only one rescan thread is started; later calls do nothing while one is stored.
        if (restartThread == null) {
            restartThread = new RestartBleScanThread();
            restartThread.start();
        }
    }

    private void stopRestartBleScan() {

        if (restartThread != null) {
            restartThread.stopThread();
        }
        // Set to null even when no thread existed, so the next start creates a fresh thread.
        restartThread = null;
    }

    private void doSendGoTab() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread and reads nowdevice when it runs; a missing service
                // counts as failure, and the result is posted to mHandler.
                boolean result = DevicesServiceUtil.getInstance() != null
                        && DevicesServiceUtil.getInstance().sendGoTabCmd(nowdevice.getMacAddress());
                if (result) {
                    mHandler.sendEmptyMessage(MSG_GO_TAB_SUCCEED);
                } else {
                    mHandler.sendEmptyMessage(MSG_GO_TAB_FIAL);
                }
            }
        }).start();
    }

    private void doSendGoZero() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Works like doSendGoTab, but sends the zero command and posts the zero result
                // codes.
                boolean result = DevicesServiceUtil.getInstance() != null
                        && DevicesServiceUtil.getInstance().sendGoZeroCmd(nowdevice.getMacAddress());
                if (result) {
                    mHandler.sendEmptyMessage(MSG_GO_ZERO_SUCCEED);
                } else {
                    mHandler.sendEmptyMessage(MSG_GO_ZERO_FIAL);
                }
            }
        }).start();
    }
}
