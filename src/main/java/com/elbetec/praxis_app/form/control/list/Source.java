/*
 * Base list source with empty defaults that the picker's sources override. It holds the caption
 * and subcaption shown as the list header, a weak link back to the picker activity for
 * asynchronous sources, and the separator used when the full data is written out as one string.
 */
package com.elbetec.praxis_app.form.control.list;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Source {
    public Boolean serializable = true;
    public String caption, subcaption;
    public WeakReference<ListVariantsActivity> activity;
    public String prefix = "";
    public String splitSeparator = "|";

    public List<String> getData() {
        return new ArrayList<>();
    }

    public int getCount() {
        return 0;
    }

    public Map<String, String> getDataMap() {
        return null;
    }

    public void addItems(List<String> items) {
    }

    public void addItem(String item) {
    }

    public void removeItem(String item) {
    }

    public void doFilter(String filter) {

    }

    public void refreshSource() {

    }

    public String getSerializedSource() {
        // Example: data a and b with separator | gives a|b.
        return TextUtils.join(splitSeparator, getData());
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSplitSeparator(String separator) {
        splitSeparator = separator;
    }
}
