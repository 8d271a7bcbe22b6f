/*
 * Shows the user's profile in one fragment container that switches between a read-only fragment
 * and an edit fragment. The title bar's change button toggles between them, and isEdit records
 * which one is shown and sets the title and button text. The edit fragment receives this
 * activity's handler. When it sends MSG_UP_USER_SUCCEED, a success toast appears and the screen
 * returns to the read-only view, just as cancelling does.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.my.fragment.UserDataEditFragment;
import com.android.bt.scale.my.fragment.UserDataFragment;
import com.android.bt.scale.widget.uitls.ToastUtils;

public class UserDataActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Handled by UserDataHandler; it is public so senders outside this class can use it.
     */
    public static final int MSG_UP_USER_SUCCEED = 401;
    /**
     * false while the read-only fragment is shown, true while the edit form is shown.
     */
    private boolean isEdit;
    private TextView tv_title;
    private TextView tv_change;
    private UserDataFragment dataFragment;
    private UserDataEditFragment dataEditFragment;
    private FragmentManager fragmentManager;

    static class UserDataHandler extends BaseHandler<UserDataActivity> {
        private UserDataHandler(UserDataActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserDataActivity activity = getSolid();
            if (activity == null)
                return;
            else if (msg.what == MSG_UP_USER_SUCCEED) {
                ToastUtils.showTextToast("更新用户信息成功");
                activity.toUpdateSucceed();
            }
        }
    }

    /**
     * Applies the same reset as the cancel branch in onClick; keep the two in step when changing
     * titles or the flag.
     */
    private void toUpdateSucceed() {
        isEdit = false;
        tv_title.setText("个人信息");
        tv_change.setText("修改");
        replaceFragment(dataFragment);
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, UserDataActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_data;
    }

    /**
     * fragmentManager must be assigned before replaceFragment runs. Both fragments are created
     * once and reused, so every swap reattaches the same instances.
     */
    @Override
    protected void init() {
        final UserDataHandler handler = new UserDataHandler(this);
        initView();
        dataFragment = new UserDataFragment();
        dataEditFragment = new UserDataEditFragment();
        dataEditFragment.setActivityHandler(handler);
        fragmentManager = getSupportFragmentManager();
        replaceFragment(dataFragment);
    }

    private void initView() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        tv_title = findViewById(R.id.tv_title);
        tv_change = findViewById(R.id.tv_change);
        btn_back.setOnClickListener(this);
        tv_change.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.tv_change:
                if (isEdit) {
                    isEdit = false;
                    tv_title.setText("个人信息");
                    tv_change.setText("修改");
                    replaceFragment(dataFragment);
                } else {
                    isEdit = true;
                    tv_title.setText("修改个人信息");
                    tv_change.setText("取消");
                    replaceFragment(dataEditFragment);
                }
                break;
        }
    }

    @Override
    protected void doDestroy() {

    }

    /**
     * replace removes whatever currently sits in user_fragment. The commit is scheduled rather
     * than run at once, and because the transaction is not added to the back stack, the back key
     * does not undo a swap.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.user_fragment, fragment);
        transaction.commit();
    }

}
