/*
 * Serves a caller-supplied list of fragments to a ViewPager, one page per list entry, in list
 * order.
 */
package com.example.zuizhongban.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 页面适配器
 */
public class TabViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept as the caller's own list, so getCount and getItem read whatever that list holds when
     * they are called.
     */
    private final List<Fragment> mFragments;

    public TabViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks here when it needs to create the page; position must lie
        // within the list.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
