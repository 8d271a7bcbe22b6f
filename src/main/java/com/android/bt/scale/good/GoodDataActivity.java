/*
 * Adds a new scale good or edits an existing one. A background thread loads every local good, plus
 * the good whose number came in the launch intent, and a handler brings the result back to fill
 * the form. Saving checks the form against that loaded list. A second thread then posts the good
 * to the server and, only when the reply's codeId is 1, inserts or updates the local row. Both
 * outcomes return through GoodDataHandler, which hides the loading indicator and then either
 * finishes with result 1 or shows the error.
 */
package com.android.bt.scale.good;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 商品资料：新增（号数为0）或编辑一个商品。先保存到平台，平台成功后再写本地商品表，
 * 然后以结果码1返回商品列表。
 */
public class GoodDataActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GoodDataActivity";

    /**
     * Request code for the common-goods picker; onActivityResult accepts its reply only together
     * with result code 2.
     */
    private static final int REQUEST_DEF_GOOD = 2;//去常用商品库选择商品
    /**
     * Codes sent from the worker threads to GoodDataHandler; each of the four maps to exactly one
     * branch of handleMessage.
     */
    private static final int MSG_GET_GOOD_SUCCEED = 2901;//读取商品数据完成
    private static final int MSG_SAVE_GOOD_SUCCEED = 2902;//保存商品成功
    private static final int MSG_SAVE_GOOD_FAIL = 2903;//保存商品失败
    private static final int MSG_GET_GOOD_FAIL = 2904;//读取商品数据失败

    /**
     * Pricing types sent as pricingType and stored as the good's unit. The form can only produce
     * these two, while toGetGoodSucceed also reads types 2, 3 and 4 from existing rows.
     */
    private static final int UNIT_WEIGHT = 1;//称重商品，单价为元/千克
    private static final int UNIT_NUMBER = 5;//计件商品，单价为元/件

    private EditText et_number, et_name, et_price;
    private RadioButton rb_weight, rb_number;
    private TextView tv_price_unit;
    private ImageView img_good;

    private GoodDataHandler mHandler;
    private int goodNumber;//启动时传入的号数，0为新增商品
    private OrmliteGood good;//编辑的商品，新增时为null
    private List<OrmliteGood> allGoods;//本地全部商品，用于检查号数和名称是否重复
    /**
     * Sent as goodsUrl. It is set from the edited good or from the picker, and stays null until
     * one of them supplies it.
     */
    private String pictureUrl;//商品图片

    /**
     * @param goodNumber 要编辑的商品号数，0表示新增商品
     */
    public static Intent getLaunchIntent(Context context, int goodNumber) {
        Intent intent = new Intent(context, GoodDataActivity.class);
        intent.putExtra("goodNumber", goodNumber);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_good_data;
    }

    @Override
    protected void init() {
        // The handler must exist before getGoodData starts its thread, because that thread posts
        // to it.
        mHandler = new GoodDataHandler(this);
        // A missing extra reads as 0, which puts the screen in add mode.
        goodNumber = getIntent().getIntExtra("goodNumber", 0);
        initView();
        getGoodData();
    }

    private void initView() {
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        LinearLayout lay_add_picture = (LinearLayout) findViewById(R.id.lay_add_picture);
        RadioGroup rg_unit = (RadioGroup) findViewById(R.id.rg_unit);
        img_good = (ImageView) findViewById(R.id.img_good);
        et_number = (EditText) findViewById(R.id.et_number);
        et_name = (EditText) findViewById(R.id.et_name);
        et_price = (EditText) findViewById(R.id.et_price);
        rb_weight = (RadioButton) findViewById(R.id.rb_weight);
        rb_number = (RadioButton) findViewById(R.id.rb_number);
        tv_price_unit = (TextView) findViewById(R.id.tv_price_unit);

        btn_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        lay_add_picture.setOnClickListener(this);
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_number) {
                    tv_price_unit.setText("元/件");
                } else {
                    tv_price_unit.setText("元/千克");
                }
            }
        });

        if (goodNumber > 0) {
            tv_title.setText("编辑商品");
        } else {
            tv_title.setText("添加商品");
        }
        // pictureUrl is still null here; the image is shown again once toGetGoodSucceed or
        // onActivityResult supplies a URL.
        PicassoImageViewUtil.showGoodImage(getContext(), pictureUrl, img_good);
    }

    /**
     * 读取本地商品表：全部商品用于查重，编辑时再取出要编辑的商品。
     */
    private void getGoodData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待数据库初始化完成
                while (OrmliteDatabaseHandler.getInstance() == null) {
                    try {
                        // Polls every 100 ms until the database singleton exists; an interrupt is
                        // only logged, so the loop keeps waiting.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    OrmliteGoodDao goodDao = new OrmliteGoodDao();
                    // Fills allGoods for the duplicate checks; if a query throws, the activity
                    // finishes through MSG_GET_GOOD_FAIL.
                    allGoods = goodDao.queryAllGoods();
                    if (goodNumber > 0) {
                        // Stays null when no row has this number, which toGetGoodSucceed reports
                        // as a missing good.
                        good = goodDao.queryOnNumberGood(goodNumber);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_GOOD_FAIL);
                    return;
                }
                // Reached only when both queries returned without an SQLException.
                mHandler.sendEmptyMessage(MSG_GET_GOOD_SUCCEED);
            }
        }).start();
    }

    private void toGetGoodSucceed() {
        if (good != null) {
            et_number.setText(String.valueOf(good.getGoodNumber()));
            et_name.setText(good.getGoodName());
            et_name.setSelection(et_name.getText().length());
            // 本地单价单位为分；计价方式2、3、4换算成每千克的价格显示
            double prices = 0;
            // Example: unit 4 with a stored price of 150 gives 150 × 1000 / 100 = 1500.00, and
            // unit 1 with 1250 gives 12.50. Any unit not listed leaves prices at 0, shown as 0.00.
            switch (good.getGoodUnit()) {
                case UNIT_WEIGHT:
                case UNIT_NUMBER:
                    prices = DoubleOperation.div(good.getGoodPrices(), 100, 2);
                    break;
                case 2:
                    prices = DoubleOperation.div(good.getGoodPrices() * 2L, 100, 2);
                    break;
                case 3:
                    prices = DoubleOperation.div(good.getGoodPrices() * 20L, 100, 2);
                    break;
                case 4:
                    prices = DoubleOperation.div(good.getGoodPrices() * 1000L, 100, 2);
                    break;
            }
            et_price.setText(ScaleUtil.getTwoValidDecimal(prices, "0.00"));
            // Only unit 5 selects per piece; every other unit, 2 to 4 included, shows as by
            // weight. Saving such a good therefore stores unit 1 with the per-kilogram figure as
            // its price.
            if (good.getGoodUnit() == UNIT_NUMBER) {
                // Checking the button fires the group listener, which updates the unit label to
                // match.
                rb_number.setChecked(true);
            } else {
                rb_weight.setChecked(true);
            }
            pictureUrl = good.getGoodPictureUrl();
            PicassoImageViewUtil.showGoodImage(getContext(), pictureUrl, img_good);
        } else if (goodNumber > 0) {
            ToastUtils.showTextToast("该商品不存在");
        } else {
            // 新增商品默认使用未被占用的最小号数
            for (int i = 1; i <= 255; i++) {
                if (!isNumberUsed(i)) {
                    et_number.setText(String.valueOf(i));
                    break;
                }
            }
        }
    }

    /**
     * 号数是否已被其他商品使用（不含正在编辑的商品）
     */
    private boolean isNumberUsed(int number) {
        // Returns false while allGoods is still null, so every number counts as free before
        // loading finishes.
        if (allGoods != null) {
            for (OrmliteGood bean : allGoods) {
                // A match is skipped when it carries the edited good's own number, so an edited
                // good may keep its number.
                if (bean.getGoodNumber() == number && (good == null || bean.getGoodNumber() != good.getGoodNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 名称是否已被其他商品使用（不含正在编辑的商品）
     */
    private boolean isNameUsed(String name) {
        if (allGoods != null) {
            for (OrmliteGood bean : allGoods) {
                // Names are compared exactly. A row with the edited good's number is skipped so
                // that good can keep its own name.
                if (bean.getGoodName().equals(name) && (good == null || bean.getGoodNumber() != good.getGoodNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_add_picture:
                IMEUtil.closeIME(v, this);
                // The picker replies through onActivityResult with the chosen name and picture
                // URL.
                startActivityForResult(DefGoodsActivity.getLaunchIntent(this), REQUEST_DEF_GOOD);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_save:
                IMEUtil.closeIME(v, this);
                checkAndSave();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 常用商品库以结果码2返回选中商品的名称和图片
        if (requestCode == REQUEST_DEF_GOOD && resultCode == 2 && data != null) {
            String name = data.getStringExtra("name");
            et_name.setText(name);
            et_name.setSelection(et_name.getText().length());
            // Replaces pictureUrl with the reply's url even when that extra is absent and reads as
            // null.
            pictureUrl = data.getStringExtra("url");
            PicassoImageViewUtil.showGoodImage(getContext(), pictureUrl, img_good);
        }
    }

    /**
     * 检查输入内容，通过后提交保存
     */
    private void checkAndSave() {
        String number = et_number.getText().toString().trim();
        String name = et_name.getText().toString().trim();
        String price = et_price.getText().toString().trim();
        // Must pass before the two parseInt calls below, which throw on non-numeric text.
        if (!PatternUtil.isValidGoodNumber(number)) {
            ToastUtils.showTextToast("商品号数为1-255的整数");
            return;
        }
        // Checks run in a fixed order and stop at the first failure, so only one problem is
        // reported per tap.
        if (isNumberUsed(Integer.parseInt(number))) {
            ToastUtils.showTextToast("该号数已被其他商品使用");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showTextToast("请输入商品名称");
            return;
        }
        if (isNameUsed(name)) {
            ToastUtils.showTextToast("该商品已经存在了");
            return;
        }
        // A lone dot would make Double.parseDouble throw, so it is rejected like an empty field.
        if (TextUtils.isEmpty(price) || price.equals(".")) {
            ToastUtils.showTextToast("请输入单价");
            return;
        }
        // 单价保存为分
        long prices = Math.round(DoubleOperation.mul(Double.parseDouble(price), 100));
        if (prices <= 0) {
            ToastUtils.showTextToast("单价必须大于0");
            return;
        }
        int unit = rb_number.isChecked() ? UNIT_NUMBER : UNIT_WEIGHT;
        // The loading indicator stays until toSaveGoodSucceed or toSaveGoodFail hides it.
        showLoading();
        saveGood(Integer.parseInt(number), name, prices, unit);
    }

    /**
     * 保存到平台，平台成功后写本地商品表【thread】
     */
    private void saveGood(final int number, final String name, final long prices, final int unit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set on every path that does not return early, then sent with MSG_SAVE_GOOD_FAIL.
                String strerror;
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                int userId = (Integer) SPHelper.get(getContext(), "loginID", 0);
                // Seconds since the epoch; the same value is sent as updateTime and stored in the
                // local row.
                int updateTime = (int) (System.currentTimeMillis() / 1000);
                // 新增商品默认为快捷商品，编辑时保持原值
                int isShortcut = good == null ? 1 : good.getGoodIsVisible();
                try {
                    // 编辑时带上平台商品id，新增时平台返回新商品的id
                    JSONObject params = new JSONObject();
                    params.put("token", loginToken);
                    params.put("orderNo", number);
                    if (good != null && good.getGoodCode() != null) {
                        params.put("goodsId", Integer.parseInt(good.getGoodCode()));
                    }
                    params.put("goodsName", name);
                    params.put("sellerId", userId);
                    params.put("pricingType", unit);
                    params.put("isShortCut", isShortcut);
                    // The price goes out as a string of cents, for example "1250" for 12.50.
                    params.put("costPrice", String.valueOf(prices));
                    params.put("updateTime", String.valueOf(updateTime));
                    params.put("goodsUrl", pictureUrl == null ? "" : pictureUrl);
                    params.put("discount", 0);
                    params.put("status", 1);
                    String url = ScaleOkHttpConstants.SERVER_IP + "goodsService/saveGoods";
                    // The whole params object is signed into one string and posted as the single
                    // form field json.
                    String json = ScaleOkHttpUtils.getSignNoUrlDecode(getContext(), params.toString());
                    Response response = OkHttpUtils.post()
                            .url(url)
                            .addParams("json", json)
                            .build()
                            .execute();
                    // A null or unsuccessful response takes the else branch, which closes the body
                    // before reporting a server error.
                    if (response != null && response.isSuccessful()) {
                        String result = response.body().string();
                        if (!ScaleUtil.isStringEmpty(result)) {
                            JSONObject jb = new JSONObject(result);
                            // Only codeId 1 touches the local table; any other code shows the
                            // reply's message field to the user.
                            if (jb.getInt("codeId") == 1) {
                                OrmliteGoodDao goodDao = new OrmliteGoodDao();
                                if (good == null) {
                                    // The new row's code is the server's goodsId as text; it is
                                    // parsed back into goodsId when this good is edited later.
                                    String goodCode = String.valueOf(jb.getJSONObject("dataObject").getInt("goodsId"));
                                    OrmliteGood newGood = new OrmliteGood(goodCode, name, number, prices, unit, pictureUrl,
                                            isShortcut, 1, 0, 0, 0, 1, updateTime, userId, 0);
                                    List<OrmliteGood> list = new ArrayList<>();
                                    list.add(newGood);
                                    // A false result from the insert falls through to
                                    // MSG_SAVE_GOOD_FAIL with a save-failed text.
                                    if (goodDao.goodAddList(list)) {
                                        mHandler.sendEmptyMessage(MSG_SAVE_GOOD_SUCCEED);
                                        return;
                                    }
                                    LogUtils.e(TAG, "添加商品，写数据库失败！");
                                    strerror = "保存商品失败";
                                } else {
                                    // Edits the object loaded in getGoodData in place, so
                                    // isShortcut and the fields the form does not show keep their
                                    // loaded values.
                                    good.setGoodNumber(number);
                                    good.setGoodName(name);
                                    good.setGoodPrices((int) prices);
                                    good.setGoodUnit(unit);
                                    good.setGoodPictureUrl(pictureUrl);
                                    good.setLastTime(updateTime);
                                    // An SQLException from this update lands in the
                                    // database-failure catch below.
                                    goodDao.goodUpdate(good);
                                    mHandler.sendEmptyMessage(MSG_SAVE_GOOD_SUCCEED);
                                    return;
                                }
                            } else {
                                strerror = jb.getString("message");
                            }
                        } else {
                            strerror = "服务器异常，请稍后重试";
                        }
                    } else {
                        if (response != null) {
                            response.body().close();
                        }
                        strerror = "服务器异常，请稍后重试";
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, "保存商品，操作数据库失败！");
                    strerror = "保存商品失败";
                } catch (Exception e) {
                    e.printStackTrace();
                    strerror = "无法连接到服务器(^_^)请检测网络重试";
                }
                // Reached only on failure; every success path has already returned after sending
                // MSG_SAVE_GOOD_SUCCEED.
                Message msg = new Message();
                msg.what = MSG_SAVE_GOOD_FAIL;
                Bundle b = new Bundle();
                b.putString("error", strerror);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void toSaveGoodSucceed() {
        hideLoading();
        ToastUtils.showTextToast("保存商品成功");
        // 结果码1通知商品列表重新加载
        setResult(1);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * b carries the error text that saveGood stored under "error".
     */
    private void toSaveGoodFail(Bundle b) {
        hideLoading();
        ToastUtils.showTextToast(b.getString("error"));
    }

    @Override
    protected void doDestroy() {
    }

    /**
     * Routes worker-thread results to the activity's UI methods and drops each message when
     * getSolid gives no activity.
     */
    static class GoodDataHandler extends BaseHandler<GoodDataActivity> {

        private GoodDataHandler(GoodDataActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GoodDataActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_GOOD_SUCCEED:
                    activity.toGetGoodSucceed();
                    break;
                case MSG_GET_GOOD_FAIL:
                    // A load failure closes the screen rather than leaving an unchecked form open.
                    ToastUtils.showTextToast("读取商品数据失败");
                    activity.finish();
                    break;
                case MSG_SAVE_GOOD_SUCCEED:
                    activity.toSaveGoodSucceed();
                    break;
                case MSG_SAVE_GOOD_FAIL:
                    activity.toSaveGoodFail(msg.getData());
                    break;
            }
        }
    }
}
