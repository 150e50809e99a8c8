/*
 * Shows a full-screen picker for one form field and returns the choice to the caller through
 * setResult with result code 1. onCreate reads the intent extras, builds a ListView backed by a
 * SourceAdapter, and picks a Source: a StringsSource from a JSON string array, or a class named in
 * listSourceClass that loads asynchronously and reports through onSourceReady. In single mode a
 * tap returns the key and caption; in multiple mode taps toggle keys and the toolbar save button
 * returns them as JSON. When adding is allowed, long presses delete entries and results carry the
 * updated list serialized with the source's separator.
 */
package com.elbetec.praxis_app.form.control.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.google.gson.Gson;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ListVariantsActivity extends ToolbarActivity {
    private static final String TAG = "lbs: ListField";
    ProgressDialog progressDialog;
    private String fieldName = "";
    private Boolean canAdd = false;
    private SourceAdapter adapter = new SourceAdapter();
    private Source listSource;

    /**
     * Extras: the field name, the picked key as value and its display text as caption; updatedlist
     * is added only when the list can be edited.
     */
    private void returnSelection(CheckableListInfo item) {
        Intent data = new Intent();
        data.putExtra("field", fieldName);
        data.putExtra("value", item.key);
        data.putExtra("caption", item.name);

        if (canAdd) {
            data.putExtra("updatedlist", listSource.getSerializedSource());
        }

        setResult(1, data);
        finish();
    }

    private void deleteItem(CheckableListInfo item, DialogInterface dialog, int id) {
        // Removes by key; for a StringsSource the key is the entry text itself.
        adapter.removeItem(item.key);
        dialog.cancel();
    }

    private void onFilterChanged(String text) {
        // No source exists when the intent carried neither source nor listSourceClass.
        if (listSource == null) {
            return;
        }
        listSource.doFilter(text);
        adapter.notifyDataSetChanged();

        if (text.equals("")) {
            toolbar.clearFocus();
        }
    }

    private void returnMultipleSelection(View view) {
        Intent data = new Intent();
        data.putExtra("field", fieldName);
        // Selected keys are written as a JSON array of strings, e.g. a set holding a and b gives
        // ["a","b"] in the set's own iteration order.
        data.putExtra("values", (new Gson()).toJson(adapter.getSelectedValues(), HashSet.class));

        if (canAdd) {
            data.putExtra("updatedlist", listSource.getSerializedSource());
        }

        setResult(1, data);
        finish();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListInfo itemInfo = adapter.getListItem(position);
        // Header and input rows are ignored; only checkable rows select.
        if (!(itemInfo instanceof CheckableListInfo)) {
            return;
        }
        CheckableListInfo item = (CheckableListInfo) itemInfo;
        // setCurrent rebuilds the list with the tapped row checked; in single mode the result is
        // returned 100 ms later through this thread's handler, so the activity finishes after that
        // rebuild.
        adapter.setCurrent(item.key);
        if (!adapter.isMultiple) {
            new Handler().postDelayed(
                    () -> returnSelection(item), 100);
        }
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListInfo itemInfo = adapter.getListItem(position);
        // Deletion is offered only for checkable rows of an editable list; returning false leaves
        // the press unhandled, so the list's normal handling goes on.
        if (!(itemInfo instanceof CheckableListInfo) || !canAdd) {
            return false;
        }
        CheckableListInfo item = (CheckableListInfo) itemInfo;

        AlertDialog.Builder builder = new AlertDialog.Builder(ListVariantsActivity.this);
        builder.setTitle(AppHelper.getString("nlist_delete_confirm_title"));
        builder.setMessage(AppHelper.getString("nlist_delete_confirm_text"));
        builder.setPositiveButton(R.string.delete, (dialog, whichButton) -> {
            deleteItem(item, dialog, whichButton);
        });

        // Set up the cancel button
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            dialog.cancel();
        });

        // Create and show the AlertDialog
        builder.show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    private void updateListView() {
        // Dismisses the loading dialog that is shown for asynchronous sources; it is null for a
        // StringsSource.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        adapter.notifyDataSetChanged();
        // With more than 20 entries the search bar is shown, and because that changes the layout,
        // the Yoga tree is recalculated at the current size and applied.
        if (listSource != null && listSource.getCount() > 20) {
            toolbar.showSearchBar();
            root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
            root.apply();
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "back pressed");
        // An editable list returns its contents even when nothing was picked, so additions and
        // deletions reach the caller; a read-only list finishes without setting a result here.
        if (canAdd) {
            Intent data = new Intent();
            data.putExtra("field", fieldName);
            if (listSource != null) {
                data.putExtra("updatedlist", listSource.getSerializedSource());
            }
            setResult(1, data);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("pickerTitle")) {
            toolbar.setTitle(intent.getStringExtra("pickerTitle"));
        }
        String hint;
        hint = intent.getStringExtra("filterTitle");
        if (hint != null) {
            toolbar.setSearchHint(hint);
        }
        toolbar.setOnTextChangedListener(this::onFilterChanged);
        //- select list
        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0x00000000);
        listView.setSelector(new StateListDrawable());
        LayoutNode listViewNode = new LayoutNode(listView);
        listViewNode.setFlex(1);
        root.appendChild(listViewNode);
        //- vars
        fieldName = intent.getStringExtra("field");
        canAdd = intent.getBooleanExtra("canAdd", false);
        adapter.canAdd = canAdd;

        // A JSON string array such as ["a","b"] becomes a StringsSource whose entries are their
        // own keys and captions.
        if (intent.hasExtra("source")) {
            Gson m = new Gson();
            String[] arr = m.fromJson(intent.getStringExtra("source"), String[].class);
            listSource = new StringsSource(new ArrayList<String>(Arrays.asList(arr)));
            listSource.setSplitSeparator(intent.getStringExtra("splitSeparator"));

            adapter.setListSource(listSource);
        }
        // When listSourceClass is given it replaces any source built above; the activity reference
        // is set before refreshSource so the load can report back through onSourceReady, and a
        // progress dialog covers the wait.
        if (intent.hasExtra("listSourceClass")) {
            listSource = (Source) Utils.newInstance(intent.getStringExtra("listSourceClass"));
            adapter.setListSource(listSource);
            listSource.activity = new WeakReference<>(this);
            progressDialog = ProgressDialog.show(this, "", AppHelper.getString("progress_dialog_generic_message"));
            listSource.refreshSource();
        }

        String listCaption = intent.getStringExtra("listCaption");
        String listSubcaption = intent.getStringExtra("listSubcaption");
        // The caption must be on the source before the first rebuild below, which adds it as a
        // header row.
        if (listCaption != null) {
            listSource.caption = listCaption;
            listSource.subcaption = listSubcaption;
        }
        if (intent.hasExtra("prefix")) {
            adapter.addFieldPlaceHolder = AppHelper.getString(intent.getStringExtra("prefix") + fieldName + "_add_label");
        }

        //- multiple selection
        adapter.isMultiple = intent.getBooleanExtra("isMultiple", false);
        if (adapter.isMultiple) {
            listSource.subcaption = AppHelper.getString("multiple_select_allowed");
            Gson m = new Gson();
            // values is a JSON string array of the keys selected on entry.
            String[] arr = m.fromJson(intent.getStringExtra("values"), String[].class);
            Set<String> values = new HashSet<>(Arrays.asList(arr));
            adapter.setCurrents(values);
            YToolbarTextButton backButton = new YToolbarTextButton(this);
            backButton.setCaption(AppHelper.getString("save"));
            backButton.setOnClickListener(this::returnMultipleSelection);
            toolbar.addRightButton(backButton);
        } else {
            adapter.setCurrent(intent.getStringExtra("value"));
        }
        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnItemLongClickListener(this::onItemLongClick);
        listView.setAdapter(adapter);

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both layout callbacks recompute the Yoga tree at the reported size and apply it to the
        // views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    public void onSourceReady() {
        // Posts to the main looper, so updateListView runs on the main thread whichever thread
        // calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> updateListView());
    }
}
