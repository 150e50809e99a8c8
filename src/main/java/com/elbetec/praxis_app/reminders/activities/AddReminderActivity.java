/*
 * Shows a form for setting the date of one reminder type and stores the result. The type arrives
 * as the "reminder_type" extra, a name key such as "reminder_dentist_name". Swapping "_name" for
 * "_title", "_text" and "_last_date" gives the keys of the three text labels. The single date
 * field starts at today's date, and the save button runs saveReminder, which replaces what is
 * stored under that name, persists all reminders, logs an analytics event and closes the screen.
 * The layout is a Yoga node tree under root that is recomputed on each size change.
 */
package com.elbetec.praxis_app.reminders.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity for creating a new reminder
 */
public class AddReminderActivity extends ToolbarActivity {
    private static final String TAG = "rem:";
    SharedPreferences prefs;
    String selectedReminderType = "";

    /**
     * Does nothing while the form is invalid, so the screen stays open and the date can be
     * corrected. The date text is expected in dd.MM.yyyy, the same pattern the field is seeded
     * with.
     */
    private void saveReminder(Form form, View view) {
        // form was valid
        if (form.isValid()) {
            // save selected date as reminder
            String reminderNameStr = selectedReminderType;
            String text = form.getValue("date");

            Date date = DateHelper.parse(text, "dd.MM.yyyy");
            Calendar formDate = DateHelper.dateToCalendar(date);

            ReminderManager reminders = ReminderManager.instance;

            // Removes whatever is stored under this name before the new reminder is added, then
            // writes all reminders out.
            reminders.removeReminder(reminderNameStr);
            reminders.addReminder(new Reminder(reminderNameStr, DateHelper.dateToCalendar(date)));
            reminders.saveReminders();

            Bundle extras = new Bundle();
            extras.putString("type", reminderNameStr);
            // The logged date is reformatted from the parsed value rather than copied from the raw
            // field text, so it follows the dd.MM.yyyy pattern.
            extras.putString("date", DateHelper.format(formDate.getTime(), "dd.MM.yyyy"));

            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("reminder set", extras);

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Result code 0 is Activity.RESULT_CANCELED. saveReminder finishes without setting another
        // code, so a caller sees this value either way.
        setResult(0);

        prefs = FileUtils.getDefaultPreferences();

        // The extra is required, since the three label keys below call replace on this string.
        selectedReminderType = getIntent().getStringExtra("reminder_type");

        ScrollView scroller = new ScrollView(this);
        LayoutNode scrollView = new LayoutNode(scroller);
        root.appendChild(scrollView);
        scrollView.setFlex(1);
        // The content sits in a ScrollView-backed node with flex 1, so it scrolls when it is
        // taller than the space left under the toolbar.
        scrollView.setOverflow(YogaOverflow.SCROLL);

        // create layout
        // content
        LayoutNode content = new LayoutNode(this);
        scrollView.appendChild(content);

        LayoutNode contentPart1 = new LayoutNode(this);
        content.appendChild(contentPart1);
        contentPart1.view.setBackgroundColor(Color.WHITE);

        contentPart1.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(25));
        contentPart1.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

        TextLabel titleLbl = new TextLabel(this);
        contentPart1.appendChild(titleLbl);
        titleLbl.setLabelText(AppHelper.getString(selectedReminderType.replace("_name", "_title")));
        titleLbl.applyStyles("label.header1.black");
        titleLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        TextLabel textLbl = new TextLabel(this);
        contentPart1.appendChild(textLbl);
        textLbl.setLabelText(AppHelper.getString(selectedReminderType.replace("_name", "_text")));
        textLbl.applyStyles("label.black");

        LayoutNode contentPart2 = new LayoutNode(this);
        content.appendChild(contentPart2);
        contentPart2.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(16));
        contentPart2.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

        TextLabel dateLbl = new TextLabel(this);
        contentPart2.appendChild(dateLbl);
        dateLbl.setLabelText(AppHelper.getString(selectedReminderType.replace("_name", "_last_date")));
        dateLbl.applyStyles(".darkColored");

        // date field
        Form form = new Form();
        form.controlset = "whitefields";

        // Seeded with the current date in the device time zone. Locale.US keeps the formatted
        // digits in ASCII form for later parsing with the same pattern.
        DateField dateField = (DateField) new DateField(
                "date",
                DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault())
        ).setCaption("");

        dateField.addValidator(new NotemptyValidator());

        dateField.addValidator(
                (f, ff) -> {
                    String value = ff.getValue("date");

                    if (value != null && value.equals("")) {
                    }

                    return null;
                }
        );

        form.addField(dateField);

        LayoutNode formView = form.createYlayouts(this);
        formView.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        contentPart2.appendChild(formView);

        // save reminder
        GreenButton saveReminderBtn = new GreenButton(this);
        LayoutNode saveReminder = new LayoutNode(saveReminderBtn);
        contentPart2.appendChild(saveReminder);
        saveReminder.setMinHeight(DisplayUtils.dpToPxInt(48));
        saveReminderBtn.setCaption(AppHelper.getString("save"), false);
        // The lambda captures this form instance, so the fields built into the view are the ones
        // validated and read on click.
        saveReminderBtn.setOnClickListener((view) -> saveReminder(form, view));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // apply styles & calculate layout engine
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        // apply styles & calculate layout engine
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
