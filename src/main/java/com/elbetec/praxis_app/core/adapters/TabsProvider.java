package com.elbetec.praxis_app.core.adapters;

import androidx.fragment.app.Fragment;

/**
 * Supplies the pages of the main screen's pager (PageViewAdapter) and the titles of its tabs.
 */
public abstract class TabsProvider {

    public abstract Fragment getFragment(int pos);

    /**
     * null when no tab has this tag.
     */
    public abstract Fragment getFragmentByTag(String tag);

    public abstract int getFragmentsNum();

    /**
     * The new position of the fragment, or the PagerAdapter codes -1 (unchanged) and -2 (removed).
     */
    public abstract int getFragmentPosition(Fragment f);

    public abstract String getTabTitle(int position);

    public abstract long getItemId(int position);
}
