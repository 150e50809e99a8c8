/*
 * Builds a headache-diary entry form, fills it from an existing event when one is given, and on
 * save writes the answers back as an event row. onCreate builds the fields and layout, then
 * loadData runs on a background thread and posts refreshUI, which copies the event's stored JSON
 * into the form. On save, frm.validate() runs the field validators; the date validator leaves its
 * parsed date in synthesizedDate, which the save path then uses as the event start. The form
 * values are stored as one JSON string, with daytime, duration and intensity also copied into
 * numeric columns. The same JSON is saved into and restored from the instance state bundle across
 * recreation.
 */
package com.elbetec.praxis_app.lzd.headache.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.HasOneOrMoreValuesValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {
    private final String TAG = "AddEventHeadache";
    /**
     * Single form for the screen; fields are added once in onCreate and are read by the
     * validators, the save handler, instance-state saving and refreshUI.
     */
    private Form frm = new Form();

    private ScrollView scrollView;
    /**
     * Logbook uid from the "logbook_id" extra; when it is null, loadData does nothing, so logbook
     * stays null, refreshUI is never posted and validateDate always answers "not_valid".
     */
    private String lb_uid;
    /**
     * Event key from the "event_id" extra, defaulting to -1; only values above 0 make loadData
     * fetch an existing event.
     */
    private long eventId;
    /**
     * Null means the form describes a new entry; set by loadData when editing, or created on the
     * first successful save. validateDate also reads it to accept the event's own date.
     */
    private Event event;
    /**
     * Loaded in loadData on the background thread; until then it is null, and validateDate rejects
     * every date.
     */
    private Logbook logbook;

    /**
     * Option lists shared by all instances; for daytime and duration the position of an entry is
     * what gets stored, via indexOf, so entries must keep their order.
     */
    public static List<String> timeSource;
    public static List<String> durationSource;
    public static List<String> triggerSource;
    public static List<String> complSource;
    public static List<String> improSource;
    public static List<String> painSource;
    public static List<String> effSource;

    // set by the date validator, used when saving the event
    Date synthesizedDate;

    static {
        // Runs once when the class is first initialised, so the captions are resolved then and are
        // not refreshed afterwards.
        timeSource = new ArrayList<>();
        timeSource.add(AppHelper.getString("lzd_daytime_morning"));
        timeSource.add(AppHelper.getString("lzd_daytime_noon"));
        timeSource.add(AppHelper.getString("lzd_daytime_evening"));
        timeSource.add(AppHelper.getString("lzd_daytime_night"));

        durationSource = new ArrayList<>();
        durationSource.add(AppHelper.getString("headache_duration_0"));
        durationSource.add(AppHelper.getString("headache_duration_1"));
        durationSource.add(AppHelper.getString("headache_duration_2"));

        triggerSource = new ArrayList<>();
        triggerSource.add(AppHelper.getString("lzd_headache_t1"));
        triggerSource.add(AppHelper.getString("lzd_headache_t2"));
        triggerSource.add(AppHelper.getString("lzd_headache_t3"));
        triggerSource.add(AppHelper.getString("lzd_headache_t4"));
        triggerSource.add(AppHelper.getString("lzd_headache_t5"));
        triggerSource.add(AppHelper.getString("lzd_headache_other"));

        complSource = new ArrayList<>();
        complSource.add(AppHelper.getString("lzd_headache_c1"));
        complSource.add(AppHelper.getString("lzd_headache_c2"));
        complSource.add(AppHelper.getString("lzd_headache_c3"));
        complSource.add(AppHelper.getString("lzd_headache_c4"));
        complSource.add(AppHelper.getString("lzd_headache_c5"));

        improSource = new ArrayList<>();
        improSource.add(AppHelper.getString("lzd_headache_i1"));
        improSource.add(AppHelper.getString("lzd_headache_i2"));
        improSource.add(AppHelper.getString("lzd_headache_i3"));
        improSource.add(AppHelper.getString("lzd_headache_i4"));
        improSource.add(AppHelper.getString("lzd_headache_other"));

        painSource = new ArrayList<>();
        painSource.add(AppHelper.getString("lzd_headache_p1"));
        painSource.add(AppHelper.getString("lzd_headache_p2"));

        effSource = new ArrayList<>();
        effSource.add(AppHelper.getString("lzd_headache_e1"));
        effSource.add(AppHelper.getString("lzd_headache_e2"));
        effSource.add(AppHelper.getString("lzd_headache_e3"));
    }

    /**
     * Save button handler: validates, turns the form into JSON, fills the event and saves it, then
     * starts sync and closes the screen; an invalid form instead shows the first error in a dialog
     * and leaves the screen open.
     */
    private void onNextClicked(final View v) {
        Log.d(TAG, "next clicked");

        if (this.frm != null) {
            frm.validate();

            if (frm.isValid()) {
                Log.d(TAG, "form is valid");

                // get values from validated form
                HashMap<String, String> etms = frm.getValues();

                // need to remove because the date is kept in synthesizedDate
                etms.remove("date");
                Log.d(TAG, "got synth date: " + synthesizedDate);

                // saving default stettings for default daytime
                FileUtils.getDefaultPreferences().edit().putString("st_default_daytime",
                    etms.get("daytime")).apply();

                // create json from these values
                // also, arrays are flattened to strings
                // must add again.
                final JSONObject jsonObject = new JSONObject(etms);
                // getValues flattens multi-selection lists into one string, so each multiple
                // ListField key is overwritten with a JSONArray of its values; for example two
                // picked triggers become ["a","b"]. If put throws, that key keeps its flattened
                // string.
                for (final Field parm : frm.getFields()) {
                    if (parm instanceof ListField) {
                        final ListField le = (ListField) parm;
                        if (le.isMultiple) {
                            final JSONArray jarr = new JSONArray(le.values);
                            try {
                                jsonObject.put(le.name, jarr);
                            } catch (final JSONException e_) {
                            }
                        }
                    }
                }

                // This text becomes event.comment and is what restoreValuesFromJSon parses again
                // when the event is opened for editing.
                final String jsonString = jsonObject.toString();
                Log.d(TAG, "got json: " + jsonObject);

                // Any exception while saving or syncing is only logged; finish() is then skipped,
                // so the screen and its input remain for another try.
                try {
                    // save to database
                    EventDao edao = DBHolder.getInstance().getDefSession().getEventDao();

                    // new event?
                    if (event == null) {
                        // Only new events get the logbook link; an edited event keeps the
                        // logbook_id it was loaded with.
                        event = new Event();
                        event.logbook_id = lb_uid;
                        Log.d(TAG, "event inserted with id: " + event.getUid());
                    }

                    // save data about event
                    event.start = synthesizedDate;
                    // The event is given a fixed one-minute span, so a start at 00:00:00 gives a
                    // finish at 00:01:00.
                    event.finish = DateHelper.addSeconds(event.start,60);
                    event.typ = logbook.type;

                    // ivalue - intendsity
                    event.ivalue = Long.valueOf(etms.get("intensity"));

                    // rvalue - duration
                    event.rvalue = (double) durationSource.indexOf(etms.get("duration"));

                    // value - daytime
                    event.value = String.valueOf(timeSource.indexOf(etms.get("daytime")));

                    // The full form JSON is kept in the comment column, including the fields that
                    // have no column of their own.
                    event.comment = jsonString;
                    event.lastmod = new Date();

                    // greenDAO's save inserts when the entity has no key yet and updates
                    // otherwise, so the same call covers both new and edited events.
                    edao.save(event);

                    ServiceLocator serviceLocator = ServiceLocator.getInstance();
                    LogbookSource source = serviceLocator.getService(LogbookSource.class);

                    // if logbook is a paedexpert, sync event immediately
                    if (Logbook.loadLZDLogbook(lb_uid).isPaedexpert())
                        source.syncLZDEvent(event);
                    else
                        source.scheduleSync(LogbookSource.Type.EVENTS);

                    // close forms and go back
                    finish();

                } catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else {
                // Validation failed; the event is not touched and the user stays on the form.
                Log.d(TAG, "form is not valid");

                AlertDialog.Builder ad_builder = new AlertDialog.Builder(this);
                ad_builder.setTitle(AppHelper.getString("error"));
                ad_builder.setMessage(frm.getFirstErrorString("lzd_headache_"));
                ad_builder.setPositiveButton(AppHelper.getString("ok"),
                    (dialog, which) -> dialog.cancel());
                ad_builder.show();
            }
        }
    }

    /**
     * Validator for the date field: returns null when the date is acceptable, otherwise an error
     * key. As a side effect it stores the parsed date in synthesizedDate, which onNextClicked then
     * uses as the event start.
     */
    private String validateDate(Field f, Form frm ) {
        // validates if
        // 1. entered date is a valid date
        // 2. this date doesnt exist for this logbook (no double entries)
        synthesizedDate = DateHelper.parse(f.value, "dd.MM.yyyy",
                DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        // A null result means the text did not parse with the dd.MM.yyyy pattern, which ends in
        // "not_valid" through the final else.
        if (synthesizedDate != null){
            Log.d(TAG, "date: "+synthesizedDate);

            // Happens when save is pressed before the background loadData has set logbook, or when
            // no logbook uid was passed.
            if (logbook == null) return "not_valid";

            try {
                // try to get entry with that date
                QueryBuilder<Event> qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
                // Looks for an event of the same logbook whose start equals the parsed date
                // exactly, which blocks two entries for one day.
                qb.where(EventDao.Properties.Start.eq(synthesizedDate),
                    EventDao.Properties.Logbook_id.eq(logbook.uid));

                // Only whether some match exists matters, so one row is enough.
                qb.limit(  1 );
                final List<Event> events = qb.list();

                // an event for this date doesnt exist
                if (events.size()==0)
                    return null;

                // we are creating a new one, so the date is already taken
                if (event==null)
                    return "already_exists";

                // if we are editing an existing
                return events.get(0).uid.equals(event.uid) ? null : "already_exists";

            } catch (Exception e){
                e.printStackTrace();
                return "not_valid";
            }
        } else return "not_valid";
    }

    /**
     * Validator for the m_eff field, f being that field: when the medication checkbox value is
     * "true", the effect may not be blank. For example medication "true" with m_eff "  " trims to
     * "" and gives "is_empty"; with medication "false", null is returned whatever m_eff holds.
     */
    private String validateMedication(Field f, Form frm ) {
        // validation of medication
        // if medication is checked, the effect must be filled
        String med = this.frm.getValue("medication");

        if (med!=null && med.equals("true") ) {
            if (f.value.trim().equals(""))
                return "is_empty";
        }

        return null;
    }

    /**
     * Runs on the AsyncTask thread started in onCreate: loads the logbook and, when editing, the
     * event, then hands refreshUI to the UI thread because it changes views.
     */
    private void loadData() {
        if (lb_uid != null) {
            logbook = Logbook.loadLZDLogbook(lb_uid);
            // New entries arrive with the default -1 and skip the lookup.
            if (eventId>0) {
                try {
                    // loading event from db
                    EventDao edao = DBHolder.getInstance().getDefSession().getEventDao();
                    event = edao.load(eventId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "cannot load event: " + e.getMessage());
                }
            }

            // Posted only when lb_uid is set; without it the toolbar title and form contents stay
            // as built in onCreate.
            runOnUiThread(this::refreshUI);
        }
    }

    /**
     * Copies each key of a JSON object into the form field of the same name. For multi-selection
     * lists, getString returns the array's JSON text, such as ["a","b"], which Gson reads into a
     * HashSet; every other value is set as a plain string.
     */
    private void restoreValuesFromJSon(String src){
        Log.d(TAG, "Source: "+ src);

        // restoring json
        try {
            // The try covers the whole loop, so a JSONException stops restoring at the failing key
            // and later keys keep their current values.
            JSONObject json = new JSONObject(src);
            Iterator<String> keys = json.keys();
            while( keys.hasNext() ) {
                String k = keys.next();
                final Field parm = frm.getField(k);

                if (parm instanceof ListField) {
                    ListField ef = (ListField) parm;
                    if (ef.isMultiple)  { // real multiple
                        try{
                            final Gson gson = new Gson();
                            final java.lang.reflect.Type type = new TypeToken<HashSet<String>>() {}.getType();
                            ef.setValues(gson.fromJson(json.getString(k), type));
                        } catch (Exception e_) {
                            // values cannot be restored, the field keeps its values
                        }
                    } else {
                        // Single-selection lists hold one string, like any other field.
                        frm.setValue(k, json.getString(k));
                    }
                } else frm.setValue(k, json.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of a list picker: the "field" extra names the form field, and caption,
     * value and, for multiple lists, the selected values are copied into it before its control is
     * redrawn.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null){
            String field_name = data.getStringExtra("field");
            // For a missing or unknown name the field is null, instanceof fails, and nothing
            // changes.
            Field field = frm.getField(field_name);

            if (requestCode == 1 ) { // requesting LOV
                if (field instanceof ListField ) {
                    ListField fLov =  (ListField) field;

                    if (data.hasExtra("caption")) {
                        fLov.valueCaption = data.getStringExtra("caption");
                        Log.d(TAG, "got caption! " + fLov.valueCaption);
                    }

                    if (data.hasExtra("value")) {
                        field.value = data.getStringExtra("value");
                        Log.d(TAG, "got value! " + field.value);
                    }

                    // The values extra is JSON text of a string set; single-selection lists ignore
                    // it.
                    if (data.hasExtra("values") && fLov.isMultiple) {
                        final Gson gson = new Gson();
                        final java.lang.reflect.Type type = new TypeToken<HashSet<String>>() {}.getType();
                        fLov.values = gson.fromJson(data.getStringExtra("values"), type);
                    }

                    // Pushes the updated field state back into its on-screen control, so the new
                    // choice is shown without rebuilding the layout.
                    if (field.control != null) {
                        field.control.setField(field);
                    }

                    if (fLov.canAdd){
                        Log.d(TAG, "yes, this control can add");
                        String updated_json = data.getStringExtra("updatedlist");
                        Log.d(TAG, updated_json);
                    }
                }

            }
        }
    }

    /**
     * True when the activity is recreated with saved form JSON; refreshUI then skips loading from
     * the database so the restored input is not overwritten by the stored event.
     */
    private boolean restoredFromState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredFromState = savedInstanceState != null && savedInstanceState.getString("saved_form_data") != null;

        // need to add flag to prevent from auto focusing on edit view when opening layout
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // toolbar buttons
        YToolbarTextButton btSave = new YToolbarTextButton(this);
        // The toolbar save button is the only route to onNextClicked.
        btSave.setCaption(AppHelper.getString("save"));
        toolbar.addRightButton(btSave);
        btSave.setOnClickListener(this::onNextClicked);

        lb_uid = getIntent().getStringExtra("logbook_id");
        eventId = getIntent().getLongExtra("event_id",-1);

        // root for views
        LayoutNode nr = new LayoutNode(this);
        // This node is made focusable and takes focus so that tapping outside a text input can
        // move focus away from it.
        root.appendChild(nr);
        // needed for hiding keyboard, if other element is clicked
        nr.view.setFocusable(true);
        nr.view.setFocusableInTouchMode(true);
        nr.view.requestFocus();

        // yoga layout
        scrollView = new ScrollView(this);

        // The scroll container gets flex 1 so it fills the height left under the other root
        // children, and holds all form rows.
        final LayoutNode lr = new LayoutNode(scrollView);
        root.appendChild(lr);
        lr.setFlex(1);
        lr.setFlexDirection(YogaFlexDirection.COLUMN);
        lr.setAlignItems(YogaAlign.STRETCH);
        lr.setOverflow(YogaOverflow.SCROLL);

        // preselect default daytime
        String default_daytime = FileUtils.getDefaultPreferences()
                .getString("st_default_daytime",null);
        // Preselects the daytime chosen at the last save, stored by onNextClicked, or else the
        // first entry of timeSource.
        if (default_daytime == null) default_daytime = timeSource.get(0);

        StringsSource ds = new StringsSource(timeSource);
        StringsSource trigger = new StringsSource(triggerSource);
        StringsSource complaints = new StringsSource(complSource);
        StringsSource improves = new StringsSource(improSource);
        StringsSource effects = new StringsSource(effSource);

        // Field names are the JSON keys stored in event.comment and read back by
        // restoreValuesFromJSon, and several are looked up by name ("date", "daytime",
        // "intensity", "duration", "medication"), so renaming one stops older entries from
        // restoring that value. The date defaults to today in the same dd.MM.yyyy pattern that
        // validateDate parses.
        this.frm
                .addField(
                        new DateField("date",
                                DateHelper.format(
                                        new Date(),
                                        "dd.MM.yyyy",
                                        Locale.US,
                                        TimeZone.getDefault()))
                                .setCaption(AppHelper.getString("lzd_rheuma_date"))
                                .setPlaceholder("00.00.0000")
                                .addValidator(new NotemptyValidator())
                                .addValidator(this::validateDate))
                .addField(
                        new ListField("daytime", default_daytime, false)
                                .addListSource(ds)
                                .setMultiple(true)
                                .setPickerTitle(AppHelper.getString("lzd_type_headache"))
                                .setListCaptions(AppHelper.getString("lzd_headache_daytime_listcaption"), null)
                                .setCaption(AppHelper.getString("lzd_headache_daytime"))
                                .addValidator(new HasOneOrMoreValuesValidator()))
                .addField(
                        new ScalaField("intensity", "", "0")
                                .setCaption(AppHelper.getString("lzd_headache_intensity")))
                .addField(
                        new SliderField("duration",
                                        AppHelper.getString("lzd_scale_0"))
                                .addSource(durationSource)
                                .setCaption(AppHelper.getString("lzd_headache_duration")))
                .addField(
                        new RadioField("paintype", "", true)
                                .addSource(painSource)
                                .setUseValues(true)
                                .setCaption(AppHelper.getString("lzd_headache_paintype"))
                                .addValidator(new NotemptyValidator()))
                .addField(
                        new CheckboxField("complaints_oneside", "false")
                                .setCaption(AppHelper.getString("lzd_headache_complaints_oneside")))
                .addField(
                        new ListField("complaints", "", false)
                                .addListSource(complaints)
                                .setPickerTitle(AppHelper.getString("lzd_type_headache"))
                                .setListCaptions(AppHelper.getString("lzd_headache_complaints_listcaption"), null)
                                .setMultiple(true)
                                .setCaption(AppHelper.getString("lzd_headache_complaints")))
                .addField(
                        new ListField("trigger", "", false)
                                .addListSource(trigger)
                                .setMultiple(true)
                                .setPickerTitle(AppHelper.getString("lzd_type_headache"))
                                .setListCaptions(AppHelper.getString("lzd_headache_trigger_listcaption"), null)
                                .setCaption(AppHelper.getString("lzd_headache_trigger")))
                .addField(
                        new ListField("improvements", "", false)
                                .addListSource(improves)
                                .setPickerTitle(AppHelper.getString("lzd_type_headache"))
                                .setListCaptions(AppHelper.getString("lzd_headache_improvements_listcaption"), null)
                                .setMultiple(true)
                                .setCaption(AppHelper.getString("lzd_headache_improvements")))
                .addField(
                        new CheckboxField("medication", "false")
                                .setCaption(AppHelper.getString("lzd_headache_medication")))
                .addField(
                        new ListField("m_eff", "", false)
                                .addListSource(effects)
                                .setPickerTitle(AppHelper.getString("lzd_type_headache"))
                                .setListCaptions(AppHelper.getString("lzd_headache_m_eff_listcaption"), null)
                                .setCaption(AppHelper.getString("lzd_headache_m_eff"))
                                .addValidator(this::validateMedication))
                .addField(
                        new CheckboxField("school_absent", "false")
                                .setCaption(AppHelper.getString("lzd_headache_school_absent")))
                .addField(
                        new SpacerField("spacer0"))
                .addField(
                        new TextField("comment", "")
                                .setPlaceholder(AppHelper.getString("lzd_headache_comment")));

        // Turns the configured fields into layout nodes inside the scroll node.
        lr.appendChild(frm.createYlayouts(this));
        attachLayoutListeners();
        // The complete node tree is attached as content only after all fields have been added.
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // loading data can take some time,
        // so it is moved off the UI thread
        AsyncTask.execute(this::loadData);
    }

    /**
     * Yoga layout is computed for the first measured size and applied to the views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Recomputes and reapplies the layout on each size change, such as a rotation or the keyboard
     * appearing.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Called after onCreate, so the fields already exist when the saved JSON is copied into them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
    }

    /**
     * Saves the same JSON that a save would store, with multiple lists as arrays, under
     * "saved_form_data", so onCreate and onRestoreInstanceState can see it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // saving values in a json
        if (frm != null) {
            final HashMap<String,String> etms = frm.getValues();
            final JSONObject jsonObject = new JSONObject(etms);

            for (final Field parm: frm.getFields()) {
                if (parm instanceof ListField) {
                    ListField le = (ListField) parm;
                    if (le.isMultiple) {
                        final JSONArray jarr = new JSONArray(le.values);

                        try {
                            jsonObject.put(le.name, jarr);
                        } catch (JSONException e_) {
                            // we can do nothing here
                        }
                    }
                }
            }

            // The date field's text is included, so a date typed but not yet saved also comes
            // back.
            savedInstanceState.putString("saved_form_data", jsonObject.toString());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs on the UI thread after loadData: sets the toolbar title, and when editing a stored
     * event that was not restored from state, refills the form from the event's JSON.
     */
    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");

        // Without a logbook there is nothing to show and the form keeps its defaults.
        if (logbook==null) return;

        // set caption in toolbar to logbookt name
        toolbar.setTitle(logbook.name);

        if (event!=null && !restoredFromState) {
            // parsing json
            String info = event.comment;

            // use component factory
            info = logbook.getComponentFactory().reformatEventMetadata(info);

            // The stored JSON first goes through the logbook's component factory, and the result
            // is what gets parsed.
            restoreValuesFromJSon(info);
            // The date was removed from the JSON before saving, so it is rebuilt here from
            // event.start in the form's dd.MM.yyyy pattern.
            frm.setValue("date",
                    DateHelper.format(
                    event.start, "dd.MM.yyyy",
                    DateHelper.locale_en_US_POSIX,
                    TimeZone.getDefault()));
        }
    }
}
