/*
 * Runs a quick-sale screen for a weighing scale. Weight readings come from a wireless scale
 * through a broadcast, or from a Bluetooth scale through the IShowWieghtListener callback or a
 * broadcast, and each is posted to EasyHandler. The handler parses the reading, refreshes the
 * weight display and the stable, zero and tare indicators, and recomputes price times weight. In
 * price mode the cashier keys in a unit price, adds lines to a basket held in orderData, and
 * collects payment. Payment saves the order through the ORMLite DAOs on a worker thread and prints
 * a receipt. In weight mode stable weights are summed instead. Worker threads for saving, tare and
 * zero report back through handler message codes, and one-shot flags stop a second add,
 * announcement or accumulation until the scale reads zero again.
 */
package com.android.bt.scale.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.bt.rc.R;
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
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;
import com.android.bt.scale.protocol.WirelessProtocolNative;
import com.android.bt.scale.servies.BtScaleUtils;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.BezierAnim;
import com.android.bt.scale.widget.LoadingDialog;
import com.android.bt.scale.widget.popwindow.CollectBasketVWindow;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the click listener for every keypad and toolbar view and the Bluetooth weight
 * listener. The second role is only active between onResume and onPause.
 */
public class EasyActivity extends AppCompatActivity implements View.OnClickListener, BtScaleUtils.IShowWieghtListener {
    private static final String TAG = "EasyActivity";
    private static final String PRICES_MODE = "prices";
    private static final String WEIGHT_MODE = "weight";
    private static final int RESTART_TIME = 10;
    /**
     * Length of the add-to-cart animation. addGood also uses it as the delay before MSG_ADD_GOOD,
     * so the basket updates only when the animation ends.
     */
    private static final int ANIM_TIME_MS = 1000;
    /**
     * These message codes are the what values that EasyHandler switches on. Callbacks and worker
     * threads post them so that all parsing and view work runs in handleMessage.
     */
    private final static int MSG_GET_BT_WEIGTH_DATA = 1201;// 获取蓝牙电子秤量重量数据
    private final static int MSG_GET_WEIGTH_DATA = 1202;// 获取无线电子秤量重量数据
    private final static int MSG_SAVE_ORDER_SUCCEED = 1203;// 保存订单成功
    private final static int MSG_SAVE_ORDER_FAIL = 1204;// 保存订单失败
    private final static int MSG_ADD_GOOD = 1205;// 添加一条记录成功
    private final static int MSG_GO_TAB_SUCCEED = 1206;// 成功去皮
    private final static int MSG_GO_TAB_FIAL = 1207;// 去皮失败
    private final static int MSG_GO_ZERO_SUCCEED = 1208;// 成功置零
    private final static int MSG_GO_ZERO_FIAL = 1209;// 置零失败
    /**
     * Created in onCreate before the receiver and listener are attached. Every path that posts a
     * message relies on it being non-null.
     */
    private EasyHandler mHandler;
    private TextView text_m_mode;// 模式
    private TextView text_weight_mode;// 计量
    private TextView text_unit, text_unit1;
    private CheckBox checkbox_qupi, checkbox_zhiling, checkbox_wending;// 去皮，置零，稳定
    private TextView text_qupi, text_zhiling, text_wending;
    private TextView text_weight, tv_weight1; // 重量
    private TextView text_lei, text_times;   // 累计重量和次数
    /**
     * Set once a reading has been added to the accumulated weight. It is cleared when a zero
     * reading arrives or lay_clean is pressed, so each load is counted only once.
     */
    private boolean isGetAllWeight;
    /**
     * Running sum of accumulated weights in the display unit. It is shown in text_lei and reset to
     * 0 by lay_clean.
     */
    private double allweight;
    /**
     * Number of loads added to allweight. It is shown in text_times.
     */
    private int allWeightTimes;
    private TextView tv_price, tv_money; // 单价和总价
    private TextView tv_goods_number; // 商品数量
    private TextView text_zhiling1, text_wending1, text_qupi1;  // 去皮，置零，稳定
    private CheckBox checkbox_qupi1, checkbox_zhiling1, checkbox_wending1;  // 去皮，置零，稳定
    private TextView text_cumulative; // 累计重量
    private TextView text_all_money; // 总价
    private View view_m_1, view_weight1; // 模式下面的横线
    private LinearLayout lay_ji_weight, lay_ji_price; // 累计重量模式、单价模式
    private ImageView img_collect_bule;// 蓝牙连接状态
    private ImageView img_collect_print;// 打印机连接状态
    private LoadingDialog loadingDialog;
    /**
     * Popup that lists the basket lines. Its delete callback, set in initView, removes lines from
     * orderData.
     */
    private CollectBasketVWindow collectBasketWindow;

    /* 记录相关 */
    private boolean  isPlayVedioStable, isInputPoint, isWirelessScale, isInit, isAddOrder, isSuportTab, isClicking, isPriceMode;
    /**
     * unit comes from the "checkboxUnit" preference, and any value other than "kg" is treated as
     * grams. address comes from the launch intent. It is passed with tare and zero commands and
     * becomes the order's secret id for Bluetooth scales.
     */
    private String unit, address;
    /**
     * Holds the raw typed price while isInputPoint is true. A trailing "." or a "5.0" would
     * otherwise be lost when tv_price is reformatted with two decimals.
     */
    private String priceInput; // 输入中的单价原文
    private TextView text_leiji;
    private TextView text_unit2;
    /**
     * The basket. null means empty. It is created by the first addGood or checkIsHaveGood call and
     * set back to null after a successful payment or a clear-all.
     */
    private OrderData orderData;
    // 动画
    private BezierAnim bezier_anim;
    /**
     * Target view for the BezierAnim cart flight started in addGood.
     */
    private ImageView img_car;

    /**
     * Setup order matters. The handler exists before the receiver is registered, and unit is
     * loaded before showView and before any reading is parsed, since both call unit.equals.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_easy);
        // FLAG_KEEP_SCREEN_ON keeps the display lit while this window is visible, so the live
        // weight stays readable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The handler must exist before registerReceiver, because the receiver posts to it as soon
        // as a broadcast arrives.
        mHandler = new EasyHandler(this);
        isWirelessScale = getIntent().getBooleanExtra("isWirelessScale", false);
        address = getIntent().getStringExtra("address");
        isSuportTab = getIntent().getBooleanExtra("isSuportTab", false);
        initView();
        // Defaults to "kg" when the preference is unset. showView picks the unit labels and the
        // zero text from this value.
        unit = (String) SPHelper.get(this, "checkboxUnit", "kg"); // 默认 kg, kg g
        loadingDialog = new LoadingDialog(this);
        // Runs after initView because it writes to the views that initView binds.
        showView();
        // isAddOrder starts false so the first reading recomputes the total price.
        isAddOrder = false;
        // Registered in onCreate and unregistered in onDestroy, so broadcasts, unlike the
        // Bluetooth listener callbacks, keep arriving while the activity is paused.
        registerReceiver(mReceiver, makeBroadcastFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaches this activity as the Bluetooth weight listener only while it is in the
        // foreground.
        DevicesServiceUtil.getInstance().btScaleUtils.setShowWieghtListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the listener so doShowWieght is not called while the screen is hidden.
        DevicesServiceUtil.getInstance().btScaleUtils.setShowWieghtListener(null);
    }

    /**
     * Builds the intent that onCreate reads. The "code" extra is added only when code is non-null.
     */
    public static Intent getLaunchIntent(Context context, boolean isWirelessScale, String address, String code, boolean isSuportTab) {
        Intent intent = new Intent(context, EasyActivity.class);
        intent.putExtra("isWirelessScale", isWirelessScale);
        intent.putExtra("address", address);
        intent.putExtra("isSuportTab", isSuportTab);
        if (code != null) {
            intent.putExtra("code", code);
        }
        return intent;
    }

    /**
     * Called through MSG_GO_TAB_SUCCEED once the tare thread succeeds. It only dismisses the
     * dialog that onClick showed, because the tare flag arrives with the next reading.
     */
    private void toSendGoTabSucceed() {
        hideLoading();
    }

    /**
     * Failure path of doSendGoTab, taken when the command was rejected or DevicesServiceUtil had
     * no instance.
     */
    private void toSendGoTabFail() {
        hideLoading();
        ToastUtils.showTextToast("发送去皮指令失败");
    }

    /**
     * Zero counterpart of toSendGoTabSucceed. The zero indicator is updated by the next reading.
     */
    private void toSendGoZeroSucceed() {
        hideLoading();
    }

    private void toSendGoZeroFail() {
        hideLoading();
        ToastUtils.showTextToast("发送置零指令失败");
    }

    /**
     * Runs ANIM_TIME_MS after addGood. It refreshes the basket totals, then sets isAddOrder so
     * later readings of the same load do not recompute money. It clears the price and re-enables
     * clicks that addGood blocked.
     */
    private void toAddGood() {
        updateLeijiUi();
        isAddOrder = true;
        cleanUi();
        isClicking = false;
    }

    /**
     * Payment saved. The basket is dropped and the totals are redrawn, which with orderData null
     * shows the empty state.
     */
    private void toSaveOrderSucceed() {
        hideLoading();
        ToastUtils.showTextToast("收款成功");
        cleanUi();
        orderData = null;
        updateLeijiUi();
    }

    /**
     * Keeps orderData, including any pending line that checkIsHaveGood appended, so the cashier
     * can retry payment. Only the price entry is cleared.
     */
    private void toSaveOrderFail() {
        hideLoading();
        ToastUtils.showTextToast("保存订单失败");
        cleanUi();
        updateLeijiUi();
    }

    /**
     * Parses a wireless scale reading. Its JSON carries every field as a string: raw integer
     * weight, decimal point count, stable, sign, zero and tare flags. Indicator views are updated
     * from the flags and the weight is shown with the sign applied. The total price is recomputed
     * unless a line was just added, and the weight is spoken on the first stable non-zero reading
     * of a load.
     */
    private void toGetWeightData(Message msg) {
        if (msg.obj != null) {
            String cmd = (String) msg.obj;
            LogUtils.d(TAG, "收到无线电子秤量重量数据：" + cmd);
            try {
                JSONObject jsonObject = new JSONObject(cmd);
                int weightSrc = Integer.parseInt(jsonObject.getString("wight"));
                int point = Integer.parseInt(jsonObject.getString("point")); //0:无小数点
                int wending = Integer.parseInt(jsonObject.getString("stable"));
                int qian = Integer.parseInt(jsonObject.getString("sign"));
                int zero = Integer.parseInt(jsonObject.getString("zero")); //是否置零
                int tape = Integer.parseInt(jsonObject.getString("tabe"));
                // Until the first reading with a non-zero weight or the zero flag set, each
                // reading only shows the initializing dialog and is dropped. Once isInit becomes
                // true it is never reset in this activity, so later readings skip this block.
                if (!isInit) { // 优化单次测量加载
                    if (weightSrc == 0 && zero == 0) { // 处于初始状态
                        setLoadingDialogMessage("初始化 ...");
                        showLoading();
                    } else {
                        setLoadingDialogMessage(null);
                        hideLoading();
                        isInit = true;
                    }
                    return;
                }
                // point is the number of decimals in the raw integer. For example, weightSrc 1234
                // with point 3 is divided by 1000 and formatted with "0.000" to "1.234", and with
                // point 2 it becomes 12.34. A point value outside 0 to 3 leaves "0.000", and in
                // grams the raw integer is shown as is.
                String weightPrint = "0.000"; // kg后面三位小数
                if (unit.equals("kg")) {
                    switch (point) {
                        case 1:
                            weightPrint = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(weightSrc, 10, 1), "0.0");
                            break;
                        case 2:
                            weightPrint = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(weightSrc, 100, 2), "0.00");
                            break;
                        case 3:
                            weightPrint = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(weightSrc, 1000, 3), "0.000");
                            break;
                        case 0:
                            weightPrint = String.valueOf(weightSrc);
                            break;
                    }
                } else {
                    weightPrint = String.valueOf(weightSrc);
                }
                // A zero reading means the load was removed. This re-arms adding a new line, the
                // stable-weight announcement and accumulation for the next load.
                if (Double.valueOf(weightPrint).compareTo(Double.valueOf(0)) == 0) {
                    isAddOrder = false;
                    isPlayVedioStable = false;
                    isGetAllWeight = false;
                }
                // Sign 1 marks a negative weight. Money is forced to 0.00, and doGetTotalPrice
                // would also write 0.00 because price times "-x" is not positive. A sign value
                // other than 0 or 1 leaves the weight views unchanged.
                if (qian == 0) {
                    text_weight.setText(weightPrint);
                    tv_weight1.setText(weightPrint);
                } else if (qian == 1) {
                    text_weight.setText("-" + weightPrint);
                    tv_weight1.setText("-" + weightPrint);
                    tv_money.setText("0.00");
                }
                // After toAddGood, isAddOrder stays true until a zero reading. Meanwhile tv_money
                // keeps the 0.00 that cleanUi wrote, even while the same load stays on the scale.
                if (!isAddOrder) {
                    doGetTotalPrice();
                }
                String money = tv_money.getText().toString();

                // The weight and money are only announced once the scale is stable and money is
                // non-zero. playWeithVedio adds its own once-per-load guard through
                // isPlayVedioStable.
                if (isPriceMode) {
                    if (wending == 1 && !ScaleUtil.isStringEmpty(money) && Double.valueOf(money).compareTo(Double.valueOf(0)) != 0) {
                        playWeithVedio(
                                ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_weight1.getText().toString()), "#.###"),
                                ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_money.getText().toString()), "#.##")
                        );
                    }
                } else {
                    // In weight mode only the weight is spoken, read from the main weight view.
                    if (wending == 1 && Double.valueOf(text_weight.getText().toString()).compareTo(Double.valueOf(0)) != 0) {
                        playWeithVedio(
                                ScaleUtil.getTwoValidDecimal(Double.parseDouble(text_weight.getText().toString()), "#.###"),
                                null
                        );
                    }
                }
                // Each flag is mirrored to both indicator sets, the first for the weight layout
                // and the "1" set for the price layout, so switching modes shows current state.
                if (zero == 1) {
                    checkbox_zhiling.setChecked(true);
                    text_zhiling.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkbox_zhiling1.setChecked(true);
                    text_zhiling1.setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    checkbox_zhiling.setChecked(false);
                    text_zhiling.setTextColor(getResources().getColor(R.color.white));
                    checkbox_zhiling1.setChecked(false);
                    text_zhiling1.setTextColor(getResources().getColor(R.color.white));
                }
                if (tape == 1) {
                    checkbox_qupi.setChecked(true);
                    text_qupi.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkbox_qupi1.setChecked(true);
                    text_qupi1.setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    checkbox_qupi.setChecked(false);
                    text_qupi.setTextColor(getResources().getColor(R.color.white));
                    checkbox_qupi1.setChecked(false);
                    text_qupi1.setTextColor(getResources().getColor(R.color.white));
                }
                if (wending == 1) {
                    checkbox_wending.setChecked(true);
                    text_wending.setTextColor(getResources().getColor(R.color.colorAccent));
                    checkbox_wending1.setChecked(true);
                    text_wending1.setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    checkbox_wending.setChecked(false);
                    text_wending.setTextColor(getResources().getColor(R.color.white));
                    checkbox_wending1.setChecked(false);
                    text_wending1.setTextColor(getResources().getColor(R.color.white));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a Bluetooth scale message. Only CMD "wightData" is handled, and RESULT is already a
     * decimal weight string that is formatted with "0.000". Unlike the wireless path there is no
     * initialization gate and no point scaling. Money and speech are only processed while
     * isAddOrder is false.
     */
    private void toGetBtWeightData(Message msg) {
        if (msg.obj != null) {
            String cmd = (String) msg.obj;
            LogUtils.d(TAG, "收到蓝牙秤量重量数据：" + cmd);
            try {
                JSONObject obj = new JSONObject(cmd);
                String command = obj.getString("CMD");
                if (command.equals("wightData")) {
                    String result = obj.getString("RESULT");
                    int wending = obj.getInt("isStable");
                    int zero = obj.getInt("isZero");
                    int Shelling = obj.getInt("isShelling");
                    // A zero weight re-arms adding, speaking and accumulating, as in the wireless
                    // path.
                    if (Double.valueOf(result).compareTo(Double.valueOf(0)) == 0) {
                        isAddOrder = false;
                        isPlayVedioStable = false;
                        isGetAllWeight = false;
                    }

                    if (zero == 1) {
                        checkbox_zhiling.setChecked(true);
                        text_zhiling.setTextColor(getResources().getColor(R.color.colorAccent));
                        checkbox_zhiling1.setChecked(true);
                        text_zhiling1.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_zhiling.setChecked(false);
                        text_zhiling.setTextColor(getResources().getColor(R.color.white));
                        checkbox_zhiling1.setChecked(false);
                        text_zhiling1.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (Shelling == 1) {
                        checkbox_qupi.setChecked(true);
                        text_qupi.setTextColor(getResources().getColor(R.color.colorAccent));
                        checkbox_qupi1.setChecked(true);
                        text_qupi1.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_qupi.setChecked(false);
                        text_qupi.setTextColor(getResources().getColor(R.color.white));
                        checkbox_qupi1.setChecked(false);
                        text_qupi1.setTextColor(getResources().getColor(R.color.white));
                    }
                    if (wending == 1) {
                        checkbox_wending.setChecked(true);
                        text_wending.setTextColor(getResources().getColor(R.color.colorAccent));
                        checkbox_wending1.setChecked(true);
                        text_wending1.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        checkbox_wending.setChecked(false);
                        text_wending.setTextColor(getResources().getColor(R.color.white));
                        checkbox_wending1.setChecked(false);
                        text_wending1.setTextColor(getResources().getColor(R.color.white));
                    }

                    // Both weight views get the same formatted text, because doGetTotalPrice and
                    // addGood read tv_weight1 while accumulation reads text_weight.
                    tv_weight1.setText(ScaleUtil.formatWeightValue(result, "0.000"));
                    text_weight.setText(ScaleUtil.formatWeightValue(result, "0.000"));

                    // With a line just added, the display keeps showing the weight but money stays
                    // cleared and nothing is spoken until the scale returns to zero.
                    if (!isAddOrder) {
                        doGetTotalPrice();
                        if (isPriceMode) {
                            String money = tv_money.getText().toString();
                            if (wending == 1 && !ScaleUtil.isStringEmpty(money) && Double.valueOf(money).compareTo(Double.valueOf(0)) != 0) {
                                playWeithVedio(
                                        ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_weight1.getText().toString()), "#.###"),
                                        ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_money.getText().toString()), "#.##")
                                );
                            }
                        } else {
                            if (wending == 1 && Double.valueOf(text_weight.getText().toString()).compareTo(Double.valueOf(0)) != 0) {
                                playWeithVedio(
                                        ScaleUtil.getTwoValidDecimal(Double.parseDouble(text_weight.getText().toString()), "#.###"),
                                        null
                                );
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void doShowWieght(String cmd) {
        // Wraps the Bluetooth string in a message instead of parsing it in the callback, so
        // parsing and view updates happen in handleMessage. Broadcasts with ACTION_EXTRA_DATA take
        // the same route through MSG_GET_BT_WEIGTH_DATA.
        Message msg = new Message();
        msg.what = MSG_GET_BT_WEIGTH_DATA;
        msg.obj = cmd;
        mHandler.sendMessage(msg);
    }

    // 接收秤重量数据及秤、打印机连接状态
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The two value actions are handed to the handler as JSON strings. The four status actions
        // only swap the connection icons, and wireless online and offline carry no extra, unlike
        // the scale and printer status actions.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The wireless reading arrives in the "value" extra and is parsed by toGetWeightData.
            if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE")) {
                String cmd = intent.getStringExtra("value");
                Message msg = new Message();
                msg.what = MSG_GET_WEIGTH_DATA;
                msg.obj = cmd;
                mHandler.sendMessage(msg);
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA")) {
                // The Bluetooth reading arrives in the "data" extra and shares the
                // toGetBtWeightData path with doShowWieght.
                String cmd = intent.getStringExtra("data");
                Message msg = new Message();
                msg.what = MSG_GET_BT_WEIGTH_DATA;
                msg.obj = cmd;
                mHandler.sendMessage(msg);
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS")) {
                boolean status = intent.getBooleanExtra("online", false);
                if (status) {
                    img_collect_bule.setBackgroundResource(R.mipmap.icon_weight_bt_online);
                } else {
                    img_collect_bule.setBackgroundResource(R.mipmap.icon_weight_bt);
                }
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE".equals(action)) {
                img_collect_bule.setBackgroundResource(R.mipmap.icon_weight_bt_online);
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE".equals(action)) {
                img_collect_bule.setBackgroundResource(R.mipmap.icon_weight_bt);
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS")) {
                boolean status = intent.getBooleanExtra("online", false);
                if (status) {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
                } else {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
                }
            }
        }
    };

    /**
     * Shared by tare, zero, payment and the wireless initialization gate. Each has a matching
     * hideLoading on its result path.
     */
    public void showLoading() {
        loadingDialog.show();
    }

    /**
     * toGetWeightData sets a message while initializing and passes null once a real reading
     * arrives.
     */
    public void setLoadingDialogMessage(String message) {
        loadingDialog.setMessage(message);
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    /**
     * Binds every view once and routes all keypad keys, mode tabs and toolbar buttons to onClick.
     * Locals such as the digit keys are not kept in fields, since only their clicks are needed
     * afterwards.
     */
    private void initView() {
        img_collect_print = (ImageView) findViewById(R.id.img_collect_print);
        img_collect_bule = (ImageView) findViewById(R.id.img_collect_bule);
        text_weight_mode = findViewById(R.id.text_weight_mode);
        text_m_mode = findViewById(R.id.text_m_mode);

        text_weight = findViewById(R.id.text_weight); // 称重
        text_unit = findViewById(R.id.text_unit);
        text_unit2 = findViewById(R.id.text_unit2);
        text_times = findViewById(R.id.text_times); // 累计次数
        view_weight1 = findViewById(R.id.view_weight1);
        view_m_1 = findViewById(R.id.view_m_1);
        lay_ji_weight = findViewById(R.id.lay_ji_weight);
        lay_ji_price = findViewById(R.id.lay_ji_price);

        checkbox_qupi = findViewById(R.id.checkbox_qupi);
        checkbox_zhiling = findViewById(R.id.checkbox_zhiling);
        checkbox_wending = findViewById(R.id.checkbox_wending);
        text_qupi = findViewById(R.id.text_qupi);
        text_zhiling = findViewById(R.id.text_zhiling);
        text_wending = findViewById(R.id.text_wending);
        text_lei = findViewById(R.id.text_lei);

        tv_weight1 = findViewById(R.id.tv_weight1);
        text_unit1 = findViewById(R.id.text_unit1);
        tv_price = findViewById(R.id.tv_price);
        tv_money = findViewById(R.id.tv_money);
        tv_goods_number = findViewById(R.id.tv_goods_number);
        text_cumulative = findViewById(R.id.text_cumulative);
        text_all_money = findViewById(R.id.text_all_money);

        checkbox_qupi1 = findViewById(R.id.checkbox_qupi1);
        checkbox_zhiling1 = findViewById(R.id.checkbox_zhiling1);
        checkbox_wending1 = findViewById(R.id.checkbox_wending1);
        text_qupi1 = findViewById(R.id.text_qupi1);
        text_zhiling1 = findViewById(R.id.text_zhiling1);
        text_wending1 = findViewById(R.id.text_wending1);

        img_car = findViewById(R.id.img_car);
        bezier_anim = (BezierAnim) findViewById(R.id.bezier_anim);

        TextView text_1 = findViewById(R.id.text_1);
        TextView text_2 = findViewById(R.id.text_2);
        TextView text_3 = findViewById(R.id.text_3);
        TextView text_4 = findViewById(R.id.text_4);
        TextView text_5 = findViewById(R.id.text_5);
        TextView text_6 = findViewById(R.id.text_6);
        TextView text_7 = findViewById(R.id.text_7);
        TextView text_8 = findViewById(R.id.text_8);
        TextView text_9 = findViewById(R.id.text_9);
        TextView text_0 = findViewById(R.id.text_0);
        TextView key_qupi = findViewById(R.id.key_qupi);
        TextView text_zero = findViewById(R.id.text_zero);
        text_leiji = findViewById(R.id.text_leiji);
        TextView text_cash = findViewById(R.id.text_cash);
        TextView text_dian = findViewById(R.id.text_dian);
        TextView text_clear = findViewById(R.id.text_clear);

        LinearLayout btn_back = findViewById(R.id.btn_back);
        RelativeLayout rel_title_left = findViewById(R.id.rel_title_left);
        RelativeLayout rel_title_right = findViewById(R.id.rel_title_right);
        LinearLayout lay_cleanall = findViewById(R.id.lay_cleanall);
        RelativeLayout rel_good_list = findViewById(R.id.rel_good_list);
        LinearLayout lay_qupi = findViewById(R.id.lay_qupi);
        LinearLayout lay_zhiling = findViewById(R.id.lay_zhiling);
        LinearLayout lay_leiji = findViewById(R.id.lay_leiji);
        LinearLayout lay_clean = findViewById(R.id.lay_clean);


        text_1.setOnClickListener(this);
        text_2.setOnClickListener(this);
        text_3.setOnClickListener(this);
        text_4.setOnClickListener(this);
        text_5.setOnClickListener(this);
        text_6.setOnClickListener(this);
        text_7.setOnClickListener(this);
        text_8.setOnClickListener(this);
        text_9.setOnClickListener(this);
        text_0.setOnClickListener(this);
        key_qupi.setOnClickListener(this);
        text_zero.setOnClickListener(this);
        text_leiji.setOnClickListener(this);
        text_cash.setOnClickListener(this);
        text_dian.setOnClickListener(this);
        text_clear.setOnClickListener(this);

        btn_back.setOnClickListener(this);
        rel_title_left.setOnClickListener(this);
        rel_title_right.setOnClickListener(this);
        lay_cleanall.setOnClickListener(this);
        rel_good_list.setOnClickListener(this);
        lay_qupi.setOnClickListener(this);
        lay_zhiling.setOnClickListener(this);
        lay_leiji.setOnClickListener(this);
        lay_clean.setOnClickListener(this);

        // The basket popup is built once and reused. setChartdata gives it the current lines each
        // time it is shown.
        collectBasketWindow = new CollectBasketVWindow(this);
        collectBasketWindow.setDeleteClickListener(new CollectBasketVWindow.IDeleteClickListener() {
            @Override
            public void onDeleteClick(int pos) {
                // Guards against a delete arriving after the basket was cleared by payment or
                // clear-all.
                if (orderData == null || orderData.getGoods() == null) {
                    return;
                }
                // Removes by list index. Totals and the badge are then recomputed from the
                // remaining lines, and the popup closes when the last line is gone.
                orderData.getGoods().remove(pos);
                updateLeijiUi();
                if (orderData.getGoods().size() == 0) {
                    collectBasketWindow.dismiss();
                }
            }
        });
    }

    /**
     * Restores the mode from the "fastMode" preference, read with getOnly as the existing comment
     * notes. Only the exact value "weight" selects weight mode, and a missing or other value
     * selects price mode. It then resets indicators, price, money, basket badges and unit labels,
     * and sets the connection icons from the static online flags in DevicesServiceUtil.
     */
    private void showView() {
        String fastMode = (String) SPHelper.getOnly(this, "fastMode", null); // 读取一次性数据
        if (!ScaleUtil.isStringEmpty(fastMode) && fastMode.equals(WEIGHT_MODE)) {
            isPriceMode = false;
            lay_ji_weight.setVisibility(View.VISIBLE);
            lay_ji_price.setVisibility(View.GONE);
            text_weight_mode.setTextColor(getResources().getColor(R.color.key_text));
            text_m_mode.setTextColor(getResources().getColor(R.color.colorAccent));
            view_m_1.setVisibility(View.VISIBLE);
            view_weight1.setVisibility(View.GONE);
        } else {
            isPriceMode = true;
            lay_ji_weight.setVisibility(View.GONE);
            lay_ji_price.setVisibility(View.VISIBLE);
            text_weight_mode.setTextColor(getResources().getColor(R.color.colorAccent));
            text_m_mode.setTextColor(getResources().getColor(R.color.key_text));
            view_m_1.setVisibility(View.GONE);
            view_weight1.setVisibility(View.VISIBLE);
        }

        // Both indicator sets start unchecked. The first reading sets them from the scale flags.
        cleanAllCheckBox();
        cleanAllCheckBox1();

        tv_price.setText("0.00");
        isInputPoint = false;
        tv_money.setText("0.00");
        tv_goods_number.setVisibility(View.INVISIBLE);
        text_cumulative.setVisibility(View.GONE);
        text_all_money.setText("0.00元");

        // Any unit other than "g" shows kilogram labels. The zero weight text matches the later
        // formats: "0" for grams, "0.000" for kilograms.
        if (unit.equals("g")) {
            text_unit.setText("克");
            text_unit1.setText("克");
            text_unit2.setText("克");
            text_weight.setText("0");
            tv_weight1.setText("0");
        } else {
            text_unit.setText("千克");
            text_unit1.setText("千克");
            text_unit2.setText("千克");
            text_weight.setText("0.000");
            tv_weight1.setText("0.000");
        }

        // The broadcasts report only changes, so the current scale and printer state is read from
        // these static flags when the screen opens.
        if (DevicesServiceUtil.isScaleOnline || DevicesServiceUtil.isWirelessScaleOnline) {
            img_collect_bule.setBackgroundResource(R.mipmap.icon_weight_bt_online);
        } else {
            img_collect_bule.setBackgroundResource(R.mipmap.icon_weight_bt);
        }
        if (DevicesServiceUtil.isPrintfOnline) {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
        } else {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
        }

    }

    /**
     * Lists the same six actions that mReceiver compares against. An action added in one place
     * also has to be added in the other.
     */
    private IntentFilter makeBroadcastFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * All clicks, including back, are ignored while isClicking is true. addGood sets it during the
     * cart animation and toAddGood clears it, so a second add cannot start mid-animation.
     */
    @Override
    public void onClick(View v) {
        if (isClicking)
            return;
        switch (v.getId()) {
            case R.id.btn_back: //返回
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // Saves the chosen mode for the next showView and re-arms price recomputation. The two
            // tabs only swap layouts and tab colours, and neither touches the basket or the
            // accumulated weight.
            case R.id.rel_title_left: // 单价计量
                SPHelper.putOnly(this, "fastMode", PRICES_MODE); // 存储一次性数据
                isPriceMode = true;
                isAddOrder = false;
                lay_ji_weight.setVisibility(View.GONE);
                lay_ji_price.setVisibility(View.VISIBLE);
                text_weight_mode.setTextColor(getResources().getColor(R.color.colorAccent));
                text_m_mode.setTextColor(getResources().getColor(R.color.key_text));
                view_m_1.setVisibility(View.GONE);
                view_weight1.setVisibility(View.VISIBLE);
                break;
            case R.id.rel_title_right:// 累计计量
                SPHelper.putOnly(this, "fastMode", WEIGHT_MODE); //存储一次性数据
                isPriceMode = false;
                lay_ji_weight.setVisibility(View.VISIBLE);
                lay_ji_price.setVisibility(View.GONE);
                text_weight_mode.setTextColor(getResources().getColor(R.color.key_text));
                text_m_mode.setTextColor(getResources().getColor(R.color.colorAccent));
                view_m_1.setVisibility(View.VISIBLE);
                view_weight1.setVisibility(View.GONE);
                break;
            // Digit keys feed the price editor in toInputPrice.
            case R.id.text_1: //1
                toInputPrice("1");
                break;
            case R.id.text_2:// 2
                toInputPrice("2");
                break;
            case R.id.text_3: // 3
                toInputPrice("3");
                break;
            case R.id.text_4:// 4
                toInputPrice("4");
                break;
            case R.id.text_5:// 5
                toInputPrice("5");
                break;
            case R.id.text_6://6
                toInputPrice("6");
                break;
            case R.id.text_7: // 7
                toInputPrice("7");
                break;
            case R.id.text_8: // 8
                toInputPrice("8");
                break;
            case R.id.text_9: // 9
                toInputPrice("9");
                break;
            case R.id.text_0:
                toInputPrice("0");
                break;
            // A wireless scale gets the native tare call directly with no loading dialog. A
            // Bluetooth scale needs isSuportTab, then shows loading and sends the command on a
            // worker thread whose result arrives as MSG_GO_TAB_SUCCEED or MSG_GO_TAB_FIAL.
            case R.id.key_qupi: // 去皮
            case R.id.lay_qupi:
                if (isWirelessScale) {
                    WirelessProtocolNative.clicktape(0);
                } else {
                    if (isSuportTab) {
                        showLoading();
                        doSendGoTab();
                    } else {
                        ToastUtils.showTextToast("该智能收银秤不支持该操作");
                    }
                }
                break;
            // Zero follows the same split as tare: a native call for wireless, or a threaded
            // command with loading for Bluetooth scales that support it.
            case R.id.lay_zhiling: // 置零
            case R.id.text_zero:
                if (isWirelessScale) {
                    // 置零功能
                    WirelessProtocolNative.clickZero(0);
                } else {
                    // 手动置零命令
                    if (isSuportTab) {
                        showLoading();
                        doSendGoZero();
                    } else {
                        ToastUtils.showTextToast("该智能收银秤不支持该操作");
                    }
                }
                break;

            case R.id.lay_leiji: // 计量累计重量秤价

                // Only weight mode accumulates. A load is added once, when the weight is non-empty
                // and non-zero and not yet counted since the last zero reading. For example, 1.2
                // then a zero reading then 0.8 gives a total of 2.0 and a count of 2, and both are
                // spoken.
                if (!isPriceMode) {
                    if (!ScaleUtil.isStringEmpty(text_weight.getText().toString()) && !isGetAllWeight) {
                        double d = Double.parseDouble(text_weight.getText().toString());
                        if (Double.valueOf(d).compareTo(Double.valueOf(0)) == 0) {
                            // A zero weight is not counted and isGetAllWeight stays false, so the
                            // next non-zero load can still be added.
                            return;
                        }
                        allweight = DoubleOperation.add(d, allweight);
                        text_lei.setText(String.valueOf(allweight));
                        allWeightTimes += 1;
                        text_times.setText(String.valueOf(allWeightTimes));
                        isGetAllWeight = true;
                        // 播放音频
                        playWeightLeijinVedio(text_lei.getText().toString(), text_times.getText().toString());
                    }
                }

                break;
            // Opens the basket popup only when it has at least one line.
            case R.id.rel_good_list://查看购物车
                if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
                    collectBasketWindow.setChartdata(orderData.getGoods());
                    collectBasketWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.text_leiji: // 加入购物车
                addGood();
                break;
            case R.id.text_cash: // 收款
                doCashPay();
                break;
            case R.id.text_dian: // 小数点
                toInputPrice(".");
                break;
            // Resets the price entry and money. Clearing isPlayVedioStable lets the next stable
            // reading be announced again with the new price.
            case R.id.text_clear: // 一键删除
                tv_price.setText("0.00");
                isInputPoint = false;
                doGetTotalPrice();
                isPlayVedioStable = false;
                break;
            // Drops the whole basket without saving. updateLeijiUi with orderData null shows the
            // empty badge and 0.00元.
            case R.id.lay_cleanall:
                // 清空记录
                cleanUi();
                orderData = null;
                updateLeijiUi();
                break;
            case R.id.lay_clean: // 清空累计重量数据
                // Ignored in price mode. In weight mode it zeroes the running total and count and
                // re-arms accumulation.
                if (!isPriceMode) {
                    text_lei.setText("0.0");
                    text_times.setText("0");
                    allweight = 0;
                    allWeightTimes = 0;
                    isGetAllWeight = false;
                }
                break;
        }
    }

    /**
     * Resets the first indicator set to unchecked with white labels.
     */
    private void cleanAllCheckBox() {
        checkbox_qupi.setChecked(false);
        checkbox_zhiling.setChecked(false);
        checkbox_wending.setChecked(false);
        text_qupi.setTextColor(getResources().getColor(R.color.white));
        text_zhiling.setTextColor(getResources().getColor(R.color.white));
        text_wending.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Same reset for the "1" indicator set.
     */
    private void cleanAllCheckBox1() {
        checkbox_qupi1.setChecked(false);
        checkbox_zhiling1.setChecked(false);
        checkbox_wending1.setChecked(false);
        text_qupi1.setTextColor(getResources().getColor(R.color.white));
        text_zhiling1.setTextColor(getResources().getColor(R.color.white));
        text_wending1.setTextColor(getResources().getColor(R.color.white));
    }

    // 计算总价
    private void doGetTotalPrice() {
        // Skipped while a just-added line is pending, so the money field keeps the 0.00 that
        // cleanUi wrote. Otherwise money is the keyed unit price times tv_weight1. In grams the
        // weight is first converted to kilograms with 3 decimals: price 12.50 and 500 g give 0.5 ×
        // 12.50 = 6.25, shown as "6.25". A zero or negative product shows "0.00".
        if (isAddOrder) // 临存新订单时忽略
            return;
        String price = tv_price.getText().toString();
        String weight = tv_weight1.getText().toString();
        if (!ScaleUtil.isStringEmpty(price) && !ScaleUtil.isStringEmpty(weight)) {
            double prices = 0;
            if (unit.equals("kg")) {
                prices = DoubleOperation.mul(Double.parseDouble(price), Double.parseDouble(weight));
            } else {
                double price1 = Double.parseDouble(price);
                double w = DoubleOperation.div(Double.parseDouble(weight), 1000, 3);
                prices = DoubleOperation.mul(price1, w);
            }
            if (Double.valueOf(prices).compareTo(Double.valueOf(0)) > 0) {
                tv_money.setText(ScaleUtil.getTwoValidDecimal(ScaleUtil.formatDouble(prices, 2), "0.00"));
            } else {
                tv_money.setText("0.00");
            }
        } else {
            tv_money.setText("0.00");
        }
    }

    /**
     * 输入价格
     */
    private void toInputPrice(String keyvalue) {
        // Edits the unit price one key at a time. Outside decimal entry it starts from the shown
        // price reformatted with "#.##", so "0.00" becomes "0". During decimal entry it starts
        // from priceInput. For example, keys 1, 2, ., 5 give "1", "12", "12." and then "12.5". A
        // third decimal digit restarts the price with that digit.
        String prices = isInputPoint && priceInput != null ? priceInput
                : ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_price.getText().toString()), "#.##");
        // If decimal entry is active but the reformatted text lost its dot, as "12.00" becoming
        // "12", the dot is restored so the next digit lands after it.
        if (prices.indexOf(".") < 0 && isInputPoint) {
            prices += ".";
        }
        int index = prices.indexOf(".");
        if (index < 0) {
            // From "0", another "0" is ignored, "." starts "0.", and a digit replaces the zero.
            if (prices.length() == 1 && prices.equals("0")) {
                if (keyvalue.equals("0")) {
                    return;
                } else {
                    if (keyvalue.equals(".")) {
                        isInputPoint = true;
                        prices = "0.";
                    } else {
                        prices = keyvalue;
                    }
                }
            } else if (prices.length() >= 3) {
                if (keyvalue.equals(".")) {
                    isInputPoint = true;
                    prices += keyvalue;
                } else {
                    prices = prices.substring(1);
                    prices += keyvalue;
                }
            } else {
                prices += keyvalue;
                if (keyvalue.equals(".")) {
                    isInputPoint = true;
                }
            }
        } else {
            if (!keyvalue.equals(".")) {
                String finalPrice = prices.substring(index + 1);
                // At two decimals the next digit starts a new price, so "12.53" followed by 7
                // becomes "7". isInputPoint turns off, so the next key resumes from tv_price.
                if (finalPrice.length() >= 2) { // 小数点后已有两位，重新从该数字开始输入
                    isInputPoint = false;
                    prices = keyvalue;
                } else {
                    prices += keyvalue;
                }
            } else {
                // A second dot restarts the entry as "0." rather than adding another dot.
                isInputPoint = true;
                prices = "0.";
            }
        }
        // priceInput keeps the unformatted text for the next key, while tv_price shows two
        // decimals, so "12." is shown as 12.00.
        priceInput = prices;
        double jj = Double.parseDouble(prices);
        tv_price.setText(ScaleUtil.getTwoValidDecimal(jj, "0.00"));
        doGetTotalPrice();
    }

    /* 记录相关 */
    private void addGood() {
        // A line can be added only when money is positive, which means a price was keyed and the
        // weight is non-zero and non-negative. The line is named "其他" with goodId 0. It records
        // money, price and weight as displayed, with unit 1 for kilograms or 4 for grams. Totals
        // are not updated here; toAddGood does that when the animation ends.
        String money = tv_money.getText().toString();
        if (Double.valueOf(money).compareTo(Double.valueOf(0)) > 0) { // 有价格的情况下才能加入购物车
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                ArrayList<OrderGoodData> goods = new ArrayList<>();
                orderData.setGoods(goods);
            }
            OrderGoodData data1 = new OrderGoodData();
            data1.setGoodId(0);
            data1.setMoney(Double.valueOf(money));
            data1.setName("其他");
            data1.setPrice(Double.valueOf(tv_price.getText().toString()));
            if (unit.equals("kg")) {
                data1.setUnit(1);// 千克
            } else {
                data1.setUnit(4);// 克
            }

            data1.setWeight(Double.valueOf(tv_weight1.getText().toString()));
            orderData.getGoods().add(data1);

            bezier_anim.startCartAnim(text_leiji, img_car, R.layout.moveview, null, ANIM_TIME_MS);
            // The basket update is delayed to the end of the animation. isClicking blocks other
            // input until then.
            mHandler.sendEmptyMessageDelayed(MSG_ADD_GOOD, ANIM_TIME_MS);
            isClicking = true;
        }
    }

    /**
     * Recomputes the basket totals from every line. Gram lines are converted to kilograms, so a
     * 500 g line worth 6.25 plus a 1.2 kg line worth 3.00 gives 9.25 and 1.7 kg. Total and close
     * price are set to the same rounded amount, so no discount is recorded. The badge shows the
     * line count, or "···" above 99, and the weight line is hidden when the total weight is zero.
     */
    private void updateLeijiUi() {
        if (orderData != null && orderData.getGoods() != null) {
            double total_amount = 0, total_weight = 0;
            for (OrderGoodData data : orderData.getGoods()) {
                total_amount = DoubleOperation.add(data.getMoney(), total_amount);
                if (data.getUnit() == 4) { // g
                    double b = DoubleOperation.div(data.getWeight(), 1000, 3);
                    total_weight = DoubleOperation.add(b, total_weight);
                } else { // 千克 1，数量 5
                    total_weight = DoubleOperation.add(data.getWeight(), total_weight);
                }
            }
            total_amount = ScaleUtil.formatDouble(total_amount, 2);
            total_weight = ScaleUtil.formatDouble(total_weight, 3);
            orderData.setTotalPrices(total_amount);
            orderData.setClosePrices(total_amount);
            orderData.setTotalWeight(total_weight);

            if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
                tv_goods_number.setVisibility(View.VISIBLE);
                if (orderData.getGoods().size() > 99) {
                    tv_goods_number.setText("···");
                } else {
                    tv_goods_number.setText(String.valueOf(orderData.getGoods().size()));
                }
                if (Double.valueOf(total_weight).compareTo(Double.valueOf(0)) > 0) {
                    text_cumulative.setVisibility(View.VISIBLE);
                    text_cumulative.setText("累计重量" + ScaleUtil.getTwoValidDecimal(total_weight, "#.###") + "千克");
                } else {
                    text_cumulative.setVisibility(View.GONE);
                }
                text_all_money.setText(ScaleUtil.getTwoValidDecimal(total_amount, "#.##") + "元");
            } else {
                tv_goods_number.setVisibility(View.INVISIBLE);
                text_cumulative.setVisibility(View.GONE);
                text_all_money.setText("0.00元");
            }
        } else {
            tv_goods_number.setVisibility(View.INVISIBLE);
            text_cumulative.setVisibility(View.GONE);
            text_all_money.setText("0.00元");
        }
    }

    /**
     * Clears only the price entry and money. The weight display, the basket and the mode flags are
     * left as they are.
     */
    private void cleanUi() {
        isInputPoint = false;
        tv_price.setText("0.00");
        tv_money.setText("0.00");
    }

    // 收款时检查数据
    private void checkIsHaveGood() {
        // Before payment, a priced line that was not added to the cart is appended so it is
        // charged as well. Its money and displayed weight are added directly onto the totals that
        // updateLeijiUi last stored, instead of being recomputed from all lines.
        String money = tv_money.getText().toString();
        if (Double.valueOf(money).compareTo(Double.valueOf(0)) > 0) { // 有价格的情况下才能加入购物车
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                ArrayList<OrderGoodData> goods = new ArrayList<>();
                orderData.setGoods(goods);
            }
            OrderGoodData data1 = new OrderGoodData();
            data1.setGoodId(0);
            data1.setMoney(Double.valueOf(money));
            data1.setName("其他");
            data1.setPrice(Double.valueOf(tv_price.getText().toString()));
            if (unit.equals("kg")) {
                data1.setUnit(1);// 千克
            } else {
                data1.setUnit(4);// 克
            }

            data1.setWeight(Double.valueOf(tv_weight1.getText().toString()));
            orderData.getGoods().add(data1);

            double total_amount = 0;
            total_amount = DoubleOperation.add(orderData.getTotalPrices(),
                    Double.valueOf(tv_money.getText().toString()));
            orderData.setTotalWeight(DoubleOperation.add(orderData.getTotalWeight(),
                    Double.valueOf(tv_weight1.getText().toString())));
            // Close price equals total price here too, so the saved discount is zero.
            orderData.setClosePrices(total_amount);
            orderData.setTotalPrices(total_amount);
        }
    }

    /**
     * 收款操作
     */
    private void doCashPay() {
        // A pending priced line is folded in first. Payment proceeds only if the basket then holds
        // at least one line. Otherwise the tap does nothing, and no dialog is shown.
        checkIsHaveGood();
        if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            showLoading();
            // Speaks the total from orderData, which playLeijinVedio parses back to a number.
            playLeijinVedio(String.valueOf(orderData.getTotalPrices()));
            saveOrderData(0);
        }
    }

    /**
     * 保存订单数据
     */
    private void saveOrderData(final int paytpye) {
        // Saves the basket on a new thread and reports the outcome with MSG_SAVE_ORDER_SUCCEED or
        // MSG_SAVE_ORDER_FAIL. The loading dialog from doCashPay stays up until then. Money is
        // stored in cents by multiplying by 100 and casting to long, so 9.25 becomes 925. A null
        // or empty basket, or any exception while saving, ends in the failure message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteOrderDao orderDao = new OrmliteOrderDao();
                    OrmliteOrderDetailDao orderDetailDao = new OrmliteOrderDetailDao();
                    List<OrderGoodData> datas;
                    StringBuilder sb_orderName = new StringBuilder();
                    if (orderData != null) {
                        datas = orderData.getGoods();
                        if (datas != null && datas.size() > 0) {
                            int size = datas.size();
                            for (int j = 0; j < size; j++) {
                                OrderGoodData data = datas.get(j);
                                // The order name is every line's name joined by single spaces,
                                // then passed through formatOrderName.
                                sb_orderName.append(data.getName());
                                if (j != size - 1) {
                                    sb_orderName.append(" ");
                                }
                            }
                            // The order time is in whole seconds. The same value is given to the
                            // order key, the order and every detail row.
                            long ftime = System.currentTimeMillis();
                            ftime = ftime / 1000;
                            // The employee id is looked up only when the stored login is not the
                            // boss login, and it stays 0 otherwise. The seller id is 0 when no
                            // userInfo is stored.
                            boolean isBossLogin = (boolean) SPHelper.get(EasyActivity.this, "isBossLogin", true);
                            UserInfo userInfo = (UserInfo) SPHelper.getObject(EasyActivity.this, "userInfo");
                            int fsellid = 0;
                            if (userInfo != null) {
                                fsellid = userInfo.getSellerId();
                            }
                            int femployeeId = 0;
                            if (!isBossLogin) {
                                EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(EasyActivity.this, "employeeInfo");
                                if (employeeInfo != null) {
                                    femployeeId = employeeInfo.getEmployeeId();
                                }
                            }
                            String f_dayid = orderDao.createOrderKey(ftime);
                            List<OrmliteOrderDetail> detailList = new ArrayList<>();

                            long _totalmount = (long) DoubleOperation.mul(orderData.getTotalPrices(), 100);
                            long _pay_amount = (long) DoubleOperation.mul(orderData.getClosePrices(), 100);
                            // The discount is total minus close price in cents. In this screen
                            // both are set to the same amount, so it is 0.
                            long _discount_amount = (long) DoubleOperation.mul(DoubleOperation.sub(orderData.getTotalPrices(), orderData.getClosePrices()), 100);
                            String _orderName = ScaleUtil.formatOrderName(sb_orderName.toString());

                            OrmliteOrder orderData1 = new OrmliteOrder(f_dayid,
                                    _totalmount,
                                    _pay_amount,
                                    _discount_amount,
                                    0,
                                    ftime,
                                    size,
                                    paytpye,
                                    0,
                                    1,
                                    fsellid,
                                    femployeeId,
                                    0,
                                    _orderName,
                                    "app"
                            );
                            for (int j = 0; j < size; j++) {
                                OrderGoodData data = datas.get(j);
                                if (data != null) {
                                    // Each line's share of the paid amount is close × money ÷
                                    // total, rounded to 2 decimals. With close equal to total the
                                    // share equals the line's money: total 9.25 and a 6.25 line
                                    // give 6.25, stored as 625 cents.
                                    long unitPriceCents = (long) DoubleOperation.mul(data.getPrice(), 100);
                                    double closeTimesMoney = DoubleOperation.mul(orderData.getClosePrices(), data.getMoney());
                                    double shareMoney = DoubleOperation.div(closeTimesMoney, orderData.getTotalPrices(), 2);
                                    long shareMoneyCents = (long) DoubleOperation.mul(shareMoney, 100);
                                    long shareUnitPriceCents = 0;
                                    if (data.getUnit() == 1) { // 千克
                                        // shareUnitPriceCents holds the line price per kilogram in cents.
                                        // For example, 10.00 for 2 kg gives 5.00 per kg, stored as
                                        // 500.
                                        double aa = ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(shareMoney, data.getWeight(), 2), 100), 2);
                                        shareUnitPriceCents = (long) aa;
                                    } else if (data.getUnit() == 5) { // 数量
                                        double aa = ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(shareMoney, data.getNumber(), 2), 100), 2);
                                        shareUnitPriceCents = (long) aa;
                                    } else if (data.getUnit() == 4) { // 克
                                        // Gram lines convert to kilograms before dividing, so the
                                        // share price is per kilogram. A 6.25 share for 500 g is
                                        // 6.25 ÷ 0.5 = 12.5 per kg, stored as 1250.
                                        double weightKg = DoubleOperation.div(data.getWeight(), 1000, 3); // 克转千克
                                        double kgPrice = DoubleOperation.div(shareMoney, weightKg, 2);// 两位小数的千克单价
                                        double aa = ScaleUtil.formatDouble(DoubleOperation.mul(kgPrice, 100), 2);// 乘以100后的千克单价
                                        shareUnitPriceCents = (long) aa;
                                    }

                                    OrmliteOrderDetail orderDetail = null;
                                    // Kilogram lines are stored as a gram weight, so 1.2 kg
                                    // becomes 1200. Quantity lines store the count instead of a
                                    // weight.
                                    if (data.getUnit() == 1) {
                                        orderDetail = new OrmliteOrderDetail(
                                                data.getName(),
                                                data.getImgUrl(),
                                                data.getGoodId(),
                                                (long) DoubleOperation.mul(data.getWeight(), 1000), // 转成g
                                                0,
                                                data.getUnit(),
                                                unitPriceCents,
                                                shareUnitPriceCents,
                                                shareMoneyCents,
                                                ftime);
                                    } else if (data.getUnit() == 5) {
                                        orderDetail = new OrmliteOrderDetail(
                                                data.getName(),
                                                data.getImgUrl(),
                                                data.getGoodId(),
                                                0,
                                                (long) data.getNumber(),
                                                data.getUnit(),
                                                unitPriceCents,
                                                shareUnitPriceCents,
                                                shareMoneyCents,
                                                ftime);
                                    } else if (data.getUnit() == 4) { // g
                                        // Gram lines already hold grams, so the weight is cast to
                                        // long without scaling.
                                        orderDetail = new OrmliteOrderDetail(
                                                data.getName(),
                                                data.getImgUrl(),
                                                data.getGoodId(),
                                                (long) data.getWeight(),// g
                                                data.getNumber(),
                                                data.getUnit(),
                                                unitPriceCents,
                                                shareUnitPriceCents,
                                                shareMoneyCents,
                                                ftime);
                                    }
                                    orderDetail.setOrder(orderData1);
                                    detailList.add(orderDetail);
                                }
                            }
                            // For a Bluetooth scale with a known address the order's secret id is
                            // that address. For a wireless scale, or when no address was passed,
                            // it is the seller id as text.
                            if (address != null && !isWirelessScale) {
                                orderData1.setSecretid(address);
                            } else {
                                orderData1.setSecretid(String.valueOf(fsellid));
                            }
                            // The order row is written before its details, because each detail was
                            // linked to orderData1 with setOrder.
                            orderDao.orderAdd(orderData1);
                            orderDetailDao.orderDetailBatchAdd(detailList);
                            LogUtils.d(TAG, "保持订单，记账到数据库");
                            // 判断打印几次小票
                            try {
                                // With the two-receipt preference on, copies 0 and 1 are printed
                                // one second apart. Printing has its own catch, so a print failure
                                // is only logged and the order still reports success.
                                boolean isPrint2 = (boolean) SPHelper.get(EasyActivity.this, "isPrintTwoTitick", false);
                                if (isPrint2) {
                                    PrintUtil.getInstance().newPrintOrderData(0, orderData1, detailList);
                                    Thread.sleep(1000);
                                    PrintUtil.getInstance().newPrintOrderData(1, orderData1, detailList);
                                } else {
                                    PrintUtil.getInstance().newPrintOrderData(0, orderData1, detailList);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Return early so the failure message below is only sent when saving
                            // did not reach this point.
                            mHandler.sendEmptyMessage(MSG_SAVE_ORDER_SUCCEED);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_SAVE_ORDER_FAIL);
                LogUtils.e(TAG, "保存订单，操作数据库失败！");
            }
        }).start();
    }

    /* 播放音频 */

    /**
     * 播放重量秤价
     */
    private void playWeithVedio(String weight, String price) {
        // Speaks the weight, plus the money when price is non-null, for example "1.234千克12.5元".
        // The "isUsevidio" preference defaults to on. isPlayVedioStable is set before the speech
        // engine check, so even an unspoken attempt blocks repeats until a zero reading or a price
        // clear re-arms it. The unit word is re-read from preferences.
        boolean isUsevidio = (boolean) SPHelper.get(this, "isUsevidio", true);
        if (isUsevidio && !isPlayVedioStable) { // 播放过一次不再重复播放
            isPlayVedioStable = true;
            if (SpeechUtils.getInstance().isInit) {
                String playvideo;
                String unit = (String) SPHelper.get(this, "checkboxUnit", "kg");
                if (unit.equals("kg")) {
                    playvideo = weight + "千克";
                } else {
                    playvideo = weight + "克";
                }
                if (price != null) {
                    SpeechUtils.getInstance().speakText(playvideo + price + "元");
                } else {
                    SpeechUtils.getInstance().speakText(playvideo);
                }
            }
        }
    }

    /**
     * 累计重量音频
     */
    private void playWeightLeijinVedio(String weight, String numbers) {
        // Announces the count and the running total with the unit label shown in text_unit2. It
        // has no repeat guard of its own; the caller's isGetAllWeight check limits it to once per
        // load.
        boolean isUsevidio = (boolean) SPHelper.get(this, "isUsevidio", true);
        if (isUsevidio) {
            if (SpeechUtils.getInstance().isInit) {
                String playvideo;
                playvideo = "累计" + numbers + "次总重量" + weight + text_unit2.getText().toString();
                SpeechUtils.getInstance().speakText(playvideo);
            }
        }
    }

    /**
     * 播放累计总和音频
     */
    private void playLeijinVedio(String monery) {
        // Accepts text with a trailing "元" or a leading "¥" as well as a bare number, and strips
        // them before parsing. The amount is then formatted with "#.##", so 9.50 is spoken as
        // "总金额9.5元".
        if ((boolean) SPHelper.get(this, "isUsevidio", true)) {
            if (monery.endsWith("元")) {
                monery = monery.substring(0, monery.length() - 1);
            }
            if (monery.startsWith("¥")) {
                monery = monery.substring(1);
            }
            double money = Double.parseDouble(monery);
            String aa = ScaleUtil.getTwoValidDecimal(money, "#.##");

            if (SpeechUtils.getInstance().isInit) {
                String playvideo = "总金额" + aa + "元";
                SpeechUtils.getInstance().speakText(playvideo);
            }
        }
    }


    /**
     * 发送去皮指令
     */
    private void doSendGoTab() {
        // Sends the tare command on a new thread and reports the result back through the handler.
        // A missing DevicesServiceUtil instance counts as a failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DevicesServiceUtil.getInstance() != null) {
                    boolean isSource = DevicesServiceUtil.getInstance().sendGoTabCmd(address);
                    if (isSource) {
                        mHandler.sendEmptyMessage(MSG_GO_TAB_SUCCEED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_GO_TAB_FIAL);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_GO_TAB_FIAL);
                }
            }
        }).start();
    }

    /**
     * 发送置零指令
     */
    private void doSendGoZero() {
        // Zero command counterpart of doSendGoTab, with the same threading and failure rules.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DevicesServiceUtil.getInstance() != null) {
                    boolean isSource = DevicesServiceUtil.getInstance().sendGoZeroCmd(address);
                    if (isSource) {
                        mHandler.sendEmptyMessage(MSG_GO_ZERO_SUCCEED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_GO_ZERO_FIAL);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_GO_ZERO_FIAL);
                }
            }
        }).start();
    }

    /**
     * Runs every UI update posted by the listener, the receiver and the worker threads. The
     * activity is fetched with getSolid on each message, and messages are dropped when it gives
     * null.
     */
    static class EasyHandler extends BaseHandler<EasyActivity> {

        private EasyHandler(EasyActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            EasyActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            // Each code maps to one activity method. A code with no case here is ignored.
            switch (msg.what) {
                case MSG_GET_WEIGTH_DATA: // 接收无线秤重量数据
                    activity.toGetWeightData(msg);
                    break;
                case MSG_GET_BT_WEIGTH_DATA:
                    activity.toGetBtWeightData(msg);
                    break;
                case MSG_SAVE_ORDER_SUCCEED: //页面刷新
                    activity.toSaveOrderSucceed();
                    break;
                case MSG_SAVE_ORDER_FAIL: //页面刷新
                    activity.toSaveOrderFail();
                    break;
                case MSG_ADD_GOOD: // 加入一个物品购物车
                    activity.toAddGood();
                    break;
                case MSG_GO_TAB_SUCCEED:
                    activity.toSendGoTabSucceed();
                    break;
                case MSG_GO_TAB_FIAL:
                    activity.toSendGoTabFail();
                    break;
                case MSG_GO_ZERO_SUCCEED:
                    activity.toSendGoZeroSucceed();
                    break;
                case MSG_GO_ZERO_FIAL:
                    activity.toSendGoZeroFail();
                    break;

            }
        }
    }
}
