/*
 * Takes the values passed in its intent extras (type, password, token, indication, metadata and
 * date ranges) and lets the user either link an existing logbook of the same type to them or
 * create a new logbook. onCreate reads the extras and fills the list through LogbooksAdapter with
 * a header row, the matching logbooks and an add row. Tapping a logbook stores it in
 * selectedLogbook, and the Next button then updates, saves and syncs that logbook. Tapping the add
 * row either creates a logbook at once or starts QRAddPatientActivity with the same extras. After
 * a link or a creation, the activity sets result code 1 before finishing.
 */
package com.elbetec.praxis_app.lzd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.SpacerListinfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookSelectCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRActivity extends ToolbarActivity {
    private static final String TAG = "lbs: lzd: qr:";
    private Integer code_version;

    /**
     * These are parallel lists filled in onCreate from the "from" and "to" extras. reload pairs
     * them by index and prints them only when both have the same size. Entries that do not parse
     * are skipped, so one bad date can make the sizes differ, and then no ranges appear in the
     * header text.
     */
    private List<Date> from_range = new ArrayList<Date>();
    private List<Date> to_range = new ArrayList<Date>();

    private String type;
    private String password_datum;
    private String token;
    private String indication;

    private String metadata;

    /**
     * The logbook the user ticked. It survives recreation through the "logbook_id" key in the
     * saved-state bundle, which restoreFromSaved reads back.
     */
    private Logbook selectedLogbook;

    /**
     * Row for one existing logbook. It shows the logbook name and patient, with a check mark when
     * checked is true.
     */
    class LogbookListinfo extends ListInfo {
        public String patient;
        public Logbook logbook;

        /**
         * Only one row is checked at a time, because the click handler calls uncheckAll before it
         * sets the tapped row.
         */
        public Boolean checked = false;

        {
            type = "logbook_type";
            icon = "\ue5ca";
        }

        @Override
        public View createView(ViewGroup group) {
            return new LogbookSelectCell(group.getContext());
        }

        @Override
        public void setupView(View v) {
            if (v instanceof LogbookSelectCell) {
                LogbookSelectCell cell = (LogbookSelectCell) v;
                cell.setTexts(name, patient);
                cell.setChecked(checked);
            }
        }
    }

    class AddLogbookListinfo extends ListInfo {
        @Override
        public View createView(ViewGroup group) {
            return new LZD_AddLogbookCell(group.getContext());
        }

        @Override
        public void setupView(View v) {
            if (v instanceof LZD_AddLogbookCell) {
                LZD_AddLogbookCell cell = (LZD_AddLogbookCell) v;
                cell.setCaption(name);
            }
        }
    }

    /**
     * Top row of the list, with a header line and a body text shown by LZD_MergeCell.
     */
    class QRHeaderListinfo extends ListInfo {
        public String header;
        public String text;

        @Override
        public View createView(ViewGroup group) {
            return new LZD_MergeCell(group.getContext());
        }

        @Override
        public void setupView(View v) {
            if (v instanceof LZD_MergeCell) {
                LZD_MergeCell cell = (LZD_MergeCell) v;
                cell.setValues(header, text);
            }
        }
    }

    private void onCreatedDialogOk(DialogInterface dialog, int which) {
        setResult(1);
        finish();
    }

    /**
     * Builds a new logbook from the intent values with a fresh unique id, assigns it to the given
     * patient with an empty patientName, and stores it locally through saveLZD. It then asks
     * LogbookSource to sync it, and finally finishes with result 1 on the UI thread.
     */
    private void createLogbook(Patient patient) {
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.type = type;
        logbook.name = this.indication;
        logbook.lzd_password = this.password_datum;
        logbook.lzd_token = this.token;
        logbook.metadata = this.metadata;
        logbook.patient = patient;
        logbook.patientName = "";
        logbook.saveLZD();

        LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);
        ls.syncLZDLogbook(logbook, true);

        runOnUiThread(() -> {
            finishAfterCreate();
        });
    }

    private void finishAfterCreate() {
        Log.d(TAG, "lzd: created successfully");
        setResult(1);
        finish();
    }

    private void onLinkedDialogOk(DialogInterface dialog, int which) {
        setResult(1);
        finish();
    }

    private void showLinkedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppHelper.getString("lzd_linked"));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onLinkedDialogOk(dialog, which));

        if (!isFinishing()) { builder.show(); }
    }

    //next clicked
    private void onNextClicked(View view) {
        // With nothing selected, an alert asks the user to choose a logbook and nothing is
        // changed.
        if (selectedLogbook == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AppHelper.getString("lzd_error_logbook_not_selected"));
            builder.setPositiveButton(R.string.ok, null);

            if (!isFinishing()) { builder.show(); }
            return;
        }

        // Linking replaces the stored password and token with the new ones and clears the
        // confirmed and isSynchronized flags before the logbook is saved.
        selectedLogbook.lzd_password = this.password_datum;
        selectedLogbook.lzd_token = this.token;
        selectedLogbook.confirmed = false;
        selectedLogbook.isSynchronized = false;

        // Merges the metadata. If the stored metadata is an empty JSON object, the new metadata is
        // taken as it is. Otherwise the new metadata is used but keeps the stored integer
        // "best_value"; for example, stored {"best_value":7} and new {"x":1} give
        // {"x":1,"best_value":7}. A JSONException, such as invalid JSON or no best_value, is only
        // printed, the metadata stays as it was, and saving still goes ahead.
        try {
            JSONObject meta1 = new JSONObject(selectedLogbook.metadata);
            if (meta1.length() == 0) {
                selectedLogbook.metadata = metadata;
            }
            else {
                JSONObject meta2 = new JSONObject(metadata);
                meta2.put("best_value", meta1.getInt("best_value"));
                selectedLogbook.metadata = meta2.toString();
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        selectedLogbook.saveLZD();

        // Every stored event of this logbook gets its syncid reset to 0 and is saved again, one
        // save per event, before the sync call below.
        EventDao ed = DBHolder.getInstance().getDefSession().getEventDao();
        QueryBuilder<Event> lq = ed.queryBuilder();
        lq.where(EventDao.Properties.Logbook_id.eq(selectedLogbook.uid));
        List<Event> levents = lq.list();
        int count = 0;

        for (Event e : levents) {
            e.syncid = 0l;
            ed.save(e);
            count++;
        }
        Log.d(TAG, "cleared " + count + " events");

        LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);
        ls.syncLZDLogbook(selectedLogbook, true);

        runOnUiThread(() -> {
            showLinkedDialog();
        });
    }

    /**
     * Handles a tap by the type of cell that was tapped: a logbook cell selects that logbook and
     * the add cell creates one. Header and spacer rows match neither branch and do nothing.
     */
    private void onLogbookItemClicked(LogbooksAdapter adapter, AdapterView<?> adapterView, View view, int i, long l) {
        if (view instanceof LogbookSelectCell) {
            // Only LogbookListinfo rows create a LogbookSelectCell, so the item at this position
            // is cast to that type.
            LogbookListinfo info = (LogbookListinfo) adapter.getListItem(i);

            Log.d(TAG, "got logbook type: " + info.name);
            this.selectedLogbook = info.logbook;

            adapter.uncheckAll();
            info.checked = true;

            adapter.notifyDataSetChanged();
        }

        if (view instanceof LZD_AddLogbookCell) {
            AddLogbookListinfo info = (AddLogbookListinfo) adapter.getListItem(i);

            Log.d(TAG, "lzd: add new logbook clicked!");

            Log.d(TAG, "lzd: no patient - allow to select one");

            // A logbook is created directly only when the account has exactly one patient and its
            // role is "myself". Any other case opens QRAddPatientActivity with request code 100
            // and passes on every value this screen received.
            List<Patient> patients = MyApplication.instance.getAccount().patients;
            if (patients.size() == 1 && MyApplication.instance.getAccount().role.equals("myself")) {
                Log.d(TAG, "lzd: create patient - there is only one");
                createLogbook(patients.get(0));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(AppHelper.getString("lzd_created"));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> onCreatedDialogOk(dialog, which));

                if (!isFinishing()) { builder.show(); }
            }
            else {
                Log.d(TAG, "lzd: do select patient");
                Intent intent = new Intent(this, QRAddPatientActivity.class);
                intent.putExtra("code_version", this.code_version);
                intent.putExtra("type", type);
                intent.putExtra("password_datum", password_datum);
                intent.putExtra("token", token);
                intent.putExtra("indication", indication);
                intent.putExtra("metadata", this.metadata);
                this.startActivityForResult(intent, 100);
            }

            return;
        }
    }

    /**
     * reload rebuilds flattenedItems from scratch in a fixed order: the header row, an optional
     * section title, the logbook rows, a spacer and the add row.
     */
    class LogbooksAdapter extends ListAdapter {
        public void reload() {
            List<Item> items = new ArrayList();

            //header
            QRHeaderListinfo header = new QRHeaderListinfo();
            header.header = AppHelper.getString("lzd_use_logbook_for_lzd_header");
            StringBuffer sf = new StringBuffer();
            // Each from/to pair becomes one line "from-to" in dd.MM.yyyy format in the device time
            // zone. trim removes the final newline, and with zero pairs the text is empty.
            if (from_range.size() == to_range.size()) {
                int idx = 0;
                for (Date from : from_range) {
                    Date to = to_range.get(idx);
                    sf.append(DateHelper.format(from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
                    sf.append("-");
                    sf.append(DateHelper.format(to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
                    sf.append("\n");
                    idx++;
                }
            }
            // The indication and the joined date lines fill the two placeholders of the localized
            // header text.
            header.text = AppHelper.formatString("lzd_use_logbook_for_lzd_text", new String[]{indication, sf.toString().trim()});
            items.add(new Item(header));

            //existing logbooks - only lzd
            List<Logbook> all_logbooks = Logbook.loadLZDLogbooks();
            ArrayList<Logbook> logbooks = new ArrayList<Logbook>();
            for (Logbook l : all_logbooks) {
                if (l.type.equals(type)) {
                    logbooks.add(l);
                }
            }

            // The section title appears only when at least one matching logbook exists, and it
            // cannot be clicked.
            if (logbooks.size() > 0) {
                Item section = new ListAdapter.Item();
                section.type = "header";
                section.name = "lzd_logbook_add_select_old";

                ListInfo secInfo = new ListInfo();
                secInfo.type = section.type;
                secInfo.name = section.name;
                secInfo.isClickable = false;
                section.element = secInfo;

                items.add(section);
            }

            for (Logbook lb : logbooks) {
                LogbookListinfo info = new LogbookListinfo();
                info.logbook = lb;
                info.name = lb.name;
                info.patient = lb.patientName;
                if (lb.patient != null) {
                    info.patient = lb.patient.getFullName();
                }

                // The check mark is matched by uid rather than by object identity, because
                // restoreFromSaved loads selectedLogbook as a separate instance.
                if (QRActivity.this.selectedLogbook != null && QRActivity.this.selectedLogbook.uid.equals(lb.uid)) {
                    info.checked = true;
                }

                items.add(new Item(info));
            }

            //spacer
            items.add(new Item(new SpacerListinfo()));

            ListInfo addInfo = new AddLogbookListinfo();
            addInfo.name = AppHelper.getString("lzd_logbook_add_new");
            items.add(new Item(addInfo));

            // Swapping in the new item list and then notifying makes the ListView redraw every
            // row.
            this.flattenedItems = items;

            notifyDataSetChanged();
        }

        /**
         * Clears the check only on logbook rows and leaves the other rows unchanged. The caller
         * must notify the adapter afterwards for the change to show.
         */
        public void uncheckAll() {
            for (Item i : this.flattenedItems) {
                if (i.element instanceof LogbookListinfo) {
                    LogbookListinfo l = (LogbookListinfo) i.element;
                    l.checked = false;
                }
            }
        }
    }

    /**
     * Reloads the selected logbook by its saved uid and does nothing when the key is absent. Both
     * onCreate and onRestoreInstanceState call it, so the lookup can run twice on recreation.
     */
    private void restoreFromSaved(Bundle b) {
        String key = b.getString("logbook_id");
        if (key != null) {
            this.selectedLogbook = Logbook.loadLZDLogbook(key);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onresult in qr activity type: " + requestCode + "::" + resultCode);
        // Request 100 is the patient-selection screen, and result 1 there means a logbook was
        // created, so this screen passes 1 on and closes too. Any other result keeps this screen
        // open for another choice.
        if (requestCode == 100) { //created
            if (resultCode == 1) {
                setResult(1);
                finish();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoreFromSaved(savedInstanceState);
        }

        toolbar.setTitle(AppHelper.getString("lzd_service_name"));
        toolbar.setDisplayHomeAsUpEnabled(false);
        YToolbarTextButton nextButton = new YToolbarTextButton(this);
        nextButton.setCaption(AppHelper.getString("next"));
        toolbar.addRightButton(nextButton);
        nextButton.setOnClickListener(view -> onNextClicked(view));

        //get param from intent
        Intent intent = getIntent();
        // code_version defaults to 0 when the extra is missing, and here it is only forwarded to
        // QRAddPatientActivity.
        this.code_version = intent.getIntExtra("code_version", 0);

        {
            // The "from" extra is a JSON array of dd.MM.yyyy strings parsed in the device time
            // zone. Entries for which DateHelper.parse returns null are dropped. A malformed array
            // is logged and keeps whatever dates were added before the error.
            String from = intent.getStringExtra("from");
            if (from != null) {
                try {
                    JSONArray f = new JSONArray(from);

                    for (int i = 0; i < f.length(); i++) {
                        String d = f.getString(i);
                        Date dt = DateHelper.parse(d, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                        if (dt != null) {
                            from_range.add(dt);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "by parsing from_range: " + e.getMessage());
                }
            }
        }

        {
            String to = intent.getStringExtra("to");
            if (to != null) {
                try {
                    JSONArray f = new JSONArray(to);

                    for (int i = 0; i < f.length(); i++) {
                        String d = f.getString(i);
                        Date dt = DateHelper.parse(d, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                        if (dt != null) {
                            to_range.add(dt);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "by parsing to_range: " + e.getMessage());
                }
            }
        }

        // These values are used unchanged to build or link logbooks and are forwarded to
        // QRAddPatientActivity; any of them is null when its extra is missing.
        this.type = intent.getStringExtra("type");
        this.password_datum = intent.getStringExtra("password_datum");
        this.token = intent.getStringExtra("token");
        this.indication = intent.getStringExtra("indication");
        this.metadata = intent.getStringExtra("metadata");

        final LogbooksAdapter adapter = new LogbooksAdapter();

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(0x00000000);
        list.setSelector(new StateListDrawable());

        list.setOnItemClickListener((adapterView, view, i, l) -> onLogbookItemClicked(adapter, adapterView, view, i, l));

        LayoutNode listNode = new LayoutNode(list);
        listNode.setFlex(1);

        // Flex 1 lets the list fill the space the toolbar leaves in the root layout.
        root.appendChild(listNode);

        list.setAdapter(adapter);
        // reload runs after setAdapter, so the first notifyDataSetChanged already reaches the
        // list.
        adapter.reload();

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The root Yoga tree is measured for the new size and then applied to its views;
        // onLayoutChange repeats the same two steps whenever the size changes.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFromSaved(savedInstanceState);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the uid is stored, and restoreFromSaved loads the logbook again from it.
        if (selectedLogbook != null) {
            outState.putString("logbook_id", selectedLogbook.uid);
        }
        super.onSaveInstanceState(outState);
    }
}
