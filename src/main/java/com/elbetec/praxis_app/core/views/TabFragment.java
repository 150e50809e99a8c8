package com.elbetec.praxis_app.core.views;

import androidx.fragment.app.Fragment;

/**
 * Fragment carrying a tag, id and position; pos stays -1 until assigned.
 */
public class TabFragment extends Fragment {
    // tag describing the fragment
    public String tag = "unknown";
    // id of the fragment
    public long id = 0;
    // visible position of the fragment
    public long pos = -1;

    /**
     * Subclasses can override this to decide whether the fragment may be shown.
     * @return Boolean true by default
     */
    public Boolean isAllowed() {
        return true;
    }
}
