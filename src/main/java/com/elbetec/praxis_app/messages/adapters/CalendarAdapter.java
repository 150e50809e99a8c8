/*
 * Backs a list of CalendarCell views, one cell per CalendarInfo entry, each showing the entry's
 * name and checked flag. reload swaps in a whole new list, and setChecked marks entries by name.
 * Both then call notifyDataSetChanged, so the attached view rebinds its cells through getView.
 */
package com.elbetec.praxis_app.messages.adapters;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.messages.views.CalendarCell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 before the first reload. reload keeps the caller's list
     * reference and does not copy it.
     */
    private List<CalendarInfo> items = new ArrayList();

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarInfo info = (CalendarInfo) this.getItem(position);
        CalendarCell cell = (CalendarCell) convertView;
        // A new cell is created only when there is no recycled one. On API 19 and below it gets
        // AbsListView params with the parent's width and zero height.
        if (convertView == null) {
            cell = new CalendarCell(parent.getContext());
            if (Build.VERSION.SDK_INT <= 19) {
                cell.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), 0));
            }
        }

        cell.setText(info.name);
        cell.setChecked(info.checked);
        // Runs on every bind, recycled cells included, so a reused cell is sized to the current
        // parent width.
        cell.calcSize(parent.getWidth());
        return cell;
    }

    public void reload(List<CalendarInfo> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void setChecked(String name) {
        Iterator iterator = this.items.iterator();

        while (iterator.hasNext()) {
            CalendarInfo info = (CalendarInfo) iterator.next();
            boolean checked;
            // For entries A, B, C and name "B", only B ends up checked, and a name that matches
            // nothing unchecks every entry. info.name must be non-null, because equals is called
            // on it.
            if (info.name.equals(name)) {
                checked = true;
            } else {
                checked = false;
            }

            info.checked = checked;
        }

        this.notifyDataSetChanged();
    }
}
