/*
 * Shows the merchant ID saved under the "mchntInfo" key and lets the user open CbsActivity in edit
 * mode to change it. The ID is read again on every onResume, so a change saved on the edit screen
 * appears on return. The edit screen is started from the host activity with request code 2, so its
 * result goes to the activity and not to this fragment.
 */
package com.android.bt.scale.my.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.my.CbsActivity;

/**
 * 长沙银行商户已绑定，显示商户编号，可修改
 */
public class CbsSuccessFragment extends BaseFragment implements View.OnClickListener {

    private TextView tv_changsha_merchant_id;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cbs_success;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View view) {
        tv_changsha_merchant_id = (TextView) view.findViewById(R.id.tv_changsha_merchant_id);
        LinearLayout lay_changsha_edit = (LinearLayout) view.findViewById(R.id.lay_changsha_edit);
        lay_changsha_edit.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If nothing is saved under this key, the label keeps whatever text the layout gives it.
        MerchantNewInfo merchantInfo = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo");
        if (merchantInfo != null) {
            tv_changsha_merchant_id.setText(merchantInfo.getMerchantId());
        }
    }

    @Override
    public void onClick(View v) {
        // 从宿主activity启动，请求码2在WithDrawalsOldActivity.onActivityResult里处理
        getActivity().startActivityForResult(CbsActivity.getLaunchIntent(getContext(), true), 2);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void doDestroy() {

    }
}
