/*
 * Serves a plain list of strings that are both keys and captions. source is the filtered list
 * shown in the picker, while backupSource holds every entry and is what getData returns, so
 * serialization ignores the current filter. Adding and removing update both lists; filtering
 * rebuilds source from backupSource.
 */
package com.elbetec.praxis_app.form.control.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StringsSource extends Source {
    private List<String> source = new ArrayList<>(), backupSource = new ArrayList<>();

    public StringsSource(List<String> givenSource) {
        // The given list itself becomes the shown list; only the full list is a copy.
        source = givenSource;
        backupSource = new ArrayList<String>(givenSource);
    }

    @Override
    public void addItems(List<String> items) {
        source = items;
        backupSource = new ArrayList<>(items);
    }

    @Override
    public List<String> getData() {
        return backupSource;
    }

    public void addItem(String item) {
        // An entry already present in either list is ignored, so duplicates cannot appear.
        if (source.contains(item) || backupSource.contains(item)) {
            return;
        }
        source.add(item);
        backupSource.add(item);
    }

    public void removeItem(String item) {
        // List.remove(Object) drops only the first matching entry in each list.
        source.remove(item);
        backupSource.remove(item);
    }

    public void doFilter(String filter) {
        if (backupSource.isEmpty()) {
            return;
        }
        ArrayList<String> newItems = new ArrayList<String>();
        String[] keywords = filter.trim().toLowerCase(Locale.GERMANY).split("[/, ]+");

        for (String code : backupSource
        ) {
            // Empty strings never appear in a filtered list, even for an empty filter.
            if (code.isEmpty()) {
                continue;
            }
            String lowCode = code.toLowerCase(Locale.GERMANY);

            boolean allKeywordsFound = true;
            for (String keyword : keywords
            ) {
                if (!lowCode.contains(keyword)) {
                    allKeywordsFound = false;
                    break;
                }
            }

            if (allKeywordsFound) {
                newItems.add(code);
            }
        }
        source = newItems;
    }

    public int getCount() {
        return source.size();
    }

    public Map<String, String> getDataMap() {
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
        for (String item : source) {
            dataMap.put(item, item);
        }
        return dataMap;
    }
}
