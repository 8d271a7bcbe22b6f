/*
 * First bind-card step: records whether the user has a business licence, then asks the host to
 * move to the card-details step. A tap on either choice stores a boolean under "bindHavePaper" and
 * then posts MSG_EDIT_CARD_INFO, carrying a merchant record, to the handler given by setHandler.
 * setHandler must be called before the user taps, or the step change is silently dropped. setEdit
 * is optional and defaults to a new binding.
 */
package com.android.bt.scale.my.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.my.BindBankCardActivity;

/**
 * 绑卡第一步：选择有无营业执照。选择结果存到"bindHavePaper"，上传证件步骤据此决定是否要营业执照照片。
 */
public class HavePaperFragment extends BaseFragment implements View.OnClickListener {

    private Handler mHandler;
    /**
     * When true, toCardMessage prefills the next step from saved merchant data; false sends an
     * empty record.
     */
    private boolean isEdit;

    /**
     * BindBankCardActivity的BindCardHandler不是public，这里只按Handler接收
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_have_paper;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View view) {
        LinearLayout lay_have = (LinearLayout) view.findViewById(R.id.lay_have);
        LinearLayout lay_nothave = (LinearLayout) view.findViewById(R.id.lay_nothave);
        lay_have.setOnClickListener(this);
        lay_nothave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_have:
                SPHelper.put(getContext(), "bindHavePaper", true);
                toCardMessage();
                break;
            case R.id.lay_nothave:
                SPHelper.put(getContext(), "bindHavePaper", false);
                toCardMessage();
                break;
            default:
                break;
        }
    }

    /**
     * 修改时带上已保存的乐刷商户信息，新绑定时给一个空的商户信息
     */
    private void toCardMessage() {
        // Lookup order is the suffixed merchant key first, then plain "mchntInfo", then a fresh
        // empty record, so the message object is never null.
        MerchantNewInfo info = null;
        if (isEdit) {
            info = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo_leshua");
            if (info == null) {
                info = (MerchantNewInfo) SPHelper.getObject(getContext(), "mchntInfo");
            }
        }
        if (info == null) {
            info = new MerchantNewInfo();
        }
        // Without a handler the licence choice is still stored, but no step change happens.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(BindBankCardActivity.MSG_EDIT_CARD_INFO, info);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
