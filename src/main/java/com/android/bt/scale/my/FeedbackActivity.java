/*
 * Lets the user type a feedback message of at most 150 characters and posts it to the server. A
 * text watcher keeps a live character count, turns the submit button on once the text is longer
 * than nine characters, and cuts longer input back to the limit while keeping the cursor in place.
 * On submit, onClick checks the network, closes the keyboard and shows a loading view.
 * uploadMessageToServer then reads the stored user info and builds a signed parameter string
 * through packageUploadMessageJson before posting it. The callback hides the loading view and
 * closes the screen only when the reply's codeId is 1.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{

    /**
     * tv_number shows the "length/limit" counter; tv_save is the submit button, and the text
     * watcher below controls whether it is enabled.
     */
    private TextView tv_save,tv_number;
    private EditText et_message;
    /**
     * Upper bound on the message length, used both for the counter text and for cutting back input
     * that is too long.
     */
    private static final int MAX_LEN = 150;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void init() {
        initView();
    }

    private void initView(){
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_number = (TextView) findViewById(R.id.tv_number);
        et_message = (EditText) findViewById(R.id.et_message);

        btn_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        // The button starts disabled because empty text is below the ten-character minimum;
        // afterTextChanged is what enables it.
        tv_save.setEnabled(false);

        et_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the length before any cutting, so pasting up to 160 characters briefly
                // shows "160/150". The setText below fires this watcher again, and the counter
                // then shows "150/150".
                tv_number.setText(s.length() + "/" + MAX_LEN);
                // At least ten characters are needed: a length of 9 leaves the button disabled,
                // and a length of 10 enables it.
                if(s.length() > 9){
                    tv_save.setEnabled(true);
                }else{
                    tv_save.setEnabled(false);
                }
                if (s.length() > MAX_LEN) {
                    // The cursor end is read before setText, because replacing the text loses the
                    // old selection.
                    int selectEnd = Selection.getSelectionEnd(s);
                    String str = s.toString().substring(0, MAX_LEN);
                    // setText calls afterTextChanged again with exactly MAX_LEN characters, which
                    // fails the length test, so the re-entry stops after one level.
                    et_message.setText(str);
                    Editable e = et_message.getText();
                    // setText之后，光标会到最前面，需要重新放置光标。
                    int newLen = e.length();
                    // Clamps the cursor to the new end: a cursor at 160 becomes 150, while a
                    // cursor at 40 stays at 40.
                    if (selectEnd > newLen) {
                        selectEnd = e.length();
                    }
                    // setSelection用来设置输入光标的位置
                    Selection.setSelection(e, selectEnd);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(v, getContext());
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_save:
                // A network type of 0 is treated as no connection. Returning before showLoading
                // means no loading view is left showing.
                if (ScaleUtil.getNetWorkType(getContext()) == 0) {
                    ToastUtils.showTextToast("请先连接网络^_^");
                    return;
                }
                IMEUtil.closeIME(v, getContext());
                // Each path of the callback calls hideLoading, so this call and those calls always
                // come in pairs.
                showLoading();
                uploadMessageToServer(et_message.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * Puts the stored login token (null if none was saved), the seller id, fixed reply-method
     * fields and the message text into a map. ScaleOkHttpUtils.getSignNoUrlDecode then turns the
     * map into the single string that is sent as the "json" form field.
     */
    private String packageUploadMessageJson(int sellerId,String message){
        String loginToken = (String) SPHelper.get(getContext(),"loginToken", null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", loginToken);						//标识用户的token
        map.put("sellerId", sellerId);                      //卖方ID
        map.put("responseType","qq");                       //回复方式
        map.put("responseAddress","1@qq.com");              //回复地址
        map.put("content",message);                         //意见或建议
        return ScaleOkHttpUtils.getSignNoUrlDecode(getContext(), map);
    }

    private void uploadMessageToServer(String message){
        String url = ScaleOkHttpConstants.SERVER_IP + "shopService/submitFeedback";
        // The seller id comes from the UserInfo object stored under "userInfo" at login.
        UserInfo userInfo = (UserInfo) SPHelper.getObject(getContext(),"userInfo");
        int sellerId = userInfo.getSellerId();
        String json = packageUploadMessageJson(sellerId,message);
        OkHttpUtils.post().url(url)
                .addParams("json",json)
                .build().
                execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        hideLoading();
                        ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        hideLoading();
                        if(!ScaleUtil.isStringEmpty(response)){
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // getInt throws if codeId is missing or not a number, and the
                                // catch below reports that as a server error. Only the value 1
                                // counts as success.
                                int codeId = responseObject.getInt("codeId");
                                if(codeId == 1){
                                    ToastUtils.showTextToast("谢谢您的反馈，我们会尽快处理。",1);
                                    finish();
                                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                                }else{
                                    ToastUtils.showTextToast("提交失败！");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                ToastUtils.showTextToast("服务器异常，请稍后重试");
                            }
                        }else{
                            // An empty body gets the same message as a reply that cannot be
                            // parsed.
                            ToastUtils.showTextToast("服务器异常，请稍后重试");
                        }
                    }
                });
    }
}
