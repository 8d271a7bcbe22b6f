/*
 * Hosts a statistics screen that swaps one of three detail fragments (goods, worker, customer)
 * into a single container, chosen from a title drop-down. The launch Intent carries the time range
 * and summary figures, which init reads once into fields and hands to each fragment as it is
 * built. The day and month fragments report order changes through listener callbacks that set a
 * flag. On leaving by the back button or back key, the flag decides whether result code 2 is
 * returned to the caller.
 */
package com.android.bt.scale.statistics;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.widget.popwindow.StatisticsTypePopwindow;

public class AloneStatistcsActivity extends BaseActivity
        implements View.OnClickListener, DayDetailFragment.IOrederChanageListener, MonthDetailFragment.IOrederChanageListener {

    private FragmentManager fragmentManager;
    private StatisticsTypePopwindow statisticsTypePopwindow;
    /**
     * Which fragment is showing: 0 goods, 1 worker, 2 customer; the click handler uses it to skip
     * rebuilding the current view.
     */
    private int index;
    private TextView text_type;
    private long unPayProfit = 0;
    private long interestRate = 0;
    private long openAccount;
    private long offline;
    private int timetype;
    private long startTime;
    private long endTime;
    private int offlineCount;
    private long nowTime;
    /**
     * Set by either fragment callback and never cleared, so one reported change makes every later
     * exit return result code 2.
     */
    private boolean isDeleteFlag;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alonestatistcs;
    }

    /**
     * The extra keys here must match the ones init reads back; a misspelt key would silently fall
     * back to init's default of 0.
     */
    public static Intent getLaunchIntent(Context context, long unPayProfit, long interestRate, long openAccount, int offlineCount, long offline, int timetype, long startTime, long endTime, long nowTime) {
        Intent intent = new Intent(context, AloneStatistcsActivity.class);
        intent.putExtra("unPayProfit", unPayProfit);
        intent.putExtra("interestRate", interestRate);
        intent.putExtra("openAccount", openAccount);
        intent.putExtra("offlineCount", offlineCount);
        intent.putExtra("offline", offline);
        intent.putExtra("timetype", timetype);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("nowTime", nowTime);
        return intent;
    }

    @Override
    protected void init() {
        // Missing extras default to 0, so launching without getLaunchIntent gives a zero time
        // range and zero figures.
        Intent intent = getIntent();
        unPayProfit = intent.getLongExtra("unPayProfit", 0);
        interestRate = intent.getLongExtra("interestRate", 0);
        openAccount = intent.getLongExtra("openAccount", 0);
        offlineCount = intent.getIntExtra("offlineCount", 0);
        timetype = intent.getIntExtra("timetype", 0);
        startTime = intent.getLongExtra("startTime", 0);
        endTime = intent.getLongExtra("endTime", 0);
        offline = intent.getLongExtra("offline", 0);
        nowTime = intent.getLongExtra("nowTime", 0);
        LinearLayout btn_back = findViewById(R.id.btn_back);
        LinearLayout rel_titile = findViewById(R.id.rel_titile);
        text_type = findViewById(R.id.text_type);
        ImageView image_down = findViewById(R.id.image_down);
        // The title is clickable only when "isBossLogin" is stored true (true if the key is
        // absent); otherwise the arrow is hidden and no listener is set, so the type popup can
        // never open.
        if ((boolean) SPHelper.get(getContext(), "isBossLogin", true)) {
            rel_titile.setOnClickListener(this);
            image_down.setVisibility(View.VISIBLE);
        } else {
            image_down.setVisibility(View.GONE);
        }
        btn_back.setOnClickListener(this);
        fragmentManager = getSupportFragmentManager();
        // "customFrist" (false if absent) picks the first view, and index is set to match so
        // reselecting that type from the popup does nothing.
        boolean isnotSHopping = (boolean) SPHelper.get(this, "customFrist", false);
        if (isnotSHopping) {
            index = 2;
            text_type.setText("客户统计");
            showCumFragment();
        } else {
            index = 0;
            text_type.setText("商品统计");
            showFristFragment();
        }
    }

    private void showFristFragment() {
        // timetype 1, 4 or 5 shows the day fragment; any other value, e.g. 2, shows the month
        // fragment, which also receives nowTime. Both register this activity so their changes set
        // isDeleteFlag.
        if (timetype == 1 || timetype == 4 || timetype == 5) {
            DayDetailFragment dayDetailFragment = new DayDetailFragment();
            dayDetailFragment.initData(unPayProfit, interestRate, openAccount, offlineCount, offline, timetype, startTime, endTime);
            dayDetailFragment.setOrederChanageListener(AloneStatistcsActivity.this);
            replaceFragment(dayDetailFragment);
        } else {
            MonthDetailFragment monthDetailFragment = new MonthDetailFragment();
            monthDetailFragment.initData(unPayProfit, interestRate, openAccount, offlineCount, offline, timetype, nowTime, startTime, endTime);
            monthDetailFragment.setOrederChanageListener(AloneStatistcsActivity.this);
            replaceFragment(monthDetailFragment);
        }
    }

    /**
     * The worker fragment gets only timetype and the range and registers no listener, so it never
     * sets isDeleteFlag.
     */
    private void showPreFragment() {
        PerDetailFragment perDetailFragment = new PerDetailFragment();
        perDetailFragment.initData(timetype, startTime, endTime);
        replaceFragment(perDetailFragment);
    }

    private void showCumFragment() {
        CustomOrderFragment customOrderFragment = new CustomOrderFragment();
        customOrderFragment.initData(startTime, endTime);
        replaceFragment(customOrderFragment);
    }

    /**
     * replace keeps a single fragment in R.id.fragment_type; every switch builds a fresh instance
     * with the stored launch values.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_type, fragment);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // The popup is built with this activity as its click listener, so its tv_good, tv_worker
        // and tv_custom items are handled here beside the title and back button.
        switch (v.getId()) {
            case R.id.btn_back:
                // Without a recorded change no result is set, so the caller receives the default
                // result.
                if (isDeleteFlag) {
                    setResult(2);
                }
                finish();
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                break;
            case R.id.rel_titile:
                // A new popup is created on each title tap; the field keeps it so the item cases
                // below can dismiss it.
                statisticsTypePopwindow = new StatisticsTypePopwindow(AloneStatistcsActivity.this, this);
                statisticsTypePopwindow.showAsDropDown(v, 0, 5);
                break;
            case R.id.tv_good:
                statisticsTypePopwindow.dismiss();
                // The popup is dismissed first, then an already-selected type returns early
                // without touching the title or fragment.
                if (index == 0) {
                    return;
                }
                index = 0;
                text_type.setText("商品统计");
                showFristFragment();
                break;
            case R.id.tv_worker:
                statisticsTypePopwindow.dismiss();
                if (index == 1) {
                    return;
                }
                index = 1;
                text_type.setText("员工统计");
                showPreFragment();
                break;
            case R.id.tv_custom:
                statisticsTypePopwindow.dismiss();
                if (index == 2) {
                    return;
                }
                index = 2;
                text_type.setText("客户统计");
                showCumFragment();
                break;
        }
    }

    @Override
    public void onOrederChanage() {
        // Day and month callbacks share the same flag, so the caller cannot tell which fragment
        // reported the change.
        isDeleteFlag = true;
    }

    @Override
    public void onMonthOrederChanage() {
        isDeleteFlag = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware back key repeats the back button's steps: set result 2 if flagged,
            // finish, fade out.
            case KeyEvent.KEYCODE_BACK:
                if (isDeleteFlag) {
                    setResult(2);
                }
                finish();
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                // The activity has already been finished here, so the key is not passed to super.
                return false;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void doDestroy() {

    }
}
