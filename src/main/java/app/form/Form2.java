/*
 * Builds a form from XML as a list of fieldsets and offers form-wide lookup, values, validation
 * and visibility over them. setValue writes every field with the given name, reruns visibility
 * across all fieldsets, then reports the first changed field to subject subscribers and to the
 * listener. Lookups search fieldsets in list order and return the first match.
 */
package app.form;

import android.util.Log;

import app.form.util.CollectionUtils;

import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class Form2 {
    public String name;
    public FormRenderer renderer;
    public boolean usingTranslations = false;
    public PublishSubject<Field2> subject = PublishSubject.create();
    private FormListener listener;
    private final List<Fieldset> fieldsets = new ArrayList<>();

    public Form2(String xml) {
        this(XmlNode.parseString(xml));
    }

    public Form2(XmlNode xml) {
        Log.d("frm:", "got root node: " + xml.tag);

        // Without a name attribute the name stays null.
        if (xml.hasAttribute("name"))
            this.name = xml.getAttribute("name");

        String usingTranslationsAttr = xml.getAttribute("usingtranslations");
        if (usingTranslationsAttr != null)
            this.usingTranslations = usingTranslationsAttr.equals("true");

        // Fields outside any fieldset are collected into one implicit fieldset built from the root node.
        boolean createdImplicit = false;
        // The root node itself becomes that fieldset, created at most once and placed where the
        // first loose child appears; info children do not trigger it, and Fieldset reads only
        // field and group children from the root.
        for (XmlNode node : xml.getChildren()) {
            if (node.tag.equals("fieldset")) {
                Fieldset f = new Fieldset(node, this);
                this.fieldsets.add(f);
            } else if (!node.tag.equals("info")) {
                if (!createdImplicit) {
                    createdImplicit = true;
                    Fieldset f1 = new Fieldset(xml, this);
                    f1.name = xml.getAttribute("name");
                    this.fieldsets.add(f1);
                }
            }
        }
    }

    public void updateVisibility() {
        for (app.form.Fieldset f : this.fieldsets) {
            f.updateVisibility();
        }
    }

    public List<app.form.Fieldset> getFieldsets() {
        return this.fieldsets;
    }

    public List<Field2> getInvalidFields() {
        List<Field2> result = new ArrayList<>();
        for (app.form.Fieldset fs : this.fieldsets) {
            result.addAll(CollectionUtils.filterAll(fs.fields, f -> {
                return !f.isValid();
            }));
        }
        return result;
    }

    public Field2 findField(String name) {
        for (app.form.Fieldset fs : this.fieldsets) {
            Field2 f = fs.findField(name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public List<Field2> getFields() {
        List<Field2> result = new ArrayList<Field2>();
        for (app.form.Fieldset fs : this.fieldsets) {
            result.addAll(fs.fields);
        }
        return result;
    }

    public Fieldset findFieldset(String name) {
        for (app.form.Fieldset f : this.fieldsets) {
            // The null check is needed because the implicit fieldset takes the root's name, which
            // may be absent.
            if (f.name != null && f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public String getValue(String name) {
        Field2 f = this.findField(name);
        if (f != null) {
            return f.value;
        }
        // An unknown name gives an empty string, not null.
        return "";
    }

    public Map<String, String> getValues() {
        Map<String, String> values = new HashMap<String, String>();
        for (app.form.Field2 f : this.getFields()) {
            // With duplicate names the later field in fieldset order overwrites the earlier value.
            if (!f.noValue)
                values.put(f.name, f.value);
        }
        return values;
    }

    /**
     * Uses the results of the last validate call.
     */
    public boolean isValid() {
        for (app.form.Fieldset f : this.fieldsets) {
            if (!f.isValid())
                return false;
        }
        return true;
    }

    public void setValue(String fieldName, String value) {
        boolean changed = false;

        // All fields sharing the name are collected first; with none, nothing changes and no event
        // fires.
        List<app.form.Field2> fields = new ArrayList<app.form.Field2>();
        for (app.form.Field2 field : this.getFields()) {
            if (field.name.equals(fieldName)) {
                fields.add(field);
            }
        }
        for (app.form.Field2 f : fields) {
            f.value = value;
            changed = true;
        }

        if (changed) {
            // Visibility is recomputed before notifying, so subscribers and the listener see
            // updated disabled flags.
            this.updateVisibility();

            app.form.Field2 changedField = fields.get(0);

            this.subject.onNext(changedField);
            app.form.Form2.FormListener l = this.listener;
            if (l != null)
                l.onChange(changedField);
        }
    }

    public void setValues(Map<String, String> values) {
        for (Map.Entry<String, String> p : values.entrySet()) {
            // Each entry triggers a full visibility pass and its own change event, in the given
            // map's iteration order.
            this.setValue(p.getKey(), p.getValue());
        }
    }

    public void validate() {
        for (app.form.Fieldset f : this.fieldsets) {
            f.validate();
        }
    }

    public interface FormListener {
        void onChange(Field2 f);
    }
}
