/*
 * Supplies the tab fragments for the pager: the constructor instantiates one TabFragment per class
 * name in the space-separated "tabs" string, and filter narrows the visible list to tabs whose
 * isAllowed is true. Positions, titles and item ids come from the filtered list, while lookup by
 * tag searches all tabs.
 */
package com.elbetec.praxis_app.core.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultTabsProvider extends TabsProvider {
    private static final String TAG = "Tabs";

    /**
     * All tabs in configuration order; filtered_tabs is the subset currently shown, in the same
     * order.
     */
    private List<TabFragment> tabs = new ArrayList<>();
    private List<TabFragment> filtered_tabs = new ArrayList<>();

    public DefaultTabsProvider() {
        // Ids follow configuration order and never change: for "A B C", A gets 0, B 1 and C 2,
        // even if B is later filtered out.
        long id = 0;
        for (String s : Arrays.asList(AppHelper.getString("tabs").split(" "))) {
            TabFragment fragment = (TabFragment) Utils.newInstance(s);
            fragment.id = id;
            tabs.add(fragment);
            ++id;
        }

        filtered_tabs = new ArrayList<>(tabs);
    }

    @Override
    public Fragment getFragment(int pos) {
        return filtered_tabs.get(pos);
    }

    @Override
    public Fragment getFragmentByTag(String tag) {
        for (TabFragment tf : tabs) {
            if (tf.tag.equals(tag))
                return tf;
        }
        return null;
    }

    @Override
    public int getFragmentsNum() {
        return filtered_tabs.size();
    }

    @Override
    public int getFragmentPosition(Fragment f) {
        // Returns the pager codes -1 (POSITION_UNCHANGED) when the tab is still at its recorded
        // pos and -2 (POSITION_NONE) when it was filtered out; otherwise records and returns the
        // new index, e.g. a tab at pos 3 becomes 2 when an earlier tab is filtered away.
        for (int i = 0; i < getFragmentsNum(); ++i) {
            TabFragment tf = (TabFragment) getFragment(i);
            if (tf.equals(f)) {
                Log.d(TAG, "new position for " + f + " is: " + i);
                if (i == tf.pos) {
                    Log.d(TAG, "returning unchanged");
                    // position unchanged
                    return -1;
                }

                tf.pos = i;
                return i;
            }
        }

        Log.d(TAG, "REMOVED! new position for " + f + " is: -2");
        // position none
        return -2;
    }

    @Override
    public String getTabTitle(int position) {
        TabFragment fragment = (TabFragment)getFragment(position);
        // The title is looked up under "tab_" plus the fragment's tag.
        return AppHelper.getString("tab_" + fragment.tag);
    }

    @Override
    public long getItemId(int position) {
        return ((TabFragment)getFragment(position)).id;
    }

    public void filter() {
        filtered_tabs = new ArrayList<>();

        // Rebuilds from the full list, so a tab hidden earlier reappears once its isAllowed
        // returns true again.
        for(TabFragment tabFragment : tabs) {
            if(tabFragment.isAllowed()) {
                filtered_tabs.add(tabFragment);
            }
        }
    }
}
