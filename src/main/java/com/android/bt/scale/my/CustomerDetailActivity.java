/*
 * Lets a user create a customer or edit and delete an existing one, choosing the mode from whether
 * a serialized CustomerInfo arrives under the "info" extra. init wires the views, reads that extra
 * and, in edit mode, fills the form through showView. Save runs the field checks and then starts
 * updateCustomer or addCustomer on a new thread. The delete dialog starts deleteCustomer the same
 * way. Each worker thread reports through CustomerDetailHandler, which calls a toXxx method to set
 * result code 2, 3 or 4 and finish, or to show the error text in a toast.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.bean.ProvinceBean;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.popwindow.ChangeAddressPopwindow;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Response;

import org.json.JSONObject;

public class CustomerDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The four message codes only need to differ from one another, because CustomerDetailHandler
     * is their only reader.
     */
    private final static int MSG_EDIT_CUSTOMER_SUCCESS = 3101;
    private final static int MSG_ADD_CUSTOMER_SUCCESS = 3102;
    private final static int MSG_DELETE_CUSTOMER_SUCCESS = 3103;
    private final static int MSG_ERROR = 3104;
    private EditText et_name, et_phone, et_address, et_comment;
    private LinearLayout lay_delete;
    private TextView tv_save, tv_city;
    private AlertDialog deleteDialog;
    private TextView text_title;
    private CustomerDetailHandler mHandler;
    /**
     * Holds the customer being edited, and is null in add mode. updateCustomer overwrites its
     * fields with the form values before sending, so after a successful update
     * toEditCustomerSucceed returns the edited object.
     */
    private CustomerInfo bean;
    /**
     * Set only when init finds a bean in the intent. On save, true selects updateCustomer and
     * false selects addCustomer.
     */
    private boolean isedit;

    /**
     * Result code 2 carries no extras, so the new customer is not handed back to the caller.
     */
    private void toAddCustomerSucceed() {
        hideLoading();
        setResult(2);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Returns the bean that updateCustomer already mutated, under the same "info" key that
     * getLaunchIntent uses, with result code 3.
     */
    private void toEditCustomerSucceed() {
        hideLoading();
        Intent intent = new Intent(this, CustomerActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("info", bean);
        intent.putExtras(b);
        setResult(3, intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Only the customer id goes back, under "id", with result code 4.
     */
    private void toDeleteCustomerSucceed() {
        hideLoading();
        Intent intent = new Intent(this, CustomerActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", bean.getId());
        intent.putExtras(b);
        setResult(4, intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The "error" string was filled in by the worker thread that failed.
     */
    private void toError(Message msg) {
        hideLoading();
        Bundle b = msg.getData();
        if (b != null) {
            ToastUtils.showTextToast(b.getString("error"));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_customer_detail;
    }

    /**
     * A null bean produces an intent with no extras, which init treats as add mode.
     */
    public static Intent getLaunchIntent(Context context, CustomerInfo bean) {
        if (bean == null) {
            return new Intent(context, CustomerDetailActivity.class);
        } else {
            Intent intent = new Intent(context, CustomerDetailActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("info", bean);
            intent.putExtras(b);
            return intent;
        }
    }

    private void initView() {
        LinearLayout lay_where = (LinearLayout) findViewById(R.id.rel_where);
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        et_comment = (EditText) findViewById(R.id.et_comment);
        LinearLayout lay_back = (LinearLayout) findViewById(R.id.btn_back);
        text_title = (TextView) findViewById(R.id.text_title);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_city = (TextView) findViewById(R.id.tv_city);
        lay_delete = (LinearLayout) findViewById(R.id.lay_delete);
        lay_where.setOnClickListener(this);
        lay_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        lay_delete.setOnClickListener(this);
        et_name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is limited to a weighted length of 10 as measured by String_length. For
                // example, five CJK characters weigh 10 and pass, while a sixth makes 12 and the
                // last character is cut.
                if (s.length() > 0) {
                    if (String_length(et_name.getText().toString()) > 10) {
                        ToastUtils.showTextToast("客户名称太长了");
                        // setEditText calls setText, which fires this watcher again. Pasted text
                        // that is over the limit is therefore trimmed one trailing character per
                        // pass, with a toast each time, until it fits. The character cut is always
                        // the last one, wherever the cursor is.
                        setEditText(et_name.getText().length() - 1, et_name);
                    }
                }
            }
        });
        et_comment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    // The comment field uses the same trimming as the name field, but with a limit
                    // of 18, which allows nine CJK characters or 18 other characters.
                    if (String_length(et_comment.getText().toString()) > 18) {
                        ToastUtils.showTextToast("备注太长了");
                        setEditText(et_comment.getText().length() - 1, et_comment);
                    }
                }
            }
        });
    }

    @Override
    protected void init() {
        // The views must be bound before showView fills them. The handler must exist before any
        // worker thread can post to it.
        initView();
        mHandler = new CustomerDetailHandler(this);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            bean = (CustomerInfo) b.getSerializable("info");
        }
        if (bean != null) {
            isedit = true;
            text_title.setText("编辑客户信息");
            lay_delete.setVisibility(View.VISIBLE);
            showView();
        } else {
            text_title.setText("添加客户");
            lay_delete.setVisibility(View.GONE);
        }
    }

    /**
     * Only characters in U+4E00–U+9FA5 count as 2, and every other UTF-16 unit counts as 1.
     * Full-width punctuation counts 1, and a character outside the BMP counts 2 because it is two
     * units. For example, "ab中" gives 1 + 1 + 2 = 4.
     */
    public static int String_length(String value) {
        int valueLength = 0;
        String chinese = "[\u4e00-\u9fa5]";
        // 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
        for (int i = 0; i < value.length(); i++) {
            // 获取一个字符
            String temp = value.substring(i, i + 1);
            // 判断是否为中文字符
            if (temp.matches(chinese)) {
                // 中文字符长度为2
                valueLength += 2;
            } else {
                // 其他字符长度为1
                valueLength += 1;
            }
        }
        return valueLength;
    }

    /**
     * Keeps the first num characters, so num must be between 0 and the current length or substring
     * throws. The watchers only call it with length - 1 when the length is greater than 0. The old
     * cursor end is clamped to the new length: text of 11 with the cursor at 11 and num 10 leaves
     * the cursor at 10.
     */
    private void setEditText(int num, EditText editText) {
        Editable editable = editText.getText();
        int selEndIndex = Selection.getSelectionEnd(editable);
        String str = editable.toString();
        //截取新字符串
        String newStr = str.substring(0, num);
        editText.setText(newStr);
        editable = editText.getText();

        //新字符串的长度
        int newLen = editable.length();
        //旧光标位置超过字符串长度
        if (selEndIndex > newLen) {
            selEndIndex = editable.length();
        }
        //设置新光标所在的位置
        Selection.setSelection(editable, selEndIndex);

    }

    private void showView() {
        et_name.setText(bean.getName());
        // Moves the cursor to the end of the name. This assumes getName() is not null.
        et_name.setSelection(bean.getName().length());
        et_phone.setText(bean.getPhoneNumber());
        if (!ScaleUtil.isStringEmpty(bean.getComment()))
            et_comment.setText(bean.getComment());
        // The stored address is expected to be space-separated tokens: region names first, then
        // the detail text that addCustomer or updateCustomer appended.
        if (!ScaleUtil.isStringEmpty(bean.getAddress())) {
            String[] trans = bean.getAddress().split(" ");
            // With three tokens, the first two go to tv_city and the third goes to the detail
            // field. cout is the length of those two tokens plus their two separating spaces, and
            // cout - 1 drops the trailing space.
            if (trans.length == 3) {
                int cout = (trans[0].length() + trans[1].length() + 2);
                String str2 = bean.getAddress().substring(cout);
                et_address.setText(str2);
                tv_city.setText(bean.getAddress().substring(0, cout - 1));
            } else if (trans.length == 4) {
                // With four tokens, for example "广东省 深圳市 宝安区 西乡", cout = 3 + 3 + 3 + 3 = 12.
                // tv_city gets "广东省 深圳市 宝安区" and the detail field gets "西乡".
                int cout = (trans[0].length() + trans[1].length() + trans[2].length() + 3);
                String str2 = bean.getAddress().substring(cout);
                et_address.setText(str2);
                tv_city.setText(bean.getAddress().substring(0, cout - 1));
            } else {
                // Any other token count, such as detail text containing its own spaces, puts the
                // whole address in the detail field and shows the default region.
                et_address.setText(bean.getAddress());
                tv_city.setText("广东省 深圳市 宝安区");
            }
        } else {
            tv_city.setText("广东省 深圳市 宝安区");
            et_address.setText("");
        }
        // A missing "isBossLogin" preference counts as true. When it is false, save and delete are
        // both hidden, which overrides the visibility init set just before, so the form cannot be
        // submitted. Add mode never calls showView, so this check does not apply there.
        boolean isBossLogin = (boolean) SPHelper.get(getContext(), "isBossLogin", true);
        if (isBossLogin) {
            lay_delete.setVisibility(View.VISIBLE);
            tv_save.setVisibility(View.VISIBLE);
        } else {
            lay_delete.setVisibility(View.GONE);
            tv_save.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IMEUtil.closeIME(v, this);
                this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay_delete:
                IMEUtil.closeIME(v, this);
                showDeleteDialog();
                break;
            case R.id.rel_where:
                IMEUtil.closeIME(v, getContext());
                // A new popup is created on each tap. Its callback writes the three names joined
                // by single spaces, which is the same region format that showView splits.
                ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(getContext());
                mChangeAddressPopwindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                mChangeAddressPopwindow.setAddresskListener(new ChangeAddressPopwindow.OnAddressCListener() {
                    @Override
                    public void onClick(ProvinceBean pro, CityBean city, AreaBean area) {
                        tv_city.setText(pro.getName() + " " + city.getName() + " " + area.getName());
                    }
                });
                break;
            case R.id.tv_save:
                // The checks run in order and stop at the first failure, which shows one toast.
                // The name is required. The phone and detail address are checked only when they
                // are not empty. The comment is limited only by its watcher.
                if (TextUtils.isEmpty(et_name.getText())) {
                    ToastUtils.showTextToast("请输入客户姓名");
                } else if (!PatternUtil.isValidScaleName(et_name.getText().toString().trim())) {
                    ToastUtils.showTextToast("客户姓名由数字、字母、中文、下划线组成");
                } else if (!TextUtils.isEmpty(et_phone.getText()) &&
                        !PatternUtil.isMobilePhone(et_phone.getText().toString())) {
                    ToastUtils.showTextToast("请输入正确的手机号码");
                } else if (!TextUtils.isEmpty(et_address.getText()) &&
                        !PatternUtil.isValidScaleName(et_address.getText().toString().trim())) {
                    ToastUtils.showTextToast("详细地址由数字、字母、中文、下划线组成");
                } else {
                    // The loading indicator stays up until the handler calls hideLoading through
                    // one of the toXxx methods.
                    IMEUtil.closeIME(v, this);
                    showLoading();
                    if (isedit) {
                        updateCustomer();
                    } else {
                        addCustomer();
                    }
                }
                break;
        }
    }

    /**
     * The dialog is built once, on the first tap, and later taps only show it again. Its custom
     * layout is placed on the window after show().
     */
    private void showDeleteDialog() {
        if (null == deleteDialog) {
            deleteDialog = new AlertDialog.Builder(this).create();
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.show();
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_good_delete);
            window.setBackgroundDrawableResource(R.color.transparent);

            window.setWindowAnimations(R.style.dialogstyle);
            Button bt_cancel = (Button) window.findViewById(R.id.btn_cancal);
            Button bt_enter = (Button) window.findViewById(R.id.btn_enter);
            TextView tv_edit = (TextView) window.findViewById(R.id.text_edit);
            tv_edit.setText("确定删除该客户吗?");
            bt_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the request starts, so the loading indicator
                    // is the only UI shown while deleteCustomer runs.
                    deleteDialog.dismiss();
                    showLoading();
                    deleteCustomer();
                }
            });
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
        } else {
            deleteDialog.show();
        }
    }

    /**
     * Sends a GET request whose URL ScaleOkHttpUtils builds from the stored login token and the
     * customer id. It runs off the main thread because execute() blocks until the response
     * arrives.
     */
    private void deleteCustomer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strerror = "";

                try {
                    String token = (String) SPHelper.get(getContext(), "loginToken", null);
                    String url = ScaleOkHttpUtils.deleteDaltaliaAD(getContext(), token, bean.getId());
                    Response response = OkHttpUtils.get()
                            .url(url)
                            .build()
                            .execute();
                    // The response is parsed the same way in all three requests. A successful HTTP
                    // response whose JSON has codeId 1 posts the success message and returns
                    // early, which skips the error message below. Any other codeId uses the
                    // server's "message". An empty body or a non-2xx status gives the server-error
                    // text.
                    if (response != null) {
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            if (!ScaleUtil.isStringEmpty(result)) {
                                JSONObject jb = new JSONObject(result);
                                if (jb.getInt("codeId") == 1) {
                                    mHandler.sendEmptyMessage(MSG_DELETE_CUSTOMER_SUCCESS);
                                    return;
                                } else {
                                    strerror = jb.getString("message");
                                }
                            } else {
                                strerror = "服务器异常，请稍后重试";
                            }
                        } else {
                            strerror = "服务器异常，请稍后重试";
                            response.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    strerror = "无法连接到服务器(^_^)请检测网络重试";
                }

                // Only reached when the request did not succeed, so exactly one message is posted
                // per request.
                Message m = new Message();
                m.what = MSG_ERROR;
                Bundle b = new Bundle();
                b.putString("error", strerror);
                m.setData(b);
                mHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Reads the form views on the worker thread and builds a new CustomerInfo, leaving the bean
     * field untouched. The request is a POST with the JSON produced by ScaleOkHttpUtils in the
     * "json" parameter.
     */
    private void addCustomer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strerror = "";
                CustomerInfo tempbean = new CustomerInfo();
                String phone = "";
                if (!TextUtils.isEmpty(et_phone.getText())) {
                    phone = et_phone.getText().toString().trim();
                }
                String address = "";
                // The address is sent only when both the region text and the detail text are
                // present. They are joined with a single space so that showView can split them
                // again later. If only a region was picked, the address is sent as "".
                if (!TextUtils.isEmpty(et_address.getText()) && !TextUtils.isEmpty(tv_city.getText())) {
                    String address_temp2 = et_address.getText().toString().trim();
                    String address_temp1 = tv_city.getText().toString().trim();
                    address = address_temp1 + " " + address_temp2;
                }
                tempbean.setName(et_name.getText().toString().trim());
                tempbean.setAddress(address);
                tempbean.setPhoneNumber(phone);
                // The comment is set only when the field has text, so an empty field leaves the
                // CustomerInfo's default value.
                if (!TextUtils.isEmpty(et_comment.getText()))
                    tempbean.setComment(et_comment.getText().toString().trim());

                try {
                    String token = (String) SPHelper.get(getContext(), "loginToken", null);
                    String url = ScaleOkHttpConstants.SERVER_IP + "shopService/addDaltaliaGuest";
                    String para = ScaleOkHttpUtils.addDaltaliaGuest(getContext(), token, tempbean);
                    Response response = OkHttpUtils.post()
                            .url(url)
                            .addParams("json", para)
                            .build()
                            .execute();
                    if (response != null) {
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            if (!ScaleUtil.isStringEmpty(result)) {
                                JSONObject jb = new JSONObject(result);
                                if (jb.getInt("codeId") == 1) {
                                    mHandler.sendEmptyMessage(MSG_ADD_CUSTOMER_SUCCESS);
                                    return;
                                } else {
                                    strerror = jb.getString("message");
                                }
                            } else {
                                strerror = "服务器异常，请稍后重试";
                            }
                        } else {
                            strerror = "服务器异常，请稍后重试";
                            response.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    strerror = "无法连接到服务器(^_^)请检测网络重试";
                }

                Message m = new Message();
                m.what = MSG_ERROR;
                Bundle b = new Bundle();
                b.putString("error", strerror);
                m.setData(b);
                mHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Unlike addCustomer, this writes the form values into the shared bean before sending. The
     * bean therefore holds the edits whether the request succeeds or fails, and on success
     * toEditCustomerSucceed returns it to the caller.
     */
    private void updateCustomer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strerror = "";
                String phone = "";
                if (!TextUtils.isEmpty(et_phone.getText())) {
                    phone = et_phone.getText().toString().trim();
                }
                String address = "";
                // The address is built the same way as in addCustomer, so the saved string keeps
                // the "regions then detail" layout that showView parses.
                if (!TextUtils.isEmpty(et_address.getText()) && !TextUtils.isEmpty(tv_city.getText())) {
                    String address_temp2 = et_address.getText().toString().trim();
                    String address_temp1 = tv_city.getText().toString().trim();
                    address = address_temp1 + " " + address_temp2;
                }
                bean.setName(et_name.getText().toString().trim());
                bean.setAddress(address);
                bean.setPhoneNumber(phone);
                if (!TextUtils.isEmpty(et_comment.getText()))
                    bean.setComment(et_comment.getText().toString().trim());

                try {
                    String token = (String) SPHelper.get(getContext(), "loginToken", null);
                    String url = ScaleOkHttpConstants.SERVER_IP + "shopService/updateDaltaliaGuest";
                    // The bean is passed with its original id, because only the name, address,
                    // phone and comment were changed.
                    String para = ScaleOkHttpUtils.updateDaltaliaGuest(getContext(), token, bean);
                    Response response = OkHttpUtils.post()
                            .url(url)
                            .addParams("json", para)
                            .build()
                            .execute();
                    if (response != null) {
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            if (!ScaleUtil.isStringEmpty(result)) {
                                JSONObject jb = new JSONObject(result);
                                if (jb.getInt("codeId") == 1) {
                                    mHandler.sendEmptyMessage(MSG_EDIT_CUSTOMER_SUCCESS);
                                    return;
                                } else {
                                    strerror = jb.getString("message");
                                }
                            } else {
                                strerror = "服务器异常，请稍后重试";
                            }
                        } else {
                            strerror = "服务器异常，请稍后重试";
                            response.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    strerror = "无法连接到服务器(^_^)请检测网络重试";
                }

                Message m = new Message();
                m.what = MSG_ERROR;
                Bundle b = new Bundle();
                b.putString("error", strerror);
                m.setData(b);
                mHandler.sendMessage(m);
            }
        }).start();
    }

    @Override
    protected void doDestroy() {

    }

    /**
     * Connects the worker threads to the activity. Each message code maps to one toXxx method.
     */
    static class CustomerDetailHandler extends BaseHandler<CustomerDetailActivity> {
        private CustomerDetailHandler(CustomerDetailActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null from getSolid means there is no activity to update, so the message is
            // dropped.
            CustomerDetailActivity mactivity = getSolid();
            if (mactivity == null) {
                return;
            }
            // Codes that are not listed fall through and are ignored.
            switch (msg.what) {
                case MSG_EDIT_CUSTOMER_SUCCESS:
                    mactivity.toEditCustomerSucceed();
                    break;
                case MSG_ADD_CUSTOMER_SUCCESS:
                    mactivity.toAddCustomerSucceed();
                    break;
                case MSG_DELETE_CUSTOMER_SUCCESS:
                    mactivity.toDeleteCustomerSucceed();
                    break;
                case MSG_ERROR:
                    mactivity.toError(msg);
                    break;
            }
        }
    }
}
