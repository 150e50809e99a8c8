/*
 * Feeds a ListView from ListInfo elements: setItems flattens sectioned data or a plain list into
 * Item wrappers, and getView asks each element to create and fill its own view. Each distinct type
 * string is appended to itemTypes, and its index there is the view type ListView uses to pick
 * convert views. Views of elements with recyclableId 100500 are also cached per position and
 * handed back later, and every setItems call empties that cache.
 */
package com.elbetec.praxis_app.core.lists;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListAdapter extends BaseAdapter {

    private static final String TAG = "ListAdapter";
    /**
     * The flattened list of items (section headers and entries) shown in the ListView
     */
    protected List<Item>          flattenedItems = new ArrayList<>();
    public Map<String, List<ListInfo>> elements     = null;

    /**
     * Grows across setItems calls and is never cleared, so a type keeps its view-type index for
     * the adapter's lifetime; getTypesHash exposes its contents.
     */
    private   ArrayList<String>            itemTypes        = new ArrayList<>();
    /**
     * Keyed "k" plus the position, so a cached view belongs to a position, not to an element.
     */
    private   HashMap<String, View>        recyclablePool   = new HashMap<>();


    @Override
    public int getViewTypeCount() {
        // Every index getItemViewType returns must stay below this, so at most 50 distinct type
        // strings can be shown.
        return 50;
    }

    @Override
    public int getCount() {
        return flattenedItems.size();
    }

    public String getTypesHash() {
        return itemTypes.toString();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = (Item) getItem(position);
        if (item != null && itemTypes != null) {
            // Looks up the element's type; with itemTypes [header, item], an item row gets view
            // type 1.
            return itemTypes.indexOf(item.element.type);
        }
        return super.getItemViewType(position);
    }

    @Override
    public Object getItem(int position) {
        return flattenedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ListInfo getListItem(int position) {
        return flattenedItems.get(position).element;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);
        View newView = convertView;

        // check for recyclable objects
        if (item.element != null) {
            if (item.element.recyclableId == 100500) {
                String recyclableName = "k" + position;
                if (recyclablePool.containsKey(recyclableName)) {
                    newView = recyclablePool.get(recyclableName);
                }
            }
        }

        Integer viewType = getItemViewType(position);

        // A supplied or pooled view is reused only when its tag holds this position's view type;
        // otherwise the element builds a fresh view, tagged for later reuse.
        if (newView == null || newView.getTag() != viewType) {
            if (item.element != null) {
                // first try to create new view
                newView = item.element.createView(parent);

                if (newView != null) {
                    newView.setTag(viewType);

                    // setup layout params
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        // On API 19 and below the new view gets AbsListView layout params with the
                        // parent's current width and a height of 0.
                        Log.d(TAG, "using AbsListView.LayoutParams");
                        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(parent.getWidth(), 0);
                        newView.setLayoutParams(layoutParams);
                    }
                }
            }
        }

        // Reached when createView returned null, as ListInfo does for types other than item and
        // header.
        if (newView == null) {
            // if no view could be created, inflate the layout resource "list_<type>"
            Log.w(TAG, "using old method!");
            Application app = MyApplication.instance;
            String     packageName = app.getApplicationContext().getPackageName();
            int choosenLayout = app.getApplicationContext().getResources().getIdentifier("list_" + item.type, "layout", packageName);
            LayoutInflater layoutInflater = (LayoutInflater) app.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            newView = layoutInflater.inflate(choosenLayout,
                                                                 parent, false);
        }

        // Runs on new and reused views alike, so setupView must overwrite everything an earlier
        // row may have set.
        item.element.setupView(newView, parent, this);

        // adapt newView to width of list
        if (newView instanceof CellWithMargin) {
            // Measured after setupView so the layout sees this row's text, using the list's
            // current width.
            CellWithMargin customView = (CellWithMargin) newView;
            customView.calcSize(parent.getWidth());
        }

        if (item.element.recyclableId == 100500) {
            recyclablePool.put("k" + position, newView);
        }

        return newView;
    }


    /**
     * Rebuilds flattenedItems section by section in the map's iteration order, with one header
     * Item ahead of each section's entries.
     */
    public void setItems(Map<String, List<ListInfo>> elements) {

        // clear recyclable pool
        recyclablePool = new HashMap<>();

        this.elements = elements;
        flattenedItems = new ArrayList<Item>();

        for (Map.Entry<String, List<ListInfo>> listSection : this.elements.entrySet()) {

            // add section headers
            Item headerItem = new Item();
            headerItem.type = "header";
            headerItem.name = listSection.getKey();
            // A plain ListInfo typed header makes a HeaderCell, whose setTexts uses the section
            // key as base for _cap and _desc resources.
            headerItem.element = new ListInfo();
            headerItem.element.type = headerItem.type;
            headerItem.element.name = headerItem.name;
            headerItem.element.isClickable = false;
            // A section keyed dummy shows its entries without a header row, yet the header type is
            // still registered.
            if (!headerItem.element.name.equals("dummy")) {
                flattenedItems.add(headerItem);
            }
            if (!itemTypes.contains(headerItem.element.type)) {
                itemTypes.add(headerItem.element.type);
            }

            for (ListInfo group : listSection.getValue()) {
                Item item = new Item();
                item.type = group.type;
                item.element = group;
                flattenedItems.add(item);

                if (!itemTypes.contains(item.type)) {
                    itemTypes.add(item.type);
                }
            }
        }
    }

    public void setItems(List<ListInfo> list) {
        recyclablePool = new HashMap<>();
        flattenedItems = new ArrayList<>();

        for (ListInfo listItem : list) {
            // instantiate item
            Item item = new Item();
            item.type = listItem.type;
            item.element = listItem;

            flattenedItems.add(item);

            if (!itemTypes.contains(item.type)) {
                itemTypes.add(item.type);
            }
        }
    }

    /**
     * Represents the items for the ListView
     */
    public class Item {
        public String type = "item";
        public String    name    = "";
        public ListInfo  element = null;

        public Item() {
        }

        public Item(ListInfo elm) {
            this();
            element = elm;
        }
    }
}
