/*
 * Shows one reminder alarm, chosen by the "reminder_entry_id" extra, with its short text as
 * heading and its full text below. A toolbar button phones the account's doctor. A green button
 * below the scroll area asks for confirmation, then removes the alarm from its parent reminder and
 * closes the screen. The Yoga node tree under root is recomputed whenever the available size
 * changes.
 */
package com.elbetec.praxis_app.reminders.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class ReminderActivity extends ToolbarActivity {
    static final String TAG = "ReminderActivity";

    /**
     * Reads the latest account version on each tap. When there is no doctor or no phone number,
     * the tap does nothing.
     */
    private void callDoctor(View button) {
        Account account = MyApplication.instance.getLastAccountVersion();
        Doctor doctor = account.doctor;

        if (doctor != null && doctor.hasPhone())
            Doctor.call(this, account.doctor.phone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // call button for the doctor
        CircleIconButton callBtn = new CircleIconButton(this);
        callBtn.applyCaptionStyles(".whiteColored");
        callBtn.setCaption("\ue0cd");
        callBtn.setOnClickListener((view) -> callDoctor(view)
        );
        toolbar.addRightButton(callBtn.getLayout());

        // content layout
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setColorSchemeResources(R.color.primaryColor, R.color.primaryDarkColor);
        LayoutNode scrollLayout = new LayoutNode(refreshLayout);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        LayoutNode contentNode = new LayoutNode(this);
        scrollLayout.appendChild(contentNode);
        contentNode.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        contentNode.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(20));

        // activity layout

        TextLabel headCaptionLbl = new TextLabel(this);
        contentNode.appendChild(headCaptionLbl);
        headCaptionLbl.applyStyles("label.header1");

        TextLabel contentCaptionLbl = new TextLabel(this);
        contentNode.appendChild(contentCaptionLbl);
        contentCaptionLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(12));
        contentCaptionLbl.applyStyles(".colleague");

        GreenButton markAsDoneBtn = new GreenButton(this);
        LayoutNode markAsDone = new LayoutNode(markAsDoneBtn);
        // Appended to root, not contentNode, so the button stays below the scrolling area instead
        // of scrolling with the text.
        root.appendChild(markAsDone);
        markAsDoneBtn.setCaption(AppHelper.getString("reminder_entry_check"));
        markAsDone.setMinHeight(DisplayUtils.dpToPxInt(48));

        // A missing extra gives id 0. If getEntry finds nothing, the labels stay empty but the
        // screen still opens and the button still works.
        int id = getIntent().getIntExtra("reminder_entry_id", 0);
        ReminderManager reminders = ReminderManager.instance;
        ReminderAlarm entry = reminders.getEntry(id);

        if (entry != null) {
            contentCaptionLbl.setLabelText(entry.getFullText());
            headCaptionLbl.setLabelText(entry.getText());
        }

        Account account = MyApplication.instance.getAccount();
        Doctor doctor = account.doctor;

        // Requests a rebuild of the options menu only when the current account's doctor has a
        // phone number.
        if (doctor != null && doctor.hasPhone())
            invalidateOptionsMenu();

        markAsDoneBtn.setOnClickListener(new View.OnClickListener() {
            // Detaches the entry from its parent reminder and closes the screen. With a null
            // entry, the dialog just closes and the screen stays open.
            private void deleteAlarm(ReminderAlarm entry, DialogInterface dialog, int which) {

                if (entry != null) {
                    entry.getParent().removeEntry(entry);

                    finish();
                }
            }

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);
                builder.setTitle(R.string.reminder_entry_dialog_title);
                builder.setMessage(R.string.reminder_delete_message);
                // entry is the local looked up in onCreate, so the dialog acts on the alarm loaded
                // when the screen was created.
                builder.setPositiveButton(R.string.ok, (dialog, which) ->
                        deleteAlarm(entry, dialog, which)
                );
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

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
}
