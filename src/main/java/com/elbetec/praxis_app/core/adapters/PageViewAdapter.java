/*
 * Pager adapter that forwards each question to a TabsProvider, so pages, count, titles and
 * position changes all come from it.
 */
package com.elbetec.praxis_app.core.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class PageViewAdapter extends MyFragmentStatePagerAdapter {
    public TabsProvider tabsProvider;

    public PageViewAdapter(TabsProvider tabsProvider, FragmentManager fm) {
        super(fm);

        this.tabsProvider = tabsProvider;
    }

    @Override
    public Fragment getItem(int pos) {
        return tabsProvider.getFragment(pos);
    }

    @Override
    public int getCount() {
        // With no provider the pager has zero pages.
        return tabsProvider == null ? 0 : tabsProvider.getFragmentsNum();
    }

    @Override
    public int getItemPosition(Object f) {
        // The provider's -1, -2 or new index lets the pager keep, drop or move a page after
        // filtering.
        return tabsProvider.getFragmentPosition((Fragment) f);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabsProvider.getTabTitle(position);
    }

}
