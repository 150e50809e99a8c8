/*
 * Drives a multi-screen registration flow. The ordered step names come from the
 * whitespace-separated "registration_steps" string, and each name maps to the activity Intent that
 * shows it, tagged with "current_step" so that screen can ask for the step after it. One shared
 * instance also holds a key/value map that screens can fill across steps until clear() resets it.
 */
package com.elbetec.praxis_app.register;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegisterDispatcher {
    private static final String TAG = "RegisterDispatcher";

    private Map<String, Object> data;

    /**
     * Holder idiom: the instance is created when InstanceHolder is first loaded, so creation is
     * lazy and JVM class initialization makes it happen once.
     */
    public static RegisterDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private RegisterDispatcher() {
        data = new HashMap<>();
    }

    @SuppressWarnings("WeakerAccess")
    private static class InstanceHolder {
        public static final RegisterDispatcher instance = new RegisterDispatcher();
    }

    /**
     * Re-reads the step list and returns the entry after the given one. If step is absent, indexOf
     * gives -1 and the first step is returned. If it is the last step, get throws
     * IndexOutOfBoundsException. Example: steps "personalData role doctor" and step "role" give
     * index 1, so "doctor" is returned.
     */
    private String nextStep(String step) {
        ArrayList<String> steps = getAllSteps();

        int currentIdx = steps.indexOf(step);

        return steps.get(currentIdx + 1);
    }

    /**
     * Throws IndexOutOfBoundsException when no steps are configured.
     */
    public Intent activityForFirstStep(Context context) {
        ArrayList<String> steps = getAllSteps();

        String firstStep = steps.get(0);

        return activityForStep(context, firstStep);
    }

    public Intent activityForNextStep(Context context, String step) {
        return activityForStep(context, nextStep(step));
    }

    /**
     * Names other than the four handled here leave intent null, and null is returned without the
     * current_step extra.
     */
    public Intent activityForStep(Context context, String step) {
        Intent intent = null;

        switch (step) {
            case "personalData":
                intent = new Intent(context, SettingsPersonalDataActivity.class);
                break;

            case "role":
                intent = new Intent(context, ChooseRoleActivity.class);
                break;

            case "doctorGroup":
                intent = new Intent(context, SettingsDoctorGroupsActivity.class);
                break;

            case "doctor":
                intent = new Intent(context, SettingsDoctorActivity.class);
                intent.putExtra("GRUPPE", "");
                break;
        }

        if (intent != null)
            intent.putExtra("current_step", step);

        return intent;
    }

    /**
     * Drops every value collected through setValue.
     */
    public void clear() {
        data = new HashMap<>();
    }

    /**
     * Builds a new list on each call, so a changed string takes effect on the next lookup. A null
     * string gives an empty list. Splitting on runs of whitespace means a leading space would add
     * an empty first step.
     */
    public ArrayList<String> getAllSteps() {
        ArrayList<String> steps = new ArrayList<>();
        String stepsStr = AppHelper.getString("registration_steps");

        if (stepsStr != null)
            steps.addAll(Arrays.asList(stepsStr.split("\\s+")));

        Log.d("reg:", "got registration steps: " + steps);

        return steps;
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public void setValue(String key, Object value) {
        data.put(key, value);
    }
}
