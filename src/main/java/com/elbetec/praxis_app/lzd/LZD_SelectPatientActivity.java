/*
 * Lets the user choose one patient of the current account for the logbook type given in the "type"
 * extra, then creates, saves and schedules a sync for that logbook. onCreate rejects types not
 * listed in the "lzd_allowed_types" string, adds a toolbar "next" button and a list backed by a
 * PatientsAdapter, and fills the adapter from each account that AccountSource's last ready account
 * delivers. The adapter's selected_patient is the shared state: row clicks set it, the next button
 * reads it, and its ID is saved to and restored from the instance state under "patient_id".
 * Finishing with result 1 tells the caller that a logbook was created.
 */
package com.elbetec.praxis_app.lzd;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class LZD_SelectPatientActivity extends ToolbarActivity {

    private static final String TAG = "Logbooks";

    /**
     * Logbook type from the launching intent; after onCreate it is always one of the
     * whitespace-separated values of "lzd_allowed_types".
     */
    private String type;
    private PatientsAdapter adapter = new PatientsAdapter();
    /**
     * Holds the account subscription so onDestroy can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void onNextClicked(View view) {
        // With no patient chosen, only an alert is shown and the screen stays open; the
        // isFinishing check keeps the dialog off an activity that is already closing.
        if (adapter.selected_patient == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AppHelper.getString("lzd_error_patient_not_selected"));
            builder.setPositiveButton(R.string.ok, null);
            if(!isFinishing()) {
                builder.show();
            }
        }
        else {

            // create logbook here...

            String ID = Logbook.generateUniqueId();
            // The new logbook starts with empty JSON metadata and a display name read from
            // "lzd_type_<type>", so type "x" reads the string "lzd_type_x".
            Logbook logbook = new Logbook();
            logbook.uid = ID;
            logbook.type = type;
            logbook.patient = adapter.selected_patient;
            logbook.name = AppHelper.getString("lzd_type_" + type);
            logbook.metadata = "{}";
            logbook.saveLZD();

            // The sync is scheduled after the local save so that the freshly stored logbook is
            // part of it.
            ServiceLocator.getInstance()
                    .getService(LogbookSource.class)
                    .scheduleSync(LogbookSource.Type.LOGBOOKS);

            // Result code 1 is the value LZD_SelectTypeActivity checks before finishing itself as
            // well.
            setResult(1);
            finish();
        }
    }

    private void onPatientItemClick(AdapterView parent, View view, int position, long id){
        // Clicks on rows that are not patient cells are ignored.
        if (view instanceof PatientCell) {

            PatientsAdapter.PatientListinfo info =
                    (PatientsAdapter.PatientListinfo) adapter.getListItem(position);
            // Unchecking every row before checking the clicked one keeps the list to a single
            // checked patient.
            adapter.uncheckAll();
            adapter.selected_patient = info.patient;
            Log.d(TAG, "click. selected patient: " + adapter.selected_patient.getFullName());
            info.checked = true;
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Runs for every account the subscription emits, replacing the rows with that account's
     * patients.
     */
    private void reloadPatients(Account account) {
        adapter.reload(account.patients);
    }

    /**
     * Shared by onCreate and onRestoreInstanceState; a null bundle or a missing "patient_id"
     * leaves the current selection untouched.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String _id = savedInstanceState.getString("patient_id");
            if (_id != null) {
                adapter.selectPatientById(_id);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        // The allowed list is split on runs of whitespace, so "a  b" gives [a, b]; a missing or
        // unlisted type finishes the activity before any view is built, and the return keeps the
        // rest of setup from running.
        List<String> allowed_types = Arrays.asList(AppHelper.getString("lzd_allowed_types").split("\\s+"));
        if( !allowed_types.contains(type) ) {
            finish();
            return;
        }

        restoreState(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("lzd_service_name"));

        YToolbarTextButton button = new YToolbarTextButton(this);
        button.setCaption(AppHelper.getString("next"));
        toolbar.addRightButton(button);
        button.setOnClickListener(view -> onNextClicked(view));

        ListView myList = new ListView(this);
        myList.setDivider(null);
        myList.setDividerHeight(0);
        myList.setCacheColorHint(Color.TRANSPARENT);
        // An empty state drawable removes the list's default press highlight; the chosen patient
        // is shown only through the cell's checked state.
        myList.setSelector(new StateListDrawable());
        myList.setOnItemClickListener((parent, view, position, id) -> onPatientItemClick(parent, view, position, id));
        // Flex 1 lets the list take all space the root layout has left.
        LayoutNode myListNode = new LayoutNode(myList);
        myListNode.setFlex(1);
        root.appendChild(myListNode);

        myList.setAdapter(adapter);
        // Errors and completion are ignored, so the list stays empty until an account is emitted.
        Disposable disposable1 = ServiceLocator.getInstance()
                .getService(AccountSource.class)
                .getLastReadyAccount()
                .subscribe(account -> {
                            reloadPatients(account);
                        },
                        throwable -> {
                        },
                        () -> {
                        });
        disposables.add(disposable1);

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the patient ID is stored; with no selection nothing is written, so a later restore
        // changes nothing.
        Patient selected = adapter.selected_patient;
        if (selected != null)
            outState.putString("patient_id", selected.ID);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes the account subscription so it cannot reload the adapter after the
        // activity is gone.
        disposables.clear();
        super.onDestroy();
    }
}
