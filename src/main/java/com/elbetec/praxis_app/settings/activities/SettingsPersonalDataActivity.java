/*
 * Shows and edits an account's personal data in one form, both for first-time registration and for
 * changing a logged-in account. onCreate picks the mode from the login state and takes role and
 * doctor group from the stored account or from the registration dispatcher. It then builds only
 * the fields that fit them and, when updating, prefills them through loadData. The toolbar save
 * button validates the form and calls saveInput, which either calls saveRemotely and reacts to
 * "account" messages on the event bus, or creates the account through the account service and
 * passes the result to handleRegisterResult. Form values survive recreation as XML in the instance
 * state, and list pickers return their choice through onActivityResult.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.InfoField;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotcheckedValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides being the edit screen, the class acts as a settings list entry: getListInfos describes
 * the entry and onItemClick opens this activity.
 */
public class SettingsPersonalDataActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Shared log tag for the register, save and instance-state log lines.
     */
    static final String TAG = "acc:";

    /**
     * The one form holding every field; it exists from construction so onCreate can add fields and
     * onRestoreInstanceState can refill them.
     */
    private Form frm = new Form();
    @Deprecated
    ProgressDialog progressDialog;
    /**
     * Defaults to "myself" after onCreate; it decides which fields exist, so saveInput and
     * loadData must read only fields that this role added.
     */
    private String role;
    /**
     * The doctor group, defaulting to the empty string; groups "2" and "3" enable the risk
     * section.
     */
    private String group;
    /**
     * Replaced on each register error; the click handlers close whichever instance is current.
     */
    private DialogHelper dialogHelper;

    /**
     * Set once in onCreate: true edits the stored account, false registers a new one with password
     * and terms fields.
     */
    boolean inUpdateMode = false;
    /**
     * Collects the insurance lookup started in loadData so onStop can cancel it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();


    /**
     * On OK it closes the dialog and opens the login screen as a new task, clearing the back
     * stack; any other click does nothing here. The empty observable means the flatMap in
     * handleRegisterResult emits nothing more.
     */
    private ObservableSource onLoginDialogClick(DialogHelper.ClickType clickType) {
        if (clickType == DialogHelper.ClickType.OK) {
            dialogHelper.close();
            Intent myIntent = new Intent(this, LoginActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
        }

        return Observable.empty();
    }

    /**
     * Closes the dialog for any click type; the single-button error dialog needs nothing else.
     */
    private ObservableSource onErrorDialogClick(DialogHelper.ClickType clickType) {
        dialogHelper.close();
        return Observable.empty();
    }


    /**
     * Save runs only when every field passes validation. The progress dialog is shown before
     * saveInput, so every exit of the save path must dismiss it.
     */
    private void onSaveClicked(View view) {
        if (frm != null) {
            // isValid is checked only after validate has run on the current values.
            frm.validate();
            if (frm.isValid()) {
                this.progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_saveChild_text"));
                saveInput();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(AppHelper.getString("error"));
                // Shows only the first error, looked up with the "personal_data_" prefix, rather
                // than a list of all failures.
                builder.setMessage(frm.getFirstErrorString("personal_data_"));
                builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> dialog.cancel());
                builder.show();
            }
        }
    }

    /**
     * Copies the stored account into the form. It runs in onCreate after all fields exist and
     * before the views are built, so plain setValue calls show up once the views are created.
     */
    private void loadData() {
        Account acc = MyApplication.instance.getAccount();
        String role = acc.role;
        String app_var = AppHelper.getString("app_var");
        frm.setValue("firstName", acc.firstName);
        frm.setValue("lastName", acc.lastName);
        frm.setValue("email", acc.email);
        frm.setValue("phone", acc.phone);
        // Birthday, gender and insurance fields exist only for role "myself", and no gender field
        // is added for app variant "fin", so these values are set under the same conditions.
        if (role.equals("myself")) {
            frm.setValue("birthday", acc.birthDay);
            if(!app_var.equals("fin"))frm.setValue("gender", acc.getDefaultPatient().gender);

            // The insurance id is set at once, but the caption stays empty until the insurance
            // list arrives, so the picker never shows a name that does not belong to the id.
            ListField insurance = (ListField) frm.getField("insurance");
            insurance.value = acc.getDefaultPatient().insuranceId;
            insurance.valueCaption = "";

            //Lade Krankenversicherung
            Disposable subscription =  Insurance.getObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        Log.d("ins:" , "got insurances list: "+list.size());
                        // The first insurance with a matching id gives the caption; if none
                        // matches, the caption stays empty.
                        for (Insurance ins : list) {
                            if (ins.id.equals(insurance.value)) {
                                insurance.valueCaption = ins.name;
                                break;
                            }
                        }
                        // The control exists only once createYlayouts has run; refreshing it puts
                        // the late caption on screen.
                        if (insurance.control!=null) {
                            insurance.control.setField(insurance);
                        }
                    });
            disposable.add(subscription);
        }

        //Lade Risiko
        if (app_var.equals("ains")) {
            // The risk value is prefilled only when the account has a risk property and the doctor
            // type is "2" or "3", the same groups for which onCreate adds the risk field. "1"
            // selects risky_1; any other value selects risky_0.
            if (acc.props.get("risk") != null) {
                if (acc.doctor.type.equals("2") || acc.doctor.type.equals("3")) {
                    if (acc.props.get("risk").equals("1")) {
                        frm.setValue("risk_patient", "risky_1");
                    } else frm.setValue("risk_patient", "risky_0");
                }
            }
        }
    }


    /**
     * Runs on the main thread after account creation and first closes the progress dialog. An
     * ERROR becomes a dialog whose clicks drive the returned observable. SUCCESS logs in and moves
     * on, returning the result itself, as for any other status.
     */
    private ObservableSource handleRegisterResult(Result result) {
        Log.d(TAG, "got register result: " + result.status);
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Result.ResultStatus resultStatus = result.status;
        if (resultStatus == Result.ResultStatus.ERROR) {
            Integer code = (Integer) result.getAs("code");
            Log.d(TAG, "got error by register: " + result.message + " code: " + code);
            // Code 400 offers a login and a cancel button; any other code, for example 500, gets a
            // single OK button.
            if (code == 400) {
                dialogHelper = new DialogHelper(this, "", result.message,
                        AppHelper.getString("login"), (AppHelper.getString("cancel")));
                return dialogHelper.getObservable().flatMap(clickType -> onLoginDialogClick(clickType));
            } else {
                dialogHelper = new DialogHelper(this, "", result.message, AppHelper.getString("ok"), null);
                return dialogHelper.getObservable().flatMap(clickType -> onErrorDialogClick(clickType));
            }
        } else if (resultStatus == Result.ResultStatus.SUCCESS) {
            Account acc = (Account) result.getAs("acc");
            Log.d(TAG, "registration is successfull, go to the next activity, account: " + acc.toString());
            SharedPreferences preferences = FileUtils.getPreferences(this);
            // Clears the stored search text so the new account does not start with an earlier
            // search.
            preferences.edit().putString("lastSearchText", "").apply();
            AccountInfo.getInstance().logIn();
            startNextActivity(acc);
        }
        return Observable.just(result);
    }


    /**
     * Returns exactly one entry in group "Account" whose classname names this activity.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\ue8b8";
        info.name = "change_personal_data";
        info.group = "Account";
        info.classname = getClass().getName();
        list.add(info);
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ins:", "on result");
        if (requestCode == 1 && data != null) {
            String fieldName = data.getStringExtra("field");
            Field field = frm.getField(fieldName);
            if (field instanceof ListField) {
                ListField listField = (ListField) field;
                if (data.hasExtra("caption")) {
                    listField.valueCaption = data.getStringExtra("caption");
                    Log.d("ins:", "got caption: "+listField.valueCaption);
                }
                if (listField.canAdd) {
                    // For lists that allow adding, the whole source is rebuilt from "updatedlist";
                    // for example "A [§|§] B" splits into the two entries A and B.
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(data.getStringExtra("updatedlist").split(" \\[§\\|§\\] ")));
                    listField.addListSource(new StringsSource(list));
                }
            }
            if (data.hasExtra("value")) {
                field.value = data.getStringExtra("value");
                Log.d("ins:", "got value: "+field.value);
            }
            // The visible control must be refreshed, since changing field.value alone does not
            // update it.
            if (field.control!=null) {
                field.control.setField(field);
            }
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(AppMessageEvent e) {
        if (e.type.equals("account")) {
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (e.message) {
                case "account_saved":
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case "cannot_save_account":
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(e.description);
                    // Error code "400" offers a way to log in again and clears the back stack;
                    // other codes get only OK.
                    if (e.code.equals("400")) {
                        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(SettingsPersonalDataActivity.this, LoginActivity.class);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(myIntent);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                    } else {
                        builder.setPositiveButton(R.string.ok, null);
                    }
                    // No dialog is shown while the activity is already finishing.
                    if (!isFinishing()) {
                        builder.show();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        this.inUpdateMode = AccountInfo.getInstance().isLoggedIn();

        RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
        AccountSource accountService = ServiceLocator.getInstance().getService(AccountSource.class);
        // take(1) logs only the first account the subject emits and then ends the subscription.
        accountService.getSubject().take(1L).subscribe(acc -> {
            Log.d("acc", "got account here: "+acc.email);
        });


        toolbar.setTitle(AppHelper.getString("app_name"));

        YToolbarTextButton yButton = new YToolbarTextButton(this);
        yButton.setCaption(AppHelper.getString("save"));
        toolbar.addRightButton(yButton);
        yButton.setOnClickListener(this::onSaveClicked);

        String app_var = AppHelper.getString("app_var");

        // When updating without a stored account, the screen closes at once and builds nothing.
        if (inUpdateMode) {
            Account account = MyApplication.instance.getAccount();
            if (account==null) {
                this.finish();
                return;
            }

            this.role = account.role;
            if (account.doctor!=null) {
                this.group = account.doctor.type;
            }
        } else {
            // During registration, role and doctor group come from choices stored in the
            // dispatcher by earlier steps.
            this.role = (String) dispatcher.getValue("selected_role");
            this.group = (String) dispatcher.getValue("selected_doctor_group");
        }
        // The defaults ensure the equals calls on role and group below never see null.
        if (this.role == null) this.role = "myself";
        if (this.group == null) this.group = "";

        Log.d("reg:", "initialized with role: " + role + " and doctor group: " + group);

        ScrollView scrollView = new ScrollView(this);
        LayoutNode scrollNode = new LayoutNode(scrollView);
        root.appendChild(scrollNode);
        scrollNode.setFlex(1);
        scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollNode.setAlignItems(YogaAlign.STRETCH);
        scrollNode.setOverflow(YogaOverflow.SCROLL);

        // The birthday field defaults to today's date as dd.MM.yyyy and is removed again below
        // when the role is not "myself".
        frm.addField(new CaptionField("personalData"))
                .addField(new StringField("firstName", "").addValidator(new NotemptyValidator()))
                .addField(new StringField("lastName", "").addValidator(new NotemptyValidator()))
                .addField(new DateField("birthday", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()))
                        .addValidator(new NotemptyValidator()));

        if (role.equals("myself")) {
            if(!app_var.equals("fin")) {
                List<String> genderlist = new ArrayList<>();
                genderlist.add("female");
                genderlist.add("male");
                frm.addField(new RadioField("gender", "")
                        .addSource(genderlist)
                        .setUseValues(Boolean.TRUE)
                        .setCaption(AppHelper.getString("gender"))
                        .addValidator(new NotemptyValidator()));
            }

            frm.addField(new ListField("insurance", "", false)
                    .addListSource(new InsurancesSource())
                    .setPickerTitle(AppHelper.getString("insurance"))
                    .setFilterTitle(AppHelper.getString("insurance_hint"))
                    .addValidator(new NotemptyValidator()));
        }
        else frm.removeField("birthday");

        // An account that already has an email shows it read-only; otherwise the field is
        // editable, uses the email keyboard and also checks the address format.
        if (!MyApplication.instance.getAccount().email.isEmpty()) {
            frm.addField(new StringField("email", "")
                    .addValidator(new NotemptyValidator())
                    .setEnabled(Boolean.FALSE));
        } else {
            frm.addField(new StringField("email", "")
                    .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT)
                    .addValidator(new NotemptyValidator())
                    .addValidator(new EmailValidator())
                    .setEnabled(Boolean.TRUE));
        }

        frm.addField(new StringField("phone", "")
                .addValidator(new NotemptyValidator()));

        // The risk section appears only for app variant "ains" with group "2" or "3"; loadData and
        // saveInput use the same test.
        if (app_var.equals("ains") && (group.equals("2") || group.equals("3"))) {
            List<String> list = new ArrayList<>();
            list.add("risky_0");
            list.add("risky_1");
            frm.addField(new SpacerField("spacer0"))
                    .addField(new CaptionField(AppHelper.getString("risk_person")))
                    .addField(new RadioField("risk_patient", "")
                            .addSource(list)
                            .setUseValues(Boolean.TRUE)
                            .addValidator(new NotemptyValidator()))
                    .addField(new InfoField("risk_info", AppHelper.getString("risk_info")));
        }

        // Registration also asks for a password of 6 to 200 characters, a matching repeat and an
        // accepted terms checkbox.
        if (!this.inUpdateMode) {
            frm.addField(new SpacerField("spacer1"))
                    .addField(new CaptionField("passwordCaption"))
                    .addField(new StringField("password", "")
                            .addValidator(new NotemptyValidator())
                            .addValidator(new TrimValidator())
                            .addValidator(new LengthValidator(6, 200)))
                    .addField(new StringField("repeat_password", "")
                            .setCaption(AppHelper.getString("repeat_password"))
                            .setPlaceholder(AppHelper.getString("repeat_password"))
                            .addValidator(new NotemptyValidator())
                            .addValidator((field, form) -> {
                                String pw1 = form.getValue("password");
                                String pw2 = (String) field.value;
                                // The error key "not_match" marks a mismatch; null means the field
                                // is valid.
                                if (!pw1.equals(pw2)) return "not_match";
                                else return null;
                            }))
                    .addField(new SpacerField("spacer2"))
                    .addField(new CheckboxField("agb", "false")
                            .isRequired(true)
                            .setCaption(AppHelper.getString("agb_accept_text"))
                            .addValidator(new NotcheckedValidator()));
        }

        // Prefilling must happen after all fields are added, so every setValue finds its field,
        // and before the views are created from those values.
        if (inUpdateMode) {
            loadData();
        }

        // Builds the views for all fields and hangs them under the scroll node before the layout
        // listeners are attached.
        scrollNode.appendChild(frm.createYlayouts(this));
        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int widthPixels, int heightPixels) {
        super.onFirstLayoutPass(widthPixels, heightPixels);
        root.calculateLayout(widthPixels, heightPixels);
        root.apply();
    }


    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        Intent choose_doctorIntent = new Intent(fragment.getContext(), SettingsPersonalDataActivity.class);
        fragment.startActivity(choose_doctorIntent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {
    }

    @Override
    public boolean isAllowed() {
        return true;
    }


    @Override
    protected void onLayoutChange(int widthPixels, int heightPixels) {
        super.onLayoutChange(widthPixels, heightPixels);
        root.calculateLayout(widthPixels, heightPixels);
        root.apply();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String xml = savedInstanceState.getString("frm");
        if (xml != null) {
            Map<String, String> map = XMLHelper.XMLtoMap(xml);
            frm.setValues(map);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the current field values as XML under the key "frm", which
        // onRestoreInstanceState reads back.
        Map<String , String> map = new HashMap<String, String>(frm.getValues());
        // only the keys are logged, the values may hold the password
        Log.d(TAG, "to store: "+map.keySet());
        String xml = XMLHelper.mapToXML(map);
        outState.putString("frm", xml);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposable.clear();
    }

    /**
     * Builds a new Account from the form; onSaveClicked has already validated the form and shown
     * the progress dialog.
     */
    protected void saveInput() {
        String app_var = AppHelper.getString("app_var");
        Account account = new Account();
        account.firstName = frm.getValue("firstName");
        account.lastName = frm.getValue("lastName");
        account.email = frm.getValue("email");
        account.phone = frm.getValue("phone");

        // Birthday, insurance and gender belong only to the role "myself". The risk is sent for
        // every role whenever the risk field is shown.
        if (role.equals("myself")) {
            account.birthDay = frm.getValue("birthday");

            account.getDefaultPatient().insuranceId = frm.getValue("insurance");

            // Variant "fin" has no gender field, so a fixed gender of "female" is sent.
            if (app_var.equals("fin")) {
                account.getDefaultPatient().gender = "female";
            } else {
                account.getDefaultPatient().gender = frm.getValue("gender");
            }
        }

        if (app_var.equals("ains") && (group.equals("2") || group.equals("3"))) {
            Log.d("acc:", "risiko: "+frm.getValue("risk_patient"));
            // Only risky_0 and risky_1 map to a risk property ("0" and "1"); any other value
            // leaves it unset.
            switch (frm.getValue("risk_patient")) {
                case "risky_0":
                    account.props.put("risk", "0");
                    break;
                case "risky_1":
                    account.props.put("risk", "1");
                    break;
            }
        }

        // An update keeps the current role and the stored account's doctor.
        if (this.inUpdateMode) { //UPDATE
            account.role = this.role;
            account.doctor = MyApplication.instance.getAccount().doctor;
            account.saveRemotely();
        } else { //CREATE
            // Registration needs the doctor picked earlier; without one the user sees a toast, the
            // progress dialog closes, and nothing is sent.
            DoctorShortInfo selected_doctor = (DoctorShortInfo) RegisterDispatcher.getInstance().getValue("selected_doctor");
            if (selected_doctor == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.doc_missing), Toast.LENGTH_LONG).show();
                ProgressDialogHelper.dismiss(progressDialog);
                return;
            }
            account.doctor = new Doctor();
            account.doctor.userID = selected_doctor.user_id;
            account.role = this.role;

            account.password = frm.getValue("password");

            AccountSource accountService = ServiceLocator.getInstance().getService(AccountSource.class);
            // Creation runs on the io scheduler, but the result is handled on the main thread,
            // because handleRegisterResult shows dialogs and starts activities.
            accountService.create(account)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(result -> handleRegisterResult(result))
                    .subscribe();
        }
    }

    // hat schon login geklappt, wenn, wo gehen wir als nächstes hin?
    protected void startNextActivity(Account acc) {
        // Role "myself" goes to the tab screen as a new task with the back stack cleared; other
        // roles continue to patient data input with the "start_next_activity" flag, on top of the
        // current stack.
        Intent descIntent;
        if (acc.role.equals("myself")) {
            descIntent = new Intent(this, TabActivity.class);
            descIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            descIntent = new Intent(this, PatientDataInputActivity.class);
            descIntent.putExtra("start_next_activity", true);
        }
        startActivity(descIntent);
    }
}
