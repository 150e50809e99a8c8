/*
 * Screen for adding or editing one measurement in an asthma logbook. The form's date plus a chosen
 * time-of-day slot are combined into a start timestamp by validateTime, which the date field runs
 * as a validator; saveEvent then reads that timestamp. When an event id is passed, loadEvent reads
 * the logbook and event on a background thread, and refreshUI fills the form on the UI thread.
 * Form values survive recreation as a JSON string in the saved instance state, and
 * restoredFromState keeps the database values from overwriting them.
 */
package com.elbetec.praxis_app.lzd.asthma.activities;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity {
    protected static final String TAG = "lbb:";
    private Form frm = new Form();
    public static List<String> source = new ArrayList<>();
    static {
        source.add(AppHelper.getString("lzd_scale_0"));
        source.add(AppHelper.getString("lzd_scale_1"));
        source.add(AppHelper.getString("lzd_scale_2"));
        source.add(AppHelper.getString("lzd_scale_3"));
    }

    /**
     * Keys for the time radio field; validateTime maps them by list position, not by key suffix:
     * index 0 gives 08:00, index 1 (the "_2" key) gives 14:00, anything else gives 20:00.
     */
    public static List<String> times = new ArrayList<>();
    static {
        times.add("lzd_asthma_time_0");
        times.add("lzd_asthma_time_2");
        times.add("lzd_asthma_time_1");
    }

    private ScrollView sv;
    private String lb_uid;
    private long e_id;
    private Logbook lb;
    private Event event;

    /**
     * Relies on frm.validate() having run validateTime, which sets synthesizedDate; without that
     * step the event's start would be stale or null.
     */
    private void saveEvent(View view) {
        Log.d(TAG, "next clicked");
        if (frm != null) {
            frm.validate();

            if (frm.isValid()) {
                Log.d(TAG, "form is valid");

                HashMap<String, String> values = frm.getValues();
                // "value" becomes the event's own value and "date" is already folded into start,
                // so neither goes into the JSON metadata stored in comment.
                String value = values.remove("value");
                values.remove("date");

                Log.d(TAG,"got synth date: "+synthesizedDate);

                String metadata = new JSONObject(values).toString();
                Log.d(TAG, "got json: "+metadata);

                try {
                    AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                    // A new Event is created only when none was loaded; only then is its logbook
                    // id set, so edits keep their original logbook.
                    if(event==null) {
                        event = new Event();
                        event.logbook_id = lb_uid;
                    }
                    event.start = synthesizedDate;
                    // Each event spans exactly 60 seconds from its synthesized start.
                    event.finish = DateHelper.addSeconds(event.start, 60);
                    event.typ = lb.type;
                    // A non-numeric value throws here; the catch below only logs it, so the
                    // activity stays open and nothing is saved.
                    event.ivalue = Long.valueOf(value.trim());
                    event.value = value;
                    event.comment = metadata;
                    event.lastmod = new Date();

                    eventDao.save(event);

                    LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                    // Paedexpert logbooks sync this single event at once; others queue a sync of
                    // all events.
                    if(Logbook.loadLZDLogbook(lb_uid).isPaedexpert()) {
                        logbookSource.syncLZDEvent(event);

                    } else {
                        logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                    }

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "error by saving: "+e.getMessage());
                }
            } else {
                Log.d(TAG, "form is not valid "+frm.getAllErrors());

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(AppHelper.getString("error"));
                // Error strings are looked up with the "lzd_asthma_" prefix.
                builder.setMessage(frm.getFirstErrorString("lzd_asthma_"));
                builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> { dialog.cancel(); });
                builder.show();

            }
        }
    }

    /**
     * Set as a side effect of validateTime and read by saveEvent; null when the synthesized string
     * cannot be parsed.
     */
    Date synthesizedDate;

    /**
     * Returns null when valid or an error key otherwise. An empty time returns null here, leaving
     * that case to the time field's own NotemptyValidator. A date value with the second times
     * entry selected becomes value + " 14:00", then is parsed in the default time zone.
     */
    private String validateTime(Field field, Form form) {
        String time = form.getValue("time");

        if(time==null || time.equals("")) {
            return null;
        }

        String value = field.value;
        String synthTime;

        if(time.equals(times.get(0))) {
            synthTime = value + " 08:00";
        } else if(time.equals(times.get(1))) {
            synthTime = value + " 14:00";
        } else {
            synthTime = value + " 20:00";
        }

        Log.d(TAG,"got synthesized time: "+synthTime);

        synthesizedDate = DateHelper.parse(synthTime, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        if(synthesizedDate==null) {
            return "not_valid";
        }

        Log.d(TAG,"date: "+synthesizedDate);

        if(lb==null) {
            return "not_valid";
        }

        try {
            QueryBuilder<Event> builder = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();

            // Looks for a non-deleted event in the same logbook with exactly the same start; one
            // match is enough to decide.
            builder.where(
                    EventDao.Properties.Start.eq(synthesizedDate),
                    EventDao.Properties.Logbook_id.eq(lb.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false)
            );
            builder.limit(1);

            List<Event> events = builder.list();
            Log.d(TAG,"got old events: "+events.size());

            if(events.size()==0) return null;

            // A new entry may not share its start with any existing event.
            if(event==null) return "already_exists";

            // When editing, the only match may be the event itself, so saving it unchanged stays
            // valid.
            boolean theSame = events.get(0).uid.equals(event.uid);
            if(theSame) {
                return null;
            } else {
                return "already_exists";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "not_valid";
        }
    }

    /**
     * Runs off the UI thread (started with AsyncTask.execute), so the refresh is posted back with
     * runOnUiThread. A missing logbook id skips the refresh entirely.
     */
    private void loadEvent() {
        if(lb_uid!=null) {
            lb = Logbook.loadLZDLogbook(lb_uid);

            // The event id defaults to -1, so only a positive id means edit mode.
            if(e_id>0) {
                try {
                    event = DBHolder.getInstance().getDefSession().getEventDao().load(e_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "cannot load event: "+e.getMessage());
                }
            }

            runOnUiThread(this::refreshUI);
        }
    }

    /**
     * Multi-select list fields store a JSON-encoded string set that Gson turns back into a
     * HashSet; every other key is set as a plain string. A malformed top-level JSON stops the
     * restore at that point.
     */
    private void restoreValuesFromJSon(String metadata) {
        try {
            JSONObject jsonMetaData = new JSONObject(metadata);

            Iterator<String> it = jsonMetaData.keys();

            while(it.hasNext()) {
                String key = it.next();

                Field f = frm.getField(key);

                if(f instanceof ListField && ((ListField)f).isMultiple) {
                    try {
                        Gson gson = new Gson();

                        java.lang.reflect.Type type = new TypeToken<HashSet<String>>(){}.getType();
                        Set set = gson.fromJson(jsonMetaData.getString(key), type);

                        ((ListField)f).setValues((HashSet<String>) set);
                    } catch (Exception e) {
                        // values that cannot be parsed are skipped
                    }
                    continue;
                }
                frm.setValue(key, jsonMetaData.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the activity is recreated with saved form data; refreshUI then leaves the restored
     * values alone.
     */
    private boolean restoredFromState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredFromState = savedInstanceState != null && savedInstanceState.getString("saved_form_data") != null;

        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        YToolbarTextButton btnNext = new YToolbarTextButton(this);
        btnNext.setCaption(AppHelper.getString("save"));
        toolbar.addRightButton(btnNext);
        btnNext.setOnClickListener(this::saveEvent);

        lb_uid = getIntent().getStringExtra("logbook_id");
        e_id = getIntent().getLongExtra("event_id", -1);

        // focusable placeholder takes the initial focus away from the form fields
        LayoutNode eliminator = new LayoutNode(this);
        root.appendChild(eliminator);
        ((View)eliminator.view).setFocusable(true);
        ((View)eliminator.view).setFocusableInTouchMode(true);
        ((View)eliminator.view).requestFocus();

        sv = new ScrollView(this);
        LayoutNode view = new LayoutNode(sv);
        root.appendChild(view);

        view.setFlex(1);
        view.setFlexDirection(YogaFlexDirection.COLUMN);
        view.setAlignItems(YogaAlign.STRETCH);
        view.setOverflow(YogaOverflow.SCROLL);
        
        // Date defaults to today. Its validators run after NotemptyValidator, and validateTime
        // reads the "time" field's current value from the same form.
        frm.addField(new DateField("date", DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))
                .setCaption(AppHelper.getString("lzd_asthma_date"))
                .setPlaceholder("00.00.0000")
                .addValidator(new NotemptyValidator())
                .addValidator(this::validateTime)
        )

        .addField(new RadioField("time", "", true)
                .addSource(times)
                .setUseValues(true)
                .setCaption(AppHelper.getString("lzd_asthma_time"))
                .addValidator(new NotemptyValidator())
        )

        .addField(new StringField("value", "")
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCaption(AppHelper.getString("lzd_asthma_value"))
                .setPlaceholder(AppHelper.getString("lzd_asthma_value_placeholder"))
                .addValidator(new NotemptyValidator())
        )

        .addField(new SliderField("atemnot",  AppHelper.getString("lzd_scale_0"))
                .addSource(source)
                .setCaption(AppHelper.getString("lzd_asthma_atemnot"))
        )

        .addField(new SliderField("husten", AppHelper.getString("lzd_scale_0"))
                .addSource(source)
                .setCaption(AppHelper.getString("lzd_asthma_husten"))
        )

        .addField(new CheckboxField("beschwerden", "false")
                .setCaption(AppHelper.getString("lzd_asthma_beschwerden"))
        )

        .addField(new CheckboxField("wake", "false")
                .setCaption(AppHelper.getString("lzd_asthma_wake"))
        )

        .addField(new CheckboxField("spray", "false")
                .setCaption(AppHelper.getString("lzd_asthma_spray"))
        )

        .addField(new CheckboxField("infection", "false")
                .setCaption(AppHelper.getString("lzd_asthma_infection"))
        )

        .addField(new SpacerField("spacer0"))

        .addField(new TextField("comment", "")
                .setPlaceholder(AppHelper.getString("lzd_asthma_comment"))
        );

        // Builds the Yoga layout nodes for every field added above and puts them inside the scroll
        // view.
        view.appendChild(frm.createYlayouts(this));

        attachLayoutListeners();

        // The root node fills the window; its Yoga layout is computed in the layout callbacks
        // below.
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // Loading runs in the background, so the form first shows defaults until refreshUI fills
        // it.
        AsyncTask.execute(this::loadEvent);
    }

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

        // When the key is absent the saved string is null and is passed on as is.
        if(savedInstanceState!=null) {
            String saved = savedInstanceState.getString("saved_form_data");
            restoreValuesFromJSon(saved);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(frm!=null) {
            HashMap<String,String> values = frm.getValues();
            outState.putString("saved_form_data", new JSONObject(values).toString());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing until loadEvent has set the logbook.
     */
    public void refreshUI() {
        //Fill the UI with data from the DB
        Log.d(TAG, "lzd: refreshing UI");
        if(lb==null) return;

        toolbar.setTitle(lb.name);

        // Database values are written only for an existing event and only when no saved form state
        // was restored, so user edits survive rotation.
        if(event!=null && !restoredFromState) {
            frm.setValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            frm.setValue("value", event.value);

            // Stored metadata goes through the logbook's component factory before its keys are
            // written back into the form.
            String comment = lb.getComponentFactory().reformatEventMetadata(event.comment);
            restoreValuesFromJSon(comment);
        }
    }
}
