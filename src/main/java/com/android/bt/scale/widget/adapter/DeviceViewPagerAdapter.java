/*
 * Feeds a ViewPager with TabFragments from a list and labels each tab from a parallel list of
 * titles at the same position. getCount counts only the fragments, so titles must hold an entry
 * for every fragment position.
 */
package com.android.bt.scale.widget.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.bt.scale.device.TabFragment;

import java.util.List;

/**
 * One device-type page per TabFragment; titles[i] is the tab label of fragments[i].
 */
public class DeviceViewPagerAdapter extends FragmentPagerAdapter {

    private List<TabFragment> fragmentList;
    private List<String> titles;

    public DeviceViewPagerAdapter(FragmentManager fm, List<TabFragment> fragmentList, List<String> titles) {
        // With this behaviour only the page on screen is moved to the resumed state; the other
        // pages stay at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentList = fragmentList;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
