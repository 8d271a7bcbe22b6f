/*
 * Shows the signed-in account's profile read-only, filling its views from values cached on the
 * device each time the page resumes. A stored login flag chooses the source: the shop owner's
 * cached UserInfo, whose shop name, phone and address fill the shop block, or the employee's
 * cached EmployeeInfo, for which that block is hidden. Both paths only collect a gender code and
 * an avatar URL, and one shared step at the end shows them.
 */
package com.android.bt.scale.my.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.widget.RoundImageView;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

/**
 * 个人信息（只读），店主显示店铺信息，员工只显示自己的昵称和性别
 */
public class UserDataFragment extends BaseFragment {

    /**
     * Found in initView; showUserData writes to them, so they must be set before the first
     * onResume.
     */
    private RoundImageView img_touxiang;
    private TextView tv_name, tv_account, tv_gender, tv_shopname, tv_phone, text_address;
    private LinearLayout lay_info;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_data;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View view) {
        img_touxiang = (RoundImageView) view.findViewById(R.id.img_touxiang);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_account = (TextView) view.findViewById(R.id.tv_account);
        tv_gender = (TextView) view.findViewById(R.id.tv_gender);
        tv_shopname = (TextView) view.findViewById(R.id.tv_shopname);
        tv_phone = (TextView) view.findViewById(R.id.tv_phone);
        text_address = (TextView) view.findViewById(R.id.text_address);
        lay_info = (LinearLayout) view.findViewById(R.id.lay_info);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次显示都从本地缓存重新读取，修改成功后切回来能看到新数据
        showUserData();
    }

    private void showUserData() {
        // With no stored flag the account counts as the shop owner.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        String userName = (String) SPHelper.get(getContext(), "userName", "");
        tv_account.setText(userName);
        String userAvatar = null;
        // Stays 0 when no cached profile exists, which shows as not set; userAvatar then stays
        // null and the default picture is shown.
        int gender = 0;
        if (isBossLogin) {
            lay_info.setVisibility(View.VISIBLE);
            UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
            // Without a cached profile the name and shop fields keep whatever text they had
            // before.
            if (userInfo != null) {
                tv_name.setText(userInfo.getName());
                tv_shopname.setText(userInfo.getShopName());
                tv_phone.setText(userInfo.getShopTelephoneNo());
                text_address.setText(userInfo.getShopAddress());
                gender = userInfo.getGender();
                if (!ScaleUtil.isStringEmpty(userInfo.getAvatar())) {
                    // The picture URL is IMAGE_PATH, then the seller id, a slash and the stored
                    // file name; an empty file name leaves the default picture.
                    userAvatar = ScaleOkHttpConstants.IMAGE_PATH + userInfo.getSellerId() + "/" + userInfo.getAvatar();
                }
            }
        } else {
            lay_info.setVisibility(View.GONE);
            EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
            if (employeeInfo != null) {
                tv_name.setText(employeeInfo.getNickname());
                gender = employeeInfo.getGender();
                if (!ScaleUtil.isStringEmpty(employeeInfo.getAvatar())) {
                    userAvatar = ScaleOkHttpConstants.IMAGE_PATH + employeeInfo.getSellerId() + "/" + employeeInfo.getAvatar();
                }
            }
        }
        // Gender codes: 1 male, 2 female, anything else, including the 0 default, not set.
        if (gender == 1) {
            tv_gender.setText("男");
        } else if (gender == 2) {
            tv_gender.setText("女");
        } else {
            tv_gender.setText("未设置");
        }
        // Both branches show the picture at 200 by 200 in the round avatar view; the network
        // branch also passes the default picture resource.
        if (userAvatar != null) {
            PicassoImageViewUtil.showNetImage(getContext(), userAvatar, img_touxiang, 200, 200, R.mipmap.def_user);
        } else {
            PicassoImageViewUtil.showResImage(getContext(), R.mipmap.def_user, img_touxiang, 200, 200);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
