/*
 * Builds the entry form for a stomach-ache logbook event, fills it from the database when editing,
 * and saves it back as an event row. onCreate builds the fields and starts loadEventData in the
 * background, which loads the logbook and event and then runs refreshUI on the UI thread to copy
 * the event's stored JSON into the form. On save, onNextClicked validates the form; the date
 * field's validator, validateStartDate, sets the shared synthesizedDate that the save then uses as
 * the event start. Form values go through the saved-state Bundle as the same JSON shape, and
 * picker results come back through onActivityResult.
 */
package com.elbetec.praxis_app.lzd.stomachache.activities;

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
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SmileysField;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {

    /**
     * Tag for every log call in this activity.
     */
    private final String TAG = "lbb:";
    /**
     * Loaded by loadEventData off the UI thread and null until then; refreshUI and
     * validateStartDate stop early while it is null, so nothing can be saved before it loads.
     */
    private Logbook lb;
    /**
     * Null when creating a new entry; set when e_id names an existing row. onNextClicked creates a
     * new Event only if this is still null.
     */
    private Event event;
    /**
     * Read from the "event_id" extra with -1 as the default; only values above 0 trigger a
     * database load.
     */
    private long e_id;
    /**
     * Read from the "logbook_id" extra and written into new events; if it is null, loadEventData
     * does nothing, so lb stays null and the form can never pass validation.
     */
    private String lb_uid;
    private Form frm = new Form();
    /**
     * Static option lists shared by all instances. Their order matters: the position of the chosen
     * daytime in timeSource is what gets stored in event.value, so reordering entries changes the
     * meaning of saved events.
     */
    public static List<String> timeSource,
            locSource, compSource, frequSource, frmSource;

    static {
        // Runs once when the class is loaded, so AppHelper must already be able to resolve strings
        // at that point.
        timeSource = new ArrayList<>();
        timeSource.add(AppHelper.getString("lzd_daytime_morning"));
        timeSource.add(AppHelper.getString("lzd_daytime_noon"));
        timeSource.add(AppHelper.getString("lzd_daytime_afternoon"));
        timeSource.add(AppHelper.getString("lzd_daytime_evening"));
        timeSource.add(AppHelper.getString("lzd_daytime_night"));

        locSource = new ArrayList<>();
        locSource.add(AppHelper.getString("lzd_stomachache_l1"));
        locSource.add(AppHelper.getString("lzd_stomachache_l2"));
        locSource.add(AppHelper.getString("lzd_stomachache_l3"));
        locSource.add(AppHelper.getString("lzd_stomachache_l4"));
        locSource.add(AppHelper.getString("lzd_stomachache_l5"));

        compSource = new ArrayList<>();
        compSource.add(AppHelper.getString("lzd_stomachache_c1"));
        compSource.add(AppHelper.getString("lzd_stomachache_c2"));
        compSource.add(AppHelper.getString("lzd_stomachache_c3"));
        compSource.add(AppHelper.getString("lzd_stomachache_c4"));
        compSource.add(AppHelper.getString("lzd_stomachache_other"));

        frequSource = new ArrayList<>();
        frequSource.add(AppHelper.getString("lzd_stomachache_r1"));
        frequSource.add(AppHelper.getString("lzd_stomachache_r2"));
        frequSource.add(AppHelper.getString("lzd_stomachache_r3"));
        frequSource.add(AppHelper.getString("lzd_stomachache_r4"));

        frmSource = new ArrayList<>();
        frmSource.add(AppHelper.getString("lzd_stomachache_f1"));
        frmSource.add(AppHelper.getString("lzd_stomachache_f2"));
        frmSource.add(AppHelper.getString("lzd_stomachache_f3"));
        frmSource.add(AppHelper.getString("lzd_stomachache_f4"));
        frmSource.add(AppHelper.getString("lzd_stomachache_f5"));
    }

    /**
     * Save data and close the form
     */
    private void onNextClicked(View v) {
        Log.d(TAG, "next clicked");
        if (frm != null) {
            // Validation runs the field validators, including validateStartDate, which sets
            // synthesizedDate as a side effect; the save below relies on that value.
            frm.validate();
            if (frm.isValid()) {
                Log.d(TAG, "form is valid");
                HashMap<String, String> values = frm.getValues();
                // The date is left out of the JSON because it is stored in event.start instead.
                values.remove("date");
                Log.d(TAG, "got synth date: " + synthesizedDate);
                // Remembers the chosen daytime string under "st_default_daytime" in the default
                // preferences.
                FileUtils.getDefaultPreferences().edit().putString("st_default_daytime", values.get("daytime")).apply();
                // Starts with the flat string values. Multi-select list fields are then
                // overwritten with a JSON array of their selected values, so for example
                // "localisation" ends up as an array rather than one string.
                JSONObject jObj = new JSONObject(values);
                for (Field i :
                        frm.getFields()) {
                    if (i instanceof ListField) {
                        ListField lf = (ListField) i;
                        if (lf.isMultiple) {
                            JSONArray ja = new JSONArray(lf.values);
                            try {
                                jObj.put(lf.name, ja);
                            } catch (JSONException e) {
                                // If the put fails, the flat string from getValues stays in place
                                // for that field.
                                continue;
                            }
                        }
                    }
                }
                String json = jObj.toString();
                Log.d(TAG, "got json: "+json);

                try {
                    AbstractDao<Event, Long> DAO = DBHolder.getInstance().getDefSession().getEventDao();
                    if (this.event == null) {
                        this.event = new Event();
                        this.event.logbook_id = lb_uid;
                    }
                    // Finish is one minute after start, for example start at 00:00 gives finish at
                    // 00:01 on the same day.
                    this.event.start= synthesizedDate;
                    this.event.finish= DateHelper.addSeconds(this.event.start, 60);
                    this.event.typ= lb.type;
                    // Long.valueOf throws on a non-numeric intensity; the catch below then logs it
                    // and the activity stays open without telling the user.
                    this.event.ivalue = Long.valueOf(values.get("intensity"));
                    // The medication checkbox becomes 1 or 0 in rvalue. A missing key makes
                    // values.get return null and the equals call throw, which the same catch
                    // handles.
                    if (values.get("medication").equals("true"))
                        this.event.rvalue = Double.valueOf("1");
                    else
                        this.event.rvalue = Double.valueOf("0");
                    // Stores the index of the daytime string in timeSource. A string that matches
                    // no entry exactly gives indexOf -1, so "-1" is stored.
                    this.event.value = String.valueOf(timeSource.indexOf(values.get("daytime")));
                    this.event.comment = json;
                    this.event.lastmod = new Date();
                    // save inserts a new row or updates the existing one.
                    DAO.save(this.event);
                    LogbookSource src = ServiceLocator.getInstance().getService(LogbookSource.class);
                    Logbook theLogbook = Logbook.loadLZDLogbook(lb_uid);
                    // The logbook is reloaded here; paedexpert logbooks sync this event right
                    // away, and the others only schedule an events sync.
                    if (theLogbook.isPaedexpert()) {
                        src.syncLZDEvent(this.event);
                    } else {
                        src.scheduleSync(LogbookSource.Type.EVENTS);
                    }
                    // Reached only after a successful save. Any exception above leaves the form
                    // open and only logs.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "error on exc: "+e.getMessage());
                }
            } else {
                Log.d(TAG, "form is not valid");
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(AppHelper.getString("error"));
                // Shows the first validation error, with "lzd_stomachache_" passed as a prefix for
                // looking up the message.
                builder.setMessage(frm.getFirstErrorString("lzd_stomachache_"));
                builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
                    dialog.cancel();
                });
                builder.show();
            }
        }
    }

    /**
     * Shared between the date validator and the save. It keeps the value from the last validation
     * run, so it is only current right after frm.validate().
     */
    Date synthesizedDate;
    /**
     * Date validator: returns null when valid, otherwise an error key. It parses dd.MM.yyyy in the
     * default time zone, so the result is local midnight, and rejects the date when another event
     * in this logbook has exactly that start. For example, saving a new entry for 03.05.2020 when
     * an event already starts at local midnight that day returns "already_exists". Editing that
     * same event passes because the uids match.
     */
    private String validateStartDate(Field f, Form s) {
        synthesizedDate = DateHelper.parse(f.value, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        if (synthesizedDate == null) return "not_valid";
        Log.d(TAG, "date: "+synthesizedDate);
        // Without the logbook there is no uid to scope the duplicate check, so the date is
        // rejected.
        if (lb == null) return "not_valid";
        try {
            AbstractDao<Event, Long> DAO = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> qb = DAO.queryBuilder();
            qb.where(EventDao.Properties.Start.eq(synthesizedDate),
                    EventDao.Properties.Logbook_id.eq(lb.uid));
            // Only one match is fetched and compared, so the check depends on whichever matching
            // row the query returns first.
            qb.limit(1);
            List<Event> l = qb.list();
            if (l.size() > 0) {
                if (event != null) {
                    if (!l.get(0).uid.equals(event.uid)) {
                        return "already_exists";
                    }
                } else
                    return "already_exists";
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Any database error also counts as an invalid date, which blocks saving.
            return "not_valid";
        }
        // Reached only when the single match is the event being edited.
        return null;
    }

    /**
     * Load all data from database. Runs in the background.
     */
    private void loadEventData() {
        // Runs on an AsyncTask thread. refreshUI is posted to the UI thread because it touches
        // views.
        if (lb_uid != null) {
            lb = Logbook.loadLZDLogbook(lb_uid);
            if (e_id > 0) {
                try {
                    AbstractDao<Event, Long> DAO = DBHolder.getInstance().getDefSession().getEventDao();
                    // If no row has this id, event stays null and the save creates a new event
                    // instead.
                    event = DAO.load(e_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "cannot load event: "+ e.getMessage());
                }
            }
            runOnUiThread(this::refreshUI);
        }
    }

    /**
     * Copies a JSON object into the form. Multi-select list fields are decoded into sets, and
     * every other key is set as a plain string.
     */
    private void restoreValuesFromJSon(String source) {
        Log.d(TAG, "Source: "+source);
        try {
            JSONObject jObj = new JSONObject(source);
            Iterator<?> keys = jObj.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                Field f = frm.getField(key);
                if (f instanceof ListField) {
                    ListField lf = (ListField) f;
                    if (lf.isMultiple) {
                        try {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<HashSet<String>>(){}.getType();
                            // getString on a JSON array returns its text, which Gson parses back
                            // into a set. Any failure is ignored, and the field keeps its previous
                            // selection.
                            lf.setValues((HashSet<String>) gson.fromJson(jObj.getString(key), listType));
                        } catch (Exception ex) {}
                    } else
                        frm.setValue(key, jObj.getString(key));
                } else {
                    frm.setValue(key, jObj.getString(key));
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught; keys already applied before the error keep their new
            // values.
            e.printStackTrace();
        }
    }

    /**
     * Handles picker results. The returned intent names the target field in "field" and may carry
     * "caption", "value" and a JSON "values" set for multi-select lists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Request code 1 is the only one handled; results with other codes or for non-list
            // fields are ignored.
            int CHOOSE_LIST = 1;
            Field f = frm.getField(data.getStringExtra("field"));
            if (requestCode == CHOOSE_LIST && f instanceof ListField) {
                ListField lf = (ListField) f;
                if (data.hasExtra("caption")) {
                    lf.valueCaption = data.getStringExtra("caption");
                    Log.d(TAG, "daytime: got caption! "+lf.valueCaption);
                }
                if (data.hasExtra("value")) {
                    f.value = data.getStringExtra("value");
                    Log.d(TAG, "daytime: got value! "+f.value);
                }
                if (data.hasExtra("values") && lf.isMultiple) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<HashSet<String>>(){}.getType();
                    lf.values = gson.fromJson(data.getStringExtra("values"), listType);
                }
                // Passes the updated field back to its control so the shown selection matches the
                // new data.
                if (f.control != null)
                    f.control.setField(f);
                if (lf.canAdd) {
                    Log.d(TAG, "yes, this control can add");
                    Log.d(TAG, data.getStringExtra("updatedlist"));
                }
            }
        }
    }

    private ScrollView sv;
    /**
     * True when the saved Bundle has form data. It stops refreshUI from overwriting restored user
     * input with the values stored in the database.
     */
    private boolean restoredFromState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        YToolbarTextButton saveButton = new YToolbarTextButton(this);
        saveButton.setCaption(AppHelper.getString("save"));
        this.toolbar.addRightButton(saveButton);
        saveButton.setOnClickListener(this::onNextClicked);

        lb_uid = getIntent().getStringExtra("logbook_id");
        e_id = getIntent().getLongExtra("event_id", -1);
        restoredFromState = savedInstanceState != null && savedInstanceState.getString("saved_form_data") != null;

        // An empty focusable node takes the initial focus, so focus starts there rather than on a
        // form input.
        LayoutNode tmp = new LayoutNode(this);
        this.root.appendChild(tmp);
        tmp.view.setFocusable(true);
        tmp.view.setFocusableInTouchMode(true);
        tmp.view.requestFocus();

        // The scroll view takes the remaining height (flex 1) and stretches the form to full
        // width.
        sv = new ScrollView(this);
        LayoutNode sv_layout = new LayoutNode(sv);
        root.appendChild(sv_layout);
        sv_layout.setFlex(1);
        sv_layout.setFlexDirection(YogaFlexDirection.COLUMN);
        sv_layout.setAlignItems(YogaAlign.STRETCH);
        sv_layout.setOverflow(YogaOverflow.SCROLL);

        StringsSource src1 = new StringsSource(timeSource);
        StringsSource src2 = new StringsSource(locSource);
        StringsSource src3 = new StringsSource(compSource);
        StringsSource src4 = new StringsSource(frequSource);
        StringsSource src5 = new StringsSource(frmSource);
        // Fields show in the order they are added. The date defaults to today and must be
        // non-empty and pass validateStartDate; daytime is the only list that needs at least one
        // value.
        frm.addField(new DateField("date", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault())).setCaption(AppHelper.getString("lzd_stomachache_date")).setPlaceholder("00.00.0000").addValidator(new NotemptyValidator()).addValidator(( f, s ) -> validateStartDate(f, s)))
                .addField(new ListField("daytime", "", false).addListSource(src1).setPickerTitle(AppHelper.getString("lzd_type_stomachache")).setListCaptions(AppHelper.getString("lzd_stomachache_daytime_listcaption"), null).setMultiple(true).addValidator(new HasOneOrMoreValuesValidator()).setCaption(AppHelper.getString("lzd_stomachache_daytime")))
                .addField(new ScalaField("intensity", "", "0").setCaption(AppHelper.getString("lzd_stomachache_intensity")))
                .addField(new SmileysField("stress", "0").setCaption(AppHelper.getString("lzd_stomachache_stress")))
                .addField(new ListField("localisation", "", false).addListSource(src2).setPickerTitle(AppHelper.getString("lzd_type_stomachache")).setListCaptions(AppHelper.getString("lzd_stomachache_localisation_listcaption"), null).setMultiple(true).setCaption(AppHelper.getString("lzd_stomachache_localisation")))
                .addField(new ListField("complaints", "", false).addListSource(src3).setPickerTitle(AppHelper.getString("lzd_type_stomachache")).setListCaptions(AppHelper.getString("lzd_stomachache_complaints_listcaption"), null).setMultiple(true).setCaption(AppHelper.getString("lzd_stomachache_complaints")))
                .addField(new ListField("def_freq", "", false).addListSource(src4).setPickerTitle(AppHelper.getString("lzd_type_stomachache")).setListCaptions(AppHelper.getString("lzd_stomachache_def_freq_listcaption"), null).setCaption(AppHelper.getString("lzd_stomachache_def_freq")))
                .addField(new ListField("faeces", "", false).addListSource(src5).setPickerTitle(AppHelper.getString("lzd_type_stomachache")).setMultiple(true).setListCaptions(AppHelper.getString("lzd_stomachache_faeces_listcaption"), null).setCaption(AppHelper.getString("lzd_stomachache_faeces")))
                .addField(new CheckboxField("medication", "false").setCaption(AppHelper.getString("lzd_stomachache_medication")))
                .addField(new CheckboxField("school_absent", "false").setCaption(AppHelper.getString("lzd_stomachache_school_absent")))
                .addField(new SpacerField("spacer0"))
                .addField(new TextField("comment", "").setPlaceholder(AppHelper.getString("lzd_stomachache_comment")));
        // Builds the views for all fields; this needs every field to be added first.
        sv_layout.appendChild(frm.createYlayouts(this));
        attachLayoutListeners();
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
        // Wenn wir ein Event zum ändern haben, laden wir die Daten aus der DB
        AsyncTask.execute(this::loadEventData);
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga layout for the measured size and applies it to the views.
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        // Runs the same layout pass again whenever the size changes.
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreate, so restored values replace the defaults. The later
            // background load leaves them alone because restoredFromState is set.
            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (frm != null)
        {
            // Builds the same JSON shape as onNextClicked, but keeps the date so it survives
            // recreation.
            HashMap<String, String> values = frm.getValues();
            JSONObject jObj = new JSONObject(values);
            for (Field i :
                    frm.getFields()) {
                if (i instanceof ListField) {
                    ListField lf = (ListField) i;
                    if (lf.isMultiple) {
                        JSONArray ja = new JSONArray(lf.values);
                        try {
                            jObj.put(lf.name, ja);
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                }
            }
            // Put values into Bundle to restore when the form is recreated
            outState.putString("saved_form_data", jObj.toString());
        }
        // Called after the form data is added to outState.
        super.onSaveInstanceState(outState);
    }

    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");
        // Does nothing until the logbook has loaded.
        if (lb == null) return;
        this.toolbar.setTitle(lb.name);

        if (event != null && !restoredFromState) {
            String json = event.comment;

            // Lets the logbook's component factory convert the stored metadata into the keys the
            // form expects before it is applied.
            json = lb.getComponentFactory().reformatEventMetadata(json);

            restoreValuesFromJSon(json);
            // The date is set on its own because the save removes it from the JSON; it comes from
            // event.start in the same dd.MM.yyyy format the validator parses.
            frm.setValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        }
    }
}
