/*
 * Base screen whose onCreate sets the layout from getLayoutId, applies the status bar colour,
 * registers the activity with ActivityManager and creates the LoadingDialog, all before calling
 * init. Subclasses can therefore find views and use the loading helpers inside init. onDestroy
 * dismisses the dialog, unregisters the activity and only then calls doDestroy.
 */
package com.android.bt.scale.common.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ActivityManager;
import com.android.bt.scale.widget.LoadingDialog;
import com.android.bt.scale.widget.uitls.StatusBarUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before init, or findViewById in subclasses returns null.
        setContentView(getLayoutId());
        StatusBarUtils.compat(this, R.color.status_bar);
        ActivityManager.getAppManager().addActivity(this);
        loadingDialog = new LoadingDialog(this);

        init();
    }

    protected abstract int getLayoutId();

    protected abstract void init();

    protected abstract void doDestroy();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        ActivityManager.getAppManager().finishActivity(this);
        doDestroy();
    }

    /**
     * loadingDialog is created in onCreate, so these helpers fail if called before it runs.
     */
    public void showLoading() {
        loadingDialog.show();
    }

    public void setLoadingDialogMessage(String message) {
        loadingDialog.setMessage(message);
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    public Context getContext() {
        return this;
    }
}
