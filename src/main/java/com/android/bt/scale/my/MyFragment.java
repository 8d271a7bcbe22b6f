/*
 * Builds the "My" tab: it shows the logged-in user's avatar and shop name, hides the owner-only
 * section for employee logins, checks the server for a newer app version and sends clicks to
 * sub-screens. onResume reads the stored login state again each time the tab is shown, clears the
 * update state and starts getNewFwVersion. The asynchronous callback of getNewFwVersion may then
 * set versionName and newFileUrl. onClick hands those two fields to AboutActivity, so About
 * receives null for both until a check has returned a newer version. compareVersionNames decides
 * whether the server's version is newer.
 */
package com.android.bt.scale.my;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.widget.RoundImageView;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MyFragment";

    /**
     * Round avatar image; tapping it opens UserDataActivity.
     */
    private RoundImageView img_touxiang;
    /**
     * Section visible only when the stored isBossLogin flag is true.
     */
    private LinearLayout ll_owner;
    private TextView tv_shopname;
    /**
     * Badge that becomes visible only after the server reports a version newer than the installed
     * one.
     */
    private ImageView img_new_version;

    /**
     * Download address for the newer app, built as downloadServer + apkFile; it stays null when no
     * newer version is known.
     */
    private String newFileUrl;
    private String versionName;

    @Override
    protected void init() {
    }

    /**
     * Only the views that change later are kept in fields; the menu rows need nothing beyond a
     * click listener, so they stay local.
     */
    @Override
    protected void initView(View view) {
        ll_owner = (LinearLayout) view.findViewById(R.id.ll_owner);
        img_touxiang = (RoundImageView) view.findViewById(R.id.img_touxiang);
        img_new_version = (ImageView) view.findViewById(R.id.img_new_version);
        tv_shopname = (TextView) view.findViewById(R.id.tv_shopname);
        LinearLayout lay_yuangong = (LinearLayout) view.findViewById(R.id.lay_yuangong);
        LinearLayout rel_Customer = (LinearLayout) view.findViewById(R.id.rel_Customer);
        RelativeLayout rel_export = (RelativeLayout) view.findViewById(R.id.rel_export);
        RelativeLayout rel_opinion = (RelativeLayout) view.findViewById(R.id.rel_opinion);
        RelativeLayout rel_about = (RelativeLayout) view.findViewById(R.id.rel_about);
        RelativeLayout rel_question = (RelativeLayout) view.findViewById(R.id.rel_question);
        RelativeLayout rel_set = (RelativeLayout) view.findViewById(R.id.rel_set);

        img_touxiang.setOnClickListener(this);
        lay_yuangong.setOnClickListener(this);
        rel_Customer.setOnClickListener(this);
        rel_export.setOnClickListener(this);
        rel_about.setOnClickListener(this);
        rel_question.setOnClickListener(this);
        rel_opinion.setOnClickListener(this);
        rel_set.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults to true, so an install that never stored the flag is treated as an owner login.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(),"isBossLogin",true);
        UserInfo ownerInfo = (UserInfo) SPHelper.getObject(getContext(),"userInfo");

        // Cleared first so that an earlier user's shop name does not remain when the stored data
        // has none.
        tv_shopname.setText("");

        // Stays null when no avatar file name is found; the default user image is then shown
        // instead.
        String userAvatar = null;
        if(isBossLogin){
            ll_owner.setVisibility(View.VISIBLE);
            if(ownerInfo != null){
                if(!ScaleUtil.isStringEmpty(ownerInfo.getAvatar())){
                    // Builds IMAGE_PATH + sellerId + "/" + file name; for example, seller 12 with
                    // avatar "a.jpg" gives IMAGE_PATH + "12/a.jpg".
                    userAvatar = ScaleOkHttpConstants.IMAGE_PATH + ownerInfo.getSellerId() + "/" + ownerInfo.getAvatar();//用户头像路径
                }
                if(!ScaleUtil.isStringEmpty(ownerInfo.getShopName())){
                    tv_shopname.setText(ownerInfo.getShopName());
                }
            }
        }else{
            // For an employee, the shop name still comes from the stored owner UserInfo, while the
            // avatar comes from the stored EmployeeInfo.
            ll_owner.setVisibility(View.GONE);
            if(ownerInfo != null && !ScaleUtil.isStringEmpty(ownerInfo.getShopName())) {
                tv_shopname.setText(ownerInfo.getShopName());
            }
            EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(getContext(), "employeeInfo");
            if (employeeInfo != null && !ScaleUtil.isStringEmpty(employeeInfo.getAvatar())) {
                userAvatar = ScaleOkHttpConstants.IMAGE_PATH + employeeInfo.getSellerId() + "/" + employeeInfo.getAvatar();//用户头像路径
            }
        }
        if (userAvatar != null) {
            // Loads the network image at 200 by 200 pixels and also passes def_user, the same
            // resource used in the branch without an avatar.
            PicassoImageViewUtil.showNetImage(getContext(), userAvatar, img_touxiang, 200, 200, R.mipmap.def_user);
        }else {
            PicassoImageViewUtil.showResImage(getContext(),R.mipmap.def_user, img_touxiang, 200, 200);
        }
        // Clears any earlier result before each check. If the request fails or the reply is bad,
        // the badge stays hidden and About receives null values.
        img_new_version.setVisibility(View.GONE);
        versionName = null;
        newFileUrl = null;
        getNewFwVersion();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_touxiang:
                startActivity(UserDataActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_yuangong:
                startActivity(MyWorkerActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_Customer:
                startActivity(CustomerActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_about:
                // Passes the current field values, which may still be null if the version check
                // has not finished or found nothing newer.
                startActivity(AboutActivity.getLaunchIntent(getContext(),newFileUrl,versionName));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_export:
                startActivity(ExportOrderActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_opinion:
                startActivity(FeedbackActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_question:
                startActivity(InformationActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_set:
                startActivity(SetActivity.getLaunchIntent(getContext()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    /**
     * Sends a GET request to CHECK_APP_VERSION_URL. A network failure is only logged, which leaves
     * the state cleared by onResume.
     */
    private void getNewFwVersion(){
        String url = ScaleOkHttpConstants.CHECK_APP_VERSION_URL;
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.e(TAG,"获取版本信息请求失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if(!ScaleUtil.isStringEmpty(response)){
                            try {
                                LogUtils.d(TAG,"获取版本信息成功....");
                                JSONObject responseObject = new JSONObject(response);
                                // Expects a RESULT object holding versionName, downloadServer and
                                // apkFile. A missing key throws JSONException, which is caught and
                                // printed.
                                JSONObject jsonObject = responseObject.getJSONObject("RESULT");
                                String newVersionName = jsonObject.getString("versionName");
                                // If the installed version name cannot be read, the comparison is
                                // skipped and no update is shown.
                                String curVersionName = ScaleUtil.getVersion(getContext());
                                if(curVersionName != null){
                                    // Version names are compared part by part, numerically
                                    // where both parts are digits. For example, "1.10.0" is newer than "1.9.0".
                                    if(compareVersionNames(newVersionName, curVersionName) > 0){
                                        img_new_version.setVisibility(View.VISIBLE);
                                        versionName = newVersionName;
                                        String downloadServer = jsonObject.getString("downloadServer");
                                        String apkFile = jsonObject.getString("apkFile");
                                        // The two parts are joined directly with nothing added
                                        // between them, so downloadServer has to end in the right
                                        // separator.
                                        newFileUrl = downloadServer + apkFile;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Splits both names on dots and compares part by part, returning the first non-zero result:
     * positive when a is newer, negative when it is older and 0 when equal. For example, comparing
     * "1.10" with "1.9" finds 10 greater than 9 and returns a positive value.
     */
    private static int compareVersionNames(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Goes up to the longer length so that extra parts are compared against a padded value.
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            // The numeric path needs both parts to be all digits. An empty part, as in "1..2",
            // fails the check and is compared as text.
            if (sa.matches("\\d+") && sb.matches("\\d+")) {
                // BigInteger does not overflow on long digit runs and ignores leading zeros, so
                // "01" equals "1".
                c = new BigInteger(sa).compareTo(new BigInteger(sb));
            } else {
                // Text comparison goes by character code, so with mixed parts "10a" sorts before
                // "9" because '1' is less than '9'.
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
