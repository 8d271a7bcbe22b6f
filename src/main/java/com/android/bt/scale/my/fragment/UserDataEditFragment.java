/*
 * Edit form for the signed-in user's profile, with two modes chosen by the "isBossLogin" flag. An
 * owner edits name, gender, shop name, phone and a region-plus-detail address; an employee edits
 * only nickname and gender. initView fills the form from the saved UserInfo or EmployeeInfo, and
 * the gender boxes and region popup update the gender, province, city and erae fields. The confirm
 * button validates and then posts. Both modes share postUpdate, which on a confirmed reply runs a
 * mode-specific Runnable to rewrite the local copy and then sends MSG_UP_USER_SUCCEED to the
 * activity handler.
 */
package com.android.bt.scale.my.fragment;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.ProvinceBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.my.UserDataActivity;
import com.android.bt.scale.widget.popwindow.ChangeAddressPopwindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 修改个人信息。店主修改姓名、性别和店铺信息（shopService/updateSeller），
 * 员工修改昵称和性别（shopService/updateEmployee）。成功后给UserDataActivity发送MSG_UP_USER_SUCCEED。
 */
public class UserDataEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * May be null; a successful save is then stored locally, but the activity is not told.
     */
    private Handler activityHandler;
    private boolean isBossLogin;
    /**
     * Holds 1 or 2. initView changes any other loaded value to 1, and showGender treats every
     * value except 2 as 1.
     */
    private int gender = 1;
    /**
     * Region defaults shown when no splittable address is saved; showAddress replaces them from a
     * four-part address, and the popup replaces them on selection.
     */
    private String province = "广东省", city = "深圳市", erae = "宝安区";
    private EditText et_username, et_shopname, et_phone, et_address;
    private ImageView checkbox_boy, checkbox_girl;
    private TextView tv_city;

    /**
     * 传入的是UserDataActivity的handler，修改成功后通过它通知切回只读页面
     */
    public void setActivityHandler(Handler handler) {
        this.activityHandler = handler;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_data_edit;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View view) {
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_shopname = (EditText) view.findViewById(R.id.et_shopname);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        et_address = (EditText) view.findViewById(R.id.et_address);
        checkbox_boy = (ImageView) view.findViewById(R.id.checkbox_boy);
        checkbox_girl = (ImageView) view.findViewById(R.id.checkbox_girl);
        tv_city = (TextView) view.findViewById(R.id.tv_city);
        LinearLayout lay_checkbox_boy = (LinearLayout) view.findViewById(R.id.lay_checkbox_boy);
        LinearLayout lay_checkbox_girl = (LinearLayout) view.findViewById(R.id.lay_checkbox_girl);
        LinearLayout rel_addr = (LinearLayout) view.findViewById(R.id.rel_addr);
        LinearLayout lay_info = (LinearLayout) view.findViewById(R.id.lay_info);
        Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
        lay_checkbox_boy.setOnClickListener(this);
        lay_checkbox_girl.setOnClickListener(this);
        rel_addr.setOnClickListener(this);
        btn_sure.setOnClickListener(this);

        // A missing flag counts as an owner login, so the shop section is shown.
        isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (isBossLogin) {
            lay_info.setVisibility(View.VISIBLE);
            UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
            if (userInfo != null) {
                et_username.setText(userInfo.getName());
                et_shopname.setText(userInfo.getShopName());
                et_phone.setText(userInfo.getShopTelephoneNo());
                showAddress(userInfo.getShopAddress());
                gender = userInfo.getGender();
            }
        } else {
            lay_info.setVisibility(View.GONE);
            et_username.setHint("请输入昵称");
            EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
            if (employeeInfo != null) {
                et_username.setText(employeeInfo.getNickname());
                gender = employeeInfo.getGender();
            }
        }
        // Set after showAddress, so the label shows the parsed region, or the defaults when the
        // saved address could not be split.
        tv_city.setText(province + " " + city + " " + erae);
        // 保存的性别只有1或2，未设置时按男显示
        if (gender != 2) {
            gender = 1;
        }
        showGender();
    }

    /**
     * 店铺地址保存格式为"省 市 区 详细地址"，能拆开时分别填入地区和详细地址
     */
    private void showAddress(String address) {
        if (ScaleUtil.isStringEmpty(address)) {
            return;
        }
        // The limit of 4 keeps spaces inside the detail part: "A B C Road 5" gives A, B, C and
        // "Road 5". An address with fewer than three spaces goes wholly into the detail box, and
        // the region keeps its defaults.
        String[] split = address.split(" ", 4);
        if (split.length == 4) {
            province = split[0];
            city = split[1];
            erae = split[2];
            et_address.setText(split[3]);
        } else {
            et_address.setText(address);
        }
    }

    private void showGender() {
        // checkbox_2 marks the chosen option and checkbox_3 the other one.
        if (gender == 2) {
            checkbox_boy.setBackgroundResource(R.mipmap.checkbox_3);
            checkbox_girl.setBackgroundResource(R.mipmap.checkbox_2);
        } else {
            checkbox_boy.setBackgroundResource(R.mipmap.checkbox_2);
            checkbox_girl.setBackgroundResource(R.mipmap.checkbox_3);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lay_checkbox_boy:
                gender = 1;
                showGender();
                break;
            case R.id.lay_checkbox_girl:
                gender = 2;
                showGender();
                break;
            case R.id.rel_addr:
                IMEUtil.closeIME(view, getContext());
                // 地区选择
                ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(getContext());
                mChangeAddressPopwindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                // Picking a region only updates the label and the three fields; nothing is saved
                // until the form is submitted.
                mChangeAddressPopwindow.setAddresskListener(new ChangeAddressPopwindow.OnAddressCListener() {
                    @Override
                    public void onClick(ProvinceBean province, CityBean city, AreaBean area) {
                        tv_city.setText(province.getName() + " " + city.getName() + " " + area.getName());
                        UserDataEditFragment.this.province = province.getName();
                        UserDataEditFragment.this.city = city.getName();
                        UserDataEditFragment.this.erae = area.getName();
                    }
                });
                break;
            case R.id.btn_sure:
                // The offline check runs before validation, so no field errors are shown without a
                // network.
                if (ScaleUtil.getNetWorkType(getContext()) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                    break;
                }
                if (isBossLogin) {
                    checkOwnerInfo(view);
                } else {
                    checkEmployeeInfo(view);
                }
                break;
            default:
                break;
        }
    }

    private void checkOwnerInfo(View view) {
        if (TextUtils.isEmpty(et_username.getText())) {
            ToastUtils.showTextToast("请输入用户名");
            return;
        }
        // The emptiness check looks at the raw text, while the pattern check looks at the trimmed
        // text.
        if (!PatternUtil.isValidScaleName(et_username.getText().toString().trim())) {
            ToastUtils.showTextToast("用户名由数字、字母、中文、下划线组成");
            return;
        }
        if (TextUtils.isEmpty(et_shopname.getText())) {
            ToastUtils.showTextToast("请输入店铺名称");
            return;
        }
        if (!PatternUtil.isValidScaleName(et_shopname.getText().toString().trim())) {
            ToastUtils.showTextToast("店铺名称由数字、字母、中文、下划线组成");
            return;
        }
        // The phone is checked only for being non-empty; no pattern is applied.
        if (TextUtils.isEmpty(et_phone.getText())) {
            ToastUtils.showTextToast("请输入店铺电话");
            return;
        }
        if (TextUtils.isEmpty(et_address.getText())) {
            ToastUtils.showTextToast("请输入店铺地址");
            return;
        }
        // Only the detail part of the address is checked; the region comes from the popup or the
        // saved address.
        if (!PatternUtil.isValidScaleName(et_address.getText().toString().trim())) {
            ToastUtils.showTextToast("店铺地址由数字、字母、中文、下划线组成");
            return;
        }
        IMEUtil.closeIME(view, getContext());
        // Hidden again in postUpdate's callbacks.
        showLoading();
        updateOwnerUserInfo();
    }

    private void checkEmployeeInfo(View view) {
        if (TextUtils.isEmpty(et_username.getText())) {
            ToastUtils.showTextToast("请输入昵称");
            return;
        }
        if (!PatternUtil.isValidScaleName(et_username.getText().toString().trim())) {
            ToastUtils.showTextToast("昵称由数字、字母、中文、下划线组成");
            return;
        }
        IMEUtil.closeIME(view, getContext());
        // Hidden again either in postUpdate's callbacks, or directly in updateEmployeeInfo when no
        // employee record is saved.
        showLoading();
        updateEmployeeInfo();
    }

    //更新店主信息
    private void updateOwnerUserInfo() {
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateSeller";
        final String name = et_username.getText().toString().trim();
        final String shopname = et_shopname.getText().toString().trim();
        // Built in the same space-separated form that showAddress splits, for example "P C A
        // detail". The region comes from the fields, not from tv_city.
        final String address = province + " " + city + " " + erae + " " + et_address.getText().toString().trim();
        final String phone = et_phone.getText().toString().trim();
        // Values are copied into finals so the save step stores exactly what was sent, even if the
        // form changes before the reply.
        final int sex = gender;
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        final UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(), "userInfo");
        // 头像不在这里修改，沿用原来的
        String avatar = userInfo != null ? userInfo.getAvatar() : null;
        String json = ScaleOkHttpUtils.updateOwnerUserInfo(getContext(), token, name, sex, 0, shopname, address, phone, avatar);
        postUpdate(url, json, new Runnable() {
            @Override
            public void run() {
                // Without a saved UserInfo the server is still updated and success is still
                // reported, but nothing is stored locally.
                if (userInfo != null) {
                    userInfo.setName(name);
                    userInfo.setGender(sex);
                    userInfo.setShopName(shopname);
                    userInfo.setShopTelephoneNo(phone);
                    userInfo.setShopAddress(address);
                    SPHelper.saveObject(getContext(), userInfo, "userInfo");
                }
            }
        });
    }

    //更新员工信息
    private void updateEmployeeInfo() {
        final EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
        // The employee's username and ID come from the saved record, so without it no request can
        // be built.
        if (employeeInfo == null) {
            hideLoading();
            ToastUtils.showTextToast("更新用户信息失败！请重试");
            return;
        }
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateEmployee";
        final String name = et_username.getText().toString().trim();
        final int sex = gender;
        String token = (String) SPHelper.get(getContext(), "loginToken", null);
        // Only the nickname, gender, username and employee ID are given; the other three arguments
        // are null.
        String json = ScaleOkHttpUtils.updateEmployeeInfo(getContext(), token, employeeInfo.getUsername(), null, null, name,
                null, sex, employeeInfo.getEmployeeId());
        postUpdate(url, json, new Runnable() {
            @Override
            public void run() {
                employeeInfo.setNickname(name);
                employeeInfo.setGender(sex);
                SPHelper.saveObject(getContext(), employeeInfo, "employeeInfo");
            }
        });
    }

    /**
     * 提交修改；服务器返回codeId为1时执行save保存到本地，再通知修改成功，否则提示失败
     */
    private void postUpdate(String url, String json, final Runnable save) {
        OkHttpUtils.post().url(url).addParams("json", json).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                // Loading is hidden before parsing, so it goes away on every reply.
                hideLoading();
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject j = new JSONObject(response);
                        if (j.getInt("codeId") == 1) {
                            // The local copy is updated first, so the stored record already holds
                            // the new values when the activity handler receives the message.
                            save.run();
                            sendSucceed();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Shown for an empty body, invalid JSON, or any codeId other than 1.
                ToastUtils.showTextToast("更新用户信息失败！请重试");
            }
        });
    }

    private void sendSucceed() {
        if (activityHandler != null) {
            activityHandler.sendEmptyMessage(UserDataActivity.MSG_UP_USER_SUCCEED);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
