/*
 * Shows the merchant's two payout cards, one cached under the mchntInfo_leshua key (platform 4)
 * and one under mchntInfo_changsha (platform 5), along with their audit state, a badge on the
 * default card and an online sales figure. init starts a worker thread that reads
 * defaultPlatformId, downloads the platform list and each platform's merchant record into
 * SPHelper, then fetches the sales sum. When that thread is done, it posts a message that
 * WithDrawalsHandler turns into UI updates. When there is no network, or the refresh fails, the
 * screen is drawn from the SPHelper cache instead. The SPHelper keys defaultPlatformId,
 * isSuppotLeshuaPay, isSuppotChangshaPay, isSuppotOnlinePay and onlinePayWay are shared state: the
 * refresh, the long-press default switch and the results from BindBankCardActivity and CbsActivity
 * all read and write them.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.bean.PayBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 提现界面 */
public class WithDrawalsActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Message codes that the worker thread in getMchntInfo posts; WithDrawalsHandler maps each
     * code to one UI routine, 3601 to the network view and 3602 to the cached view.
     */
    private static final int MSG_GET_INFO_SUCCEED = 3601;
    private static final int MSG_GET_INFO_FAIL = 3602;
    /**
     * Posted both when no default platform is stored and when the platform list answer carries a
     * codeId other than 1.
     */
    private static final int MSG_MERCHANT_NOT_BIND = 3603;

    private TextView tv_merchant_name;
    private TextView bank_number;
    private TextView bank_name;
    private TextView text_top;
    private TextView text_changsha_top;
    private TextView text_leshua_wait;
    private TextView text_changsha_wait;
    private TextView text_edit;
    private TextView tv_changsha_merchant_id;
    private ImageView image_leshua_user;
    private ImageView image_changsha_user;
    private ImageView img_banklog;
    private LinearLayout lay_top;
    private LinearLayout lay_add;
    private LinearLayout lay_edit;
    private LinearLayout lay_changsha_edit;
    private RelativeLayout lay_leshua;
    private RelativeLayout lay_changsha;
    private TextView tv_money_number;

    /**
     * Each dialog is built on first use and reused afterwards, so its listeners stay bound to the
     * same instance.
     */
    private AlertDialog selectDialog;
    private AlertDialog setDefPayTpyeDialog;

    /**
     * Platform id (4 or 5) picked by the last accepted long press; doChanageDefPayType sends it
     * and stores it once the server agrees. It is 0 until a long press picks a card.
     */
    private int longClickType;
    /**
     * Online figure from the sales statistics call. The worker thread writes it before posting
     * MSG_GET_INFO_SUCCEED, so the handler reads it after the write; it keeps its earlier value (0
     * at first) when the call is skipped or lacks the field.
     */
    private long online;
    private WithDrawalsHandler mHandler;

    /**
     * Carries worker-thread results to the activity's UI routines; if getSolid yields null the
     * message is dropped and no view is touched.
     */
    static class WithDrawalsHandler extends BaseHandler<WithDrawalsActivity> {
        private WithDrawalsHandler(WithDrawalsActivity activity) {
            super(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            WithDrawalsActivity activity = getSolid();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_GET_INFO_SUCCEED:
                    activity.toGetMerchantInfoSucceed();
                    break;
                case MSG_GET_INFO_FAIL:
                    activity.toGetMerchantInfoFail();
                    break;
                case MSG_MERCHANT_NOT_BIND:
                    activity.toNoData();
                    break;
            }
        }
    }

    /**
     * Used when there is no default platform or no bound merchant: both cards and the top bar are
     * hidden, and only the add entry is left.
     */
    private void toNoData() {
        hideLoading();
        showNoData();
    }

    /**
     * The refresh failed partway. Any records getMchntInfoList saved before the failure are shown
     * together with older cached ones, and their audit state comes from the cached isSuppot flags
     * rather than the records.
     */
    private void toGetMerchantInfoFail() {
        hideLoading();
        showLocalInfo();
        showDefaultPayType();
    }

    /**
     * Example: online 12345 is scaled by 0.01 to 123.45 and put to two places by
     * ScaleUtil.formatDouble, while 0 is written as the literal 0.0. The cards then take their
     * state from the freshly saved records' check and isEditable values, not from the cached
     * flags.
     */
    private void toGetMerchantInfoSucceed() {
        hideLoading();
        if(online == 0) {
            tv_money_number.setText("0.0");
        } else {
            double v = ScaleUtil.formatDouble(DoubleOperation.mul(online, 0.01), 2);
            tv_money_number.setText(String.valueOf(v));
        }
        showNetInfo();
        showDefaultPayType();
    }

    /**
     * Plain launch intent; the screen reads no extras.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, WithDrawalsActivity.class);
    }

    @Override
    protected void init() {
        // The handler has to exist before getMchntInfo starts its thread, because that thread
        // posts to it.
        mHandler = new WithDrawalsHandler(this);
        initView();
        // A getNetWorkType result above 0 counts as connected. Otherwise no request is made and
        // only cached records are drawn.
        if (ScaleUtil.getNetWorkType(this) > 0) {
            showLoading();
            getMchntInfo();
        } else {
            showLocalInfo();
            showDefaultPayType();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wallet;
    }

    @Override
    protected void doDestroy() {
    }

    /**
     * Same layout as an account with no merchant records: lay_add is the only entry, and onClick
     * turns it into the choice dialog.
     */
    private void showNoData() {
        lay_leshua.setVisibility(View.GONE);
        lay_changsha.setVisibility(View.GONE);
        lay_top.setVisibility(View.GONE);
        lay_add.setVisibility(View.VISIBLE);
    }

    /**
     * Offline counterpart of showNetInfo. Audit state comes from the isSuppot flags written by the
     * last refresh, so a card can only be passed or waiting, never failed; a flag that was never
     * stored reads as false and shows waiting.
     */
    private void showLocalInfo() {
        MerchantNewInfo mint_leshua = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
        MerchantNewInfo mint_changsha = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
        if (mint_leshua == null && mint_changsha == null) {
            showNoData();
        } else {
            if (mint_leshua != null) {
                showLeshuPayInfo(mint_leshua);
                boolean isSuppotLeshuaPay = (boolean)SPHelper.get(getContext(), "isSuppotLeshuaPay", false);
                if(isSuppotLeshuaPay) {
                    showLeshuPayInfoSucceed();
                } else {
                    showLeshuPayInfoWait();
                }
            }
            if (mint_changsha != null) {
                showChangshaPayInfo(mint_changsha);
                boolean isSuppotChangshaPay = (boolean)SPHelper.get(getContext(), "isSuppotChangshaPay", false);
                if(isSuppotChangshaPay) {
                    showChangshaPayInfoSucceed();
                } else {
                    showChangshaPayInfoWait();
                }
            }
            // The top bar appears only when both records exist. With a single record, lay_add
            // stays visible so the missing platform can still be bound.
            if(mint_leshua!=null && mint_changsha!=null) {
                lay_top.setVisibility(View.VISIBLE);
                lay_add.setVisibility(View.GONE);
            } else {
                lay_top.setVisibility(View.GONE);
                lay_add.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets each card's state from the record getMchntInfoList just saved. For platform 4:
     * isEditable 1 with check 1 or 3 is passed; isEditable 1 with check 2 or 0 is failed, showing
     * the record's remark; isEditable 0 with check 0 is waiting; isEditable 0 with check 1 is
     * waiting plus a status query. Any other pair leaves the card's status views as they were.
     */
    private void showNetInfo() {
        MerchantNewInfo mint_leshua = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
        MerchantNewInfo mint_changsha = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
        if (mint_leshua == null && mint_changsha == null) {
            showNoData();
        } else {
            if (mint_leshua != null) {
                showLeshuPayInfo(mint_leshua);
                if(mint_leshua.getIsEditable() == 1 && (mint_leshua.getCheck() == 1 || mint_leshua.getCheck() == 3)){
                    showLeshuPayInfoSucceed();
                } else if(mint_leshua.getIsEditable() == 1 && mint_leshua.getCheck() == 2){
                    showLeshuPayInfoFail(mint_leshua.getRemark());
                } else if(mint_leshua.getIsEditable() == 1 && mint_leshua.getCheck() == 0){
                    showLeshuPayInfoFail(mint_leshua.getRemark());
                } else if(mint_leshua.getIsEditable() == 0 && mint_leshua.getCheck() == 0){
                    showLeshuPayInfoWait();
                } else if(mint_leshua.getIsEditable() == 0 && mint_leshua.getCheck() == 1){
                    // A pending record with check 1 also asks the server; getLeShuaStatus may
                    // switch the card to failed with the server's reason, and otherwise the card
                    // stays waiting.
                    showLeshuPayInfoWait();
                    getLeShuaStatus();
                }
            }
            if (mint_changsha != null) {
                showChangshaPayInfo(mint_changsha);
                // The platform-5 card has just two outcomes here: passed for isEditable 1 with
                // check 1 or 3, and otherwise failed with a fixed message saying the merchant key
                // file is not uploaded yet.
                if(mint_changsha.getIsEditable() == 1 && (mint_changsha.getCheck() == 1 || mint_changsha.getCheck() == 3))
                    showChangshaPayInfoSucceed();
                else
                    showChangshaPayInfoFail("还未上传商户秘钥文件");

            }
            if(mint_leshua!=null && mint_changsha!=null) {
                lay_top.setVisibility(View.VISIBLE);
                lay_add.setVisibility(View.GONE);
            } else {
                lay_top.setVisibility(View.GONE);
                lay_add.setVisibility(View.VISIBLE);
            }
        }
    }

    /**展示乐刷未通过*/
    private void showLeshuPayInfoFail(String string) {
        // Failed state: the status text turns red and carries the given reason, and the edit entry
        // appears so the user can resubmit through lay_edit.
        lay_leshua.setBackgroundResource(R.drawable.bank_b_7);
        text_leshua_wait.setVisibility(View.VISIBLE);
        lay_edit.setVisibility(View.VISIBLE);
        text_top.setText(string);
        text_top.setTextColor(Color.rgb(255,0,0));
        text_leshua_wait.setText("审核失败");
        text_leshua_wait.setBackgroundResource(R.drawable.dialog_righttop_fail);
    }
    /**展示乐刷通过状态*/
    private void showLeshuPayInfoSucceed() {
        // Passed state hides both the tag and the edit entry, and resets the status text to the
        // white fee note, undoing a failed state's red reason.
        lay_leshua.setBackgroundResource(R.drawable.bank_b_5);
        text_leshua_wait.setVisibility(View.GONE);
        lay_edit.setVisibility(View.GONE);
        text_top.setText("手续费0.4%，收款金额第二天到账.");
        text_top.setTextColor(Color.rgb(255, 255, 255));
    }
    /**展示乐刷审核状态*/
    private void showLeshuPayInfoWait() {
        // Waiting differs from failed in hiding the edit entry and keeping the fee note white. The
        // tag is relabeled because the same view also shows the failed label.
        lay_leshua.setBackgroundResource(R.drawable.bank_b_7);
        text_leshua_wait.setVisibility(View.VISIBLE);
        lay_edit.setVisibility(View.GONE);
        text_top.setText("手续费0.4%，收款金额第二天到账.");
        text_top.setTextColor(Color.rgb(255, 255, 255));

        text_leshua_wait.setText("审核中");
        text_leshua_wait.setBackgroundResource(R.drawable.dialog_righttop_leftbelow);
    }
    /**展示长沙银行未通过*/
    private void showChangshaPayInfoFail(String string) {
        // Unlike the platform-4 card, this card keeps its edit entry visible in both the failed
        // and passed states; only waiting hides it.
        lay_changsha.setBackgroundResource(R.drawable.bank_b_7);
        text_changsha_wait.setVisibility(View.VISIBLE);
        lay_changsha_edit.setVisibility(View.VISIBLE);
        text_changsha_top.setText(string);
        text_changsha_top.setTextColor(Color.rgb(255,0,0));
        text_changsha_wait.setText("审核失败");
        text_changsha_wait.setBackgroundResource(R.drawable.dialog_righttop_fail);
    }
    /**展示长沙银行通过状态*/
    private void showChangshaPayInfoSucceed() {
        // Passed uses the bank_b_2 background, while failed and waiting share bank_b_7.
        lay_changsha.setBackgroundResource(R.drawable.bank_b_2);
        text_changsha_wait.setVisibility(View.GONE);
        lay_changsha_edit.setVisibility(View.VISIBLE);
        text_changsha_top.setText("手续费以长沙银行说明为准.");
        text_changsha_top.setTextColor(Color.rgb(255, 255, 255));
    }
    /**展示长沙银行为审核中*/
    private void showChangshaPayInfoWait() {
        lay_changsha.setBackgroundResource(R.drawable.bank_b_7);
        text_changsha_wait.setVisibility(View.VISIBLE);
        lay_changsha_edit.setVisibility(View.GONE);
        text_changsha_top.setText("手续费以长沙银行说明为准.");
        text_changsha_top.setTextColor(Color.rgb(255, 255, 255));
        text_changsha_wait.setText("审核中");
        text_changsha_wait.setBackgroundResource(R.drawable.dialog_righttop_leftbelow);
    }

    /**
     * Fills the platform-4 card. The logo comes from the first branch whose bank-name substring is
     * found in the stored name, with bank_qita as the fallback. An empty name leaves both the name
     * text and the logo untouched.
     */
    private void showLeshuPayInfo(MerchantNewInfo mint_leshua) {
        lay_leshua.setVisibility(View.VISIBLE);
        tv_merchant_name.setText(mint_leshua.getMerchantShortName());
        // The card number goes through ScaleUtil.getBankCardNo before it is displayed.
        bank_number.setText(ScaleUtil.getBankCardNo(mint_leshua.getBankCardNo()));
        String tempBankName = mint_leshua.getBankName();
        if (!ScaleUtil.isStringEmpty(tempBankName)){
            bank_name.setText(tempBankName);
            if (tempBankName.contains("中国银行")){
                img_banklog.setImageResource(R.mipmap.bank_zhongguo);
            }else if (tempBankName.contains("建设银行")){
                img_banklog.setImageResource(R.mipmap.bank_jiangshe);
            }else if (tempBankName.contains("农业银行")){
                img_banklog.setImageResource(R.mipmap.bank_nongye);
            }else if (tempBankName.contains("工商银行")){
                img_banklog.setImageResource(R.mipmap.bank_gongshang);
            }else if (tempBankName.contains("招商银行")){
                img_banklog.setImageResource(R.mipmap.bank_zhaoshang);
            }else if (tempBankName.contains("交通银行")){
                img_banklog.setImageResource(R.mipmap.bank_jiaotong);
            }else if (tempBankName.contains("中信银行")){
                img_banklog.setImageResource(R.mipmap.bank_zhongxin);
            }else if (tempBankName.contains("光大银行")){
                img_banklog.setImageResource(R.mipmap.bank_guangda);
            }else if (tempBankName.contains("华夏银行")){
                img_banklog.setImageResource(R.mipmap.bank_huaxia);
            }else if (tempBankName.contains("民生银行")){
                img_banklog.setImageResource(R.mipmap.bank_mingsheng);
            }else if (tempBankName.contains("兴业银行")){
                img_banklog.setImageResource(R.mipmap.bank_xinye);
            }else if (tempBankName.contains("广发银行")){
                img_banklog.setImageResource(R.mipmap.bank_guangfa);
            }else if (tempBankName.contains("平安银行")){
                img_banklog.setImageResource(R.mipmap.bank_pinan);
            }else if (tempBankName.contains("上海浦东发展银行")){
                img_banklog.setImageResource(R.mipmap.bank_pufa);
            }else if (tempBankName.contains("邮政储蓄")){
                img_banklog.setImageResource(R.mipmap.bank_youzheng);
            }else if (tempBankName.contains("北京银行")){
                img_banklog.setImageResource(R.mipmap.bank_beijing);
            }else if (tempBankName.contains("天津银行")){
                img_banklog.setImageResource(R.mipmap.bank_tianjin);
            }else if (tempBankName.contains("河北银行")){
                img_banklog.setImageResource(R.mipmap.bank_hebei);
            }else if (tempBankName.contains("吉林银行")){
                img_banklog.setImageResource(R.mipmap.bank_jilin);
            }else if (tempBankName.contains("上海银行")){
                img_banklog.setImageResource(R.mipmap.bank_shanghai);
            }else if (tempBankName.contains("杭州银行")){
                img_banklog.setImageResource(R.mipmap.bank_hangzhou);
            }else if (tempBankName.contains("宁波银行")){
                img_banklog.setImageResource(R.mipmap.bank_ninbo);
            }else if (tempBankName.contains("广州银行")){
                img_banklog.setImageResource(R.mipmap.bank_guangzhou);
            }else if (tempBankName.contains("东莞银行")){
                img_banklog.setImageResource(R.mipmap.bank_dongguang);
            }else if (tempBankName.contains("华润银行")){
                img_banklog.setImageResource(R.mipmap.bank_huarun);
            }else{
                img_banklog.setImageResource(R.mipmap.bank_qita);
            }
        }
    }

    /**
     * The platform-5 card shows only the merchant id and has no bank details.
     */
    private void showChangshaPayInfo(MerchantNewInfo mint_changsha) {
        lay_changsha.setVisibility(View.VISIBLE);
        tv_changsha_merchant_id.setText(mint_changsha.getMerchantId());
    }

    /**
     * Binds every view field and listener. It must run before any show routine, since they all
     * dereference these fields.
     */
    private void initView() {
        text_changsha_top = (TextView) findViewById(R.id.text_changsha_top);
        text_top = (TextView) findViewById(R.id.text_top);
        bank_name = (TextView) findViewById(R.id.bank_name);
        bank_number = (TextView) findViewById(R.id.bank_number);
        tv_merchant_name = (TextView) findViewById(R.id.tv_merchant_name);
        text_leshua_wait = (TextView) findViewById(R.id.text_leshua_wait);
        tv_changsha_merchant_id = (TextView) findViewById(R.id.tv_changsha_merchant_id);
        text_changsha_wait = (TextView) findViewById(R.id.text_changsha_wait);

        lay_top = (LinearLayout) findViewById(R.id.lay_top);
        lay_add = (LinearLayout) findViewById(R.id.lay_add);
        lay_edit = (LinearLayout) findViewById(R.id.lay_edit);
        lay_changsha_edit = (LinearLayout) findViewById(R.id.lay_changsha_edit);

        lay_leshua = (RelativeLayout) findViewById(R.id.lay_leshua);
        lay_changsha = (RelativeLayout) findViewById(R.id.lay_changsha);
        image_leshua_user = (ImageView) findViewById(R.id.image_leshua_user);
        img_banklog = (ImageView) findViewById(R.id.img_banklog);
        image_changsha_user = (ImageView) findViewById(R.id.image_changsha_user);
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        tv_money_number = (TextView) findViewById(R.id.tv_money_number);
        // Long presses on the cards drive the default switch; clicks on the add and edit entries
        // open the binding screens.
        btn_back.setOnClickListener(this);
        lay_leshua.setOnLongClickListener(this);
        lay_changsha.setOnLongClickListener(this);
        lay_add.setOnClickListener(this);
        lay_edit.setOnClickListener(this);
        lay_changsha_edit.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code 1 belongs to BindBankCardActivity and 2 to CbsActivity, and each branch also
     * needs the matching result code. Any other pair, including a cancelled screen, leaves the
     * view unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == 1){// 添加或更新乐刷信息
            MerchantNewInfo mint_leshua = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
            if(mint_leshua!=null){
                // A platform-4 record that was just added or edited is always shown as waiting.
                showLeshuPayInfo(mint_leshua);
                showLeshuPayInfoWait();
            }
            MerchantNewInfo mint_changsha = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
            if(mint_leshua!=null && mint_changsha!=null) {
               lay_top.setVisibility(View.VISIBLE);
               lay_add.setVisibility(View.GONE);
            } else {
               lay_top.setVisibility(View.GONE);
               lay_add.setVisibility(View.VISIBLE);
            }
        } else if(requestCode == 2 && resultCode == 2){// 添加或更新长沙银行信息
            // A returned platform-5 record is marked passed at once: check and isEditable are set
            // to 1 and saved back, so later long presses and showNetInfo treat it as usable.
            MerchantNewInfo mint_changsha = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
            if(mint_changsha!=null){
                showChangshaPayInfo(mint_changsha);
                showChangshaPayInfoSucceed();
                mint_changsha.setCheck(1);
                mint_changsha.setIsEditable(1);
                SPHelper.saveObject(getContext(), mint_changsha, "mchntInfo_changsha");
                int defPayType = (int) SPHelper.get(getContext(), "defaultPlatformId", -1);
                // With no default yet, platform 5 becomes the default with online pay on, so this
                // record receives payments without a long press.
                if(defPayType < 0){// 没有默认收款商户
                    // 更新默认收款信息
                    SPHelper.put(getContext(), "defaultPlatformId", 5);
                    // 是否支持线上支付
                    SPHelper.put(getContext(), "isSuppotOnlinePay", true);
                    // 默认支付渠道
                    SPHelper.put(getContext(), "onlinePayWay", "changsha_bank");
                }
            }
            // Same layout rule as showLocalInfo: the top bar shows only when both records exist.
            MerchantNewInfo mint_leshua = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
            if(mint_leshua!=null && mint_changsha!=null) {
                lay_top.setVisibility(View.VISIBLE);
                lay_add.setVisibility(View.GONE);
            } else {
                lay_top.setVisibility(View.GONE);
                lay_add.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Puts the user badge on the default card. For id 5 or 4, that card's badge shows only if its
     * isSuppot flag is true, and the other badge is hidden. Any other id, including the -1
     * fallback, leaves both badges as they were.
     */
    private void showDefaultPayType() {
        int defPayType = (int) SPHelper.get(getContext(), "defaultPlatformId", -1);
        if(defPayType > 0){
            if(defPayType == 5){
                boolean isSuppotChangshaPay = (boolean)SPHelper.get(getContext(), "isSuppotChangshaPay", false);
                if(isSuppotChangshaPay){
                    image_changsha_user.setVisibility(View.VISIBLE);
                } else {
                    image_changsha_user.setVisibility(View.GONE);// 渠道失效
                }
                image_leshua_user.setVisibility(View.GONE);
            } else if(defPayType == 4){
                boolean isSuppotLeshuaPay = (boolean)SPHelper.get(getContext(), "isSuppotLeshuaPay", false);
                if(isSuppotLeshuaPay){
                    image_leshua_user.setVisibility(View.VISIBLE);
                } else {
                    image_leshua_user.setVisibility(View.GONE);// 渠道失效
                }
                image_changsha_user.setVisibility(View.GONE);
            }
        }
    }

    /**从保留字段解析地区、银行、城市和省份信息*/
    public void getReserverInfo(MerchantNewInfo info) {
        // The reserve string holds four comma-separated parts, mapped in order to area, bank, city
        // and province. "A,B,C,D" sets all four; "A,,C,D" sets bankName to null. String.split
        // drops trailing empty parts, so "A,B,C," gives three parts and, like any count other than
        // four, changes nothing. An empty reserve also leaves the record as parsed.
        if(!ScaleUtil.isStringEmpty(info.getReserve())) {
            String[] split = info.getReserve().split(",");
            if(split.length == 4) {
                if(!ScaleUtil.isStringEmpty(split[0])) {
                    info.setAreaName(split[0]);
                } else {
                    info.setAreaName(null);
                }
                if(!ScaleUtil.isStringEmpty(split[1])) {
                    info.setBankName(split[1]);
                } else {
                    info.setBankName(null);
                }
                if(!ScaleUtil.isStringEmpty(split[2])) {
                    info.setCityName(split[2]);
                } else {
                    info.setCityName(null);
                }
                if(!ScaleUtil.isStringEmpty(split[3])) {
                    info.setProvinceName(split[3]);
                } else {
                    info.setProvinceName(null);
                }
            }
        }
    }

    /**
     * Runs on the worker thread and blocks on the request. Only a codeId of 1 saves a record,
     * under the key chosen by platform id 4 or 5; records for other ids are parsed but not saved.
     * Exceptions propagate to getMchntInfo, which then reports failure.
     */
    private void getMchntInfoList(PayBean payBean, String loginToken) throws Exception {
        String url = ScaleOkHttpUtils.getMchntInfo(getContext(), loginToken, payBean.getPriorPayPlatformId());
        Response excute = OkHttpUtils.get().url(url).build().execute();
        // A failed response is closed here and then skipped by the next check.
        if(excute != null && !excute.isSuccessful()) excute.close();
        if(excute != null && excute.isSuccessful()) {
            // body().string() reads and closes the body, so a successful response is consumed
            // once.
            String string = excute.body().string();
            if(!ScaleUtil.isStringEmpty(string)) {
                JSONObject jsonObject = new JSONObject(string);
                if(jsonObject.getInt("codeId") == 1) {
                    // 获取到商家信息
                    MerchantNewInfo info = JSON.parseObject(jsonObject.getJSONObject("dataObject").getJSONObject("merchantInfo").toString(), MerchantNewInfo.class);
                    // 从保留字段解析开户信息
                    getReserverInfo(info);
                    if(payBean.getPriorPayPlatformId() == 4){// 乐刷支付通道
                        SPHelper.saveObject(getContext(), info, "mchntInfo_leshua");
                    } else if (payBean.getPriorPayPlatformId() == 5){// 长沙银行支付通道
                        SPHelper.saveObject(getContext(), info, "mchntInfo_changsha");
                    }
                }
            }
        }
    }

    /**
     * Background refresh in three stages on one thread: the platform list with its availability
     * flags, then one merchant-record request per listed platform, then the sales sum when online
     * pay is available. The normal paths end by posting NOT_BIND, SUCCEED or FAIL.
     */
    private void getMchntInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int defPayType = (int) SPHelper.get(getContext(), "defaultPlatformId", -1);
                // Without a default platform nothing is fetched, and the cached pay info is
                // cleared after NOT_BIND is posted.
                if(defPayType < 0){// 没有默认收款商户
                    mHandler.sendEmptyMessage(MSG_MERCHANT_NOT_BIND);
                    SPHelper.cleanAllPayInfo(getContext());
                    return;
                }
                // onlinePayWay is brought in line with the stored default before any request, for
                // ids 4 and 5 only.
                if(defPayType == 4){
                    SPHelper.put(getContext(), "onlinePayWay", "leshua_pay");
                } else if (defPayType == 5){
                    SPHelper.put(getContext(), "onlinePayWay", "changsha_bank");
                }
                String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                List<PayBean> payList = new ArrayList<>();
                try {
                    String tempUrl = ScaleOkHttpUtils.listAllPlamtformBySellerId(getContext(), loginToken);
                    Response excute = OkHttpUtils.get().url(tempUrl).build().execute();
                    if(excute != null && !excute.isSuccessful()) excute.close();
                    if(excute != null && excute.isSuccessful()) {
                        String string = excute.body().string();
                        if(!ScaleUtil.isStringEmpty(string)) {
                            JSONObject jsonObject = new JSONObject(string);
                            // An entry counts as usable when check is 1 or 3 and isEditable is 1;
                            // its platform's isSuppot flag is set to match, and isSuppotOnlinePay
                            // follows the entry whose id equals the default. Example: default 4
                            // with entries (4, check 3, editable 1) and (5, check 2, editable 1)
                            // gives leshua flag true, changsha flag false, online pay true. If no
                            // entry matches the default, isSuppotOnlinePay keeps its stored value.
                            if(jsonObject.getInt("codeId") == 1) {
                                JSONArray dataObject = jsonObject.getJSONArray("dataObject");
                                for(int i=0;i<dataObject.length();i++) {
                                    JSONObject jsonObjectresult = dataObject.getJSONObject(i);
                                    PayBean payBean = new PayBean();
                                    if(jsonObjectresult.has("priorPayPlatformId"))
                                        payBean.setPriorPayPlatformId(jsonObjectresult.getInt("priorPayPlatformId"));
                                    if(jsonObjectresult.has("check"))
                                        payBean.setCheck(jsonObjectresult.getInt("check"));
                                    if(jsonObjectresult.has("isEditable"))
                                        payBean.setIsEditable(jsonObjectresult.getInt("isEditable"));
                                    payList.add(payBean);
                                    if((payBean.getCheck() == 1 || payBean.getCheck() == 3) && payBean.getIsEditable() == 1) {// 可用
                                        if(payBean.getPriorPayPlatformId() == 4) {
                                            SPHelper.put(getContext(), "isSuppotLeshuaPay", true);
                                        } else if(payBean.getPriorPayPlatformId() == 5) {
                                            SPHelper.put(getContext(), "isSuppotChangshaPay", true);
                                        }
                                        if(payBean.getPriorPayPlatformId() == defPayType)
                                            SPHelper.put(getContext(), "isSuppotOnlinePay", true);
                                    } else {
                                        if(payBean.getPriorPayPlatformId() == 4) {
                                            SPHelper.put(getContext(), "isSuppotLeshuaPay", false);
                                        } else if(payBean.getPriorPayPlatformId() == 5) {
                                            SPHelper.put(getContext(), "isSuppotChangshaPay", false);
                                        }
                                        if(payBean.getPriorPayPlatformId() == defPayType)
                                            SPHelper.put(getContext(), "isSuppotOnlinePay", false);
                                    }
                                }
                            } else {// 没有绑定支付商户
                                // Any list answer other than codeId 1 is treated as no bound
                                // merchant and follows the same path as a missing default.
                                mHandler.sendEmptyMessage(MSG_MERCHANT_NOT_BIND);// 无支付商户通道
                                SPHelper.cleanAllPayInfo(getContext());
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Network and parse errors in the list stage are swallowed. The run goes on
                    // with the entries parsed so far, possibly none, and with the flags as last
                    // stored.
                    e.printStackTrace();// 渠道失效，无渠道不影响
                }
                try {// 获取支付商户通道信息，更新商家通道信息
                    // If any record request fails, the rest of the loop and the sales call are
                    // skipped, and the run ends with MSG_GET_INFO_FAIL.
                    for(int i=0;i<payList.size();i++) {
                        getMchntInfoList(payList.get(i), loginToken);
                    }

                    // Read back from SPHelper, so it reflects the list stage above, or an older
                    // value when that stage wrote nothing.
                    boolean isSuppotOnlinePay = (boolean) SPHelper.get(getContext(), "isSuppotOnlinePay", false);
                    if(isSuppotOnlinePay) {// 存在可用支付渠道 通道
                        long timeInMillis = System.currentTimeMillis();
                        // The query covers the day that contains the current time, from TimeUlit's
                        // start to its end.
                        long endTime = TimeUlit.getDateEndTime(timeInMillis);
                        long startTime = TimeUlit.getDateStartTime(timeInMillis);
                        String url = ScaleOkHttpUtils.getSalesStatisticsSum(getContext(), loginToken, startTime, endTime);
                        Response excute = OkHttpUtils.get().url(url).build().execute();
                        if(excute != null && !excute.isSuccessful()) excute.close();
                        if(excute != null && excute.isSuccessful()) {
                            String string = excute.body().string();
                            if(!ScaleUtil.isStringEmpty(string)) {
                                JSONObject jsonObject = new JSONObject(string);
                                if(jsonObject.getInt("codeId") == 1) {
                                    JSONObject dataObject = jsonObject.getJSONObject("dataObject");
                                    // online is written only when the field is present; otherwise
                                    // its earlier value stays.
                                    if(dataObject.has("online"))
                                        online = dataObject.getLong("online");
                                }
                            }
                        }
                    }
                    // Posted last, so the handler sees the saved records, the flags and the online
                    // value.
                    mHandler.sendEmptyMessage(MSG_GET_INFO_SUCCEED);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_INFO_FAIL);
                }
            }
        }).start();
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on a card that is not already the default offers to make it the default,
        // but only if its stored record is passed (isEditable 1 with check 1 or 3). A pending or
        // failed record gets a toast; a missing record, or the current default, gets nothing.
        switch (view.getId()) {
            case R.id.lay_leshua:
                int defPayType = (int) SPHelper.get(getContext(), "defaultPlatformId", -1);
                if(defPayType != 4) {
                    MerchantNewInfo mint_leshua = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
                    if(mint_leshua != null) {
                        if(mint_leshua.getIsEditable() == 1 && (mint_leshua.getCheck() == 1 || mint_leshua.getCheck() == 3)) {
                            showSetDefPayTpyeDialog("确定使用商户："+mint_leshua.getMerchantShortName());
                            // Set right after the dialog opens and before the user can confirm, so
                            // doChanageDefPayType reads the chosen id.
                            longClickType = 4;
                        } else {
                            ToastUtils.showTextToast("该商户还未通过审核");
                        }
                    }
                }
                break;
            case R.id.lay_changsha:
                defPayType =(int)SPHelper.get(getContext(), "defaultPlatformId", -1);
                if(defPayType != 5) {
                    MerchantNewInfo mint_changsha = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
                    if(mint_changsha != null) {
                        if(mint_changsha.getIsEditable() == 1 && (mint_changsha.getCheck() == 1 || mint_changsha.getCheck() == 3)) {
                            showSetDefPayTpyeDialog("确定使用商户："+mint_changsha.getMerchantId());
                            longClickType = 5;
                        } else {
                            ToastUtils.showTextToast("该商户还未通过审核");
                        }
                    }
                }
                break;
        }
        // Returning true consumes the long press in every case, so no click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                // Fade transitions replace the default animation; the same pair is used for every
                // screen change here.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_add:
                // Opens whichever binding screen is missing. With neither record the choice dialog
                // appears; otherwise the missing record's screen is started with false, where the
                // edit entries pass true. When both records exist lay_add is hidden, so no branch
                // applies.
                MerchantNewInfo mint_leshua = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
                MerchantNewInfo mint_changsha = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_changsha");
                if(mint_leshua == null && mint_changsha == null) {
                    showSelectDialog();
                } else if(mint_leshua == null) {
                    // Request codes 1 and 2 tie these launches to the branches of
                    // onActivityResult.
                    startActivityForResult(BindBankCardActivity.getLaunchIntent(getContext(), false), 1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if(mint_changsha == null) {
                    startActivityForResult(CbsActivity.getLaunchIntent(getContext(), false), 2);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            case R.id.lay_edit:// 跳转乐刷页面
                startActivityForResult(BindBankCardActivity.getLaunchIntent(getContext(), true), 1);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_changsha_edit:// 跳转长沙银行界面
                startActivityForResult(CbsActivity.getLaunchIntent(getContext(), true), 2);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    /**获取乐刷最新状态*/
    private void getLeShuaStatus() {
        // Asynchronous follow-up for a waiting platform-4 record. Only codeId -1 with auditStatus
        // 1 changes the screen, switching it to failed with nopassReason. Any other answer, a
        // parse error or a network error leaves the card waiting.
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        String url = ScaleOkHttpUtils.getLeShuaStatus(getContext(), token);
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                if(!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.getInt("codeId") == -1) {
                            JSONObject dataObject = jsonObject.getJSONObject("dataObject");
                            if(dataObject.getInt("auditStatus") == 1) {
                                // 审核失败
                                showLeshuPayInfoFail(dataObject.getString("nopassReason"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Built on the first call; later calls only show it again.
     */
    private void showSelectDialog() {
        if (selectDialog == null) {
            selectDialog = new AlertDialog.Builder(getContext()).create();
            selectDialog.setCanceledOnTouchOutside(true);
            selectDialog.setCancelable(true);
            // show() comes before setContentView because AlertDialog installs its own content when
            // first shown, which would replace the custom layout.
            selectDialog.show();
            Window window = selectDialog.getWindow();
            window.setContentView(R.layout.dialog_play_select);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            // Each entry dismisses the dialog and starts the same binding screen as onClick, with
            // request code 1 or 2.
            LinearLayout lay_normal = (LinearLayout) window.findViewById(R.id.lay_normal);
            LinearLayout lay_cbs = (LinearLayout) window.findViewById(R.id.lay_cbs);
            lay_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();
                    startActivityForResult(BindBankCardActivity.getLaunchIntent(getContext(), false), 1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            lay_cbs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();
                    startActivityForResult(CbsActivity.getLaunchIntent(getContext(), false), 2);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        } else {
            selectDialog.show();
        }
    }

    private void showSetDefPayTpyeDialog(String text) {
        // Built once and not cancelable, so it closes only through its buttons. text_edit is found
        // on first creation and gets the new prompt on every call.
        if(setDefPayTpyeDialog == null) {
            setDefPayTpyeDialog = new AlertDialog.Builder(getContext()).create();
            setDefPayTpyeDialog.setCanceledOnTouchOutside(false);
            setDefPayTpyeDialog.setCancelable(false);
            setDefPayTpyeDialog.show();
            Window window = setDefPayTpyeDialog.getWindow();
            window.setContentView(R.layout.dialog_set_pay_type);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);

            Button btn_cancal = (Button)window.findViewById(R.id.btn_cancal);
            Button btn_enter = (Button)window.findViewById(R.id.btn_enter);
            text_edit = (TextView) window.findViewById(R.id.text_edit);
            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDefPayTpyeDialog.dismiss();
                }
            });
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm dismisses the dialog, shows loading and sends the change; both
                    // callbacks of doChanageDefPayType hide the loading again.
                    setDefPayTpyeDialog.dismiss();
                    showLoading();
                    doChanageDefPayType();
                }
            });
        } else {
            setDefPayTpyeDialog.show();
        }
        text_edit.setText(text);
    }

    /**
     * Posts the default-platform change built from longClickType. Only codeId 1 changes local
     * state. A different code, an empty body or malformed JSON ends in the failure toast, and a
     * network error gets its own toast.
     */
    private void doChanageDefPayType() {
        String url_changePayType = ScaleOkHttpConstants.SERVER_IP +"shopService/updateSeller";
        String token = (String)SPHelper.get(getContext(), "loginToken", null);
        String json = ScaleOkHttpUtils.updateOwnerDefPay(getContext(), token, longClickType);
        OkHttpUtils.post().url(url_changePayType).addParams("json", json).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                hideLoading();
            }
            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int codeId = jsonObject.getInt("codeId");
                        if(codeId == 1) {// 修改更改默认收款方式
                            // On success the same id goes into the cached userInfo and the
                            // defaultPlatformId key, online pay is turned on, and the chosen
                            // platform's isSuppot flag and onlinePayWay are set.
                            // showDefaultPayType then moves the badge to the new card.
                            UserInfo info = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
                            info.setDefaultPlatformId(longClickType);
                            SPHelper.saveObject(getContext(), info, "userInfo");
                            // 更新默认收款信息
                            SPHelper.put(getContext(), "defaultPlatformId", longClickType);
                            // 是否支持线上支付
                            SPHelper.put(getContext(), "isSuppotOnlinePay", true);
                            if(longClickType == 4) {
                                SPHelper.put(getContext(), "onlinePayWay", "leshua_pay");
                                SPHelper.put(getContext(), "isSuppotLeshuaPay", true);
                            } else if(longClickType == 5) {
                                SPHelper.put(getContext(), "onlinePayWay", "changsha_bank");
                                SPHelper.put(getContext(), "isSuppotChangshaPay", true);
                            }
                            showDefaultPayType();
                            // The return skips the failure toast below.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ToastUtils.showTextToast("切换收款商户失败！请重试");
            }
        });
    }

}
