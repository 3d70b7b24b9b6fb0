/*
 * Supplies a ViewPager's pages from a fixed list of fragments, with optional tab titles. The page
 * count follows the fragment list, and a title is looked up at the same position in the titles
 * array.
 */
package com.torverel.libpv.pager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment分页adapter，可带标题
 */
public class FragmentTabAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private String[] titles;
    private Context context;

    public FragmentTabAdapter(Context context, FragmentManager fm, List<Fragment> fragments, String[] titles) {
        super(fm);

        this.context = context;
        this.fragments = fragments;
        // The titles array is indexed by page position, so it needs at least as many entries as
        // the fragment list.
        this.titles = titles;
    }

    public FragmentTabAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);

        // The titles field stays null here, so getPageTitle returns null for every page.
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for that position yet, so
        // the list entry is what gets attached.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // 无标题构造时没有标题
        return titles == null ? null : titles[position];
    }
}
