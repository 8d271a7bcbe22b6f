/*
 * Lets the user pick a province, city and area from three linked wheels and hands the chosen beans
 * to a listener. The constructor wires the wheels and buttons, then runs checkLoaded, which keeps
 * polling ExcelUtil's shared list on the main looper until it has entries, copies it and fills the
 * province wheel. selectProvince and selectCity cascade: each sets its bean field, refills the
 * next wheel and resets it to index 0, so province, city and area match what the wheels show.
 * dismiss cancels a pending poll.
 */
package com.android.bt.scale.widget.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.ProvinceBean;
import com.android.bt.scale.common.utils.ExcelUtil;
import com.android.bt.scale.widget.UserPicker.WheelUserPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet with province, city and area wheels, filled from the address table ExcelUtil reads.
 * Turning a wheel refills the wheels to its right, starting at their first entry. 确定 reports the
 * three chosen entries and closes the sheet.
 */
public class ChangeAddressPopwindow extends PopupWindow {

    /** How often to look again while the address table is still being read, in ms. */
    private static final int LOAD_CHECK_MS = 100;

    private WheelUserPicker wv_province;
    private WheelUserPicker wv_city;
    private WheelUserPicker wv_area;
    private OnAddressCListener onAddressCListener;

    /**
     * Wheel positions from the province wheel index this list, a copy taken once the reader's list
     * is non-empty.
     */
    private List<ProvinceBean> provinces = new ArrayList<>();
    /**
     * The current chain of choices, kept in step by the cascade; area stays null until the wheels
     * have been filled, which is what 确定 checks.
     */
    private ProvinceBean province;
    private CityBean city;
    private AreaBean area;

    /**
     * Bound to the main looper so the polling and the wheel updates it triggers run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ChangeAddressPopwindow(Context context) {
        View mMenuView = LayoutInflater.from(context).inflate(R.layout.window_change_address, null);
        wv_province = mMenuView.findViewById(R.id.wv_province);
        wv_city = mMenuView.findViewById(R.id.wv_city);
        wv_area = mMenuView.findViewById(R.id.wv_area);
        TextView btn_sure = mMenuView.findViewById(R.id.btn_sure);
        TextView btn_cancel = mMenuView.findViewById(R.id.btn_cancel);

        wv_province.setOnWheelChangeListener(new WheelUserPicker.OnWheelChangeListener() {
            @Override
            public void onWheelSelected(String item, int position) {
                selectProvince(position);
            }
        });
        wv_city.setOnWheelChangeListener(new WheelUserPicker.OnWheelChangeListener() {
            @Override
            public void onWheelSelected(String item, int position) {
                selectCity(position);
            }
        });
        wv_area.setOnWheelChangeListener(new WheelUserPicker.OnWheelChangeListener() {
            @Override
            public void onWheelSelected(String item, int position) {
                // Only the area changes; province and city keep the beans chosen on the other
                // wheels.
                area = city.getAreaList().get(position);
            }
        });

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be chosen until the table has been read.
                if (area != null && onAddressCListener != null) {
                    onAddressCListener.onClick(province, city, area);
                }
                // The sheet closes even when nothing was reported, for example if 确定 is tapped
                // before the table loaded.
                dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.mypopwindow_anim_style2);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);

        // The table is read once per process, on a background thread. Until it is complete the
        // wheels wait for it.
        if (ExcelUtil.getInstance().getDatalist().isEmpty()) {
            ExcelUtil.getInstance().readExcelToList(context.getApplicationContext());
        }
        // The first check runs at once, so a table read earlier fills the wheels immediately;
        // otherwise the check repeats every LOAD_CHECK_MS.
        checkLoaded.run();
    }

    /**
     * Fills the wheels once the reader has finished the table.
     */
    private final Runnable checkLoaded = new Runnable() {
        @Override
        public void run() {
            if (!ExcelUtil.getInstance().getDatalist().isEmpty()) {
                // Copied with new ArrayList, so the wheels index this list rather than the
                // reader's own.
                provinces = new ArrayList<>(ExcelUtil.getInstance().getDatalist());
                List<String> names = new ArrayList<>();
                for (ProvinceBean bean : provinces) {
                    names.add(bean.getName());
                }
                wv_province.setDataList(names);
                wv_province.setCurrentPosition(0);
                // Starts the cascade at the first province, which fills the city and area wheels
                // and sets all three fields.
                selectProvince(0);
            } else {
                // Re-posts itself; the chain ends when the list fills or dismiss removes the
                // callback.
                handler.postDelayed(this, LOAD_CHECK_MS);
            }
        }
    };

    /**
     * Takes the province at the wheel position, lists its cities and resets the city wheel to the
     * first; selectCity then does the same for areas. Example: position 2 selects
     * provinces.get(2), its first city and that city's first area.
     */
    private void selectProvince(int position) {
        province = provinces.get(position);
        List<String> names = new ArrayList<>();
        for (CityBean bean : province.getCityList()) {
            names.add(bean.getName());
        }
        wv_city.setDataList(names);
        wv_city.setCurrentPosition(0);
        selectCity(0);
    }

    private void selectCity(int position) {
        city = province.getCityList().get(position);
        List<String> names = new ArrayList<>();
        for (AreaBean bean : city.getAreaList()) {
            names.add(bean.getName());
        }
        wv_area.setDataList(names);
        wv_area.setCurrentPosition(0);
        // Matches the wheel just reset to 0, so 确定 reports the shown area even if the area wheel
        // is never turned.
        area = city.getAreaList().get(0);
    }

    @Override
    public void dismiss() {
        // Stops the polling so a sheet closed before the table loaded does not keep re-posting and
        // refilling its wheels.
        handler.removeCallbacks(checkLoaded);
        super.dismiss();
    }

    /**
     * Without a listener, 确定 only closes the sheet.
     */
    public void setAddresskListener(OnAddressCListener onAddressCListener) {
        this.onAddressCListener = onAddressCListener;
    }

    public interface OnAddressCListener {
        void onClick(ProvinceBean province, CityBean city, AreaBean area);
    }
}
