/*
 * Collects the merchant short name, holder, ID card, settlement card, bank name and area,
 * prefilled from an existing merchant when editing. On next, it checks each field in order and
 * looks up the branch for the bank in the chosen area and city. Only then does it store the merged
 * merchant object plus the branch's code and name in preferences and tell the host to move on.
 * Moving back and forward happens only through messages on the handler the host supplies.
 */
package com.android.bt.scale.my.fragment;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.BankInfo;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.bean.ProvinceBean;
import com.android.bt.scale.common.utils.DBHelper;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.my.BindBankCardActivity;
import com.android.bt.scale.widget.popwindow.ChangeAddressPopwindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

/**
 * 绑卡第二步：填写商户和结算银行卡信息。开户行用bank_info.db查出联行号，
 * 填好的信息存到"bindCardInfo"，联行号和支行名存到"bindUnionpayCode"、"bindBranchName"，交给上传证件步骤提交。
 */
public class CardMessageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Supplied by the host. When it is null, back does nothing, and next still checks and saves
     * but cannot advance.
     */
    private Handler mHandler;
    private boolean isEdit;
    private MerchantNewInfo merchantInfo;
    private EditText et_shortname, et_holder, et_idcard, et_cardno, et_bankname;
    private TextView tv_city;
    /**
     * Chosen area names; all three must be non-null before doNext continues.
     */
    private String province, city, area;

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * setEdit and setMerchantInfo need to be called before initView runs, because showInfo reads
     * both values there.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public void setMerchantInfo(MerchantNewInfo info) {
        this.merchantInfo = info;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_card_message;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View view) {
        et_shortname = (EditText) view.findViewById(R.id.et_shortname);
        et_holder = (EditText) view.findViewById(R.id.et_holder);
        et_idcard = (EditText) view.findViewById(R.id.et_idcard);
        et_cardno = (EditText) view.findViewById(R.id.et_cardno);
        et_bankname = (EditText) view.findViewById(R.id.et_bankname);
        tv_city = (TextView) view.findViewById(R.id.tv_city);
        LinearLayout rel_addr = (LinearLayout) view.findViewById(R.id.rel_addr);
        Button btn_last = (Button) view.findViewById(R.id.btn_last);
        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        rel_addr.setOnClickListener(this);
        btn_last.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        showInfo();
    }

    /**
     * 修改时把已保存的信息填回输入框
     */
    private void showInfo() {
        // Cleared first so a recreated view never keeps an earlier pick. They are restored only if
        // all three stored names are non-empty.
        province = null;
        city = null;
        area = null;
        tv_city.setText("");
        // Add mode, or no stored info, leaves every field blank.
        if (merchantInfo == null || !isEdit) {
            return;
        }
        et_shortname.setText(merchantInfo.getMerchantShortName());
        et_holder.setText(merchantInfo.getHolder());
        et_idcard.setText(merchantInfo.getIdCardNo());
        et_cardno.setText(merchantInfo.getBankCardNo());
        et_bankname.setText(merchantInfo.getBankName());
        if (!ScaleUtil.isStringEmpty(merchantInfo.getProvinceName())
                && !ScaleUtil.isStringEmpty(merchantInfo.getCityName())
                && !ScaleUtil.isStringEmpty(merchantInfo.getAreaName())) {
            province = merchantInfo.getProvinceName();
            city = merchantInfo.getCityName();
            area = merchantInfo.getAreaName();
            tv_city.setText(province + " " + city + " " + area);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_addr:
                IMEUtil.closeIME(v, getContext());
                ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(getContext());
                mChangeAddressPopwindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                mChangeAddressPopwindow.setAddresskListener(new ChangeAddressPopwindow.OnAddressCListener() {
                    @Override
                    public void onClick(ProvinceBean provinceBean, CityBean cityBean, AreaBean areaBean) {
                        // Each pick overwrites all three names together, so they always describe
                        // one area.
                        province = provinceBean.getName();
                        city = cityBean.getName();
                        area = areaBean.getName();
                        tv_city.setText(province + " " + city + " " + area);
                    }
                });
                break;
            case R.id.btn_last://上一步
                IMEUtil.closeIME(v, getContext());
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(BindBankCardActivity.MSG_GOTO_LAST);
                }
                break;
            case R.id.btn_next://下一步
                IMEUtil.closeIME(v, getContext());
                doNext();
                break;
            default:
                break;
        }
    }

    private void doNext() {
        if (TextUtils.isEmpty(et_shortname.getText())) {
            ToastUtils.showTextToast("请输入商户简称");
            return;
        }
        if (TextUtils.isEmpty(et_holder.getText())) {
            ToastUtils.showTextToast("请输入持卡人姓名");
            return;
        }
        String idCardNo = et_idcard.getText().toString().trim();
        // Needs exactly 17 digits and then a digit or X/x, so a 15-digit number is rejected.
        if (!idCardNo.matches("^\\d{17}[\\dXx]$")) {
            ToastUtils.showTextToast("请输入正确的18位身份证号码");
            return;
        }
        String bankCardNo = et_cardno.getText().toString().trim();
        // Needs 12 to 19 digits with no spaces, so an 11-digit or spaced number fails.
        if (!bankCardNo.matches("^\\d{12,19}$")) {
            ToastUtils.showTextToast("请输入正确的银行卡号");
            return;
        }
        if (TextUtils.isEmpty(et_bankname.getText())) {
            ToastUtils.showTextToast("请输入开户银行");
            return;
        }
        if (province == null || city == null || area == null) {
            ToastUtils.showTextToast("请选择开户地区");
            return;
        }
        DBHelper dbHelper = DBHelper.getInstanse();
        if (dbHelper == null) {
            // 数据库在BindBankCardActivity里由子线程初始化，可能还没完成
            ToastUtils.showTextToast("银行数据加载中，请稍后重试");
            return;
        }
        String bankName = et_bankname.getText().toString().trim();
        // Looks up by area, city and the typed bank name; with no match, the user must type a name
        // the table knows.
        BankInfo bankInfo = dbHelper.getBankInfo(area, city, bankName);
        if (bankInfo == null) {
            ToastUtils.showTextToast("未找到该开户银行，请输入银行全称，如：中国工商银行");
            return;
        }
        // When editing, the existing object is updated, so fields this form does not touch keep
        // their values.
        if (merchantInfo == null) {
            merchantInfo = new MerchantNewInfo();
        }
        merchantInfo.setMerchantShortName(et_shortname.getText().toString().trim());
        merchantInfo.setHolder(et_holder.getText().toString().trim());
        merchantInfo.setIdCardNo(idCardNo);
        // The same ID number fills both the holder's ID and the link certificate fields.
        merchantInfo.setLinkCertNo(idCardNo);
        merchantInfo.setBankCardNo(bankCardNo);
        merchantInfo.setBankName(bankName);
        merchantInfo.setProvinceName(province);
        merchantInfo.setCityName(city);
        merchantInfo.setAreaName(area);
        // 与WithDrawalsOldActivity.getReserverInfo的拆分顺序一致："地区,银行,城市,省份"
        merchantInfo.setReserve(area + "," + bankName + "," + city + "," + province);
        merchantInfo.setPriorPayPlatformId(4);
        // All three preference writes finish before the message, so the next step can read them as
        // soon as it starts.
        SPHelper.saveObject(getContext(), merchantInfo, "bindCardInfo");
        SPHelper.put(getContext(), "bindUnionpayCode", bankInfo.getCode());
        SPHelper.put(getContext(), "bindBranchName", bankInfo.getBranchName());
        if (mHandler != null) {
            mHandler.sendEmptyMessage(BindBankCardActivity.MSG_EDIT_UP_IMG);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
