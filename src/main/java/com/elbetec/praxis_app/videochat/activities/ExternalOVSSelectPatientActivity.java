/*
 * Screen for choosing which of the account's patients the external video consultation is for.
 * onCreate builds the toolbar and list, loads the last ready account and fills the adapter with
 * its patients; tapping a row marks that patient as selected in the adapter. The next button runs
 * ExternalOVS.getObservable with that patient and, on success, opens the consultation URL in the
 * browser. The selected patient's ID is saved across recreation and applied to the adapter again.
 */
package com.elbetec.praxis_app.videochat.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ExternalOVSSelectPatientActivity extends ToolbarActivity {
    private static final String TAG = "ovs:";

    /**
     * Holds only the account subscription and is disposed in onDestroy; the token request is
     * registered with the application instead.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * selected_patient on this adapter is the selection state that onNextClicked,
     * onSaveInstanceState and restoreState share.
     */
    private PatientsAdapter adapter = new PatientsAdapter();


    /**
     * Builds the same name as ExternalOVS.onItemClick, for example "A B, C D" for a non-"myself"
     * account, but adds singlePatient=false and android=true to the URL.
     */
    private void onResult(Result result) throws UnsupportedEncodingException {
        String token = result.getAs("token");
        Account acc = result.getAs("acc");
        Patient patient = result.getAs("patient");
        String name = acc.getFullName();
        if (!acc.role.equals("myself"))
            name = name + ", " + patient.getFullName();

        name = URLEncoder.encode(name, "UTF-8");
        Log.d(TAG, "got result: " + result + " " + name + " thread: " + Utils.currentThreadName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://videocall.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + name + "&agb=1&singlePatient=false&android=true"));
        hideBusy();
        startActivity(intent);
    }

    /**
     * Shows the message without a title; unlike ExternalOVS.onItemClick, no error code gets
     * special handling here.
     */
    private void onError(Throwable err) {
        String msg = err.getMessage();
        Log.d(TAG, "got error: " + msg);
        showAlert(null, err.getMessage());
    }

    private void onNextClicked(View un) {
        // With no selection, a dialog is shown instead of a request; the isFinishing check keeps
        // the dialog off an activity that is closing.
        if (adapter.selected_patient == null) {
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
            alertDlg.setMessage(AppHelper.getString("lzd_error_patient_not_selected"));
            alertDlg.setPositiveButton(R.string.ok, null);
            if (!isFinishing())
                alertDlg.show();
            return;
        }

        // Checked after the selection test, so the no-selection dialog still appears while a
        // request is running.
        if (isBusy()) return;
        showBusy(null, AppHelper.getString("ovs_external_getting_token"));

        // A non-null patient makes PatientResolver skip its lookup, so code 222 cannot arise on
        // this path.
        Disposable s =
                (new ExternalOVS()).getObservable(adapter.selected_patient)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((r) -> onResult(r), (err) -> onError(err), () -> Log.d(TAG, "finished"));

        // Registered with the application rather than with this screen's container, so onDestroy
        // does not dispose it.
        MyApplication.instance.disposables.add(s);
    }

    private void onPatientClicked(AdapterView parent, View view, int position, long id) {
        if (!(view instanceof PatientCell)) return; // only patient rows are selectable
        PatientsAdapter.PatientListinfo info = ((PatientsAdapter.PatientListinfo) adapter.getListItem(position));

        // Clearing every check first keeps at most one row checked; notifyDataSetChanged then
        // redraws the rows.
        adapter.uncheckAll();
        adapter.selected_patient = info.patient;
        Log.d(TAG, "click. selected patient: " + adapter.selected_patient.getFullName());
        info.checked = true;
        adapter.notifyDataSetChanged();
    }

    private void onAccountLoaded(Account acc) {
        // Runs on whatever thread the account stream emits on, since that subscription sets no
        // scheduler.
        adapter.reload(acc.patients);
    }

    private void restoreState(Bundle savedInstanceState) {
        // Null on a fresh start; otherwise only "patient_id", written by onSaveInstanceState, is
        // read.
        if (savedInstanceState == null)
            return;

        String id = savedInstanceState.getString("patient_id");
        if (id != null) {
            adapter.selectPatientById(id);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the account is loaded, so it acts on whatever the adapter holds at that
        // moment; onRestoreInstanceState runs it again later.
        restoreState(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("ovs_service_name"));

        YToolbarTextButton next_button = new YToolbarTextButton(this);
        next_button.setCaption(AppHelper.getString("next"));
        toolbar.addRightButton(next_button);
        next_button.setOnClickListener(next_button_view -> {
            onNextClicked(next_button_view);
        });

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());
        listView.setOnItemClickListener((a, v, p, i) -> onPatientClicked(a, v, p, i));
        // Flex 1 lets the list fill the space left in root.
        LayoutNode layoutNode = new LayoutNode(listView);
        layoutNode.setFlex(1.0f);
        root.appendChild(layoutNode);

        listView.setAdapter(adapter);

        // Completion is ignored. On failure an alert is shown and the list stays empty.
        Disposable sub = ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount().subscribe((a) -> onAccountLoaded(a),
                (e) -> onError(e),
                () -> {
                });

        disposables.add(sub);

        attachLayoutListeners();
        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga layout is recomputed for the new size and applied to the views, both on the
        // first pass and on every change.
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
        // Only the ID is stored; restoreState finds the patient again by this ID.
        Patient p = adapter.selected_patient;
        if (p != null)
            outState.putString("patient_id", p.ID);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops onAccountLoaded and onError from running after the screen is
        // destroyed.
        disposables.dispose();
        super.onDestroy();
    }

}
