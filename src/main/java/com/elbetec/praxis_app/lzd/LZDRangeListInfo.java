/*
 * Describes a non-clickable list row that shows all LZD date ranges of a logbook in one
 * LZDRangeCell, under a localized caption. The caller must assign ranges before setupView runs.
 */
package com.elbetec.praxis_app.lzd;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;

import java.util.List;

public class LZDRangeListInfo extends ListInfo {

    public
    List<Logbook.LZDRange> ranges;


    public LZDRangeListInfo()
    {
        type = "logbook_type";
        icon = "";
        isClickable = false;
        isLongClickable = false;
    }


    @Override
    public View createView(ViewGroup parent)
    {
        return new LZDRangeCell(parent.getContext());
    }

    @Override
    public void setupView(View v)
    {
        if(v instanceof LZDRangeCell)
        {

            StringBuffer buf = new StringBuffer();

            // A null ranges list throws NullPointerException here, while an empty one yields an
            // empty value text.
            for(Logbook.LZDRange range: ranges)
            {
                // Both ends are formatted as dd.MM.yyyy in UTC, and each range gets its own line.
                // trim removes the final newline, so two ranges give "from1 - to1\nfrom2 - to2".
                buf.append(DateHelper.format(range.from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC) + " - " + DateHelper.format(range.to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC) + "\n");
            }

            ((LZDRangeCell)v).setData(AppHelper.getString("lzd_paedexpert_ranges"), buf.toString().trim());

        }

    }
}
