/*
 * Builds an edit form for a patient's first name, last name, birthday, gender and, when the
 * "requiresInsurance" string is "true", insurance, and pre-fills it when an existing patient's id
 * is passed in. Saving validates the form, then either updates that patient or creates a new one
 * remotely. Results come back as app messages on the main thread, not as return values. A
 * patient_saved or patient_created message only sets a flag, and the following account_reloaded
 * message closes the progress dialog and leaves the screen. All subscriptions share one
 * CompositeDisposable, which is cleared on destroy.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PatientDataInputActivity extends ToolbarActivity {
    /**
     * Id of an existing patient; when present the form is pre-filled and saving updates that
     * patient instead of creating one.
     */
    public static final String EXTRA_CHILD_DATA = "extra_children";
    /**
     * Read into startNextActivity in onCreate; when true, a successful creation opens the tab
     * screen in a cleared task instead of just finishing.
     */
    @Deprecated
    public static final String EXTRA_START_NEXT_ACTIVITY = "start_next_activity";
    private static final String TAG = "pats: details";
    /**
     * Kept so that a repeated loadData can remove the earlier insurance subscription from the
     * composite.
     */
    private Disposable insurancesDisposable;
    /**
     * Stays null when creating a new patient; saveInput uses this to choose between update and
     * create.
     */
    Patient patient;
    ProgressDialog progressDialog;
    private ScrollView sv;
    private Form frm = new Form();
    /**
     * Holds the message-bus subscription and the insurance-list subscription.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    boolean startNextActivity = false;
    /**
     * set once the patient was updated remotely; the activity finishes on the next account reload
     */
    boolean waitUserUpdated = false;
    /**
     * set once the patient was created remotely; the activity moves on after the next account reload
     */
    boolean waitUserCreated = false;

    /**
     * Saving starts only when every validator passes. The progress dialog stays up until an
     * account_reloaded, cannot_save_patient or cannot_create_patient message arrives.
     */
    private void onSaveClick(View view) {
        if (frm != null) {
            // Validators run on every click, so the check uses the values entered right now.
            frm.validate();
            if (frm.isValid()) {
                progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_saveChild_text"));
                saveInput();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(AppHelper.getString("error"));
                // Only one message is shown, the first error the form reports.
                builder.setMessage(frm.getFirstErrorString("privateDateInput_"));
                builder.setPositiveButton(AppHelper.getString("ok"), (di, i) -> di.cancel());
                builder.show();
            }
        }
    }

    private void onAppMessage(AppMessageEvent event) {
        if(event.type.equals("patient")){
            if(event.message.equals("patient_saved")){
                waitUserUpdated = true;
            }
            if(event.message.equals("patient_created")){
                waitUserCreated = true;
            }
            // On failure neither wait flag is set, so a later account_reloaded only dismisses the
            // dialog and the screen stays open for another try.
            if(event.message.equals(("cannot_save_patient")) || event.message.equals("cannot_create_patient")){
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(event.description);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }
        if(event.type.equals("account")){
            // Once a flag is set, any account_reloaded triggers the exit, whether or not this save
            // caused it.
            if(event.message.equals("account_reloaded")){
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if(waitUserUpdated){
                    finish();
                }
                if(waitUserCreated){
                    if(startNextActivity){
                        Intent intent = new Intent(this, TabActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back cannot
                        // return to this form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else {
                        finish();
                    }

                }
            }
        }
    }

    /**
     * Requires patient to be non-null. The birthday uses the same dd.MM.yyyy pattern that
     * saveInput parses back. The insurance field gets the stored id at once with an empty caption,
     * and the caption is filled in later when the insurance list arrives.
     */
    private void loadData() {
        Log.d(TAG,"load patient "+patient.toString());
        String birthday = DateHelper.format(patient.getBirtdayAsDate(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
        frm.setValue("firstName", patient.firstName);
        frm.setValue("lastName", patient.lastName);
        frm.setValue("birthday", birthday);
        frm.setValue("gender", patient.gender);
        if(AppHelper.getString("requiresInsurance").equals("true")) {
            ListField field = (ListField) frm.getField("insurance");
            field.value = patient.insuranceId;
            field.valueCaption = "";
            if (insurancesDisposable != null) {
                disposable.remove(insurancesDisposable);
                if (insurancesDisposable.isDisposed()) {
                    //nothing
                } else {
                    disposable.dispose();
                }
            }
            // The callback runs on the main thread and stops at the first insurance whose id
            // equals the field value. If none matches, the caption stays empty. Errors are
            // recorded with Crashlytics and not shown to the user.
            Disposable disp = insurancesDisposable = Insurance.getObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            insurances -> {
                                Log.d(TAG, "got insurances in patient data. thread: " + Thread.currentThread().getName());
                                for (Insurance i : insurances) {
                                    if (i.id.equals(field.value)) {
                                        field.valueCaption = i.name;
                                        break;
                                    }
                                }
                                // Pushes the changed field back into its control, when one is
                                // attached, so the shown caption refreshes.
                                if (field.control != null) {
                                    field.control.setField(field);
                                }
                            },
                            throwable -> FirebaseCrashlytics.getInstance().recordException(throwable)
                    );
            disposable.add(disp);
        }

    }

    /**
     * Handles picker results sent with request code 1; the "field" extra names the form field the
     * result belongs to.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 1 && intent != null){
            Field field = frm.getField(intent.getStringExtra("field"));
            if(field instanceof ListField){
                ListField listField = (ListField)field;
                if(intent.hasExtra("caption")) {
                    listField.valueCaption = intent.getStringExtra("caption");
                }
                if(listField.canAdd){
                    // For list fields that allow adding, "updatedlist" holds all entries joined by
                    // " [§|§] ". For example, "A [§|§] B" becomes ["A", "B"], which is added as an
                    // extra string source.
                    ArrayList<String> addedStringsList = new ArrayList<>(Arrays.asList(intent.getStringExtra("updatedlist").split(" \\[§\\|§\\] ")));
                    listField.addListSource(new StringsSource(addedStringsList));
                }
            }
            // The value is replaced only when the result carries one, so a result without it keeps
            // the earlier value.
            if(intent.hasExtra("value")) {
                field.value = intent.getStringExtra("value");
            }
            if(field.control != null){
                field.control.setField(field);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startNextActivity = getIntent().getBooleanExtra(EXTRA_START_NEXT_ACTIVITY, false);

        toolbar.setTitle(AppHelper.getString("app_name"));

        YToolbarTextButton btn = new YToolbarTextButton(this);
        btn.setCaption(AppHelper.getString("save"));
        toolbar.addRightButton(btn);
        btn.setOnClickListener(v -> onSaveClick(v));

        // The scroll view gets flex 1 so it fills the root space left over and scrolls the form
        // inside it.
        sv = new ScrollView(this);
        LayoutNode lSV = new LayoutNode(sv);
        root.appendChild(lSV);
        lSV.setFlex(1);
        lSV.setFlexDirection(YogaFlexDirection.COLUMN);
        lSV.setAlignItems(YogaAlign.STRETCH);
        lSV.setOverflow(YogaOverflow.SCROLL);

        List<String> genders = new ArrayList<>();
        genders.add("female");
        genders.add("male");
        frm
                .addField(new CaptionField("patient_data"))
                .addField(new StringField("firstName", "").addValidator(new NotemptyValidator()))
                .addField(new StringField("lastName", "").addValidator(new NotemptyValidator()))
                .addField(new DateField("birthday", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault())).addValidator(new NotemptyValidator()))
                .addField(new RadioField("gender", "")
                        .addSource(genders)
                        .setUseValues(true)
                        .setCaption(AppHelper.getString("gender"))
                        .addValidator(new NotemptyValidator()))
                .addField(new ListField("insurance", "", false)
                        .addListSource(new InsurancesSource())
                        .setPickerTitle(AppHelper.getString("insurance"))
                        .setFilterTitle(AppHelper.getString("insurance_hint"))
                        .addValidator(new NotemptyValidator())

                )
                ;
        // The insurance field is always built and then removed unless insurance is required, so
        // its non-empty validator only applies when the flag is "true".
        if(!AppHelper.getString("requiresInsurance").equals("true"))
            frm.removeField("insurance");
        try{
            // A failed lookup or load calls finish(), but the rest of onCreate still runs and
            // builds the layout.
            if(this.getIntent().hasExtra(EXTRA_CHILD_DATA)){
                patient = MyApplication.instance.getAccount().getPatientById(this.getIntent().getStringExtra(EXTRA_CHILD_DATA));
                loadData();
            }
        }
        catch (Exception e){
            finish();
        }
        // Layouts are created after loadData, so the controls start out with the pre-filled
        // values.
        lSV.appendChild(frm.createYlayouts(this));

        Disposable disp = ServiceLocator.getInstance()
                .getService(AppMessageService.class)
                .getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> PatientDataInputActivity.this.onAppMessage(event));
        disposable.add(disp);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT,
                YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing. Clearing the composite afterwards stops
        // bus and insurance callbacks from reaching the destroyed activity.
        ProgressDialogHelper.dismiss(progressDialog);
        super.onDestroy();
        disposable.clear();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Recomputes the Yoga layout for the given size and applies it to the views;
        // onLayoutChange does the same on later size changes.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    protected void saveInput() {
        // Builds a fresh Patient from the form values instead of changing the loaded one. The
        // birthday is parsed with the pattern it was shown in, and insurance is copied only when
        // it is required. For an update, the loaded patient's ID is copied so the remote save
        // targets the same record.
        Patient newPatient = new Patient();


        newPatient.firstName = frm.getValue("firstName");
        newPatient.lastName = frm.getValue("lastName");
        Date date = DateHelper.parse(frm.getValue("birthday"), "dd.MM.yyyy",Locale.US, TimeZone.getDefault());
        newPatient.setBirthDayAsDate(date);
        newPatient.gender = frm.getValue("gender");
        if(AppHelper.getString("requiresInsurance").equals("true"))
            newPatient.insuranceId = frm.getValue("insurance");

        // if a patient instance existed, a existing patient was chagned
        if(patient != null){
            //if it was a existing patient, we have to send the id of the updated one
            newPatient.ID = patient.ID;
            newPatient.saveRemotely();
        }
        else{
            newPatient.createRemotely();
        }
    }
}
