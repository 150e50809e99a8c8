/*
 * Second step of creating a logbook from the values QRActivity passes in its extras. It lists the
 * account's patients, lets the user tick one, and on Next creates, saves locally and syncs a new
 * logbook for that patient. After the user confirms the created dialog, it finishes with result 1,
 * which QRActivity's onActivityResult takes for request 100 as success and then closes as well.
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
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class QRAddPatientActivity extends ToolbarActivity {

    private String type;
    private String password_datum;
    private String token;
    private String indication;
    private Integer code_version;
    private String metadata;

    /**
     * The ticked patient; it stays null until a row is tapped, and Next refuses to go on while it
     * is null.
     */
    private Patient patient;

    class PatientsAdapter extends ListAdapter {
        /**
         * Rebuilds the list as one non-clickable section title followed by one row per account
         * patient. Each row is captioned with the full name, " *" and the birthday in dd.MM.yyyy
         * format.
         */
        public void reload() {
            List<Item> items = new ArrayList();
            List<Patient> patients = MyApplication.instance.getAccount().patients;

            Item section = new ListAdapter.Item();
            section.type = "header";
            section.name = "lzd_logbook_add_select_patient";

            ListInfo secInfo = new ListInfo();
            secInfo.type = section.type;
            secInfo.name = section.name;
            secInfo.isClickable = false;
            section.element = secInfo;

            items.add(section);

            for (Patient patient : patients) {
                PatientListinfo info = new PatientListinfo();
                String bday = DateHelper.format(patient.getBirtdayAsDate(), "dd.MM.yyyy");
                info.patient = patient;
                info.name = patient.getFullName() + " *" + bday;
                items.add(new Item(info));
            }

            this.flattenedItems = items;

            notifyDataSetChanged();
        }

        /**
         * Clears the check only on patient rows; the caller notifies the adapter afterwards so the
         * rows redraw.
         */
        public void uncheckAll() {
            for (Item i : this.flattenedItems) {
                if (i.element instanceof PatientListinfo) {
                    PatientListinfo l = (PatientListinfo) i.element;
                    l.checked = false;
                }
            }
        }
    }

    /**
     * Row for one patient, drawn with LogbookTypeCell, whose check mark follows the checked flag.
     */
    class PatientListinfo extends ListInfo {
        public Patient patient;
        public boolean checked = false;;

        @Override
        public View createView(ViewGroup group) {
            return new LogbookTypeCell(group.getContext());
        }

        @Override
        public void setupView(View v) {
            if (v instanceof LogbookTypeCell) {
                LogbookTypeCell cell = (LogbookTypeCell) v;

                cell.setText(this.name);
                cell.setChecked(checked);
            }
        }
    }

    private void onCreatedDialogOk(DialogInterface dialog, int which) {
        setResult(1);
        finish();
    }

    /**
     * The dialog appears only while the activity is not finishing, and confirming it sets result 1
     * and closes the screen.
     */
    private void showCreatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppHelper.getString("lzd_created"));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onCreatedDialogOk(dialog, which));

        if (!isFinishing()) { builder.show(); }
    }

    /**
     * Without a ticked patient, an alert is shown and no logbook is created.
     */
    private void onNextClicked(View view) {
        if (patient == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AppHelper.getString("lzd_error_patient_not_selected"));
            builder.setPositiveButton(R.string.ok, null);

            if (!isFinishing()) { builder.show(); }

            return;
        }

        // The new logbook gets a fresh unique id, the values from the extras and the chosen
        // patient. saveLZD stores it locally before LogbookSource is asked to sync it.
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.name = this.indication;
        logbook.type = this.type;
        logbook.patient = patient;
        logbook.lzd_token = this.token;
        logbook.lzd_password = this.password_datum;
        logbook.metadata = this.metadata;

        logbook.saveLZD();

        LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);
        ls.syncLZDLogbook(logbook, true);

        // The activity does not finish right away; it waits for the user to confirm the created
        // dialog.
        runOnUiThread(() -> {
            showCreatedDialog();
        });
    }

    private void onPatientItemClicked(PatientsAdapter adapter, AdapterView<?> adapterView, View view, int i, long l) {
        // Only patient rows use LogbookTypeCell, so taps on the section title are ignored and the
        // cast below holds.
        if (view instanceof LogbookTypeCell) {
            PatientListinfo info = (PatientListinfo) adapter.getListItem(i);

            Log.d("ToolbarActivity", "got patient: " + info.patient.getFullName());
            this.patient = info.patient;

            adapter.uncheckAll();
            info.checked = true;

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("lzd_service_name"));
        YToolbarTextButton nextButton = new YToolbarTextButton(this);
        nextButton.setCaption(AppHelper.getString("next"));
        toolbar.addRightButton(nextButton);
        nextButton.setOnClickListener(view -> onNextClicked(view));

        //get param from intent
        Intent intent = getIntent();

        // The same extras that QRActivity forwards from its own fields; code_version defaults to 0
        // when it is missing.
        this.code_version = intent.getIntExtra("code_version", 0);
        this.type = intent.getStringExtra("type");
        this.password_datum = intent.getStringExtra("password_datum");
        this.token = intent.getStringExtra("token");
        this.indication = intent.getStringExtra("indication");
        this.metadata = intent.getStringExtra("metadata");

        final PatientsAdapter adapter = new PatientsAdapter();

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(0x00000000);
        list.setSelector(new StateListDrawable());

        list.setOnItemClickListener((adapterView, view, i, l) -> onPatientItemClicked(adapter, adapterView, view, i, l));

        LayoutNode listNode = new LayoutNode(list);
        listNode.setFlex(1);

        root.appendChild(listNode);

        list.setAdapter(adapter);
        // reload runs after setAdapter, so the patient rows appear as soon as the list is shown.
        adapter.reload();

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Yoga layout of the root tree is recomputed for the new size and applied, the same as in
        // onLayoutChange below.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

}
