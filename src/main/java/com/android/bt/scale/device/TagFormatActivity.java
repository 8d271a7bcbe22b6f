/*
 * Lets the user choose and edit the fields of the static label a Bluetooth scale prints, then
 * stores the list and sends it to that scale. Loading and saving run on plain threads that pass
 * their results to TagFormatHandler, which drops them once getSolid returns null. mDataList is the
 * single list the adapter shows: toGetData replaces its contents, while onCheck and
 * onActivityResult change its entries in place. saveData works on a copy, so taps made during a
 * save do not change what is stored.
 */
package com.android.bt.scale.device;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.TagRuleAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 电子秤静态标签格式设置页
 * The list is kept per device address (intent extra "id") as one OrmlitePrintInfo row of the type
 * "printtag"; each entry is edited in TagEditActivity, which answers with result code 2 and the
 * edited bean under "info". Save keeps the list and sends it to the Bluetooth scale of that address.
 */
public class TagFormatActivity extends BaseActivity implements View.OnClickListener,
        TagRuleAdapter.IEditClickListener {

    /**
     * Type key of this screen's row in printInfoTable. Together with the address it picks the one
     * row that getData reads and saveData writes.
     */
    private static final String PRINT_TAG_TYPE = "printtag";

    /**
     * what codes for TagFormatHandler. MSG_GET_DATA also carries the list to show in obj, whether
     * it comes from getData or from the reset button.
     */
    private static final int MSG_GET_DATA = 30;
    private static final int MSG_SAVE_DATA = 31;
    private static final int MSG_SYNC_FAIL = 32;

    /**
     * Request code for the edit screen. onActivityResult separately checks result code 2, which is
     * the same number but a different check.
     */
    private static final int REQUEST_EDIT = 2;

    private TagRuleAdapter mAdapter;
    private List<TextViewBean> mDataList = new ArrayList<>();
    private TagFormatHandler mHandler;
    /**
     * The entry being edited. onActivityResult copies the returned values into this same object,
     * so the list entry changes without being replaced.
     */
    private TextViewBean nowBean;
    /**
     * Device address from the "id" extra. It keys the stored row and is also the target of the
     * Bluetooth send.
     */
    private String address;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tag_format;
    }

    @Override
    protected void init() {
        mHandler = new TagFormatHandler(this);
        address = getIntent().getStringExtra("id");
        initView();
        getData();
    }

    private void initView() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        TextView tv_save = findViewById(R.id.tv_save);
        TextView text_reset = findViewById(R.id.text_reset);
        ListView listview = findViewById(R.id.listview);

        mAdapter = new TagRuleAdapter(this, mDataList);
        mAdapter.setEditClickListener(this);
        listview.setAdapter(mAdapter);

        btn_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        text_reset.setOnClickListener(this);
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.text_reset: {
                // Only the screen goes back to the default list; nothing is stored until save.
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = ScaleUtil.getDefLabelList();
                mHandler.sendMessage(msg);
            }
            break;
            case R.id.tv_save:
                saveData();
                break;
            default:
                break;
        }
    }

    /**
     * The unchecked cast depends on every MSG_GET_DATA sender putting a List of TextViewBean in
     * obj. A null obj leaves the list empty.
     */
    private void toGetData(Message msg) {
        mDataList.clear();
        if (msg.obj != null) {
            mDataList.addAll((List<TextViewBean>) msg.obj);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void toSaveData() {
        ToastUtils.showTextToast("保存成功");
    }

    /**
     * The stored list of this device, or the default list when there is none.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // list stays null when there is no row, when the query throws, or when
                // stringToObject yields null. Each of these cases falls back to the default list
                // below.
                List<TextViewBean> list = null;
                try {
                    OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                    OrmlitePrintInfo info = dao.getPrintFormatInfo(address, PRINT_TAG_TYPE);
                    if (info != null) {
                        list = (List<TextViewBean>) SPHelper.stringToObject(info.getInfo());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (list == null) {
                    list = ScaleUtil.getDefLabelList();
                }
                Message msg = new Message();
                msg.what = MSG_GET_DATA;
                msg.obj = list;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void saveData() {
        // The copy is taken on the main thread, so the background thread stores and sends a fixed
        // snapshot.
        final List<TextViewBean> dataList = new ArrayList<>(mDataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stored = true;
                // With an empty list nothing is stored and stored stays true, yet a command made
                // only of padding and the checksum is still built and sent.
                if (dataList.size() > 0) {
                    try {
                        OrmlitePrintInfoDao dao = new OrmlitePrintInfoDao();
                        OrmlitePrintInfo info = dao.getPrintFormatInfo(address, PRINT_TAG_TYPE);
                        // One row per device address and type: an existing one is updated,
                        // otherwise a new one is inserted.
                        if (info != null) {
                            info.setInfo(SPHelper.objectToString(dataList));
                            dao.printInfoUpdate(info);
                        } else {
                            info = new OrmlitePrintInfo();
                            info.setType(PRINT_TAG_TYPE);
                            info.setAddress(address);
                            info.setInfo(SPHelper.objectToString(dataList));
                            dao.printInfoAdd(info);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        stored = false;
                    }
                }
                // sent to the scale over Bluetooth as the label format is: the custom text (20 GBK
                // bytes, hex), the numbers of the checked rows, a checksum
                String shopName = "";
                // Example: with only entries 3 and 100 checked, in that order, and entry 100
                // holding "AB", the loop appends 03 and 64 and shopName becomes 4142. Padding adds
                // 36 zero characters, and the insert gives those 40 characters followed by 0364,
                // before the checksum.
                StringBuilder cmdText = new StringBuilder();
                for (TextViewBean bean : dataList) {
                    if (bean.isCheck()) {
                        cmdText.append(ScaleUtil.bytesToHexString(new byte[]{(byte) (bean.getNumber() & 0xFF)}));
                        if (bean.getNumber() == 100 && !ScaleUtil.isStringEmpty(bean.getValue())) {
                            shopName = ScaleUtil.bytesToHexString(bean.getValue().getBytes(Charset.forName("GBK")));
                        }
                    }
                }
                // Pads with "00" pairs to 40 hex characters, that is 20 bytes. The substring then
                // cuts a longer name down to that length.
                while (shopName.length() < 40) {
                    shopName += "00";
                }
                // Inserted at index 0 after the loop, so the text leads the command even though
                // the row numbers were appended first.
                cmdText.insert(0, shopName.substring(0, 40));
                // The checksum is computed over the whole hex string built so far and appended at
                // its end.
                cmdText.append(NettyProtocolNative.getCheckSum(cmdText.toString()));
                DevicesServiceUtil util = DevicesServiceUtil.getInstance();
                // A missing service instance counts as a failed send.
                boolean sent = util != null && util.sendTagPrintCmd(address, cmdText.toString(), mHandler);
                // The success toast appears only when both storing and sending worked. A failure
                // in either one shows the sync-failure toast.
                mHandler.sendEmptyMessage(stored && sent ? MSG_SAVE_DATA : MSG_SYNC_FAIL);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TagEditActivity answers a save with result code 2 and the edited bean under "info".
        if (requestCode == REQUEST_EDIT && resultCode == 2 && data != null && nowBean != null) {
            // The returned bean's values are copied into nowBean, the same object held in
            // mDataList.
            TextViewBean bean = (TextViewBean) data.getExtras().getSerializable("info");
            nowBean.copy(bean);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEdit(int postion) {
        // postion indexes mDataList directly, because the adapter was built on this same list.
        nowBean = mDataList.get(postion);
        startActivityForResult(TagEditActivity.getLaunchIntent(this, nowBean), REQUEST_EDIT);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCheck(int postion, boolean isChecked) {
        // The adapter does not store the state itself, so it is kept in the bean here.
        mDataList.get(postion).setCheck(isChecked);
    }

    static class TagFormatHandler extends BaseHandler<TagFormatActivity> {

        private TagFormatHandler(TagFormatActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TagFormatActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA:
                    activity.toGetData(msg);
                    break;
                case MSG_SAVE_DATA:
                    activity.toSaveData();
                    break;
                case MSG_SYNC_FAIL:
                    ToastUtils.showTextToast("同步标签格式失败");
                    break;
            }
        }
    }
}
