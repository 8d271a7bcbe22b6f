/*
 * Shows the stored merchant's short name, bank name and card number, reading the "mchntInfo"
 * object again every time the fragment resumes, so a newly saved object appears without recreating
 * the view.
 */
package com.android.bt.scale.my.fragment;

import android.view.View;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;

/**
 * 乐刷收款银行卡已审核通过，显示已绑定的商户和银行卡
 */
public class BankSuccessFragment extends BaseFragment {

    private TextView tv_merchant_name, bank_name, bank_number;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bank_success;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View view) {
        tv_merchant_name = (TextView) view.findViewById(R.id.tv_merchant_name);
        bank_name = (TextView) view.findViewById(R.id.bank_name);
        bank_number = (TextView) view.findViewById(R.id.bank_number);
    }

    @Override
    public void onResume() {
        super.onResume();
        // WithDrawalsOldActivity先把商户信息存到"mchntInfo"再切换到本页面
        MerchantNewInfo merchantInfo = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo");
        // When nothing is stored, the three views keep their layout text.
        if (merchantInfo != null) {
            tv_merchant_name.setText(merchantInfo.getMerchantShortName());
            bank_name.setText(merchantInfo.getBankName());
            // The card number is shown through ScaleUtil.getBankCardNo rather than as stored.
            bank_number.setText(ScaleUtil.getBankCardNo(merchantInfo.getBankCardNo()));
        }
    }

    @Override
    protected void doDestroy() {

    }
}
