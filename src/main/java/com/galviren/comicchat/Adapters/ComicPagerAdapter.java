/*
 * Serves a ViewPager from a list of fragments supplied by the caller. A null list counts as zero
 * pages. getItemPosition makes the pager rebuild its pages on every data change, and when there
 * are several pages each one after the first takes 90% of the width.
 */
package com.galviren.comicchat.Adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ComicPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> _fragments;

    public ComicPagerAdapter(Activity activity, FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);

        _fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return _fragments == null ? null : _fragments.get(position);
    }

    @Override
    public int getCount() {
        return _fragments == null ? 0 : _fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that every current page is gone, so notifyDataSetChanged
        // recreates the pages from the list.
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        // For example, with three fragments position 0 is full width and positions 1 and 2 are
        // 0.9, while a single fragment is always width 1.
        return getCount() > 1 && position > 0 ? .9f : 1;
    }
}
