/*
 * Holds the fields of one fieldset node, including those nested in group children, and links each
 * to the owning form through attach. updateVisibility evaluates each field's displayif condition
 * against values found anywhere in the form, writes the result into the field's disabled flag,
 * and, when any flag changed and the form has a renderer, asks it once to reapply visibility.
 * validate and isValid run over the same flat field list.
 */
package app.form;

import android.util.Log;

import de.elbetec.libs.common.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Fieldset {
    public List<app.form.Field2> fields = new ArrayList<>();
    public List<app.form.FieldGroup> groups = new ArrayList<>();
    public boolean disabled = false;
    public String name = "";

    public WeakReference<app.form.Form2> form;

    public Fieldset(XmlNode xml, app.form.Form2 form) {
        // Stored before the children are read, because addField attaches each field to
        // this.form.get().
        this.form = new WeakReference<app.form.Form2>(form);
        String en = xml.getAttribute("name");
        if (en != null)
            this.name = en;

        if (xml.hasAttribute("disabled"))
            this.disabled = xml.getAttribute("disabled").equals("true");
        if (xml.hasAttribute("title"))
            xml.getAttribute("title");

        for (XmlNode node : xml.getChildren()) {
            if (node.tag.equals("field")) {
                app.form.Field2 f = app.form.Field2.create(node);
                this.addField(f);
            } else if (node.tag.equals("group")) {
                FieldGroup g = new FieldGroup(node);
                this.groups.add(g);
                // Group fields also go into the flat list so validation, lookup and visibility
                // cover them.
                for (app.form.Field2 f : g.fields) {
                    this.addField(f);
                }
            }
        }
    }

    // Condition format: "<field> <eq|ct> <value>"; returns true when the field should be disabled.
    private boolean evaluateCondition(String condition) {
        // Splits on single spaces, so a condition needs exactly three words; "country eq DE"
        // disables the field when country's value is not DE, and ct disables it when the value
        // does not contain the word.
        String[] parts = condition.split(" ");
        if (parts.length == 3) {
            app.form.Form2 form = this.getForm();
            if (form != null) {
                String fieldName = parts[0];
                app.form.Field2 field = form.findField(fieldName);
                if (field != null) {
                    String expected = parts[2];
                    String op = parts[1];

                    if (op.equals("eq")) {
                        return !field.value.equals(expected);
                    } else if (op.equals("ct")) {
                        return !field.value.contains(expected);
                    }
                }
            }
        }
        // A malformed condition, unknown operator, missing form or unknown field is logged and
        // leaves the field enabled.
        Log.e("frm:", "!!! wrong visibility calculation !!!");
        return false;
    }

    public void addField(app.form.Field2 f) {
        f.attach(this.form.get(), this);
        this.fields.add(f);
    }

    public void updateVisibility() {

        boolean changed = false;
        // Only fields with a condition are touched; all are updated before the renderer is
        // notified once.
        for (app.form.Field2 f : this.fields) {
            if (!f.displayif.equals("")) {
                boolean oldState = f.disabled;
                boolean newState = this.evaluateCondition(f.displayif);
                f.disabled = newState;

                if (oldState != newState) {
                    Log.d("frm:", "state of " + f.name + " changed to " + newState);
                    changed = true;
                }
            }
        }

        if (changed) {
            app.form.Form2 frm = this.getForm();
            if (frm!=null&&frm.renderer!=null) {
                Log.d("frm:", "got both form and renderer");
                frm.renderer.applyFieldsVisibility();
            }
        }
    }

    public app.form.Field2 findField(String name) {
        for (app.form.Field2 f : this.fields) {
            // The first field with the name wins; later duplicates are never returned.
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public app.form.Form2 getForm() {
        return (this.form != null ? this.form.get() : null);
    }

    public FieldGroup findGroup(String name) {
        for (FieldGroup g : this.groups) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    public boolean isValid() {
        for (app.form.Field2 f : this.fields) {

            // Stops at and logs the first invalid field.
            if (!f.isValid()) {
                Log.d("frm:", "error in field: " + f.name + " : " + f.errors);
                return false;
            }
        }
        return true;
    }

    public void validate() {
        for (app.form.Field2 f : this.fields) {
            f.validate();
        }
    }
}
