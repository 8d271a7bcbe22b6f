package com.android.bt.scale.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.bt.scale.widget.LoadingDialog;

/**
 * Base tab page. init() runs once in onCreate, when the fragment is attached to its activity;
 * initView() runs each time the view is inflated from getLayoutId(). doDestroy() runs in
 * onDestroy after the loading dialog is dismissed.
 */
public abstract class BaseFragment extends Fragment {
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(getActivity());
        init();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        initView(rootView);
        return rootView;
    }

    protected abstract int getLayoutId();

    protected abstract void init();

    protected abstract void initView(View view);

    protected abstract void doDestroy();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        doDestroy();
    }

    /**
     * loadingDialog is created in onCreate(), so calling this earlier throws a
     * NullPointerException.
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
}
