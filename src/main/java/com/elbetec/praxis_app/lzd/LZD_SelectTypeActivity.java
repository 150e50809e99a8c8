/*
 * Lets the user choose one logbook type from the whitespace-separated "lzd_allowed_manually_types"
 * string, then either creates the logbook directly or hands off to LZD_SelectPatientActivity. The
 * field selected_type is the shared state: the row click handler sets it, the inner adapter reads
 * it to check the matching row when the list is built, and it is saved and restored under
 * "selected_type". When the account is ready, has exactly one patient and its role is not
 * "myself", the next button creates the logbook for that patient; any other ready account goes to
 * patient selection with request code 31033. A direct creation, or a result of 1 from patient
 * selection, finishes this screen with result 1.
 */
package com.elbetec.praxis_app.lzd;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class LZD_SelectTypeActivity extends ToolbarActivity {

    /**
     * Null until a row is clicked or a saved value is restored.
     */
    private String selected_type;

    private void onNextClicked(View view) {

        Log.d("ToolbarActivity", "next clicked");

        // Without a chosen type the user only gets an alert; isFinishing keeps the dialog off an
        // activity that is closing.
        if (selected_type == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AppHelper.getString("lzd_error_type_not_selected"));
            builder.setPositiveButton(R.string.ok, null);
            if(!isFinishing()) {
                builder.show();
            }
        }
        else {
            Account acc = MyApplication.instance.getAccount();
            // When the account is not ready the click does nothing at all, with no message and no
            // navigation.
            if(acc.isReady) {

                // Direct creation needs both conditions: one patient with role "myself", or two
                // patients with any role, both lead to the patient screen instead.
                if( acc.patients.size() == 1 && !acc.role.equals("myself")) {
                    // create logbook here...
                    String ID = Logbook.generateUniqueId();
                    Logbook logbook = new Logbook();
                    logbook.uid = ID;
                    logbook.type = selected_type;
                    logbook.patient = acc.patients.get(0);
                    logbook.name = AppHelper.getString("lzd_type_" + selected_type);
                    logbook.metadata = "{}";
                    logbook.saveLZD();

                    ServiceLocator.getInstance()
                            .getService(LogbookSource.class)
                            .scheduleSync(LogbookSource.Type.LOGBOOKS);

                    // Result 1 tells the caller a logbook now exists, matching what the patient
                    // screen returns.
                    setResult(1);
                    finish();
                }
                else {
                    Intent intent = new Intent(this, LZD_SelectPatientActivity.class);
                    intent.putExtra("type", selected_type);
                    // The request code 31033 is the one onActivityResult filters on.
                    startActivityForResult(intent, 31033);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ToolbarActivity", "onresult in select type: " + requestCode + "::" + resultCode);
        // Only this request with result 1 closes the screen; any other code, such as 0 when the
        // user backs out of patient selection, keeps it open so another type can be chosen.
        if(requestCode==31033) {
            if( resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }


    /**
     * Row model for one type: name holds the raw type string and checked drives the cell's checked
     * mark.
     */
    class LogbookTypeListinfo extends ListInfo {
        public Boolean checked = false;
        public LogbookTypeListinfo() {
            type = "logbook_type";
            icon = "\ue5ca";
        }
        @Override
        public View createView(ViewGroup parent) {
            return new LogbookTypeCell(parent.getContext());
        }
        @Override
        public void setupView(View view) {
            if (view instanceof LogbookTypeCell) {
                LogbookTypeCell cell = (LogbookTypeCell) view;
                // The shown label is the string "lzd_type_<name>", so the row for type "x" shows
                // "lzd_type_x".
                cell.setText(AppHelper.getString("lzd_type_"+name));
                cell.setChecked(checked);
            }
        }
    }

    /**
     * Adapter whose rows are one non-clickable header followed by one row per allowed type.
     */
    class LogbookTypesAdapter extends ListAdapter {

        /**
         * Only type rows are touched; the header row has no checked state.
         */
        public void uncheckAll() {
            for (Item item : flattenedItems) {
                if (item.element instanceof LogbookTypeListinfo) {
                    LogbookTypeListinfo info = (LogbookTypeListinfo) item.element;
                    info.checked = false;
                }
            }
        }

        /**
         * Rebuilds every row from scratch, marking the row whose name equals selected_type; with
         * selected_type "y" and types "x y", only the second type row is checked.
         */
        public void reload() {
            List<Item> listitems = new ArrayList<Item>();

            Item info_header = new Item();
            info_header.type = "header";
            info_header.name = "lzd_logbook_add_select_type";
            ListInfo listInfo1 = new ListInfo();
            info_header.element = listInfo1;
            listInfo1.type = info_header.type;
            listInfo1.name = info_header.name;
            // The header cannot be clicked, so item clicks only arrive from type rows.
            listInfo1.isClickable = false;
            listitems.add(info_header);

            // Types are split on runs of whitespace, giving one row per type in string order.
            String[] types = AppHelper.getString("lzd_allowed_manually_types").split("\\s+");
            for(String tp : types) {
                LogbookTypeListinfo info_logbook_type = new LogbookTypeListinfo();
                info_logbook_type.name = tp;
                if( selected_type != null) {
                    if(selected_type.equals(tp)) {
                        info_logbook_type.checked = true;
                    }
                }
                listitems.add(new Item(info_logbook_type));
            }

            // Replacing the whole list and then notifying makes the ListView redraw from the new
            // rows.
            flattenedItems = listitems;
            notifyDataSetChanged();
        }
    }

    /**
     * The adapter is passed in because it exists only as a local in onCreate, not as a field.
     */
    private void onLogbookTypeItemClick(LogbookTypesAdapter adapter, AdapterView parent, View view, int position, long id){
        // Clicks on views that are not type cells are ignored.
        if (view instanceof LogbookTypeCell) {

            LogbookTypeListinfo info =
                    (LogbookTypeListinfo) adapter.getListItem(position);

            Log.d("ToolbarActivity", "got logbook type: "+info.name);
            // The chosen type is kept in the activity field, which is what the next button and the
            // saved state use.
            selected_type = info.name;

            adapter.uncheckAll();
            info.checked = true;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring here, before adapter.reload below, is what makes a saved type appear checked
        // when the list is first built.
        if (savedInstanceState != null) {
            String selected = savedInstanceState.getString("selected_type");
            if( selected != null) {
                this.selected_type = selected;
            }
        }

        toolbar.setTitle(AppHelper.getString("lzd_service_name"));
        YToolbarTextButton button = new YToolbarTextButton(this);
        button.setCaption(AppHelper.getString("next"));
        button.setOnClickListener(view -> onNextClicked(view));
        toolbar.addRightButton(button);

        // Kept local; the item click lambda captures it.
        LogbookTypesAdapter adapter = new LogbookTypesAdapter();

        ListView myList = new ListView(this);
        myList.setDivider(null);
        myList.setDividerHeight(0);
        myList.setCacheColorHint(Color.TRANSPARENT);
        myList.setSelector(new StateListDrawable());
        myList.setOnItemClickListener((parent, view, position, id) -> onLogbookTypeItemClick(adapter, parent, view, position, id));
        LayoutNode myListNode = new LayoutNode(myList);
        myListNode.setFlex(1);
        root.appendChild(myListNode);

        myList.setAdapter(adapter);
        adapter.reload();

        attachLayoutListeners();
        this.addContentView(
                root.view,
                new YogaLayout.LayoutParams(
                        YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Both layout callbacks recompute the root node's layout for the given size and apply it to
     * the views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Only the field is set here; the rows built in onCreate are not reloaded, so their checked
     * marks come from the earlier restore in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String selected = savedInstanceState.getString("selected_type");
            if( selected != null) {
                this.selected_type = selected;
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no type is chosen, so a restore leaves selected_type null.
        if(this.selected_type != null)
            outState.putString("selected_type", this.selected_type);
        super.onSaveInstanceState(outState);
    }

}
