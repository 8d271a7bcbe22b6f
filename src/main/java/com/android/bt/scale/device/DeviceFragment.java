/*
 * Builds a device screen with one swipeable page per device kind. A fixed list of four
 * TabDeviceBean entries, each a display name and a type key, becomes a title list and a matching
 * list of TabFragment pages; each page gets its type key through setDevType. Both lists go to
 * DeviceViewPagerAdapter, and the TabLayout is then bound to the ViewPager.
 */
package com.android.bt.scale.device;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.bean.TabDeviceBean;
import com.android.bt.scale.widget.adapter.DeviceViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 设备信息
 */
public class DeviceFragment extends BaseFragment{


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

    @Override
    protected void init() {

    }

    /**
     * 模拟标签
     */
    private List<TabDeviceBean> initTabDevicList(){
        // The order of this list sets the order of the tabs and pages; the second string of each
        // entry is the type key passed to the page.
        List<TabDeviceBean> list = new ArrayList<>();
        list.add(new TabDeviceBean("蓝牙电子秤","btScale"));
        list.add(new TabDeviceBean("蓝牙台秤","customScale"));
        list.add(new TabDeviceBean("蓝牙打印机","zBtprintf"));
        list.add(new TabDeviceBean("无线电子秤","wirelessScale"));
        return list;
    }

    @Override
    protected void initView(View rootView) {
        initTabLayout(rootView);
    }

    /**
     * 初始化TabLayout
     */
    private void initTabLayout(View rootView){
        //定义TabLayout导航和ViewPager切换标签
        List<String> titles = new ArrayList<>();
        List<TabFragment> fragmentList = new ArrayList<>();
        TabLayout tabLayour = rootView.findViewById(R.id.tablayout);
        // Scrollable mode lets the four tabs run past the screen width instead of being squeezed
        // to fit.
        tabLayour.setTabMode(TabLayout.MODE_SCROLLABLE);
        ViewPager viewpager = rootView.findViewById(R.id.tab_viewpager);

        List<TabDeviceBean>    tabBeans  =initTabDevicList();

        // Titles and fragments are added in the same loop, so title i always labels page i.
        for (TabDeviceBean  bean : tabBeans) {
            titles.add(bean.getName());
            TabFragment fragment = new TabFragment();
            fragment.setDevType(bean.getType());
            fragmentList.add(fragment);
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        DeviceViewPagerAdapter adapter = new DeviceViewPagerAdapter(getChildFragmentManager(), fragmentList, titles);
        viewpager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter must
        // be set before this call.
        tabLayour.setupWithViewPager(viewpager);

    }

    @Override
    protected void doDestroy() {

    }

}
