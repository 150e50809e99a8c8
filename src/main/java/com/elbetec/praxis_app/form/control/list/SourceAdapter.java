/*
 * Turns a Source into the rows of the picker list and keeps the set of selected keys. Every
 * notifyDataSetChanged call rebuilds the rows from scratch: an optional header from the source's
 * caption, one checkable row per entry of getDataMap with its check taken from the selected set,
 * and, when adding is allowed, an input row that points back to this adapter. Selection changes,
 * additions and removals all go through that rebuild.
 */
package com.elbetec.praxis_app.form.control.list;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SourceAdapter extends ListAdapter {
    public Source listSource;
    public Boolean canAdd = false, isMultiple;
    public boolean isFocused = false;
    public String addFieldPlaceHolder = "";
    /**
     * Selected keys; the set returned by getSelectedValues and the one passed to setCurrents are
     * used directly, not copied.
     */
    private Set<String> currents = new HashSet<>();

    public SourceAdapter() {
        isMultiple = false;
    }

    public Set<String> getSelectedValues() {
        return currents;
    }

    public void addItem(String item) {
        // The list is rebuilt only when the source's count changed, so a rejected duplicate causes
        // no refresh.
        int oldCount = listSource.getCount();
        listSource.addItem(item);
        int newCount = listSource.getCount();
        Log.d("SourceList", listSource.getSerializedSource());
        if (oldCount != newCount) {
            Log.d("SourceList", "new item");
            notifyDataSetChanged();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // While isFocused is set, each rebind of the input row gives its field focus again, so the
        // rebuilt list keeps the cursor in the add field.
        if (view instanceof InputCell && isFocused) {
            ((InputCell) view).makeFocus();
        }
        return view;
    }

    public void notifyDataSetChanged() {
        ArrayList<ListInfo> items = new ArrayList<>();
        String caption = listSource.caption;
        if (caption != null) {
            ListInfo head = new HeaderListinfo(caption, listSource.subcaption);
            head.type = "header";
            items.add(head);
        }
        for (Map.Entry<String, String> entry : listSource.getDataMap().entrySet()) {
            Log.d("SourceList", "adding new item: " + entry.getKey());
            ListInfo item = new CheckableListInfo(entry.getValue(), entry.getKey(), currents.contains(entry.getKey()));
            item.type = "item";
            items.add(item);
        }
        if (canAdd) {
            InputListInfo item = new InputListInfo();
            item.adapter = new WeakReference<>(this);
            item.recyclableId = 100500; // hacky recycled index
            item.type = "input";
            item.fieldPlaceholder = addFieldPlaceHolder;
            items.add(item);
        }
        setItems(items);
        super.notifyDataSetChanged();
    }

    public void removeItem(String item) {
        listSource.removeItem(item);
        notifyDataSetChanged();
    }

    /**
     * Example: with {a}, setCurrent(b) gives {b} in single mode; in multiple mode it gives {a, b},
     * and calling it again with b gives {a}.
     */
    public void setCurrent(String key) {
        if (isMultiple) {
            if (currents.contains(key)) {
                currents.remove(key);
            } else {
                currents.add(key);
            }
        } else {
            currents.clear();
            currents.add(key);
        }
        notifyDataSetChanged();
    }

    public void setCurrents(Set<String> keys) {
        currents = keys;
        notifyDataSetChanged();
    }

    public void setListSource(Source listSource) {
        this.listSource = listSource;
    }

}
