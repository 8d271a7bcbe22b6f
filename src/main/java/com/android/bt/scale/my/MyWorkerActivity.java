/*
 * Shows the shop's employee list, lets the user open an employee's details or add a new one, and
 * in edit mode lets the user check employees and delete them on the server. The list loads from
 * the server on a worker thread, or from the SPHelper cache under "employeeList" when there is no
 * network or the activity resumes. Every result reaches the UI as a Message to MyWorkerHandler,
 * which calls toGetAllEmployee, toGetAllEmployeeFail or toDeleteEmployee. workerList backs the
 * adapter and holds the same objects that delList collects as checked, and each successful load or
 * delete rewrites the cache to match.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.RsaUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.ShopWorkerListAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWorkerActivity extends BaseActivity implements View.OnClickListener, ShopWorkerListAdapter.OnItemClickListener {

    private static final String TAG = "MyWorkerActivity";

    private LinearLayout img_add;   //添加按钮
    private TextView tv_edit, tv_delete; //编辑/取消按钮 确定删除按钮
    private CheckBox ckbox_all;     //全选
    private LinearLayout img_noworker;  //暂无 员工背景

    private MyWorkerHandler mHandler;
    /**
     * Message ids shared by the worker thread, the delete callback and onResume; MyWorkerHandler
     * dispatches on them.
     */
    private static final int MSG_GET_ALL_EMPLOYEEINFO = 3401;
    private static final int MSG_GET_ALL_EMPLOYEEINFO_FAIL = 3402;
    private static final int MSG_GET_DELETE_EMPLOYEEINFO = 3403;   //删除员工后刷新界面

    private ShopWorkerListAdapter mAdapter;
    private boolean isEdit; //是否是编辑状态
    private List<EmployeeInfo> workerList = new ArrayList<>();  //员工列表
    /**
     * Holds the same EmployeeInfo instances that sit in workerList, so
     * workerList.removeAll(delList) removes exactly the checked rows by equals.
     */
    private List<EmployeeInfo> delList = new ArrayList<>(); //要删除的员工
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AutoLoadRecyclerView mRecyclerView;

    /**
     * Routes messages to the activity; when getSolid returns null the message is dropped and no
     * view is touched.
     */
    static class MyWorkerHandler extends BaseHandler<MyWorkerActivity> {

        private MyWorkerHandler(MyWorkerActivity solid) {
            super(solid);
        }

        @Override
        public void handleMessage(Message msg) {
            MyWorkerActivity solid = getSolid();
            if (solid == null) return;
            switch (msg.what) {
                case MSG_GET_ALL_EMPLOYEEINFO:  //获取所有员工
                    solid.toGetAllEmployee(msg);
                    break;
                case MSG_GET_ALL_EMPLOYEEINFO_FAIL://获取员工失败
                    solid.toGetAllEmployeeFail(msg);
                    break;
                case MSG_GET_DELETE_EMPLOYEEINFO://删除员工
                    solid.toDeleteEmployee();
                    break;
            }
        }
    }

    //删除员工
    private void toDeleteEmployee() {
        // The check-all box decides the branch, not the list sizes; e.g. with 3 workers all
        // checked, initCheckbox has set the box, so the whole list is cleared and the cache key is
        // removed rather than rewritten.
        if (ckbox_all.isChecked()) {    //如果是全选状态，则重新显示没有员工布局
            workerList.clear();
            //设置标题 编辑 非编辑保持一致
            isEdit = false;
            tv_edit.setText("编辑");
            mAdapter.setIsShowCheckbox(false);
            mAdapter.notifyDataSetChanged();
            //另外判断如果是全选的情况下 隐藏头部编辑
            ckbox_all.setChecked(false);
            ckbox_all.setVisibility(View.GONE);
            tv_delete.setVisibility(View.GONE);
            img_add.setVisibility(View.VISIBLE);
            //显示没有员工图标
            mRecyclerView.setVisibility(View.GONE);
            img_noworker.setVisibility(View.VISIBLE);
            tv_edit.setVisibility(View.GONE);
            delList.clear();
            mSwipeRefreshLayout.setEnabled(true);
            SPHelper.remove(getContext(), "employeeList");
        } else {  //非全选单独刷新
            // Only the checked employees are removed here; the screen stays in edit mode, and
            // initCheckbox then unchecks the box and hides the delete button because delList is
            // now empty.
            workerList.removeAll(delList);
            mAdapter.notifyDataSetChanged();
            delList.clear();
            initCheckbox();
            SPHelper.saveObject(getContext(), workerList, "employeeList");
        }
    }

    /**
     * A blank error string shows no toast; getAllEmployeeData leaves the error blank when the HTTP
     * response is not successful, so that case only stops the loading and refresh indicators.
     */
    private void toGetAllEmployeeFail(Message msg) {
        hideLoading();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        Bundle bundle = msg.getData();
        if (bundle != null) {
            String error = bundle.getString("error");
            if (!ScaleUtil.isStringEmpty(error)) {
                ToastUtils.showTextToast(error);
            }
        }
    }

    /**
     * Replaces the whole list with msg.obj, which may be a fresh server list or whatever the cache
     * held; a null cache read takes the empty branch and shows the no-employee view.
     */
    private void toGetAllEmployee(Message msg) {
        hideLoading();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        workerList.clear();
        // Unchecked cast: every sender puts a List of EmployeeInfo or null in obj.
        List<EmployeeInfo> employeeList = (List<EmployeeInfo>) msg.obj;
        if (employeeList != null && employeeList.size() > 0) {
            workerList.addAll(employeeList);
            // Only a non-empty result is saved; an empty one clears the cache below.
            SPHelper.saveObject(getContext(), employeeList, "employeeList");
            mRecyclerView.setVisibility(View.VISIBLE);
            img_noworker.setVisibility(View.GONE);
            tv_edit.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            SPHelper.remove(getContext(), "employeeList");
            mRecyclerView.setVisibility(View.GONE);
            img_noworker.setVisibility(View.VISIBLE);
            tv_edit.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shop_myworker;
    }

    @Override
    protected void init() {
        // Views and the adapter are set up before the handler exists and before any message is
        // sent, because toGetAllEmployee touches the views and the adapter.
        initView();
        mHandler = new MyWorkerHandler(this);
        //没网络时使用缓存里的数据
        if (ScaleUtil.getNetWorkType(this) == 0) { //没网络

            List<EmployeeInfo> employeeList = (List<EmployeeInfo>) SPHelper.getObject(getContext(), "employeeList");
            Message msg = new Message();
            msg.what = MSG_GET_ALL_EMPLOYEEINFO;
            msg.obj = employeeList;
            mHandler.sendMessage(msg);
        } else {//有网络
            showLoading();
            getAllEmployeeData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground outside edit mode and posts the cached list; when
        // a request is in flight, its result replaces this list when it arrives.
        if (isEdit) return;
        List<EmployeeInfo> employeeList = (List<EmployeeInfo>) SPHelper.getObject(getContext(), "employeeList");
        Message msg = new Message();
        msg.what = MSG_GET_ALL_EMPLOYEEINFO;
        msg.obj = employeeList;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void doDestroy() {

    }

    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, MyWorkerActivity.class);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the startActivityForResult call for the add screen; a result code
        // of 2 from it triggers a fresh server load.
        if (requestCode == 2 && resultCode == 2) {
            showLoading();
            getAllEmployeeData();
        }
    }

    private void initView() {
        img_noworker = findViewById(R.id.img_noworker);
        LinearLayout btn_return = findViewById(R.id.btn_back);
        img_add = findViewById(R.id.img_add);
        tv_delete = findViewById(R.id.tv_delete);
        tv_edit = findViewById(R.id.tv_edit);
        ckbox_all = findViewById(R.id.ckbox_all);
        btn_return.setOnClickListener(this);
        img_add.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tv_edit.setOnClickListener(this);

        // INVISIBLE keeps the button's space in the header while it is hidden; setBtnBackground
        // toggles it between VISIBLE and INVISIBLE.
        tv_delete.setVisibility(View.INVISIBLE);

        mRecyclerView = findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A pull-to-refresh shows its own spinner, so the reload here skips showLoading.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllEmployeeData();
            }
        });
        //设置刷新控件的颜色
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new ShopWorkerListAdapter(this, workerList);
        mRecyclerView.setAdapter(mAdapter);
        //设置点击监听
        mAdapter.setOnItemClickListener(this);
        ckbox_all.setChecked(false);//默认未全选
        // A click listener, not a checked-change listener, so the setChecked calls in other
        // methods never run selectAll.
        ckbox_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();    //选中全部
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:  //返回
                this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.img_add:  //添加员工
                startActivityForResult(MyWorkerAddActivity.getLaunchIntent(this), 2);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_delete:    //确定删除
                showDeleteDialog();
                break;
            case R.id.tv_edit:  //编辑
                // With no employees the edit toggle does nothing.
                if (workerList == null || workerList.size() == 0) {
                    break;
                } else {
                    // Leaving edit mode hides the checkboxes but keeps delList and the item check
                    // flags; entering again clears both, so stale checks never carry into a new
                    // edit session.
                    if (isEdit) {
                        isEdit = false;
                        mSwipeRefreshLayout.setEnabled(true);
                        tv_edit.setText("编辑");
                        mAdapter.setIsShowCheckbox(false);
                        mAdapter.notifyDataSetChanged();
                        ckbox_all.setVisibility(View.GONE);
                        tv_delete.setVisibility(View.GONE);
                        img_add.setVisibility(View.VISIBLE);
                    } else {
                        // Pull-to-refresh is off during editing so a reload cannot swap the list
                        // under the user's checks.
                        mSwipeRefreshLayout.setEnabled(false);
                        isEdit = true;
                        tv_edit.setText("取消");
                        delList.clear();
                        ckbox_all.setChecked(false);
                        for (int i = 0; i < workerList.size(); i++) {
                            workerList.get(i).setCheck(false);
                        }
                        mAdapter.setIsShowCheckbox(true);
                        mAdapter.notifyDataSetChanged();
                        ckbox_all.setVisibility(View.VISIBLE);
                        tv_delete.setVisibility(View.GONE);
                        img_add.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClickListener(int pos) {
        // In edit mode row clicks are ignored and only the checkboxes act.
        if (!isEdit) {   //点击进入员工详情页面
            startActivity(MyWorkDetailActivity.getLaunchIntent(this, workerList.get(pos)));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private AlertDialog deleteDialog;

    /**
     * The dialog and its listeners are built on the first call only; later calls show the same
     * dialog again, and confirming reads delList at that moment.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new AlertDialog.Builder(this).create();
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.show();
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_good_delete);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle);
            Button btn_cancal = window.findViewById(R.id.btn_cancal);//取消
            Button btn_enter = window.findViewById(R.id.btn_enter);//确定
            TextView text_edit = window.findViewById(R.id.text_edit);//提示文字
            text_edit.setText("确定删除该员工吗?");
            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                    dodeleteEmployee();  //删除员工
                }
            });

            btn_cancal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                }
            });
        } else {
            deleteDialog.show();
        }
    }

    /**
     * 单选监听
     */
    @Override
    public void onCheckBoxListener(int pos, boolean isCheck) {
        // Keeps the item's check flag and delList in step, then refreshes the check-all box and
        // delete button from the new count.
        EmployeeInfo employeeInfo = workerList.get(pos);
        employeeInfo.setCheck(isCheck);
        if (isCheck) {  //选中
            delList.add(employeeInfo);
        } else {  //未选中
            delList.remove(employeeInfo);
        }
        //更新全选状态
        initCheckbox();
    }

    private void setBtnBackground(int size) {
        if (size != 0) {
            tv_delete.setVisibility(View.VISIBLE);
        } else {
            tv_delete.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 初始化全选框状态
     * 初始化删除按钮显示状态 当选中0个时隐藏
     */
    private void initCheckbox() {
        // Example: 4 employees with 4 in delList checks the box; removing one makes it 3 of 4,
        // unchecks it, and the delete button stays visible since the count is not 0.
        if (delList.size() == workerList.size()) {
            ckbox_all.setChecked(true);
        } else {
            ckbox_all.setChecked(false);
        }
        setBtnBackground(delList.size());
    }

    /**
     * The box has already toggled when this runs, so its current state is copied to every item and
     * delList is rebuilt from scratch.
     */
    private void selectAll() {
        int size = workerList.size();
        for (int i = 0; i < size; i++) {
            workerList.get(i).setCheck(ckbox_all.isChecked());//当前是什么状态 赋值即可
        }
        delList.clear();
        if (ckbox_all.isChecked()) {
            delList.addAll(workerList);
            //显示删除按钮
            setBtnBackground(workerList.size());
        } else {
            setBtnBackground(0);
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * 获取员工数据
     */
    private void getAllEmployeeData() {
        // execute() below is a blocking call, so the request runs on its own thread and hands
        // every outcome to mHandler, which does the view work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = "";
                try {
                    String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
                    String url = ScaleOkHttpUtils.getAllEmployeeInfo(getContext(), loginToken);
                    // Blocks this worker thread until the response arrives or an exception ends up
                    // in the catch below.
                    Response mResponse = OkHttpUtils.get().url(url).build().execute();
                    if (mResponse != null && mResponse.isSuccessful()) {
                        String body = mResponse.body().string();
                        if (!ScaleUtil.isStringEmpty(body)) {
                            JSONObject object = new JSONObject(body);
                            // A codeId of 1 means success; any other value makes the server's
                            // "message" field the error text.
                            int codeId = object.getInt("codeId");
                            if (codeId == 1) {
                                List<EmployeeInfo> employeeList = new ArrayList<>();
                                //数据解密
                                String dataObject = object.getString("dataObject");
                                // Every space in the payload becomes a plus sign before it goes
                                // with the server public key constant to RsaUtils, whose output is
                                // parsed as a JSON array of employees.
                                dataObject = dataObject.replace(" ", "+");
                                String decryptByPublicKeyForSpilt = RsaUtils.decryptByPublicKeyForSpilt(dataObject,
                                        ScaleOkHttpConstants.SERVER_PUBLIC_KEY);
                                JSONArray array = new JSONArray(decryptByPublicKeyForSpilt);
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        // Each array element is parsed by fastjson into an
                                        // EmployeeInfo; an empty array yields an empty list, which
                                        // toGetAllEmployee treats as no employees.
                                        EmployeeInfo employee = JSON.parseObject(array.getString(i), EmployeeInfo.class);
                                        employeeList.add(employee);
                                    }
                                }
                                Message msg = new Message();
                                msg.what = MSG_GET_ALL_EMPLOYEEINFO;
                                msg.obj = employeeList;
                                mHandler.sendMessage(msg);
                                // The return skips the failure message below, so exactly one
                                // message is sent per request.
                                return;
                            } else {
                                error = object.getString("message");
                            }
                        } else {
                            error = "服务器异常，请稍后重试";
                        }
                    } else if (mResponse != null) {
                        mResponse.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "无法连接到服务器(^_^)请检测网络重试";
                }
                // Reached for every non-success path; the error string goes in the Bundle under
                // "error", the key toGetAllEmployeeFail reads.
                Message msg = new Message();
                msg.what = MSG_GET_ALL_EMPLOYEEINFO_FAIL;
                Bundle bundle = new Bundle();
                bundle.putString("error", error);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    //删除员工
    private void dodeleteEmployee() {

        //判断是否有要删除的员工
        StringBuilder sb = new StringBuilder();
        // Nothing is sent when no employee is checked; the user only gets a toast.
        if (delList != null && delList.size() > 0) {
            for (int i = 0; i < delList.size(); i++) {
                sb.append(delList.get(i).getEmployeeId());
                sb.append(",");
            }
            //开启网络请求
            showLoading();
            String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
            // Drops the trailing comma; e.g. ids 5 and 9 build "5,9," and become "5,9".
            String id = sb.toString().substring(0, sb.toString().length() - 1);
            String deleteEmployee = ScaleOkHttpUtils.deleteEmployee(getContext(), loginToken, id);
            // Unlike the list load, this uses the library's callback form of execute, so no thread
            // is started here.
            OkHttpUtils.get().url(deleteEmployee).build().execute(new StringCallback() {

                @Override
                public void onError(Call call, Exception e, int id) {
                    ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
                    hideLoading();
                }

                @Override
                public void onResponse(String response, int id) {
                    hideLoading();
                    if (!ScaleUtil.isStringEmpty(response)) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            int codeId = obj.getInt("codeId");
                            if (codeId == 1) {//删除成功
                                ToastUtils.showTextToast("删除员工成功");
                                // A successful delete updates the list through the handler instead
                                // of reloading it from the server.
                                mHandler.sendEmptyMessage(MSG_GET_DELETE_EMPLOYEEINFO);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for an empty response, a codeId other than 1 or unparsable JSON.
                    ToastUtils.showTextToast("删除员工失败");
                }
            });

        } else {
            ToastUtils.showTextToast("请选择要删除员工");
        }
    }
}
