/*
 * Lists the doctor groups from GroupAdapter and, on a tap, opens SettingsDoctorActivity for the
 * chosen group, passing the registration step along. When that screen returns OK and the user is
 * logged in, this screen passes OK to its own caller and closes, so the whole choice chain
 * unwinds. The Yoga layout under root is recalculated on the first pass and on each size change.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.doctors.adapters.GroupAdapter;
import com.elbetec.praxis_app.register.RegisterDispatcher;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

/**
 * List of the doctor groups from "doctor_groups". A tapped group is kept in RegisterDispatcher as
 * "selected_doctor_group" and its doctors are listed by SettingsDoctorActivity, which gets the key
 * as "GRUPPE" and the registration step as "current_step".
 */
public class SettingsDoctorGroupsActivity extends ToolbarActivity {
    /**
     * Request code for SettingsDoctorActivity, checked in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_DOCTOR = 1;

    private GroupAdapter adapter;

    private void onGroupClicked(AdapterView<?> parent, View view, int position, long id) {
        // The key is both stored in RegisterDispatcher and sent as GRUPPE, which
        // SettingsDoctorActivity reads as its group.
        String key = adapter.getKey(position);
        RegisterDispatcher.getInstance().setValue("selected_doctor_group", key);

        Intent intent = new Intent(this, SettingsDoctorActivity.class);
        intent.putExtra("GRUPPE", key);
        intent.putExtra("current_step", getIntent().getStringExtra("current_step"));
        startActivityForResult(intent, REQUEST_CHOOSE_DOCTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("doctor_groups_title"));
        // Stays cancelled unless a logged-in doctor change comes back.
        setResult(RESULT_CANCELED);

        ListView groupsList = new ListView(this);
        groupsList.setCacheColorHint(0);
        adapter = new GroupAdapter();
        groupsList.setAdapter(adapter);
        groupsList.setOnItemClickListener(this::onGroupClicked);

        LayoutNode listView = new LayoutNode(groupsList);
        root.appendChild(listView);
        // Flex 1 lets the list take the remaining height of root.
        listView.setFlex(1);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * When logged in, a changed doctor closes the groups too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_DOCTOR && resultCode == RESULT_OK && AccountInfo.getInstance().isLoggedIn()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The layout is computed for the given size and then applied to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
