/*
 * Shows a form for adding or editing one sleep-diary event in a logbook, checks that its time
 * range does not overlap any other event, and saves it through greenDAO before starting a sync.
 * onCreate builds the form and starts loadEvent on a background thread, which loads the logbook
 * and, when editing, the event, then hands over to onDataLoaded and refreshUI on the UI thread.
 * Choosing a phase adds or removes the end and help fields. On save, the begin field's validator
 * fills synthesizedDateBeginn and synthesizedDateEnd, and onSaveClicked reads them afterwards.
 * Form values are stored as JSON in the event comment and in the saved instance state.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseField;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {

    private static String TAG = "lzd";
    private String logbookUid;
    private long eventId;

    private ScrollView scrollView;
    private Event event;

    private Logbook logbook;
    /**
     * The start of the current time, rounded down to 5 minutes. onCreate replaces it when the
     * intent carries a "day" extra, and it becomes the default for the begin and end fields.
     */
    private Date givenDate = alignDateTo5Minutes(new Date());

    private Form form;
    /**
     * Captions for the help list, in index order 0 to 4. They are loaded once when the class loads
     * and shared by every instance.
     */
    public static List<String> helpSource;
    static {
        helpSource = new ArrayList<String>();
        helpSource.add(AppHelper.getString("lzd_help_0"));
        helpSource.add(AppHelper.getString("lzd_help_1"));
        helpSource.add(AppHelper.getString("lzd_help_2"));
        helpSource.add(AppHelper.getString("lzd_help_3"));
        helpSource.add(AppHelper.getString("lzd_help_4"));
    }

    public AddEventActivity() {
        super();
        this.form = new Form();
    }

    private Date alignDateTo5Minutes(Date baseDate) {
        long bt = baseDate.getTime();
        // Integer division truncates to a whole multiple of 300000 ms, so 10:07:42 becomes
        // 10:05:00 and an exact 10:05:00 stays unchanged.
        long big = (bt / (1000 * 60 * 5)) * 1000 * 60 * 5;
        Date newDate = new Date();
        newDate.setTime(big);
        return newDate;
    }

    private String alignDateTo5MinutesFormatted(Date baseDate) {
        // Returns the rounded date as text in DateTimeField.format, the string form that
        // DateTimeField values are built from.
        return DateHelper.format(alignDateTo5Minutes(baseDate), DateTimeField.format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
    }

    private void onDataLoaded(String formdata) {
        this.toolbar.setTitle(logbook.name);

        // When saved form data exists, onRestoreInstanceState has already filled the form, so
        // refreshUI is skipped to keep the stored event from overwriting the user's unsaved input.
        if (formdata == null) {
            refreshUI();
        }
    }

    private void onSaveClicked(View view) {
        if (this.form == null) {
            return;
        }

        // Running validate also runs validateDateRange on the begin field, which sets the
        // synthesized begin and end dates used further down, so this call must come before the
        // event is filled.
        this.form.validate();
        if (!form.isValid()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppHelper.getString("error"));
            builder.setMessage(form.getFirstErrorString("lzd_schlaf_"));
            builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
                dialog.cancel();
            });
            builder.show();
            return;
        }

        // Bereite comment vor und ergänze mit speziellen FormWerten
        HashMap<String, String> hashFormData = form.getValues();
        // entferne spezielle felder
        hashFormData.remove("phase_beginn");
        hashFormData.remove("phase_end");
        hashFormData.remove("phase");

        JSONObject jsonFormData = new JSONObject(hashFormData);

        List<Field> l = this.form.getFields();
        // Multi-select list fields replace their single string value with a JSON array of the
        // selected values, so restoreValuesFromJSon can read them back as a set.
        for (Field ff: l) {
            if (ff instanceof ListField) {
                ListField f = (ListField) ff;
                if (f.isMultiple) {
                    JSONArray a = new JSONArray(f.values);
                    try {
                        jsonFormData.put(f.name, a);
                    }
                    catch (JSONException dummy) {
                    }
                }
            }
        }

        String values = jsonFormData.toString();
        Log.d(TAG, "Werte: "+values);

        try {
            // get dao for saving
            AbstractDao<Event, ?> dao = DBHolder.getInstance().getDefSession().getEventDao();
            // An event is only created here for a new entry. When editing, the loaded event is
            // updated in place and keeps its uid.
            if ( this.event == null ) {
                this.event = new Event();
                this.event.logbook_id = this.logbookUid;
            }

            this.event.start = synthesizedDateBeginn;
            if ( this.form.hasField("phase_end") ) {
                this.event.finish = synthesizedDateEnd;
            } else {
                this.event.finish = synthesizedDateBeginn;
            }
            this.event.typ = "schlaf_"+this.form.getValue("phase");

            this.event.value="";
            this.event.comment = values;
            this.event.lastmod = new Date();
            dao.save(this.event);
            LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);
            Logbook book = Logbook.loadLZDLogbook(this.logbookUid);
            // Paedexpert logbooks sync this one event right away. All other logbooks schedule a
            // sync of the whole events type.
            if(book.isPaedexpert()) {
                ls.syncLZDEvent(this.event);
            } else {
                ls.scheduleSync(LogbookSource.Type.EVENTS);
            }
            // The activity only closes after a successful save. If saving throws, it stays open
            // and the error is only logged.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Written by validateDateRange during form validation and read by onSaveClicked. They are null
     * until the begin field has been validated.
     */
    Date synthesizedDateBeginn;
    Date synthesizedDateEnd;
    /**
     * Validator for the begin field. It returns null when the range is acceptable, or an error key
     * such as "duration_zero", "beginn_vor_ende", "not_valid" or "already_exists". Without an end
     * field, the end equals the begin, and the two duration checks are skipped.
     */
    private String validateDateRange(Field f, Form form) {
        String from = f.value;
        this.synthesizedDateBeginn = DateHelper.parse(from, DateTimeField.format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        String to = from;
        if(this.form.hasField("phase_end")) {
            to = this.form.getField("phase_end").value;
        }

        this.synthesizedDateEnd = DateHelper.parse(to, DateTimeField.format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        Log.d(TAG, "Dates: " + from + " " + to);

        if(this.form.hasField("phase_end")) {
        // Comparing the raw text catches the case of begin equal to end before any date arithmetic
        // is done.
        if(from.equals(to)) {
            return "duration_zero";
        }
        long diff = DateHelper.getDateDiff(synthesizedDateBeginn, synthesizedDateEnd,
                                    TimeUnit.MINUTES);

        if(diff < 0) {
            return "beginn_vor_ende";
        }

        }

        // A logbook that has not loaded yet or a date that could not be parsed makes the range
        // invalid, rather than letting the query run with null values.
        if (this.logbook == null || this.synthesizedDateBeginn == null || this.synthesizedDateEnd == null) {
            return "not_valid";
        }


        // check per Datenbank
        try {
            QueryBuilder<Event> qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
            // For a point event, a conflict is any event that strictly contains that instant, or
            // another point event at exactly the same instant.
            if (this.synthesizedDateBeginn.equals(this.synthesizedDateEnd)) {
                qb.where(
                        EventDao.Properties.Logbook_id.eq(this.logbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq("false"),
                        qb.or(
                                qb.and(EventDao.Properties.Start.lt(this.synthesizedDateBeginn),
                                        EventDao.Properties.Finish.gt(this.synthesizedDateBeginn)),
                                qb.and(EventDao.Properties.Start.eq(this.synthesizedDateBeginn),
                                        EventDao.Properties.Finish.eq(this.synthesizedDateBeginn))
                        )
                );
            } else {
                // For a range, a conflict is an event whose start or finish lies strictly inside
                // it, or one that covers the whole range. Events that only touch the range do not
                // count: for a new range 22:00–06:00, an existing 06:00–07:00 matches none of the
                // three conditions, while 23:00–01:00 matches the first.
                qb.where(
                        EventDao.Properties.Logbook_id.eq(this.logbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq("false"),
                        qb.or(
                                qb.and(EventDao.Properties.Start.gt(this.synthesizedDateBeginn),
                                        EventDao.Properties.Start.lt(this.synthesizedDateEnd)),
                                qb.and(EventDao.Properties.Finish.gt(this.synthesizedDateBeginn),
                                        EventDao.Properties.Finish.lt(this.synthesizedDateEnd)),
                                qb.and(EventDao.Properties.Start.le(this.synthesizedDateBeginn),
                                        EventDao.Properties.Finish.ge(this.synthesizedDateEnd))
                        )
                );
            }

            List<Event> dbevents = qb.list();
            if(dbevents.size() == 0) {
                return null;
            }
            // wenn wir bearbeiten, dann dürfen wir es genau mit diesem eintrag tun
            if(this.event != null  && dbevents.get(0).uid.equals(this.event.uid)) {
                return null;
            }
            return "already_exists";
        } catch (Exception e) {
            e.printStackTrace();
            return "not_valid";
        }
    }

    /**
     * Change listener of the begin field. It rounds the chosen begin to 5 minutes and pushes the
     * end forward when the end would no longer be after the begin. For example, a begin of 23:58
     * becomes 23:55, and an end of 23:50 is moved to 00:00.
     */
    private void onStartDateChanged(DateTimeField beginn, DateTimeField ende, Date date) {
        Date d = alignDateTo5Minutes(date);
        beginn.setDate(d);
        Date dEnd = ende.getDate();

        if (dEnd.getTime() <= d.getTime()) {
                ende.setDate(DateHelper.addSeconds(d, 5 * 60));
            } else {
                Log.d(TAG, "adding not required");
            }
    }

    /**
     * Change listener of the phase field. onCreate passes the help spacer as field and the help
     * list as help. Phases 0 and 4 keep only the begin field. Every other phase shows the end
     * field, and phases 2 and 3 also show the spacer and the help list.
     */
    private void updatePhaseFields(DateTimeField beginn, DateTimeField ende, Field field, Field help, int value) {
        Log.d(TAG, "got value: "+value);

            // zeige Ende nicht an
            if ( value == 0 || value == 4) {
               Log.d(TAG, "im if");
               // remove ende
               if(this.form.hasField("phase_end")) {
                  this.form.removeField("phase_end");
                  // Each change to the form's fields is followed by applyToChildren so that the
                  // Yoga layout reflects the added or removed rows.
                  this.root.applyToChildren();
               }
               if(this.form.hasField("help")) {
                  this.form.removeField("help_spacer");
                  this.form.removeField("help");
                  this.root.applyToChildren();
               }
            } else {
                beginn.setDate(beginn.getDate());

            Log.d(TAG, "value: "+value);
            Log.d(TAG, "form fields: "+this.form.getFields());
            if(!this.form.hasField("phase_end")) {
                // add ende
                this.form.addFieldAfter(ende, "phase_beginn");
                root.applyToChildren();
            }
            if (value == 2 || value == 3) {
                // add details
                if(!this.form.hasField("help")) {
                    this.form.addFieldAfter(field, "phase_end");
                    this.form.addFieldAfter(help, "help_spacer");
                    this.root.applyToChildren();
                }
            } else {
                if(this.form.hasField("help")) {
                    this.form.removeField("help_spacer");
                    this.form.removeField("help");
                    this.root.applyToChildren();
                }
            }

            }

            Log.d(TAG, "form fields nachher: "+this.form.getFields());
    }

    /**
     * Runs on an AsyncTask thread from onCreate. Without a logbook uid, nothing is loaded and
     * onDataLoaded is never called.
     */
    private void loadEvent(String formdata) {
        /** this is executed in a background thread and thus must have all ui-parts in a runOnUiThread */
        Log.d(TAG, "doing async");
        if (this.logbookUid == null ) {
            return;
        }

        this.logbook = Logbook.loadLZDLogbook(this.logbookUid);

        // An eventId of -1, the default when the intent has no "event_id" extra, means a new
        // entry. If loading fails, event stays null and the screen behaves as if adding a new
        // entry.
        if (this.eventId > 0) {
            // load event data (for editing)
            try {
                this.event = DBHolder.getInstance().getDefSession().getEventDao().load(this.eventId);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "cannot load event: "+e.getMessage());
            }
        }

        runOnUiThread(() -> onDataLoaded(formdata));
    }

    /**
     * Writes each key of a JSON object into the form field of the same name. A failure to parse a
     * multi-select set skips only that field, while a JSONException stops processing the remaining
     * keys.
     */
    private void restoreValuesFromJSon(String data) {
        String s = data;
        Log.d(TAG, "Source: "+s);
        JSONObject root;

        try {
            root = new JSONObject(s);
            for (Iterator<String> it = root.keys(); it.hasNext();) {
                String key = it.next();
                Field f = this.form.getField(key);

                if(f instanceof ListField) {
                    ListField lf = (ListField) f;
                    if (lf.isMultiple) {

                     try {
                      Gson gson = new Gson();
                      Type itemsType = new TypeToken<HashSet<String>>(){}.getType();
                      // For a stored JSON array, getString returns the array's JSON text, and Gson
                      // reads that text back as a set of strings.
                      HashSet<String> values = gson.fromJson(root.getString(key), itemsType);
                      lf.setValues(values);
                     } catch (Exception dummy) {

                     }
                    } else {
                        this.form.setValue(key, root.getString(key));
                    }
                } else {
                    this.form.setValue(key, root.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
        if (data != null ) {
            Field f = this.form.getField(data.getStringExtra("field"));

            if ( requestCode == 1 && f instanceof ListField ) {
                ListField lf = (ListField) f;


                if ( data.hasExtra("caption")) {
                    lf.valueCaption = data.getStringExtra("caption");
                }

                if ( data.hasExtra("value")) {
                    f.value = data.getStringExtra("value");
                }

                if(data.hasExtra("values") && lf.isMultiple) {
                    Gson gson = new Gson();
                    Type itemsType = new TypeToken<HashSet<String>>(){}.getType();
                    HashSet<String> values = gson.fromJson(data.getStringExtra("values"), itemsType);
                    lf.values = values;
                }

                if (f.control != null) {
                    // Assigning the field again to its control lets the control show the newly
                    // picked values.
                    f.control.setField(f);
                }

                if (lf.canAdd) {
                    String list = data.getStringExtra("updatedlist");
                    Log.d(TAG, list);
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved form data is read before super.onCreate so that loadEvent can later tell
        // onDataLoaded whether restored input exists.
        String formdata = null;
        if (savedInstanceState != null) {
            // if there are some information in savedInstances, add them to form!
            formdata = savedInstanceState.getString("saved_form_data");
        }

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        YToolbarTextButton btn = new YToolbarTextButton(this);
        btn.setCaption(AppHelper.getString("save"));
        toolbar.addRightButton(btn);
        btn.setOnClickListener((view) -> onSaveClicked(view));

        //Get the logbook UID and event id.
        this.logbookUid = getIntent().getStringExtra("logbook_id");
        this.eventId = getIntent().getLongExtra("event_id", -1);

        if (getIntent().hasExtra("day")) {
            Date d = new Date();
            String date = getIntent().getStringExtra("day")+DateHelper.format(d, "HHmm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            // The "day" extra is combined with the current hours and minutes and parsed as
            // yyyyMMddHHmm, so it must be an eight-digit yyyyMMdd string.
            this.givenDate = DateHelper.parse(date, "yyyyMMddHHmm", Locale.US, TimeZone.getDefault());
        }

        // init YogaLayout with data
        LayoutNode main = new LayoutNode(this);
        this.root.appendChild(main);

        // setting focus
        main.view.setFocusable(true);
        main.view.setFocusableInTouchMode(true);
        main.view.requestFocus();

        this.scrollView = new ScrollView(this);
        LayoutNode scrollViewNode = new LayoutNode(this.scrollView);
        this.root.appendChild(scrollViewNode);
        // With a flex of 1, the scroll view fills the space left under the main node, and the form
        // scrolls inside it.
        scrollViewNode.setFlex(1f);
        scrollViewNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewNode.setAlignItems(YogaAlign.STRETCH);
        scrollViewNode.setOverflow(YogaOverflow.SCROLL);

        StringsSource helpSource = new StringsSource(AddEventActivity.helpSource);

        DateTimeField beginn = new DateTimeField("phase_beginn", alignDateTo5MinutesFormatted(this.givenDate));
        beginn.setCaption("Beginn");
        beginn.addValidator(new NotemptyValidator());
        beginn.addValidator((fn, form) -> {
            return validateDateRange(fn, form);
        });

        DateTimeField ende = new DateTimeField("phase_end", alignDateTo5MinutesFormatted(this.givenDate));
        // A new entry starts with an end 5 minutes after its begin.
        ende.setDate((DateHelper.addSeconds(beginn.getDate(), 5 * 60)));
        ende.setCaption("Ende");
        ende.addValidator(new NotemptyValidator());

        Field help = new ListField("help", "", false)
                .addListSource(helpSource)
                .setPickerTitle(AppHelper.getString("lzd_type_schlaf"))
                .setListCaptions(AppHelper.getString("lzd_schlaf_helpfull_listcaption"), null)
                .setMultiple(true)
                .setCaption(AppHelper.getString("lzd_schlaf_helpfull"));

        Field helpSpacer = new SpacerField("help_spacer");

        beginn.setOnChangeListener((date) -> onStartDateChanged(beginn, ende, date));

        // This is the initial order of the fields. updatePhaseFields and refreshUI remove the end,
        // spacer and help fields and insert them again after their anchor fields.
        form.addField(new CaptionField("Eintrag auswählen"))
                    .addField(new PhaseField("phase", "")
                            .setPhaseChangedListener((value) -> updatePhaseFields(beginn, ende, helpSpacer, help, value))
                            .addValidator(new NotemptyValidator())
                            .setCaption(AppHelper.getString("lzd_schlaf_phase")))
                    .addField(new CaptionField("Zeit auswählen"))
                    .addField(beginn)
                    .addField(ende)
                    .addField(helpSpacer)
                    .addField(help)
                    .addField(new SpacerField("spacer_comment"))
                    .addField(new TextField("comment", "").setPlaceholder(AppHelper.getString("lzd_schlaf_comment")));

        scrollViewNode.appendChild(form.createYlayouts(this));

        attachLayoutListeners();

        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
        String finalFormdata = formdata;
        // The logbook and event are loaded off the UI thread. The captured copy of formdata is
        // needed because the lambda requires an effectively final variable.
        AsyncTask.execute(() -> this.loadEvent(finalFormdata) );
    }


    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga tree is computed for the window size and then applied to the Android views,
        // both on the first pass and on every later size change.
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "restore...");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String formdata = savedInstanceState.getString("saved_form_data");
            // Puts the values saved by onSaveInstanceState back into the form. The phase fields
            // stay in this data, unlike in the saved event comment.
            restoreValuesFromJSon(formdata);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ermittle alle values und speichere sie ins json
        Log.d(TAG, "saving...");
        // Uses the same serialization as onSaveClicked, with multi-select lists written as JSON
        // arrays, but keeps the phase fields so the whole form can be restored.
        if (this.form != null ) {
            HashMap<String, String> h = this.form.getValues();
            JSONObject o = new JSONObject(h);

            List<Field> l = this.form.getFields();
            for (Field ff: l) {
                if (ff instanceof ListField) {
                    ListField f = (ListField) ff;
                    if (f.isMultiple) {
                        JSONArray a = new JSONArray(f.values);
                        try {
                            o.put(f.name, a);
                        }
                        catch (JSONException dummy) {
                        }
                    }
                }
            }

            outState.putString("saved_form_data", o.toString());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the form once the logbook has loaded. A new entry hides the end and help fields until
     * a phase is chosen. An existing event has its comment converted by the logbook's component
     * factory into form JSON and restored, and its phase and dates are set again.
     */
    public void refreshUI () {

        if (this.logbook == null) {
            return;
        }

        if (this.event == null) {
            if(this.form.hasField("phase_end")) {
               this.form.removeField("phase_end");
               this.root.applyToChildren();
            }
            if(this.form.hasField("help")) {
                this.form.removeField("help_spacer");
                this.form.removeField("help");
                this.root.applyToChildren();
            }
            return;
        }

        String f = this.event.comment;

        String c = this.logbook.getComponentFactory().reformatEventMetadata(f);
        restoreValuesFromJSon(c);

        // stelle typ dar
        Log.d(TAG, "restoring from: "+this.event.typ);
        // The phase is the part of typ after "schlaf_". A typ of exactly "schlaf" carries no
        // phase, so the phase field is left unchanged.
        if(!this.event.typ.equals("schlaf")) {
            String s = this.event.typ.replace("schlaf_", "");
            this.form.setValue("phase", s);
        }

        // phase
        Field beginn = this.form.getField("phase_beginn");
        Field end = this.form.getField("phase_end");

        Log.d(TAG, "got event dates: "+this.event.start+" :: "+this.event.finish);
        if(beginn instanceof DateTimeField && end instanceof DateTimeField) {
            ((DateTimeField) beginn).setDate(this.event.start, true);
            ((DateTimeField) end).setDate(this.event.finish, true);
        }
    }
}
