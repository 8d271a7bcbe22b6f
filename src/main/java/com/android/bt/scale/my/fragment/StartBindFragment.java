/*
 * Shows a bind-card entry screen whose single clickable row opens a non-cancelable choice dialog.
 * Each of the dialog's two options closes it and starts a different activity for result from the
 * hosting activity. The dialog is built on the first tap and reused after that. doDestroy
 * dismisses it if it is showing and drops the reference, so the next tap builds a new one.
 */
package com.android.bt.scale.my.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.my.BindBankCardActivity;
import com.android.bt.scale.my.CbsActivity;

public class StartBindFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Created lazily by showSelectDialog; null before the first tap and again after doDestroy.
     */
    private AlertDialog selectDialog;

    @Override
    protected void init() {

    }

    @Override
    protected void initView(View paramView) {

        // Only this row gets the fragment as listener, so onClick needs no view-id check.
        LinearLayout layout_bindcard = (LinearLayout)paramView.findViewById(R.id.lay_bindcard);
        layout_bindcard.setOnClickListener(this);
    }

    @Override
    protected void doDestroy() {
        // Dismiss first if showing, then clear the field so showSelectDialog builds a fresh dialog
        // next time.
        if (selectDialog != null) {
            if (selectDialog.isShowing()) {
                selectDialog.dismiss();
            }
            selectDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_start_bind;
    }

    @Override
    public void onClick(View v) {
        showSelectDialog();
    }

    private void showSelectDialog(){

        // Layout, background, animation and both option listeners are set up only on this first
        // build; later taps just re-show the same dialog.
        if (selectDialog==null){
            selectDialog = new AlertDialog.Builder(getActivity())
                    .create();


            selectDialog.setCanceledOnTouchOutside(false);
            selectDialog.setCancelable(false);
            // The dialog is shown before its window content is replaced, because AlertDialog
            // installs its own layout when first shown and would overwrite an earlier
            // setContentView.
            selectDialog.show();

            Window window = selectDialog.getWindow();
            window.setContentView(R.layout.dialog_play_select);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.dialogstyle); //添加动画

            LinearLayout lay_normal = (LinearLayout)window.findViewById(R.id.lay_normal);
            LinearLayout lay_cbs = (LinearLayout)window.findViewById(R.id.lay_cbs);

            lay_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();

                    // Started on the activity, not the fragment, so the activity's
                    // onActivityResult gets request code 1 here and 2 for the CbsActivity option
                    // below.
                    getActivity().startActivityForResult(BindBankCardActivity.getLaunchIntent(getContext(), false), 1);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            lay_cbs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();

                    getActivity().startActivityForResult(CbsActivity.getLaunchIntent(getContext(), false), 2);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }else {
            selectDialog.show();
        }
    }
}
