/*
 * Base form field holding a name, string values, caption and placeholder overrides, validators,
 * and the class name of the control that renders it. createViews builds that control by reflection
 * and keeps it in control, which subclasses use to push value changes back to the view. isValid
 * runs the validators in order and reports only the first failure.
 */
package com.elbetec.praxis_app.form.field;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.validator.Validator;

import de.elbetec.libs.common.AppHelper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class Field {
    private static final String TAG = "Form.Field";
    public Control control;
    /**
     * value1 is an optional second value that stays empty unless the three-argument constructor
     * sets it.
     */
    public String name = "", value = "", caption, placeholder, controlClass = "com.elbetec.praxis_app.form.control.Control", value1 = "";
    private List<Validator> validators = new ArrayList<>();
    public Boolean noValue = false;
    public Boolean enabled = true;
    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }
    public Field(String name, String value, String value1) {
        this.name = name;
        this.value = value;
        this.value1 = value1;
    }
    public Field addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }

    public Control createViews(Context context) {
        return createViews(context, null);
    }
    public String getCaption() {
        // Without an explicit caption, the text comes from a string resource keyed by the name;
        // for example, name "email" reads "nform_email".
        return this.caption == null ? AppHelper.getString("nform_" + this.name) : this.caption;
    }
    public Boolean getEnabled() {
        return this.enabled;
    }
    public String getPlaceholder() {
        // The fallback key adds "_hint"; for example, name "email" reads "nform_email_hint".
        return this.placeholder == null ? AppHelper.getString("nform_" + this.name + "_hint") : this.placeholder;
    }
    public String getValue() {
        return this.value;
    }
    /**
     * Returns null when there are no validators or all of them pass; otherwise it returns the
     * first non-null message, with the field's name, caption and placeholder.
     */
    public Errors isValid(Form form) {
        Errors errors;
        for(Validator validator:validators) {
            String message = validator.isValid(this, form);
            if (message != null) {
                errors = new Errors ();
                errors.message = message;
                errors.fieldName = this.name;
                errors.caption = getCaption();
                errors.placeholder = getPlaceholder();
                return errors;
            }
        }
        return null;
    }
    /**
     * The setters return this so calls can be chained while a form is built.
     */
    public Field setCaption(String caption) {
        this.caption = caption;
        return this;
    }
    public Field setControlClass(String controlClass) {
        this.controlClass = controlClass;
        return this;
    }
    public Field setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }
    public Field setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }
    public Field setValue(String value) {
        this.value = value;
        return this;
    }
    /**
     * With resolution "x", every ".form.control." in the name is replaced, so
     * "com.elbetec.praxis_app.form.control.RadioControl" becomes
     * "com.elbetec.praxis_app.form.x.RadioControl". If that class is absent, the plain controlClass
     * is used.
     */
    public Control createViews(Context context, String resolution) {
        String className = this.controlClass;
        Class control = null;
        // With a null resolution the name is unchanged, so the fallback lookup below retries the
        // same class.
        if (resolution != null) className = className.replace(".form.control.", ".form." + resolution + ".");
        try {
            control = Class.forName(className);
        } catch(ClassNotFoundException e) {
            try {
                control = Class.forName(this.controlClass);
            } catch(ClassNotFoundException e2) {
                Log.e(TAG, "no control class found");
            }
        }
        if (control != null) {
            try {
                // The control class needs a public constructor taking a Context.
                Constructor constructor = control.getConstructor(Context.class);
                Object item = constructor.newInstance(context);
                this.control = (Control)item;
                return this.control;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
