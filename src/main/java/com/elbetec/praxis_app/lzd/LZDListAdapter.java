package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;

/**
 * Base of the logbook event lists. A logbook linked to an LZD gets a first row with its
 * monitoring ranges.
 */
public class LZDListAdapter extends ListAdapter {

    /**
     * The header row for the logbook, or null when the logbook is not linked to an LZD.
     */
    public ListInfo createLZDListInfo(Logbook logbook) {
        if (!logbook.isPaedexpert()) {
            return null;
        }
        LZDRangeListInfo info = new LZDRangeListInfo();
        info.ranges = logbook.getLZDRanges();
        return info;
    }
}
