/*
 * Shows the same stored merchant details as its parent in the under-review layout, which must
 * provide the same three view ids.
 */
package com.android.bt.scale.my.fragment;

import com.android.bt.rc.R;

/**
 * 银行卡资料已提交，等待审核：与BankSuccessFragment显示同一份商户信息，只换成审核中的页面
 */
public class BindExamineFragment extends BankSuccessFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_examine;
    }
}
