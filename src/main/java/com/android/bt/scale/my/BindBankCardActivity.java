/*
 * Runs a four-step bank card binding flow inside one container, fragment_register.
 * HavePaperFragment, CardMessageFragment and SelfMessageFragment share a single BindCardHandler.
 * They move the flow by posting the MSG_* codes, which the handler routes to one step method each.
 * Each step method recolors the step icons img_bind1–4 and the connectors view1–3, and all but the
 * last swap in the next fragment after passing it the isEdit flag from the launch intent. isRuning
 * decides whether leaving asks for confirmation, and the final step shows a dialog that returns
 * result code 1.
 */
package com.android.bt.scale.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.DBHelper;
import com.android.bt.scale.my.fragment.CardMessageFragment;
import com.android.bt.scale.my.fragment.HavePaperFragment;
import com.android.bt.scale.my.fragment.SelfMessageFragment;

/**
 * 绑定银行卡
 */
public class BindBankCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Codes the fragments post to the shared handler; handleMessage maps each one to exactly one
     * step method.
     */
    public static final int MSG_EDIT_CARD_INFO = 101;
    public static final int MSG_EDIT_UP_IMG = 102;
    public static final int MSG_BIND_CARD_SUCCEED = 103;
    public static final int MSG_GOTO_LAST = 104;

    private ImageView img_bind1, img_bind2, img_bind3, img_bind4;
    private View view1, view2, view3;
    /**
     * Set true only by the image-upload step. While it is true, both the back button and the back
     * key open the confirm dialog instead of closing the activity.
     */
    private boolean isRuning;//有些页面不能退出,带有退出提示
    private boolean isEdit;
    /**
     * Both dialogs are built on first use and then reused, so their listeners are wired only once.
     */
    private AlertDialog messageDialog, textDialog;
    private HavePaperFragment havePaperFragment;
    private CardMessageFragment cardMessageFragment;
    private SelfMessageFragment selfMessageFragment;
    private FragmentManager fragmentManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_card;
    }

    /**
     * The isEdit extra is read in init, defaults to false when absent, and is forwarded to every
     * fragment before it is shown.
     */
    public static Intent getLaunchIntent(Context context, boolean isEdit) {
        Intent intent = new Intent(context, BindBankCardActivity.class);
        intent.putExtra("isEdit", isEdit);
        return intent;
    }

    @Override
    protected void init() {
        // One handler is shared by all three fragments, so any step can move the flow forward or
        // back through the same message codes.
        BindCardHandler mHandler = new BindCardHandler(this);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        initView();
        havePaperFragment = new HavePaperFragment();
        havePaperFragment.setHandler(mHandler);
        cardMessageFragment = new CardMessageFragment();
        cardMessageFragment.setHandler(mHandler);
        selfMessageFragment = new SelfMessageFragment();
        selfMessageFragment.setHandler(mHandler);
        fragmentManager = getSupportFragmentManager();
        // The first step gets the edit flag before its first commit, the same way the later steps
        // get it before their replaceFragment calls.
        havePaperFragment.setEdit(isEdit);
        replaceFragment(havePaperFragment);
        // 初始化数据库
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBHelper.init(getContext());
            }
        }).start();
    }

    private void initView() {
        img_bind1 = findViewById(R.id.img_bind1);
        img_bind2 = findViewById(R.id.img_bind2);
        img_bind3 = findViewById(R.id.img_bind3);
        img_bind4 = findViewById(R.id.img_bind4);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        LinearLayout btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back is blocked only during the upload step. Otherwise the activity closes at
                // once with a fade.
                if (isRuning) {
                    showMessageDialog();
                } else {
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key press while isRuning is true is consumed here. Every other key,
        // including back outside the upload step, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isRuning) {
            showMessageDialog();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * replace removes whatever fragment is in the container, and the transaction is not added to a
     * back stack. So the system back key never steps between fragments; it goes through onKeyDown.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_register, fragment);
        ft.commit();
    }

    /**
     * 修改银行卡信息
     */
    private void toEditCardInfo(MerchantNewInfo info) {
        // Moving to the card-info step clears the exit guard and marks step 1 done and step 2
        // active, with an orange connector. If info is null, only the indicators change and the
        // current fragment stays on screen.
        isRuning = false;
        img_bind1.setBackgroundResource(R.mipmap.bind_log1_2);
        img_bind2.setBackgroundResource(R.mipmap.bind_log2_2);
        view1.setBackgroundColor(Color.rgb(251, 149, 59));
        if (info != null) {
            cardMessageFragment.setMerchantInfo(info);
            cardMessageFragment.setEdit(isEdit);
            replaceFragment(cardMessageFragment);
        }

    }

    /**
     * 进入上传图片步骤
     */
    private void toEditUpImg() {
        // Entering the upload step arms the exit guard, so leaving from here needs confirmation in
        // messageDialog.
        isRuning = true;
        img_bind2.setBackgroundResource(R.mipmap.bind_log2_3);
        img_bind3.setBackgroundResource(R.mipmap.bind_log3_2);
        view2.setBackgroundColor(Color.rgb(251, 149, 59));
        selfMessageFragment.setEdit(isEdit);
        replaceFragment(selfMessageFragment);
    }

    /**
     * 绑卡成功
     */
    private void toBindCardSucceed() {
        // Clears the guard and marks steps 3 and 4. The success dialog cannot be cancelled, so
        // tapping its root is the way to close the activity.
        isRuning = false;
        img_bind3.setBackgroundResource(R.mipmap.bind_log3_3);
        img_bind4.setBackgroundResource(R.mipmap.bind_log4_3);
        view3.setBackgroundColor(Color.rgb(251, 149, 59));
        showTextDialog();
    }

    /**
     * 返回上一步骤
     */
    private void toGoLast() {
        // Going back to step 1 restores the _1 icons and the plain line color on view1. isRuning
        // is left as it is.
        img_bind2.setBackgroundResource(R.mipmap.bind_log2_1);
        view1.setBackgroundResource(R.color.line_color);
        img_bind1.setBackgroundResource(R.mipmap.bind_log1_1);
        havePaperFragment.setEdit(isEdit);
        replaceFragment(havePaperFragment);
    }

    private void showMessageDialog() {
        // show() is called before the window content is replaced, because AlertDialog installs its
        // own layout when first shown. Setting the content earlier would have it overwritten.
        // Touches outside the dialog and the back key cannot dismiss it.
        if (messageDialog == null) {
            messageDialog = new AlertDialog.Builder(BindBankCardActivity.this).create();
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setCancelable(false);
            messageDialog.show();
            Window dialogWindow = messageDialog.getWindow();
            dialogWindow.setContentView(R.layout.dialog_message);
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
            dialogWindow.setWindowAnimations(R.style.dialogstyle);
            // btn_angin only dismisses the dialog and keeps the user on the current step. btn_sure
            // dismisses it and closes the activity.
            Button btnAngin = dialogWindow.findViewById(R.id.btn_angin);
            Button btnSure = dialogWindow.findViewById(R.id.btn_sure);
            btnAngin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    messageDialog.dismiss();
                }
            });
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    messageDialog.dismiss();
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        } else {
            messageDialog.show();
        }

    }

    /**
     * 提交审核完成后提示
     */
    public void showTextDialog() {
        // Built the same way as messageDialog. Dim amount 0 leaves the activity behind it
        // undarkened.
        if (textDialog == null) {
            textDialog = new AlertDialog.Builder(this).create();
            textDialog.setCanceledOnTouchOutside(false);
            textDialog.setCancelable(false);
            textDialog.show();
            Window dialogWindow = textDialog.getWindow();
            dialogWindow.setContentView(R.layout.dialog_bank_succeed);
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
            dialogWindow.setWindowAnimations(R.style.dialogstyle);
            dialogWindow.setDimAmount(0.0f);
            LinearLayout lay_root = dialogWindow.findViewById(R.id.lay_root);
            // The listener is on the dialog's root layout, so any tap on the dialog dismisses it
            // and hands result code 1 back to the caller.
            lay_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textDialog.dismiss();
                    setResult(1);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        } else {
            textDialog.show();
        }

    }

    @Override
    protected void doDestroy() {

    }

    /**
     * Routes fragment messages to the activity on the thread the handler was created on. When
     * getSolid returns null, the message is dropped.
     */
    static class BindCardHandler extends BaseHandler<BindBankCardActivity> {

        private BindCardHandler(BindBankCardActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BindBankCardActivity activity = getSolid();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_EDIT_CARD_INFO:
                    // msg.obj is cast to MerchantNewInfo, so the sender must attach that type; a
                    // null obj reaches toEditCardInfo as null.
                    activity.toEditCardInfo((MerchantNewInfo) msg.obj);
                    break;
                case MSG_EDIT_UP_IMG:
                    activity.toEditUpImg();
                    break;
                case MSG_BIND_CARD_SUCCEED:
                    activity.toBindCardSucceed();
                    break;
                case MSG_GOTO_LAST:
                    activity.toGoLast();
                    break;
                default:
                    break;
            }
        }
    }
}
