/*
 * Runs a weighing and checkout screen. Scale readings arrive as JSON strings in a broadcast and
 * are shown as a weight. Each reading is multiplied by the typed unit price, or the price is
 * multiplied by a piece count in per-piece mode, to give a line total. Lines are gathered into the
 * in-memory orderData basket, which can be parked in two hold slots, cleared, or saved with its
 * details through the ORM DAOs and then printed. Database work runs on plain threads that report
 * back through mHandler messages, so view updates stay on the UI thread. Flags such as isInit,
 * isUserNumber, isAddOrder and isClicking are shared by the handler callbacks, text watchers and
 * click handlers, and decide which of them may change the price fields; init builds the views and
 * handler before onResume registers the receiver, and onPause unregisters it.
 */
package com.android.bt.scale.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.collect.EasyActivity;
import com.android.bt.scale.common.base.BaseActivity;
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
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.BezierAnim;
import com.android.bt.scale.widget.popwindow.ChooseGoodPopwindow;
import com.android.bt.scale.widget.popwindow.CollectBasketWindow;
import com.android.bt.scale.widget.uitls.DisplayUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling clicks, receives row deletions from the basket popup through onDeleteClick.
 */
public class WirelessActivity extends BaseActivity implements View.OnClickListener,
        CollectBasketWindow.IDeleteClickListener {
    private static final String TAG = "WirelessActivity";
    /**
     * arg1 carries the length that setEditText cuts tv_prices back to.
     */
    private static final int MSG_EDIT_DELAY = 5003;
    /**
     * obj carries the raw JSON reading string taken from the broadcast's "value" extra.
     */
    private static final int MSG_GET_WEIGTH_DATA = 5001;
    private static final int MSG_SAVE_ORDER_FAIL = 5006;
    /**
     * Sent ANIM_TIME_MS after addGood, so the form resets once the cart animation has run.
     */
    private static final int MSG_ADD_GOOD = 5007;
    /**
     * Used both as the cart animation length and as the delay before MSG_ADD_GOOD, which keeps the
     * two in step.
     */
    private static final int ANIM_TIME_MS = 1000;

    /**
     * Sent 100 ms after a total goes over 100000; its handler drops the last character of the
     * field being edited.
     */
    private static final int MSG_TO_LONG = 5002;
    private static final int MSG_SAVE_ORDER_SUCCEED = 5005;
    /**
     * The handler casts this message's obj to OrmliteGood and ignores the message when obj is
     * null.
     */
    public static final int MSG_CHOOSE_GOOD = 5004;

    private ImageView img_collect_print, img_collect_bt, img_good, img_car;
    private TextView tv_name, text_select_coustom, text_coustom_name,
            tv_goodname, text_price_unit, text_unit, tv_weight;
    private EditText tv_prices, edit_number;
    /**
     * isUserNumber selects per-piece pricing. isInputPrices and isInputNumber record which field
     * the text watchers last saw change. isClicking blocks onClick while the cart animation runs.
     * isInit stays false until the scale reports a nonzero weight or zero flag, unless the launch
     * extra sets it.
     */
    private boolean isUserNumber, isInputPrices,
            isInputNumber, isClicking, isInit;
    /**
     * While true, doGetTotalPrice leaves the shown total alone, so a load already added in weight
     * mode is not priced again. It is cleared by a zero weight reading, by entering per-piece
     * mode, or by showing a per-piece good.
     */
    private boolean isAddOrder;
    private RelativeLayout rel_w, rel_n;
    private TextView tv_guada_number_a, tv_guada_number_b;
    private TextView tv_total_price, tv_goods_number, text_cumulative, text_all_money;
    private LinearLayout lay_coustom;
    private CollectBasketWindow collectBasketWindow;
    private BezierAnim bezier_anim;
    private CheckBox checkbox_qupi, checkbox_zhiling, checkbox_wending;
    private TextView text_qupi, text_zhiling, text_wending;
    /**
     * Limits the stable-weight announcement to one per load; it is cleared together with
     * isAddOrder when the weight reads zero.
     */
    private boolean isPlayVedioStable;
    private ChooseGoodPopwindow chooseGoodPopwindow;
    /**
     * The good picked from the popup; null means the generic "其他" line with good id 0.
     */
    private OrmliteGood chooseGood;
    /**
     * These three lists are handed by reference to ChooseGoodPopwindow, so getData refills them in
     * place on the UI thread instead of replacing them.
     */
    private List<OrmliteGood> oftenList = new ArrayList<>();
    private List<OrmliteGood> weightList = new ArrayList<>();
    private List<OrmliteGood> numberList = new ArrayList<>();
    /**
     * orderData is the active basket and is null when nothing has been added. oldOrderDataA and
     * oldOrderDataB are the parked baskets, swapped in and out by doGuaDanA and doGuaDanB.
     */
    private OrderData orderData, oldOrderDataA, oldOrderDataB;
    /**
     * device comes from the launch intent; connectDev is the connected scale found by getData.
     * Readings are dropped when both are known and their MAC addresses differ.
     */
    private OrmliteDevices device, connectDev;
    /**
     * 0 means no customer is chosen; the other custom fields travel with it into saved and parked
     * orders.
     */
    private int customId;
    private String customAddress;
    private String customPhone;
    private String customName;
    private String customComment;
    private WirelessHandler mHandler;
    /**
     * "kg" means readings are kilograms; any other stored value is handled as grams.
     */
    private String unit;

    /**
     * Routes messages from the receiver, the price checks and the worker threads to activity
     * methods on the UI thread.
     */
    static class WirelessHandler extends BaseHandler<WirelessActivity> {
        private WirelessHandler(WirelessActivity o) {
            super(o);
        }

        @Override
        public void handleMessage(Message msg) {
            WirelessActivity activity = getSolid();
            // getSolid can yield null, in which case the message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_WEIGTH_DATA:
                    activity.toGetWeightData(msg);
                    break;
                case MSG_EDIT_DELAY:
                    activity.toEditDelay(msg);
                    break;
                case MSG_TO_LONG:
                    activity.toLong();
                    break;
                case MSG_CHOOSE_GOOD:
                    activity.toChooseGood(msg);
                    break;
                case MSG_SAVE_ORDER_SUCCEED:
                    activity.toSaveOrderSucceed();
                    break;
                case MSG_SAVE_ORDER_FAIL:
                    activity.toSaveOrderFail();
                    break;
                case MSG_ADD_GOOD:
                    activity.toAddGood();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs after the cart animation: totals are recomputed from the basket, the form is reset and
     * clicks are enabled again.
     */
    private void toAddGood() {
        updateLeijiUi();
        // In weight mode the total stays frozen until the pan reads zero; per-piece mode can price
        // the next line at once.
        if (!isUserNumber) {
            isAddOrder = true;
        }
        cleanUi();
        isClicking = false;
    }

    private void toSaveOrderSucceed() {
        hideLoading();
        ToastUtils.showTextToast("保存订单成功");
        // Only the active basket and customer are reset; parked baskets A and B are kept.
        cleanUi();
        // Cleared before updateLeijiUi so that the totals show as empty.
        orderData = null;
        customId = 0;
        customAddress = null;
        customPhone = null;
        customName = null;
        customComment = null;
        text_select_coustom.setVisibility(View.VISIBLE);
        lay_coustom.setVisibility(View.GONE);
        updateLeijiUi();
    }

    private void toSaveOrderFail() {
        // The basket and customer are left as they were, so the sale can be tried again.
        hideLoading();
        ToastUtils.showTextToast("保存订单失败");
    }

    private void toChooseGood(Message msg) {
        // A null good is ignored. Otherwise the good is shown, the popup is closed and the good's
        // pick count is raised in the background.
        if (msg.obj != null) {
            showGood((OrmliteGood) msg.obj);
            if (chooseGoodPopwindow != null) {
                chooseGoodPopwindow.dismiss();
            }
            updateGoodChooseTimes((OrmliteGood) msg.obj);
        }
    }

    private void toEditDelay(Message msg) {
        // Runs 100 ms after doEditPrice found an invalid price, once the watcher callback that saw
        // it has returned.
        setEditText(msg.arg1, tv_prices);
    }

    /**
     * Drops the last character of whichever field was last edited. The setText fires that field's
     * watcher, which prices again and, if the total is still over the cap, queues another trim.
     * Example: a price of 99999 at 2 kg gives 199998; the trim leaves 9999, and 19998 passes.
     */
    private void toLong() {
        if (isInputNumber && !TextUtils.isEmpty(edit_number.getText())) {
            String s = edit_number.getText().toString();
            edit_number.setText(s.substring(0, s.length() - 1));
            // s.length() - 1 is the new length, so the cursor goes to the end.
            edit_number.setSelection(s.length() - 1);
        }
        if (isInputPrices && !TextUtils.isEmpty(tv_prices.getText())) {
            String s = tv_prices.getText().toString();
            tv_prices.setText(s.substring(0, s.length() - 1));
            tv_prices.setSelection(s.length() - 1);
        }
    }

    private void toGetWeightData(Message msg) {
        // Readings from a scale other than this screen's device are skipped; when either side is
        // unknown, every reading is used.
        if (connectDev != null && device != null) {
            if (!connectDev.getMacAddress().equals(device.getMacAddress())) {
                return;
            }
        }
        if (msg.obj != null) {
            String result = (String) msg.obj;
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Every field arrives as a string and is parsed as an int. A missing key raises
                // JSONException, which is caught and drops the reading.
                int weight = Integer.parseInt(jsonObject.getString("wight"));
                int point = Integer.parseInt(jsonObject.getString("point"));//如果1位小数点weight/10.0，如果2位小数点
                int wending = Integer.parseInt(jsonObject.getString("stable"));//稳定
                Integer.parseInt(jsonObject.getString("voltage"));//电压
                int sign = Integer.parseInt(jsonObject.getString("sign"));//1负号
                int zero = Integer.parseInt(jsonObject.getString("zero"));//零点
                int qupi = Integer.parseInt(jsonObject.getString("tabe"));//去皮
                // Until a reading has a nonzero weight or zero flag, a loading dialog is shown.
                // The first such reading hides the dialog and sets isInit, but that reading is
                // itself not displayed.
                if (!isInit) {
                    if (weight == 0 && zero == 0) {
                        setLoadingDialogMessage("初始化 ...");
                        showLoading();
                    } else {
                        setLoadingDialogMessage(null);
                        hideLoading();
                        isInit = true;
                    }
                    return;
                }
                // In per-piece mode the reading is dropped before the weight, total and indicator
                // boxes are updated.
                if (isUserNumber) {//计件
                    return;
                }
                // In kilogram mode, point gives the number of decimal places. Example: weight 1234
                // with point 2 is divided by 100 to give 12.34. Values of point outside 0 to 3
                // leave "0.000". In gram mode the raw integer is shown, whatever point says.
                String weight_goods = "0.000";
                if (unit.equals("kg")) {
                    switch (point) {
                        case 0:
                            weight_goods = String.valueOf(weight);
                            break;
                        case 1:
                            weight_goods = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(weight, 10.0, 1), "0.0");
                            break;
                        case 2:
                            weight_goods = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(weight, 100.0, 2), "0.00");
                            break;
                        case 3:
                            weight_goods = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(weight, 1000.0, 3), "0.000");
                        default:
                            break;
                    }
                } else {
                    weight_goods = String.valueOf(weight);
                }
                // An empty pan re-arms both the pricing and the spoken announcement for the next
                // load.
                if (Double.valueOf(weight_goods).compareTo(Double.valueOf(0)) == 0) {
                    isAddOrder = false;
                    isPlayVedioStable = false;
                }
                // sign 1 shows a minus and a zero total, and doGetTotalPrice then also yields 0.00
                // for the negative weight. Other sign values leave the old weight text.
                if (sign == 0) {//正数
                    tv_weight.setText(weight_goods);
                } else if (sign == 1) {//负号
                    tv_weight.setText("-" + weight_goods);
                    tv_total_price.setText("0.00");
                }
                // The total is recomputed from the price and the weight just shown, unless the
                // load was already added.
                if (!isAddOrder) {
                    doGetTotalPrice();
                }
                String goods_money = tv_total_price.getText().toString();
                // Speaks only for a stable reading with a nonzero total; playWeithVedio then
                // limits this to once per load.
                if (wending == 1 && !ScaleUtil.isStringEmpty(goods_money)
                        && Double.valueOf(goods_money).compareTo(Double.valueOf(0)) != 0) {
                    String name = tv_goodname.getText().toString();
                    if (name.equals("其他")) {
                        name = "其他商品";
                    }
                    playWeithVedio(name,
                            ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_weight.getText().toString()), "#.###"),
                            ScaleUtil.getTwoValidDecimal(Double.parseDouble(tv_total_price.getText().toString()), "#.##"));
                }
                // The three indicator checkboxes mirror the stable, zero and tare flags, and are
                // highlighted when the flag is 1.
                if (wending == 1) {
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
                if (qupi == 1) {
                    checkbox_qupi.setChecked(true);
                    text_qupi.setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    checkbox_qupi.setChecked(false);
                    text_qupi.setTextColor(getResources().getColor(R.color.white));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a device, the intent opens WifiScaleDetailActivity instead. Otherwise the device
     * goes in as the serializable "info" extra and the flag as "isinit", both read back in init.
     */
    public static Intent getLaunchIntent(Context ctx, OrmliteDevices devices, boolean isinit) {
        if (devices != null) {
            Intent intent = new Intent(ctx, WirelessActivity.class);
            intent.putExtra("isinit", isinit);
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", devices);
            intent.putExtras(bundle);
            return intent;
        } else {
            return new Intent(ctx, WifiScaleDetailActivity.class);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wireless;
    }

    @Override
    protected void init() {
        // The handler is created first because the text watchers attached in initView can post
        // delayed messages through it.
        mHandler = new WirelessHandler(this);
        initView();
        // A true "isinit" extra skips the loading wait for the first scale reading.
        isInit = getIntent().getBooleanExtra("isinit", false);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            device = (OrmliteDevices) bundle.getSerializable("info");
        }
        // Runs last because it shows the device name. It sets the count text before reading unit,
        // but the empty price makes that repricing give 0.00 without touching unit.
        viewReset();
    }

    @Override
    public void onResume() {
        //在这里也进行广播的注册
        super.onResume();
        // Registered on every resume and unregistered in onPause, so readings and status changes
        // arrive only while the screen is in front.
        registerReceiver(mReceiver, makeBroadcastFilter());
        // Broadcasts are missed while paused, so the icons are reset here from the service's
        // static flags; either scale flag counts as online.
        if (DevicesServiceUtil.isScaleOnline || DevicesServiceUtil.isWirelessScaleOnline) {
            img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
        } else {
            img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
        }
        if (DevicesServiceUtil.isPrintfOnline) {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
        } else {
            img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
        }
        // Goods and the connected device are reloaded on every resume.
        getData();
    }

    /**
     * Lists are cleared on the UI thread, loaded on a worker thread that polls every 500 ms until
     * the database handler exists, and refilled in place on the UI thread. connectDev becomes the
     * first connected device, with Bluetooth scales checked before wireless ones.
     */
    private void getData() {
        // Emptied at once, so the popup shows no stale goods while the worker loads.
        weightList.clear();
        numberList.clear();
        oftenList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //保证数据库一定要初始化了
                    while (OrmliteDatabaseHandler.getInstance() == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    // Null results from these queries leave the matching list empty.
                    final List<OrmliteGood> weights = goodDao.queryWeightShowGood();
                    final List<OrmliteGood> numbers = goodDao.queryNumberShowGood();
                    final List<OrmliteGood> often = new ArrayList<>();
                    List<OrmliteGood> choose_list = goodDao.queryChooseTimes();
                    if (choose_list != null) {
                        // Keeps at most the first 12 entries of queryChooseTimes, in the order
                        // returned.
                        int size = 12;//最多显示找着多少个
                        if (choose_list.size() <= size) {
                            size = choose_list.size();
                        }
                        for (int i = 0; i < size; i++) {
                            often.add(choose_list.get(i));
                        }
                    }
                    // Results are posted because the lists are shared with the popup, which runs
                    // on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            weightList.clear();
                            if (weights != null) {
                                weightList.addAll(weights);
                            }
                            numberList.clear();
                            if (numbers != null) {
                                numberList.addAll(numbers);
                            }
                            oftenList.clear();
                            oftenList.addAll(often);
                            // The popup builds its pages once, so one built before this load is rebuilt.
                            if (chooseGoodPopwindow != null && !chooseGoodPopwindow.isShowing()) {
                                chooseGoodPopwindow = null;
                            }
                        }
                    });
                    // The device lookup runs after the list update is posted, so goods may show
                    // before connectDev changes.
                    OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
                    List<OrmliteDevices> btlist = ormliteDevicesDao.queryDevicesByTpye("btScale");
                    List<OrmliteDevices> wlist = ormliteDevicesDao.queryDevicesByTpye("wirelessScale");
                    List<OrmliteDevices> devices = new ArrayList<>();
                    if (btlist != null && !btlist.isEmpty()) {
                        devices.addAll(btlist);
                    }
                    if (wlist != null && !wlist.isEmpty()) {
                        devices.addAll(wlist);
                    }
                    for (OrmliteDevices d : devices) {
                        // getIsConnect() == 1 marks a device as connected; when none matches,
                        // connectDev keeps its previous value.
                        if (d.getIsConnect() == 1) {
                            connectDev = d;
                            break;
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Covers the five actions that mReceiver compares against: scale and printer status, wireless
     * online and offline, and wireless weight values.
     */
    private IntentFilter makeBroadcastFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE");
        intentFilter.addAction("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE");
        return intentFilter;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Status actions only swap icons; a value action forwards the "value" string to the
            // handler as MSG_GET_WEIGTH_DATA.
            String action = intent.getAction();
            if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS")) {
                // The "online" extra defaults to false, which shows the offline icon.
                if (intent.getBooleanExtra("online", false)) {
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
                } else {
                    img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
                }
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS")) {
                if (intent.getBooleanExtra("online", false)) {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print_online);
                } else {
                    img_collect_print.setBackgroundResource(R.mipmap.icon_weight_print);
                }
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE".equals(action)) {
                img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt_online);
            } else if ("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE".equals(action)) {
                img_collect_bt.setBackgroundResource(R.mipmap.icon_weight_bt);
            } else if (action.equals("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE")) {
                String s = intent.getStringExtra("value");
                Message msg = new Message();
                msg.what = MSG_GET_WEIGTH_DATA;
                msg.obj = s;
                mHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(mReceiver);
    }

    /**
     * Clears the three indicators to unchecked and white, as on a fresh screen.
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
     * Binds the views, routes clicks to onClick and attaches watchers to the two input fields.
     */
    private void initView() {
        img_collect_print = findViewById(R.id.img_collect_print);
        img_collect_bt = findViewById(R.id.img_collect_bt);
        img_good = findViewById(R.id.img_good);
        img_car = findViewById(R.id.img_car);
        tv_name = findViewById(R.id.tv_name);
        text_select_coustom = findViewById(R.id.text_select_coustom);
        text_coustom_name = findViewById(R.id.text_coustom_name);
        tv_goodname = findViewById(R.id.tv_goodname);
        text_price_unit = findViewById(R.id.text_price_unit);
        text_unit = findViewById(R.id.text_unit);
        tv_weight = findViewById(R.id.tv_weight);
        lay_coustom = findViewById(R.id.lay_coustom);
        tv_prices = findViewById(R.id.tv_prices);
        edit_number = findViewById(R.id.edit_number);
        rel_w = findViewById(R.id.rel_w);
        rel_n = findViewById(R.id.rel_n);
        checkbox_qupi = findViewById(R.id.checkbox_qupi);
        checkbox_zhiling = findViewById(R.id.checkbox_zhiling);
        checkbox_wending = findViewById(R.id.checkbox_wending);
        text_qupi = findViewById(R.id.text_qupi);
        text_zhiling = findViewById(R.id.text_zhiling);
        text_wending = findViewById(R.id.text_wending);
        tv_guada_number_a = findViewById(R.id.tv_guada_number_a);
        tv_guada_number_b = findViewById(R.id.tv_guada_number_b);
        tv_total_price = findViewById(R.id.tv_total_price);
        tv_goods_number = findViewById(R.id.tv_goods_number);
        text_cumulative = findViewById(R.id.text_cumulative);
        text_all_money = findViewById(R.id.text_all_money);
        bezier_anim = findViewById(R.id.bezier_anim);
        RelativeLayout btn_list = findViewById(R.id.rel_list);
        LinearLayout btn_back = findViewById(R.id.btn_back);
        LinearLayout lay_set = findViewById(R.id.lay_set);
        TextView btn_easy = findViewById(R.id.btn_easy);
        TextView text_allFood = findViewById(R.id.text_allFood);
        LinearLayout lay_good1 = findViewById(R.id.lay_good1);
        RelativeLayout rel_guadan_a = findViewById(R.id.rel_guadan_a);
        RelativeLayout rel_guadan_b = findViewById(R.id.rel_guadan_b);
        TextView key_zhiling = findViewById(R.id.key_zhiling);
        TextView key_qupi = findViewById(R.id.key_qupi);
        TextView text_qingchu = findViewById(R.id.text_qingchu);
        TextView text_leiji = findViewById(R.id.text_leiji);
        TextView text_back = findViewById(R.id.text_back);
        TextView text_jijian = findViewById(R.id.text_jijian);
        TextView text_shoukuan = findViewById(R.id.text_shoukuan);
        TextView text_pay = findViewById(R.id.text_pay);
        btn_list.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        lay_set.setOnClickListener(this);
        text_allFood.setOnClickListener(this);
        btn_easy.setOnClickListener(this);
        lay_good1.setOnClickListener(this);
        rel_guadan_a.setOnClickListener(this);
        rel_guadan_b.setOnClickListener(this);
        key_zhiling.setOnClickListener(this);
        key_qupi.setOnClickListener(this);
        text_qingchu.setOnClickListener(this);
        text_leiji.setOnClickListener(this);
        text_back.setOnClickListener(this);
        text_jijian.setOnClickListener(this);
        text_shoukuan.setOnClickListener(this);
        text_pay.setOnClickListener(this);
        text_select_coustom.setOnClickListener(this);
        btn_easy.setOnClickListener(this);
        // beforeTextChanged marks the price as the field being edited, for toLong;
        // afterTextChanged validates the price and reprices.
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
                doEditPrice();
            }
        });
        // Marks the count as the field being edited and reprices on each change.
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
                doGetTotalPrice();
            }
        });
        // Built once; its delete callback is onDeleteClick.
        collectBasketWindow = new CollectBasketWindow(this);
        collectBasketWindow.setDeleteClickListener(this);
    }

    /**
     * Keeps the first cound characters and restores the cursor, clamped to the new length.
     * Example: "12.345" with the cursor at 6 and cound 5 becomes "12.34" with the cursor at 5. The
     * setText fires the watcher again, which re-checks the shorter text.
     */
    private void setEditText(int cound, EditText edit) {//编辑框中输入多个.时候
        Editable editable = edit.getText();
        int len = Selection.getSelectionEnd(editable);
        edit.setText(editable.toString().substring(0, cound));
        Editable newEditable = edit.getText();
        Selection.setSelection(newEditable, len > newEditable.length() ? newEditable.length() : len);
    }

    /**
     * Enforces the price format. A bad value is not cut inside the watcher; instead a
     * MSG_EDIT_DELAY with the target length is posted for 100 ms later, and the method returns
     * without repricing.
     */
    private void doEditPrice() {
        String price = tv_prices.getText().toString();
        if (price.length() == 1) {
            // A lone "." is cleared (target length 0).
            if (price.equals(".")) {
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 0;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
        } else if (price.length() == 2) {
            // A leading zero followed by a digit keeps only the zero; for example, "05" becomes
            // "0".
            if (price.startsWith("0") && !price.contains(".")) {
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 1;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
        } else if (price.length() == 4) {
            // "0.00" is cut to "0.0", so a second zero decimal after "0.0" is refused.
            if (price.startsWith("0.00")) {
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 3;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
        } else {
            // This branch is reached for lengths 0, 3, and 5 or more; more than 9 characters are
            // cut to 9.
            if (price.length() > 9) {
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = 9;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
            // More than two decimals drop the last one. Example: "12.345" has the dot at 2 and a
            // length of 6, which is above 5, so it becomes "12.34". A leading dot gives i of 0 and
            // is not checked here.
            int i = price.indexOf(".");
            if (i > 0 && price.length() > i + 3) {
                Message msg = new Message();
                msg.what = MSG_EDIT_DELAY;
                msg.arg1 = price.length() - 1;
                mHandler.sendMessageDelayed(msg, 100);
                return;
            }
        }
        // An empty price shows a zero total.
        if (!ScaleUtil.isStringEmpty(price)) {
            doGetTotalPrice();
        } else {
            tv_total_price.setText("0.00");
        }
    }

    /**
     * Sets the form to weight mode with the generic good and an empty price, and picks the unit
     * labels from the saved preference.
     */
    private void viewReset() {
        cleanAllCheckBox();
        if (device != null) {
            tv_name.setText(device.getName());
        }
        PicassoImageViewUtil.showResImage(getContext(), R.mipmap.main_good, img_good);
        tv_goodname.setText("其他");
        text_price_unit.setText("元/千克");
        tv_prices.setText("");
        rel_w.setVisibility(View.VISIBLE);
        rel_n.setVisibility(View.GONE);
        tv_total_price.setText("0.00");
        isUserNumber = false;
        edit_number.setText("1");
        // Read from the "checkboxUnit" preference, with "kg" as the default.
        unit = (String) SPHelper.get(getContext(), "checkboxUnit", "kg");
        if (unit.equals("kg")) {
            text_unit.setText("千克");
            tv_weight.setText("0.000");
        } else {
            // Gram mode shows whole numbers, so the weight starts as "0".
            text_unit.setText("克");
            tv_weight.setText("0");
        }
    }

    /**
     * Rebuilds the totals from every basket line and writes them into orderData, setting close
     * prices equal to the total. Unit 4 lines hold grams and are divided by 1000. Example: a 1.2
     * kg line at 6.00 and a 500 g line at 3.50 give 1.7 kg and 9.50.
     */
    private void updateLeijiUi() {
        if (orderData != null && orderData.getGoods() != null) {
            double mPrices = 0;
            double mWeight = 0;
            for (OrderGoodData good : orderData.getGoods()) {
                mPrices = DoubleOperation.add(good.getMoney(), mPrices);
                if (good.getUnit() == 4) {
                    mWeight = DoubleOperation.add(DoubleOperation.div(good.getWeight(), 1000, 3), mWeight);
                } else {
                    mWeight = DoubleOperation.add(good.getWeight(), mWeight);
                }
            }
            mPrices = ScaleUtil.formatDouble(mPrices, 2);
            mWeight = ScaleUtil.formatDouble(mWeight, 3);
            orderData.setTotalPrices(mPrices);
            orderData.setClosePrices(mPrices);
            orderData.setTotalWeight(mWeight);
            if (orderData.getGoods().size() > 0) {
                tv_goods_number.setVisibility(View.VISIBLE);
                // More than 99 lines show "···" in the badge.
                if (orderData.getGoods().size() > 99) {
                    tv_goods_number.setText("···");
                } else {
                    tv_goods_number.setText(String.valueOf(orderData.getGoods().size()));
                }
                // The weight line is hidden when only per-piece lines, which add no weight, are
                // present.
                if (Double.valueOf(mWeight).compareTo(Double.valueOf(0)) > 0) {
                    text_cumulative.setVisibility(View.VISIBLE);
                    text_cumulative.setText("累计重量" + ScaleUtil.getTwoValidDecimal(mWeight,"#.###") + "千克");
                } else {
                    text_cumulative.setVisibility(View.GONE);
                }
                text_all_money.setText("¥" + ScaleUtil.getTwoValidDecimal(mPrices,"#.##") + "元");
            } else {
                // A basket with no lines shows as empty, like a null one.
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
     * Resets the good and price form to weight mode; the basket, the weight reading and isAddOrder
     * are left as they are.
     */
    private void cleanUi() {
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
    protected void doDestroy() {
    }

    /**
     * 按钮监听
     */
    @Override
    public void onClick(View view) {
        // All buttons are ignored while isClicking is set during the cart animation.
        if (isClicking) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_list:
                // The basket popup opens only when there is at least one line.
                if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
                    collectBasketWindow.setChartdata(orderData.getGoods());
                    collectBasketWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.lay_set:
                // Request code 4; a matching result code in onActivityResult closes this screen as
                // well.
                startActivityForResult(WifiScaleDetailActivity.getLaunchIntent(this, device), 4);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_easy:
                if (device != null) {
                    // Bit 0x100 of the device info is passed to EasyActivity as a flag, together
                    // with the device's MAC address and code.
                    boolean isyezi = (device.getInfo() & 0x100) == 0x100;
                    startActivity(EasyActivity.getLaunchIntent(this, true, device.getMacAddress(), device.getCode(), isyezi));
                } else {
                    ToastUtils.showTextToast("数据异常");
                }
                break;
            case R.id.lay_good1:
                // Labels print only for a positive total. The code first checks, in turn, that a
                // printer is bound, not stopped, online and set to label printing; each failed
                // check shows its own toast.
                if (Double.valueOf(tv_total_price.getText().toString()).compareTo(Double.valueOf(0)) > 0) {
                    boolean isHave = (boolean) SPHelper.get(getContext(), "isHaveBtPrintf", false);
                    if (isHave) {
                        boolean isStop = (boolean) SPHelper.get(getContext(), "isStopBtPrintf", false);
                        if (isStop) {
                            ToastUtils.showTextToast("蓝牙打印机已经停止使用");
                        } else {
                            if (!DevicesServiceUtil.isPrintfOnline) {
                                ToastUtils.showTextToast("蓝牙打印机还未连接");
                                return;
                            }
                            boolean istick = (boolean) SPHelper.get(getContext(), "isTagPrintf", false);
                            if (istick) {
                                doPrintTag();
                            } else {
                                ToastUtils.showTextToast("请先开启打印标签");
                            }
                        }
                    } else {
                        ToastUtils.showTextToast("你还没有绑定蓝牙打印机");
                    }
                }
                break;
            case R.id.rel_guadan_a:
                // This button saves the basket with isBack true, which negates the amounts.
                doCashPay(true, false);
                break;
            case R.id.rel_guadan_b:
                // Parks or restores the basket in hold slot B.
                doGuaDanB();
                break;
            case R.id.key_zhiling:
                // Zero and tare commands go to the native protocol only after the scale has
                // initialised and a device is known.
                if (device != null && isInit) {
                    WirelessProtocolNative.clickZero(0);
                }
                break;
            case R.id.key_qupi:
                if (device != null && isInit) {
                    WirelessProtocolNative.clicktape(0);
                }
                break;
            case R.id.text_qingchu:
                // Drops the active basket and customer; parked baskets are kept.
                orderData = null;
                tv_goods_number.setVisibility(View.GONE);
                text_cumulative.setVisibility(View.GONE);
                text_all_money.setText("¥0.00");
                cleanUi();
                customId = 0;
                customAddress = null;
                customPhone = null;
                customName = null;
                customComment = null;
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
                break;
            case R.id.text_leiji:
                addGood();
                break;
            case R.id.text_allFood:
                chooseGood();
                break;
            case R.id.text_back:
                // Leaves per-piece mode and reverts to weight pricing with a count of 1.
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
                // Entering per-piece mode clears isAddOrder, so a frozen weight total no longer
                // blocks pricing; the label and focus are set on every press.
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
            case R.id.lay_coustom:
            case R.id.text_select_coustom:
                // Request code 3; the picked customer comes back in onActivityResult.
                startActivityForResult(CustomerActivity.getLaunchIntent(this, true), 3);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.text_shoukuan:
                // A credit sale needs a chosen customer.
                if (customName == null) {
                    ToastUtils.showTextToast("请先选择挂账客户");
                    return;
                }
                doCashPay(false, true);
                break;
            case R.id.text_pay:
                // A plain cash sale, neither refund nor credit.
                doCashPay(false, false);
                break;
        }
    }

    /**
     * Prices the current line into tv_total_price. Per-piece mode multiplies price by count, for
     * example 2.5 × 3 = 7.50. Weight mode multiplies price by kilograms, dividing grams by 1000
     * first, for example 12 × 500 g = 12 × 0.5 = 6.00. A result above 100000 shows a toast, keeps
     * the old total and posts MSG_TO_LONG to trim the field being edited. Zero or negative results
     * show 0.00.
     */
    private void doGetTotalPrice() {
        // The frozen total of an added load is kept until the pan is emptied.
        if (isAddOrder) {
            return;
        }
        String price = tv_prices.getText().toString();
        // A lone "." cannot be parsed as a number, so it is treated as no price.
        if (".".equals(price)) {
            tv_total_price.setText("0.00");
            return;
        }
        if (isUserNumber) {
            String number = edit_number.getText().toString();
            if (!ScaleUtil.isStringEmpty(price) && !ScaleUtil.isStringEmpty(number)) {
                double result = DoubleOperation.mul(Double.parseDouble(price), Double.parseDouble(number));
                if (Double.valueOf(result).compareTo(Double.valueOf(0)) > 0) {
                    if (Double.valueOf(result).compareTo(Double.valueOf(100000)) > 0) {
                        ToastUtils.showTextToast("收款金额最大不能超过10万元");
                        mHandler.sendEmptyMessageDelayed(MSG_TO_LONG, 100);
                        return;
                    }
                    tv_total_price.setText(ScaleUtil.getTwoValidDecimal(ScaleUtil.formatDouble(result, 2),"0.00"));
                } else {
                    tv_total_price.setText("0.00");
                }
            } else {
                tv_total_price.setText("0.00");
            }
        } else {
            String weight = tv_weight.getText().toString();
            if (!ScaleUtil.isStringEmpty(price) && !ScaleUtil.isStringEmpty(weight)) {
                double result = 0;
                if (unit != null && unit.equals("kg")) {//单位是kg
                    result = DoubleOperation.mul(Double.parseDouble(price), Double.parseDouble(weight));
                } else {
                    result = DoubleOperation.mul(Double.parseDouble(price), DoubleOperation.div(Double.parseDouble(weight), 1000, 3));
                }
                if (Double.valueOf(result).compareTo(Double.valueOf(0)) > 0) {
                    if (Double.valueOf(result).compareTo(Double.valueOf(100000)) > 0) {
                        mHandler.sendEmptyMessageDelayed(MSG_TO_LONG, 100);
                        ToastUtils.showTextToast("收款金额最大不能超过10万");
                        return;
                    }
                    tv_total_price.setText(ScaleUtil.getTwoValidDecimal(ScaleUtil.formatDouble(result, 2),"0.00"));
                } else {
                    tv_total_price.setText("0.00");
                }
            } else {
                tv_total_price.setText("0.00");
            }
        }
    }

    /**
     * Speaks the good name, weight, unit word and price once per load when the "isUsevidio"
     * preference (default true) is on. The once-flag is set even when the speech engine is not
     * ready, so that load is not spoken later.
     */
    private void playWeithVedio(String name, String weight, String price) {//稳定输出重量
        boolean isUsevidio = (boolean) SPHelper.get(getContext(), "isUsevidio", true);
        if (isUsevidio && !isPlayVedioStable) {
            isPlayVedioStable = true;
            if (SpeechUtils.getInstance().isInit) {
                String monleStr = name + weight;
                // The unit word comes from the stored preference, not from the unit field.
                String danwei = (String) SPHelper.get(getContext(), "checkboxUnit", "kg");
                if (danwei.equals("kg")) {
                    monleStr = monleStr + "千克";
                } else {
                    monleStr = monleStr + "克";
                }
                SpeechUtils.getInstance().speakText(monleStr + price + "元");
            }
        }
    }

    /**
     * Speaks a sale total when "isUsevidio" is on. A trailing "元" and a leading "¥" are stripped,
     * so text in text_all_money's format also parses. String.valueOf of a double, which is what
     * doCashPay passes, has neither.
     */
    private void playLeijinVedio(String prices, boolean isBack, boolean isShoukuan) {
        boolean b = (boolean) SPHelper.get(getContext(), "isUsevidio", true);
        if (b) {
            if (prices.endsWith("元")) {
                prices = prices.substring(0, prices.length() - 1);
            }
            if (prices.startsWith("¥")) {
                prices = prices.substring(1);
            }
            prices = ScaleUtil.getTwoValidDecimal(Double.parseDouble(prices),"#.##");
            if (SpeechUtils.getInstance().isInit) {
                String monleStr = "总金额";
                // Credit wins over refund when both flags are set.
                if (isShoukuan) {
                    monleStr = "挂账";
                } else if (isBack) {
                    monleStr = "退款";
                }
                SpeechUtils.getInstance().speakText(monleStr + prices + "元");
            }
        }
    }

    /**
     * The popup is built with the lists as getData last filled them. Its height is the space
     * below the good image, capped at 480 dp. A selection returns through mHandler as
     * MSG_CHOOSE_GOOD.
     */
    private void chooseGood() {//选择商品
        // The popup is built once and reused; getData discards one that is not showing, so the
        // next open rebuilds it.
        if (chooseGoodPopwindow == null) {
            int[] location = new int[2];
            img_good.getLocationInWindow(location);
            int top = location[1];
            // The height is the space from the image's bottom to the screen bottom. Example:
            // screen 1920, top 600 and image 200 give 1120, which is then capped at 480 dp.
            int hetht = ScaleUtil.getScreenHeight(this) - top - img_good.getHeight();
            if (hetht > DisplayUtil.dip2px(this, 480)) {
                hetht = DisplayUtil.dip2px(this, 480);
            }
            chooseGoodPopwindow = new ChooseGoodPopwindow(this, mHandler, ScaleUtil.getScreenWidth(this), hetht, weightList, numberList, oftenList);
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
     * Fills the form from the picked good. Stored prices are divided by 100; units 2, 3 and 4 are
     * first multiplied by 2, 20 and 1000. Example: unit 4 with a stored price of 5 gives 5 × 1000
     * / 100 = 50. Any other unit leaves the price empty.
     */
    private void showGood(OrmliteGood ormliteGood) {//弹出框点击了商品
        if (ormliteGood == null) {
            return;
        }
        chooseGood = ormliteGood;
        tv_goodname.setText(ormliteGood.getGoodName());
        PicassoImageViewUtil.showGoodImage(getContext(), ormliteGood.getGoodPictureUrl(), img_good);
        String price = "";
        switch (ormliteGood.getGoodUnit()) {
            case 1:
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(ormliteGood.getGoodPrices(), 100, 2),"#.##");
                break;
            case 2:
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(ormliteGood.getGoodPrices() * 2L, 100, 2),"#.##");
                break;
            case 3:
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(ormliteGood.getGoodPrices() * 20L, 100, 2),"#.##");
                break;
            case 4:
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(ormliteGood.getGoodPrices() * 1000L, 100, 2),"#.##");
                break;
            case 5:
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(ormliteGood.getGoodPrices(), 100, 2),"#.##");
                break;
        }
        // Unit 5 is priced per piece; every other unit is labelled per kilogram.
        if (ormliteGood.getGoodUnit() == 5) {
            text_price_unit.setText("元/件");
        } else {
            text_price_unit.setText("元/千克");
        }
        // Setting the price fires doEditPrice, which may post a trim; doGetTotalPrice at the end
        // prices the line in the final mode.
        tv_prices.setText(price);
        tv_prices.setSelection(price.length());
        // Per-piece goods switch the form to count entry with a count of 1 and clear isAddOrder.
        if (ormliteGood.getGoodUnit() == 5) {//计件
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
     * Raises the good's pick count by one on a worker thread and writes it back; an SQLException
     * is only printed.
     */
    private void updateGoodChooseTimes(final OrmliteGood ormliteGood) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteGoodDao ormliteGoodDao = new OrmliteGoodDao();
                    ormliteGood.setChoose(ormliteGood.getChoose() + 1);
                    ormliteGoodDao.goodUpdate(ormliteGood);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Folds any priced form line into the basket, then saves the basket as a sale with payment
     * type 0. A total above 100000 is refused with a toast before the loading dialog appears; an
     * empty basket does nothing.
     */
    private void doCashPay(boolean isBack, boolean isShoukuan) {
        addGood1();
        if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() > 0) {
            if (Double.valueOf(orderData.getTotalPrices()).compareTo(Double.valueOf(100000)) > 0) {
                ToastUtils.showTextToast("收款总金额不能超过10万元");
                return;
            }
            showLoading();
            // Spoken before the save thread starts; the loading dialog stays up until
            // MSG_SAVE_ORDER_SUCCEED or MSG_SAVE_ORDER_FAIL.
            playLeijinVedio(String.valueOf(orderData.getTotalPrices()), isBack, isShoukuan);
            saveOrderData(0, isBack, isShoukuan);
        }
    }

    /**
     * Adds the form's line to the basket with the cart animation; nothing happens for a zero
     * total. Basket totals are not touched here: toAddGood recomputes them through updateLeijiUi
     * after ANIM_TIME_MS, and isClicking blocks other clicks until then.
     */
    private void addGood() {
        String goods_money = tv_total_price.getText().toString();
        if (Double.valueOf(goods_money).compareTo(Double.valueOf(0)) > 0) {
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                List<OrderGoodData> orderGoodDatas = new ArrayList<>();
                orderData.setGoods(orderGoodDatas);
            }
            OrderGoodData orderGoodData = new OrderGoodData();
            String imgUrl = null;
            if (chooseGood != null) {
                imgUrl = chooseGood.getGoodPictureUrl();
                orderGoodData.setGoodId(chooseGood.getGoodNumber());
                orderGoodData.setImgUrl(chooseGood.getGoodPictureUrl());
                orderGoodData.setMoney(Double.valueOf(goods_money));
                orderGoodData.setName(chooseGood.getGoodName());
                orderGoodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                // The list price uses the same scaling as showGood, so it differs from the sold
                // price when the price was edited.
                switch (chooseGood.getGoodUnit()) {
                    case 1:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                    case 2:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 2L, 100, 2));
                        break;
                    case 3:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 20L, 100, 2));
                        break;
                    case 4:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 1000L, 100, 2));
                        break;
                    case 5:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                }
                // Unit 5 stores the count. Weight lines store unit 1 for kilograms or 4 for grams,
                // with the shown weight in that unit.
                if (isUserNumber) {
                    orderGoodData.setUnit(5);
                    orderGoodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        orderGoodData.setUnit(1);
                    } else {
                        orderGoodData.setUnit(4);
                    }
                    orderGoodData.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            } else {
                // The generic line has id 0, no image and no list price.
                orderGoodData.setGoodId(0);
                orderGoodData.setMoney(Double.valueOf(goods_money));
                orderGoodData.setName("其他");
                orderGoodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                if (isUserNumber) {
                    orderGoodData.setUnit(5);
                    orderGoodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        orderGoodData.setUnit(1);
                    } else {
                        orderGoodData.setUnit(4);
                    }
                    orderGoodData.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            }
            orderData.getGoods().add(orderGoodData);
            //做一个添加进购物车动画
            bezier_anim.startCartAnim(img_good, img_car, R.layout.moveview, imgUrl, ANIM_TIME_MS);
            mHandler.sendEmptyMessageDelayed(MSG_ADD_GOOD, ANIM_TIME_MS);
            // Set after the animation starts; toAddGood clears it.
            isClicking = true;
        }
    }


    /**
     * Adds the form's line at once, without animation, for doCashPay. The running totals are added
     * in first, then updateLeijiUi recomputes them from all lines and cleanUi resets the form. In
     * weight mode isAddOrder is set, as in toAddGood.
     */
    private void addGood1() {
        String goods_money = tv_total_price.getText().toString();
        if (Double.valueOf(goods_money).compareTo(Double.valueOf(0)) > 0) {
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                List<OrderGoodData> orderGoodDatas = new ArrayList<>();
                orderData.setGoods(orderGoodDatas);
            }
            OrderGoodData orderGoodData = new OrderGoodData();
            if (chooseGood != null) {
                orderGoodData.setGoodId(chooseGood.getGoodNumber());
                orderGoodData.setImgUrl(chooseGood.getGoodPictureUrl());
                orderGoodData.setMoney(Double.valueOf(goods_money));
                orderGoodData.setName(chooseGood.getGoodName());
                orderGoodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                switch (chooseGood.getGoodUnit()) {
                    case 1:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                    case 2:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 2L, 100, 2));
                        break;
                    case 3:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 20L, 100, 2));
                        break;
                    case 4:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 1000L, 100, 2));
                        break;
                    case 5:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                }
                if (isUserNumber) {
                    orderGoodData.setUnit(5);
                    orderGoodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        orderGoodData.setUnit(1);
                    } else {
                        orderGoodData.setUnit(4);
                    }
                    orderGoodData.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            } else {
                orderGoodData.setGoodId(0);
                orderGoodData.setMoney(Double.valueOf(goods_money));
                orderGoodData.setName("其他");
                orderGoodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                if (isUserNumber) {
                    orderGoodData.setUnit(5);
                    orderGoodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        orderGoodData.setUnit(1);
                    } else {
                        orderGoodData.setUnit(4);
                    }
                    orderGoodData.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            }
            orderData.getGoods().add(orderGoodData);
            // updateLeijiUi below overwrites these sums with totals recomputed from every line.
            double old_prices = orderData.getTotalPrices();
            double new_prices = Double.valueOf(tv_total_price.getText().toString());
            old_prices = DoubleOperation.add(old_prices, new_prices);
            double old_weight = orderData.getTotalWeight();
            old_weight = DoubleOperation.add(old_weight, Double.valueOf(tv_weight.getText().toString()));
            orderData.setTotalWeight(old_weight);
            orderData.setClosePrices(old_prices);
            orderData.setTotalPrices(old_prices);
            updateLeijiUi();
            if (!isUserNumber) {
                isAddOrder = true;
            }
            cleanUi();
        }
    }

    /**
     * Saves the basket as one order plus one detail row per line on a worker thread, then prints
     * it. It reads orderData and the customer fields directly, so they must not be swapped until
     * MSG_SAVE_ORDER_SUCCEED or MSG_SAVE_ORDER_FAIL arrives. Any exception while building or
     * writing the order, or a missing or empty basket, reports failure; printing errors after the
     * write do not. The paytpye value is passed through unchanged.
     */
    private void saveOrderData(final int paytpye, final boolean isBack, final boolean isShoukuan) {//paytpye=0现金支付
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteOrderDao orderDao = new OrmliteOrderDao();
                    OrmliteOrderDetailDao detailDao = new OrmliteOrderDetailDao();
                    StringBuilder oldname = new StringBuilder();
                    if (orderData != null) {
                        final List<OrderGoodData> orderGoodDatas = orderData.getGoods();
                        if (orderGoodDatas != null && orderGoodDatas.size() > 0) {
                            // The order name is the line names joined by single spaces, then
                            // passed through ScaleUtil.formatOrderName.
                            int goodsize = orderGoodDatas.size();
                            for (int i = 0; i < goodsize; i++) {
                                oldname.append(orderGoodDatas.get(i).getName());
                                if (i != goodsize - 1) {//不是最后一个
                                    oldname.append(" ");
                                }
                            }
                            // One timestamp in seconds is shared by the order, its new key and
                            // every detail.
                            long thisTimes = System.currentTimeMillis() / 1000;
                            // The seller id comes from the stored user info, or 0 if absent; an
                            // employee id is set only when the "isBossLogin" preference is false.
                            boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
                            UserInfo useInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
                            int sellid = 0;
                            if (useInfo != null) {
                                sellid = useInfo.getSellerId();
                            }
                            int empId = 0;
                            if (!isBossLogin) {//员工登录
                                EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
                                if (employeeInfo != null) {
                                    empId = employeeInfo.getEmployeeId();
                                }
                            }
                            // A basket that already has a key keeps it; otherwise the DAO creates
                            // one from the timestamp.
                            String orderKey = orderData.getOrderKey();
                            if (orderData.getOrderKey() == null) {
                                orderKey = orderDao.createOrderKey(thisTimes);
                            }
                            List<OrmliteOrderDetail> details = new ArrayList<>();
                            // Amounts become cents by multiplying by 100 and casting to long; for
                            // example, 12.34 becomes 1234. The discount is total minus close, and
                            // every basket-total update in this class sets the two equal, so the
                            // discount comes to 0 here.
                            long totalMoneyValus = (long) DoubleOperation.mul(orderData.getTotalPrices(), 100);
                            long clostMoneyValus = (long) DoubleOperation.mul(orderData.getClosePrices(), 100);
                            long disCountValus = (long) DoubleOperation.mul(DoubleOperation.sub(orderData.getTotalPrices(), orderData.getClosePrices()), 100);
                            OrmliteOrder order = new OrmliteOrder(orderKey, totalMoneyValus, clostMoneyValus, disCountValus,
                                    0, thisTimes, goodsize, paytpye, 0, 1, sellid, empId, customId, ScaleUtil.formatOrderName(oldname.toString()), "app");
                            // A refund rebuilds the order with all three amounts negated.
                            if (isBack) {//是否是退款
                                totalMoneyValus = -(long) DoubleOperation.mul(orderData.getTotalPrices(), 100);
                                clostMoneyValus = -(long) DoubleOperation.mul(orderData.getClosePrices(), 100);
                                disCountValus = -(long) DoubleOperation.mul(DoubleOperation.sub(orderData.getTotalPrices(), orderData.getClosePrices()), 100);
                                order = new OrmliteOrder(orderKey, totalMoneyValus, clostMoneyValus, disCountValus,
                                        0, thisTimes, goodsize, paytpye, 0, 1, sellid, empId, customId, ScaleUtil.formatOrderName(oldname.toString()), "app");
                            }
                            order.setCustomAddress(customAddress);
                            order.setCustomName(customName);
                            order.setCustomPhone(customPhone);
                            order.setCustomComment(customComment);
                            // Money type 1 marks a credit sale.
                            if (isShoukuan) {//是否是挂账
                                order.setMoneyType(1);
                            }
                            for (int i = 0; i < goodsize; i++) {
                                OrderGoodData ogd = orderGoodDatas.get(i);
                                if (ogd != null) {
                                    // Each line's share of the close total is close × line money /
                                    // total, rounded to 2 places. Example: close 10.00, total
                                    // 10.00 and a 4.00 line give 4.00, stored as 400 cents. The
                                    // unit price divides that share by kilograms, by count, or by
                                    // grams / 1000; for example, 4.00 over 0.5 kg gives 800 cents.
                                    long prices = (long) DoubleOperation.mul(ogd.getPrice(), 100);
                                    double close = DoubleOperation.div(DoubleOperation.mul(orderData.getClosePrices(), ogd.getMoney()), orderData.getTotalPrices(), 2);
                                    long shareMoneyCents = (long) DoubleOperation.mul(close, 100);
                                    long shareUnitPriceCents = 0;
                                    if (ogd.getUnit() == 1) {
                                        shareUnitPriceCents = (long) ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(close, ogd.getWeight(), 2), 100), 2);
                                    } else {
                                        if (ogd.getUnit() == 5) {
                                            shareUnitPriceCents = (long) ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(close, ogd.getNumber(), 2), 100), 2);
                                        } else {
                                            if (ogd.getUnit() == 4) {
                                                shareUnitPriceCents = (long) ScaleUtil.formatDouble(DoubleOperation.mul(DoubleOperation.div(close, DoubleOperation.div(ogd.getWeight(), 1000, 3), 2), 100), 2);
                                            }
                                        }
                                    }
                                    OrmliteOrderDetail detail = null;
                                    // Kilogram lines store their weight in grams, so 1.25 kg
                                    // becomes 1250. Gram lines store their weight as it is, and
                                    // per-piece lines store the count.
                                    if (ogd.getUnit() == 1) {
                                        detail = new OrmliteOrderDetail(ogd.getName(), ogd.getImgUrl(), ogd.getGoodId(), (long) DoubleOperation.mul(ogd.getWeight(), 1000), 0L, ogd.getUnit(), prices, shareUnitPriceCents, shareMoneyCents, thisTimes);
                                    } else if (ogd.getUnit() == 5) {
                                        detail = new OrmliteOrderDetail(ogd.getName(), ogd.getImgUrl(), ogd.getGoodId(), 0L, (long) ogd.getNumber(), ogd.getUnit(), prices, shareUnitPriceCents, shareMoneyCents, thisTimes);
                                    } else if (ogd.getUnit() == 4) {
                                        detail = new OrmliteOrderDetail(ogd.getName(), ogd.getImgUrl(), ogd.getGoodId(), (long) ogd.getWeight(), (long) ogd.getNumber(), ogd.getUnit(), prices, shareUnitPriceCents, shareMoneyCents, thisTimes);
                                    }
                                    // The list price is stored in cents only when it is positive
                                    // and not identical to the sold price.
                                    if (Double.valueOf(ogd.getOldPrice()).compareTo(Double.valueOf(0)) > 0 && Double.doubleToLongBits(ogd.getOldPrice()) != Double.doubleToLongBits(ogd.getPrice())) {
                                        detail.setOrderOldPrices((int) DoubleOperation.mul(ogd.getOldPrice(), 100));
                                    }
                                    // Refunds also negate each line's money, count and weight.
                                    if (isBack) {//如果是退款
                                        detail.setOrderMoney(-detail.getOrderMoney());
                                        detail.setOrderGoodCount(-detail.getOrderGoodCount());
                                        detail.setOrderGoodWeight(-detail.getOrderGoodWeight());
                                    }
                                    detail.setOrder(order);
                                    details.add(detail);
                                }
                            }
                            // The order is written before its details; any exception while
                            // building or writing goes to the outer catch.
                            order.setSecretid(String.valueOf(sellid));
                            orderDao.orderAdd(order);
                            detailDao.orderDetailBatchAdd(details);
                            LogUtils.d("WirelessActivity", "保持订单，记账到数据库");
                            try {
                                // With "isPrintTwoTitick" on, the ticket is printed twice, one
                                // second apart, with first argument 0 and then 1.
                                boolean isTwo = (boolean) SPHelper.get(getContext(), "isPrintTwoTitick", false);
                                if (isTwo) {
                                    PrintUtil.getInstance().newPrintOrderData(0, order, details);
                                    Thread.sleep(1000);
                                    PrintUtil.getInstance().newPrintOrderData(1, order, details);
                                } else {
                                    PrintUtil.getInstance().newPrintOrderData(0, order, details);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent after printing, so the loading dialog stays up through it.
                            mHandler.sendEmptyMessage(MSG_SAVE_ORDER_SUCCEED);
                        } else {
                            mHandler.sendEmptyMessage(MSG_SAVE_ORDER_FAIL);
                            LogUtils.e("WirelessActivity", "保存订单，操作数据库失败！");
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_SAVE_ORDER_FAIL);
                        LogUtils.e("WirelessActivity", "保存订单，操作数据库失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_SAVE_ORDER_FAIL);
                    LogUtils.e("WirelessActivity", "保存订单，操作数据库失败！");
                }
            }
        }).start();
    }

    /**
     * Folds the priced form line into the basket before it is parked. Unlike addGood1, it converts
     * gram weights to kilograms for the running total and refreshes no views; doGuaDanA and
     * doGuaDanB redraw afterwards.
     */
    private void checkIsHaveGood() {
        String goods_money = tv_total_price.getText().toString();
        if (Double.valueOf(goods_money).compareTo(Double.valueOf(0)) > 0) {
            if (orderData == null) {
                orderData = new OrderData();
            }
            if (orderData.getGoods() == null) {
                List<OrderGoodData> orderGoodDatas = new ArrayList<>();
                orderData.setGoods(orderGoodDatas);
            }
            OrderGoodData orderGoodData = new OrderGoodData();
            if (chooseGood != null) {
                orderGoodData.setGoodId(chooseGood.getGoodNumber());
                orderGoodData.setImgUrl(chooseGood.getGoodPictureUrl());
                orderGoodData.setMoney(Double.valueOf(goods_money));
                orderGoodData.setName(chooseGood.getGoodName());
                orderGoodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                switch (chooseGood.getGoodUnit()) {
                    case 1:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                    case 2:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 2L, 100, 2));
                        break;
                    case 3:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 20L, 100, 2));
                        break;
                    case 4:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices() * 1000L, 100, 2));
                        break;
                    case 5:
                        orderGoodData.setOldPrice(DoubleOperation.div(chooseGood.getGoodPrices(), 100, 2));
                        break;
                }
                if (isUserNumber) {
                    orderGoodData.setUnit(5);
                    orderGoodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        orderGoodData.setUnit(1);
                    } else {
                        orderGoodData.setUnit(4);
                    }
                    orderGoodData.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            } else {
                orderGoodData.setGoodId(0);
                orderGoodData.setMoney(Double.valueOf(goods_money));
                orderGoodData.setName("其他");
                orderGoodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                if (isUserNumber) {
                    orderGoodData.setUnit(5);
                    orderGoodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    if (unit.equals("kg")) {
                        orderGoodData.setUnit(1);
                    } else {
                        orderGoodData.setUnit(4);
                    }
                    orderGoodData.setWeight(Double.valueOf(tv_weight.getText().toString()));
                }
            }
            orderData.getGoods().add(orderGoodData);
            double old_prices = orderData.getTotalPrices();
            double new_prices = Double.valueOf(tv_total_price.getText().toString());
            old_prices = DoubleOperation.add(old_prices, new_prices);
            double old_weight = orderData.getTotalWeight();
            double goodWeight = Double.valueOf(tv_weight.getText().toString());
            if (unit != null && !unit.equals("kg")) {
                //g --> kg
                goodWeight = DoubleOperation.div(goodWeight, 1000, 3);
            }
            old_weight = DoubleOperation.add(old_weight, goodWeight);
            orderData.setTotalWeight(old_weight);
            orderData.setClosePrices(old_prices);
            orderData.setTotalPrices(old_prices);
        }
    }

    /**
     * Swaps the active basket with hold slot A. The current customer is stored on the basket
     * before parking and then cleared. A slot with lines is restored and receives the active
     * basket, which may be null. An empty slot with a non-empty basket takes the basket and leaves
     * none active. When both are empty, nothing is swapped.
     */
    private void doGuaDanA() {
        checkIsHaveGood();
        if (customId != 0 && orderData != null) {
            orderData.setCustomId(customId);
            orderData.setCustomAddress(customAddress);
            orderData.setCustomName(customName);
            orderData.setCustomPhone(customPhone);
            orderData.setCustomComment(customComment);
        }
        customId = 0;
        customAddress = null;
        customName = null;
        customPhone = null;
        customComment = null;
        OrderData temp = orderData;
        if (oldOrderDataA != null && oldOrderDataA.getGoods() != null && oldOrderDataA.getGoods().size() > 0) {
            orderData = oldOrderDataA;
        } else if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() != 0) {
            orderData = null;
        } else {
            return;
        }
        oldOrderDataA = temp;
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
        // A restored basket brings back its stored customer; otherwise the customer picker label
        // shows.
        if (orderData != null) {
            if (orderData.getCustomId() != 0) {
                customId = orderData.getCustomId();
                customAddress = orderData.getCustomAddress();
                customName = orderData.getCustomName();
                customPhone = orderData.getCustomPhone();
                customComment = orderData.getCustomComment();
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
                text_coustom_name.setText(customName);
            } else if (customId == 0) {
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        } else {
            if (customId == 0) {
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        }
        // The slot badge shows the parked line count, or "···" above 99.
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
        // cleanUi resets the form for the restored or empty basket.
        cleanUi();
    }

    /**
     * Performs the same swap as doGuaDanA, using hold slot B and its badge; it is reached from the
     * rel_guadan_b button.
     */
    private void doGuaDanB() {
        checkIsHaveGood();
        if (customId != 0 && orderData != null) {
            orderData.setCustomId(customId);
            orderData.setCustomAddress(customAddress);
            orderData.setCustomName(customName);
            orderData.setCustomPhone(customPhone);
            orderData.setCustomComment(customComment);
        }
        customId = 0;
        customAddress = null;
        customName = null;
        customPhone = null;
        customComment = null;
        OrderData temp = orderData;
        if (oldOrderDataB != null && oldOrderDataB.getGoods() != null && oldOrderDataB.getGoods().size() > 0) {
            orderData = oldOrderDataB;
        } else if (orderData != null && orderData.getGoods() != null && orderData.getGoods().size() != 0) {
            orderData = null;
        } else {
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
            if (orderData.getCustomId() != 0) {
                customId = orderData.getCustomId();
                customAddress = orderData.getCustomAddress();
                customName = orderData.getCustomName();
                customPhone = orderData.getCustomPhone();
                customComment = orderData.getCustomComment();
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
                text_coustom_name.setText(customName);
            } else if (customId == 0) {
                text_select_coustom.setVisibility(View.VISIBLE);
                lay_coustom.setVisibility(View.GONE);
            } else {
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
            }
        } else {
            if (customId == 0) {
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
     * Request 3 with result 3 takes the picked customer from the extras, with id 0 if absent;
     * request 4 with result 4 closes this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == 3) {
            if (data != null) {
                customId = data.getIntExtra("id", 0);
                customName = data.getStringExtra("name");
                customPhone = data.getStringExtra("phone");
                customAddress = data.getStringExtra("address");
                customComment = data.getStringExtra("comment");
                text_select_coustom.setVisibility(View.GONE);
                lay_coustom.setVisibility(View.VISIBLE);
                text_coustom_name.setText(customName);
            }
        } else if (requestCode == 4 && resultCode == 4) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Removes the basket line at the popup's position, recomputes the totals and closes the popup
     * once the basket is empty.
     */
    @Override
    public void onDeleteClick(int position) {
        if (orderData != null && orderData.getGoods() != null) {
            orderData.getGoods().remove(position);
            updateLeijiUi();
            if (orderData.getGoods().size() == 0) {
                collectBasketWindow.dismiss();
            }
        }
    }

    /**
     * Prints a label for the current form line on a worker thread. The line is per piece (unit 5)
     * or per kilogram (unit 1), and the print time is passed in milliseconds.
     */
    private void doPrintTag() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String money = tv_total_price.getText().toString();
                String name = tv_goodname.getText().toString();
                OrderGoodData goodData = new OrderGoodData();
                goodData.setName(name);
                goodData.setMoney(Double.parseDouble(money));
                if (isUserNumber) {
                    goodData.setUnit(5);
                    goodData.setNumber(Integer.parseInt(edit_number.getText().toString()));
                } else {
                    goodData.setUnit(1);
                    double weight = Double.valueOf(tv_weight.getText().toString());
                    if (!unit.equals("kg")) {
                        //g --> kg, as the label prints kilograms
                        weight = DoubleOperation.div(weight, 1000, 3);
                    }
                    goodData.setWeight(weight);
                }
                goodData.setPrice(Double.valueOf(tv_prices.getText().toString()));
                PrintUtil.getInstance().printLabel(goodData, System.currentTimeMillis());
            }
        }).start();
    }
}
