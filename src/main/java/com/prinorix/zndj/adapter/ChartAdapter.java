/*
 * Pager adapter over a fixed list of chart fragments, taking each tab title from its fragment's
 * get_title.
 */
package com.prinorix.zndj.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prinorix.zndj.fragment.BaseChartFragment;

import java.util.List;

/**
 * Pages over the chart fragments, each titled by its fragment.
 */
public class ChartAdapter extends FragmentPagerAdapter {
    /**
     * Held by reference: changes to the caller's list show only after notifyDataSetChanged.
     */
    private final List<BaseChartFragment> list;

    public ChartAdapter(FragmentManager fm, List<BaseChartFragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the caller's existing fragment instance rather than creating a new one.
        return list.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list.get(position).get_title();
    }
}
