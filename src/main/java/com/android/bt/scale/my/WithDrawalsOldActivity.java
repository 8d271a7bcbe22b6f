/*
 * Shows the merchant's online-payment binding status and today's online takings, swapping one of
 * four reusable fragments into the fragment_cash container. When a network is present, init starts
 * getMchntInfo on a worker thread. That worker makes up to three GET requests in turn (platform
 * list, merchant info, daily sales sum), stores the merchant bean and pay way through SPHelper and
 * the amount in the online field, then posts a message to WithDrawalsHandler. On the main thread
 * the handler runs the success, failure or not-bound branch, and those read the SPHelper keys
 * "mchntInfo", "onlinePayWay" and "isSuppotOnlinePay" to pick the fragment, header text and
 * amount. The audit dialog opens the binding screens with request codes 1 and 2, and
 * onActivityResult consumes their results.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.my.fragment.BankSuccessFragment;
import com.android.bt.scale.my.fragment.BindExamineFragment;
import com.android.bt.scale.my.fragment.CbsSuccessFragment;
import com.android.bt.scale.my.fragment.StartBindFragment;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describe:钱包模块
 */
public class WithDrawalsOldActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes posted by the worker in getMchntInfo to mHandler to report the outcome of a
     * fetch.
     */
    private static final int MSG_GET_INFO_SUCCEED = 3601;// 查询商户信息成功
    private static final int MSG_GET_INFO_FAIL = 3602;// 查询商户信息失败
    private static final int MSG_MERCHANT_NOT_BIND = 3603;// 未查询到商户信息

    /**
     * Carries fetch results from the worker thread back to the main thread, where views can be
     * touched.
     */
    private WithDrawalsHandler mHandler;
    private FragmentManager fragmentManager;
    /**
     * Fragment instances are created once in init and reused by every replaceFragment call, so
     * switching back shows the same instance.
     */
    private StartBindFragment startBindFragment;
    private BindExamineFragment bindExamineFragment;
    private BankSuccessFragment bankSuccessFragment;
    private CbsSuccessFragment cbsSuccessFragment;
    private TextView tv_money_number,text_top;
    private LinearLayout lay_info;
    private AlertDialog messageDialog;
    /**
     * Bound only the first time showMessageDialog builds the dialog, and reused when the dialog is
     * shown again.
     */
    private TextView tv_failstr;// 错误备注
    /**
     * Today's online sales from the sales-sum request, treated as hundredths (multiplied by 0.01
     * for display); written on the worker thread before MSG_GET_INFO_SUCCEED is posted and stays 0
     * unless the merchant is editable and checked and the response has "online".
     */
    private long online;
    /**
     * Callers start this screen through this intent.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, WithDrawalsOldActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wallet_old;
    }

    @Override
    protected void init() {
        // The handler and fragments must exist before getMchntInfo can post results or the cached
        // branches below can swap fragments.
        mHandler = new WithDrawalsHandler(this);
        fragmentManager = getSupportFragmentManager();
        startBindFragment = new StartBindFragment();
        bindExamineFragment = new BindExamineFragment();
        bankSuccessFragment = new BankSuccessFragment();
        cbsSuccessFragment =new CbsSuccessFragment();
        // Views are bound here, before any branch below touches lay_info.
        initView();
        // A positive network type starts the remote fetch behind a loading indicator; otherwise
        // the state cached by the last fetch or activity result is shown.
        if(ScaleUtil.getNetWorkType(this)>0){
            showLoading();
            getMchntInfo();
        }else {
            //显示本地数据
            MerchantNewInfo merchantInfo = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo");
            // Defaults to false when the flag was never stored.
            boolean isSuppotOnlinePay = (Boolean) SPHelper.get(getContext(), "isSuppotOnlinePay", false);
            if (merchantInfo == null) {
                ToastUtils.showTextToast("请连接网络");
                lay_info.setVisibility(View.GONE);
            } else {
                lay_info.setVisibility(View.VISIBLE);
                String onlinePayWay = (String) SPHelper.get(getContext(), "onlinePayWay",null);
                // Offline choice: the bankSuccessFragment way shows the success fragment only when
                // the cached flag is true, else the examine fragment; the cbsSuccessFragment way
                // always shows its success fragment; any other or missing pay way leaves the
                // container empty while lay_info stays visible.
                if ("leshua_pay".equals(onlinePayWay)) {
                    if (isSuppotOnlinePay) {
                        replaceFragment(bankSuccessFragment);
                    } else {
                        replaceFragment(bindExamineFragment); }
                } else if ("changsha_bank".equals(onlinePayWay)) {
                    replaceFragment(cbsSuccessFragment);
                    lay_info.setVisibility(View.VISIBLE);
                }


            }

        }

    }

    /**
     * Binds the views used later and wires the back button to onClick.
     */
    private void initView() {
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        tv_money_number = (TextView) findViewById(R.id.tv_money_number);
        lay_info = (LinearLayout) findViewById(R.id.lay_info);
        text_top = (TextView) findViewById(R.id.text_top);

        btn_back.setOnClickListener(this);
    }

    /**
     * commitAllowingStateLoss lets this run from handler messages that may arrive after
     * onSaveInstanceState without an IllegalStateException, at the cost that such a commit may not
     * survive state restore.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_cash, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are the ones showMessageDialog launches with, and each screen must
        // answer with a result code equal to its request code: 1 returns to the pending-review
        // fragment, while 2 marks the cbsSuccessFragment way as active.
        if(requestCode==1&&resultCode==1){
            replaceFragment(bindExamineFragment);

        }else if(requestCode==2&&resultCode==2) {
            replaceFragment(cbsSuccessFragment);
            lay_info.setVisibility(View.VISIBLE);
            text_top.setText("实际到账金额以长沙银行显示为准");
            // Persisting both keys makes later offline starts and failed fetches show
            // cbsSuccessFragment as well.
            SPHelper.put(getContext(), "isSuppotOnlinePay", true);
            SPHelper.put(getContext(), "onlinePayWay", "changsha_bank");
        }
    }

    /**
     * Static nested class, so the activity is reached only through getSolid; messages arriving
     * after it returns null are dropped.
     */
    static class WithDrawalsHandler extends BaseHandler<WithDrawalsOldActivity> {

        private WithDrawalsHandler(WithDrawalsOldActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            WithDrawalsOldActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_INFO_SUCCEED://查询商户信息成功
                    activity.toGetMerchantInfoSucceed();
                    break;
                case MSG_GET_INFO_FAIL://查询商户信息失败
                    activity.toGetMerchantInfoFail();
                    break;
                // The merchant-info request returned a codeId other than 1, so the merchant is
                // treated as unbound and offered the start-binding fragment with the info area
                // hidden.
                case MSG_MERCHANT_NOT_BIND://未查询到商户信息
                    activity.hideLoading();
                    activity.replaceFragment(activity.startBindFragment);
                    activity.lay_info.setVisibility(View.GONE);
                    break;


            }
        }
    }

    //获取商户信息返回
    private void toGetMerchantInfoSucceed() {
        // Reads back the bean the worker saved to SPHelper just before posting the success
        // message.
        hideLoading();
        lay_info.setVisibility(View.VISIBLE);
        MerchantNewInfo merchantInfo = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo");
        String onlinePayWay = (String) SPHelper.get(getContext(), "onlinePayWay",null);
        if (merchantInfo != null) {
            // For the bankSuccessFragment way, only isEditable 1 with check 1 reaches success and
            // stores the flag; every other pair shows the examine fragment, with the remark dialog
            // added for (1,2) and (1,0). Example: isEditable 1, check 2 gives bindExamineFragment
            // plus a dialog showing getRemark().
            if("leshua_pay".equals(onlinePayWay)) {
                if (merchantInfo.getIsEditable() == 1 && merchantInfo.getCheck() == 1) {
                    replaceFragment(bankSuccessFragment);
                    SPHelper.put(getContext(), "isSuppotOnlinePay", true);
                } else if (merchantInfo.getIsEditable() == 1 && merchantInfo.getCheck() == 2) {
                    replaceFragment(bindExamineFragment);
                    showMessageDialog(merchantInfo.getRemark());
                } else if (merchantInfo.getIsEditable() == 0 && merchantInfo.getCheck() == 0) {
                    replaceFragment(bindExamineFragment);
                } else if ((merchantInfo.getIsEditable() == 1 && merchantInfo.getCheck() == 0)) {
                    replaceFragment(bindExamineFragment);
                    showMessageDialog(merchantInfo.getRemark());
                } else {
                    replaceFragment(bindExamineFragment);
                }
            }else if ("changsha_bank".equals(onlinePayWay)){
                // For the cbsSuccessFragment way, anything other than isEditable 1 with check 1
                // shows the key-file dialog and the start-binding fragment. With any other pay
                // way, no fragment is swapped at all.
                if (merchantInfo.getIsEditable() == 1 && merchantInfo.getCheck() == 1) {
                    replaceFragment(cbsSuccessFragment);
                    SPHelper.put(getContext(), "isSuppotOnlinePay", true);
                } else {
                    showMessageDialog("还未上传商户秘钥文件");
                    replaceFragment(startBindFragment);
                }

            }
        }
        // The cbsSuccessFragment way gets its own header, and every other value, null included,
        // gets the fee notice.
        if (!ScaleUtil.isStringEmpty(onlinePayWay)&&onlinePayWay.equals("changsha_bank")) {
            text_top.setText("实际到账金额以长沙银行显示为准");
        }else {
            text_top.setText("每笔收取0.4%的手续费，收款金额将在第二天到账");
        }
        // Bank-way amount: below 250 the shown value is online times 0.01, rounded to 2 places,
        // with no fee, e.g. 200 gives 2.0. From 250 on, the gross is online times 0.01 and the fee
        // is online times 0.00004 (0.4% of the gross), each rounded, and the fee is subtracted,
        // e.g. 10000 gives 100.0 minus 0.4, shown as 99.6.
        if ("leshua_pay".equals(onlinePayWay)) {
            if (online == 0) {
                tv_money_number.setText("0.0");
            } else if (online < 250) {

                double mul = DoubleOperation.mul(online, 0.01);
                double arithmeticDouble = ScaleUtil.formatDouble(mul, 2);
                tv_money_number.setText(String.valueOf(arithmeticDouble));
            } else {
                double mul = DoubleOperation.mul(online, 0.00004);
                double jibishouxufei = ScaleUtil.formatDouble(mul, 2);
                double jibi = ScaleUtil.formatDouble(DoubleOperation.mul(online, 0.01), 2);
                double shuji = DoubleOperation.sub(jibi, jibishouxufei);
                tv_money_number.setText(String.valueOf(shuji));
            }
        }else if ("changsha_bank".equals(onlinePayWay)){
            // The cbsSuccessFragment way shows the rounded gross with no fee deducted, e.g. 1234
            // gives 12.34. With any other pay way, the amount text is left unchanged.
            if (online == 0) {
                tv_money_number.setText("0.0");
            } else{
                double jibi = ScaleUtil.formatDouble(DoubleOperation.mul(online, 0.01), 2);
                tv_money_number.setText(String.valueOf(jibi));
            }
        }
    }

    //获取商户信息返回失败
    private void toGetMerchantInfoFail() {
        // Falls back to the cached state just as the offline branch of init does, except that a
        // missing merchant only hides the info area and shows no toast.
        hideLoading();
        MerchantNewInfo merchantInfo = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo");
        if (merchantInfo != null) {
            lay_info.setVisibility(View.VISIBLE);
            boolean isSuppotOnlinePay = (Boolean) SPHelper.get(getContext(), "isSuppotOnlinePay", false);
            String onlinePayWay = (String) SPHelper.get(getContext(), "onlinePayWay",null);
            if("leshua_pay".equals(onlinePayWay)) {
                if (isSuppotOnlinePay) {
                    replaceFragment(bankSuccessFragment);
                } else {
                    replaceFragment(bindExamineFragment);
                }
            }else if ("changsha_bank".equals(onlinePayWay)){
                    replaceFragment(cbsSuccessFragment);
            }
        } else {
            lay_info.setVisibility(View.GONE);

        }
    }


    @Override
    public void onClick(View v) {
        // Back closes the screen with a fade animation instead of the default transition.
        if (v.getId() == R.id.btn_back) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }
    /**
     * Splits the reserve string on commas and fills area, bank, city and province in that order,
     * only when there are exactly four parts; any other count leaves the bean unchanged, and an
     * empty part sets its field to null. Example: "A,B,,D" gives city null. String.split drops
     * trailing empty parts, so "A,B,C," yields three parts and is ignored.
     */
    public void getReserverInfo(MerchantNewInfo bean){
        if(!ScaleUtil.isStringEmpty(bean.getReserve())){
            String[] split = bean.getReserve().split(",");
            if(split.length==4){
                if(!ScaleUtil.isStringEmpty(split[0])){
                    bean.setAreaName(split[0]);
                }else {
                    bean.setAreaName(null);
                }
                if(!ScaleUtil.isStringEmpty(split[1])){
                    bean.setBankName(split[1]);
                }else {
                    bean.setBankName(null);
                }
                if(!ScaleUtil.isStringEmpty(split[2])){
                    bean.setCityName(split[2]);
                }else {
                    bean.setCityName(null);
                }
                if(!ScaleUtil.isStringEmpty(split[3])){
                    bean.setProvinceName(split[3]);
                }else {
                    bean.setProvinceName(null);
                }
            }
        }
    }
    /**
     * The requests use the blocking execute(), so they run on a new thread, because Android
     * forbids network I/O on the main thread. Every outcome goes back through mHandler.
     */
    private void getMchntInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flags carry the platform-list findings into the merchant step: check and
                // isEditable stay 0 when the platform entry lacks them, and isCheck records
                // whether a platform-5 entry was found at all.
                boolean iscsMchntSuccess = false;
                boolean isCheck = false;
                int check=0;
                int isEditable = 0;
                String token = (String) SPHelper.get(getContext(), "loginToken", null);
                try {
                    String platformUrl = ScaleOkHttpUtils.listAllPlamtformBySellerId(getContext(), token);
                    Response execute = OkHttpUtils
                            .get()
                            .url(platformUrl)
                            .build()
                            .execute();
                    // Any successful HTTP status lets the merchant step run, even with an empty
                    // body or a codeId other than 1. A JSON parse error jumps to the catch first,
                    // leaving iscsMchntSuccess false.
                    if (execute != null && execute.isSuccessful()) {
                        String result = execute.body().string();
                        if (!ScaleUtil.isStringEmpty(result)) {
                            JSONObject json = new JSONObject(result);
                            int codeId = json.getInt("codeId");
                            if (codeId == 1) {

                                JSONArray dataObject = json.getJSONArray("dataObject");
                                for (int i = 0; i < dataObject.length(); i++) {
                                    JSONObject dataDict = dataObject.getJSONObject(i);
                                    int priorPayPlatformId = dataDict.getInt("priorPayPlatformId");
                                    // Only the first entry with priorPayPlatformId 5 is used. When
                                    // none exists, the stored onlinePayWay is not changed here and
                                    // keeps whatever an earlier run or activity result wrote.
                                    if(priorPayPlatformId==5){
                                        if(dataDict.has("check")){
                                            check = dataDict.getInt("check");
                                        }
                                        if(dataDict.has("isEditable")){
                                            isEditable = dataDict.getInt("isEditable");
                                        }
                                        isCheck=true;
                                        SPHelper.put(getContext(), "onlinePayWay", "changsha_bank");
                                        break;
                                    }

                                }
                            }
                        }
                        // 平台列表请求成功后才继续查询商户信息
                        iscsMchntSuccess = true;
                    } else if (execute != null) {
                        // Closing releases the connection on a failed status. Successful paths
                        // consume the body with string(), which closes it.
                        execute.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (iscsMchntSuccess) {
                    // The pay way is read back from SPHelper, so the write in the loop above must
                    // happen first; ScaleUtil.getOnlinePayType turns it into the type argument of
                    // the merchant request.
                    String onlinePayWay = (String) SPHelper.get(getContext(), "onlinePayWay", null);
                    String mchntUrl = ScaleOkHttpUtils.getMchntInfo(getContext(), token, ScaleUtil.getOnlinePayType(onlinePayWay));
                    try {
                        Response execute = OkHttpUtils
                                .get()
                                .url(mchntUrl)
                                .build()
                                .execute();
                        if (execute != null && execute.isSuccessful()) {
                            String result = execute.body().string();
                            if (!ScaleUtil.isStringEmpty(result)) {
                                JSONObject json = new JSONObject(result);
                                int codeId = json.getInt("codeId");
                                if (codeId == 1) {

                                    JSONObject dataObject = json.getJSONObject("dataObject");
                                    JSONObject merchantBrief = dataObject.getJSONObject("merchantBrief");
                                    JSONObject merchantInfo = dataObject.getJSONObject("merchantInfo");
                                    // The bean is parsed with fastjson from merchantInfo, then
                                    // holder, check, isEditable and remark from merchantBrief
                                    // override it where present.
                                    MerchantNewInfo bean = JSON.parseObject(merchantInfo.toString(), MerchantNewInfo.class);
                                    getReserverInfo(bean);
                                    if(merchantBrief.has("holder")){
                                        bean.setHolder(merchantBrief.getString("holder"));
                                    }
                                    if(merchantBrief.has("check")){
                                        bean.setCheck(merchantBrief.getInt("check"));
                                    }
                                    if(merchantBrief.has("isEditable")){
                                        bean.setIsEditable(merchantBrief.getInt("isEditable"));
                                    }
                                    if (merchantBrief.has("remark")){
                                        bean.setRemark(merchantBrief.getString("remark"));
                                    }
                                    bean.setLinkCertNo(bean.getIdCardNo());
                                    // A platform-5 entry takes priority over merchantBrief.
                                    // Example: brief check 1, but the entry has no "check", so
                                    // check becomes 0 and the screen will not show success.
                                    if(isCheck){
                                        bean.setCheck(check);
                                        bean.setIsEditable(isEditable);
                                    }
                                    // Saved before the message is posted, so
                                    // toGetMerchantInfoSucceed reads this bean rather than an
                                    // older one.
                                    SPHelper.saveObject(getContext(), bean, "mchntInfo");
                                    // Sales are fetched only for editable, checked merchants, over
                                    // today's start and end times computed by TimeUlit from the
                                    // current time.
                                    if (bean.getIsEditable() == 1 && bean.getCheck() == 1) {
                                        long currentTime = System.currentTimeMillis();
                                        try {
                                            long dateEndTime = TimeUlit.getDateEndTime(currentTime);
                                            long dateStartTime = TimeUlit.getDateStartTime(currentTime);
                                            String salesUrl = ScaleOkHttpUtils.getSalesStatisticsSum(getContext(), token, dateStartTime, dateEndTime);
                                            Response execute1 = OkHttpUtils
                                                    .get()
                                                    .url(salesUrl)
                                                    .build()
                                                    .execute();
                                            if (execute1 != null && execute1.isSuccessful()) {
                                                String result1 = execute1.body().string();
                                                if (!ScaleUtil.isStringEmpty(result1)) {
                                                    JSONObject jsonObject = new JSONObject(result1);
                                                    int code = jsonObject.getInt("codeId");
                                                    if (code == 1) {
                                                        JSONObject dataObject1 = jsonObject.getJSONObject("dataObject");
                                                        if (dataObject1.has("online"))
                                                            online = dataObject1.getLong("online");
                                                    }
                                                }
                                            } else if (execute1 != null) {
                                                execute1.close();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }
                                    }
                                    // Returning here stops control from falling through to the
                                    // failure message below.
                                    mHandler.sendEmptyMessage(MSG_GET_INFO_SUCCEED);
                                    return;
                                } else {
                                    mHandler.sendEmptyMessage(MSG_MERCHANT_NOT_BIND);
                                    return;
                                }

                            }

                        } else if (execute != null) {
                            execute.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }


                // Reached when the platform step failed, the merchant request had a bad status or
                // an empty body, or an exception was thrown while parsing it.
                mHandler.sendEmptyMessage(MSG_GET_INFO_FAIL);

            }
        }).start();
    }

    /**
     * Builds the non-cancelable audit dialog once, then on later calls only re-shows it and
     * updates the message text.
     */
    private void showMessageDialog(String str) {
        if (messageDialog == null) {
            messageDialog = new AlertDialog.Builder(this).create();
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setCancelable(false);
            // show() comes before setContentView, so the custom layout replaces the content the
            // AlertDialog installs when it is first shown.
            messageDialog.show();
            Window window = messageDialog.getWindow();
            window.setContentView(R.layout.dialog_audit_message);// 为确认框设置内容,
                                                                 // 是一个布局
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button button = (Button) window.findViewById(R.id.btn_sure);
            tv_failstr  = (TextView) window.findViewById(R.id.tv_failstr);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String onlinePayWay = (String) SPHelper.get(getContext(), "onlinePayWay", null);
                    // The OK button opens the binding screen for the stored pay way, with request
                    // code 1 or 2, the codes onActivityResult checks.
                    if(onlinePayWay.equals("leshua_pay")) {
                        messageDialog.dismiss();
                        startActivityForResult(BindBankCardActivity.getLaunchIntent(getContext(),true), 1);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }else if (onlinePayWay.equals("changsha_bank")){
                        messageDialog.dismiss();
                        startActivityForResult(CbsActivity.getLaunchIntent(getContext(),true),2);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }

                }
            });

        } else {
            messageDialog.show();
        }
        tv_failstr.setText(str);
    }
    /**
     * Asynchronously asks the status endpoint. It shows the audit dialog with nopassReason only
     * when codeId is -1 and auditStatus is 1, toasts on an empty or unparsable reply, and ignores
     * network errors.
     */
    private void getLeShuaStatus(){
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        String leShuaStatusUrl = ScaleOkHttpUtils.getLeShuaStatus(getContext(), token);
        OkHttpUtils.get().url(leShuaStatusUrl).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                if(!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int codeId = jsonObject.getInt("codeId");
                        if (codeId==-1) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("dataObject");
                            int auditStatus = jsonObject1.getInt("auditStatus");
                            if (auditStatus==1){
                                showMessageDialog(jsonObject1.getString("nopassReason"));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showTextToast("服务器异常，请稍后重试");
                    }
                }else {
                    ToastUtils.showTextToast("服务器异常，请稍后重试");
                }

            }
        });
    }

}
