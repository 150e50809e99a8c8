/*
 * Models one form field read from an XML node: the constructor reads its attributes and turns each
 * validator child into a Validator2 subclass, and create picks a Field2 subclass by type. Fieldset
 * calls attach to give the field weak links to its form and fieldset. validate fills the errors
 * list that isValid and the nice-error methods read, so it must run before they give current
 * results. Title, subtitle and hint are translated through AppHelper only when the attached form
 * uses translations, while errors are looked up as resource keys whenever a form is reachable.
 */
package app.form;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Field2 {
	/**
	 * Written from the XML or by Fieldset.updateVisibility; a disabled field skips validation and
	 * so counts as valid.
	 */
	public boolean disabled = false;
	public boolean noValue = false;
	public String name = "";
	public String value = "";
	public String title = "";
	public String subtitle = "";
	public String type = "";
	public String control = "";
	public boolean showInfo = false;
	/**
	 * Condition "<field> <eq|ct> <value>" evaluated by Fieldset; when empty, visibility updates
	 * never change disabled.
	 */
	public String displayif = "";
	
	/**
	 * Weak links so a field does not keep its form or fieldset alive; both read as null before
	 * attach or after the referent is collected.
	 */
	private WeakReference<app.form.Fieldset> fieldset;
	private WeakReference<app.form.Form2> form;
	public List<String> errors = new ArrayList<String>();
    public Map<String, String> properties = new HashMap<String, String>();
	public List<app.form.Validator2> validators = new ArrayList<app.form.Validator2>();

    public Field2(XmlNode xml)
    {
        // A null node leaves every default in place.
        if (xml == null)
            return;

        String en = xml.getAttribute("name");
        if (en == null)
            en = "";
        this.name = en;

        this.value = xml.getAttribute("value");
        if (xml.hasAttribute("title"))
            this.title = xml.getAttribute("title");
        this.type = xml.getAttribute("type");

        if (xml.hasAttribute("control"))
            this.control = xml.getAttribute("control");

        if (xml.hasAttribute("disabled"))
            this.disabled = xml.getAttribute("disabled").equals("true");
        if (xml.hasAttribute("displayif"))
            this.displayif = xml.getAttribute("displayif");

        if (xml.hasAttribute("subtitle"))
            this.subtitle = xml.getAttribute("subtitle");

        this.properties = xml.attributes;

        // Only the six listed types create a validator; a node with a missing or other type is
        // skipped. The node's attributes become the validator's params.
        for (XmlNode node : xml.findChildren("validator")) {
            String vtype = node.getAttribute("type");
            if (vtype == null)
                vtype = "";
            Validator2 validator = null;
            if (vtype.equals("notempty")) {
                validator = new app.form.validator.RequiredValidator();
            } else if (vtype.equals("email")) {
                validator = new app.form.validator.EmailValidator2();
            } else if (vtype.equals("length")) {
                validator = new app.form.validator.LengthValidator2();
            } else if (vtype.equals("equalTo")) {
                validator = new app.form.validator.FieldMatchValidator();
            } else if (vtype.equals("minMax")) {
                validator = new app.form.validator.RangeValidator();
            } else if (vtype.equals("notInFuture")) {
                validator = new app.form.validator.FutureDateValidator();
            }

            if (validator != null) {
                validator.type = vtype;
                if (node.hasAttribute("message"))
                    validator.message = node.getAttribute("message");
                if (node.hasAttribute("stop"))
                    validator.stop = node.getAttribute("stop").equals("true");
                validator.params = node.attributes;
                this.validators.add(validator);
            }
        }
    }

    public static Field2 create(XmlNode xml) {
        return create(xml.getAttribute("type"), xml);
    }

    /**
     * The type, with null treated as empty, picks the subclass mapped below or else a plain
     * Field2, and then overrides the type the constructor read.
     */
    public static Field2 create(String type, XmlNode xml) {
        app.form.Field2 f;
        if (type == null)
            type = "";
        if (type.equals("string")) {
            f = new app.form.element.MultilineElement(xml);
        } else if (type.equals("caption")) {
            f = new app.form.element.NoValueElement(xml);
        } else if (type.equals("text")) {
            f = new app.form.element.DateElement(xml);
        } else if (type.equals("radiobox")) {
            f = new app.form.element.NumericElement(xml);
        } else if (type.equals("radio") || type.equals("radioscala")) {
            f = new app.form.element.TextInputElement(xml);
        } else if (type.equals("checkbox")) {
            f = new app.form.element.OptionListElement(xml);
        } else {
            f = new app.form.Field2(xml);
        }
        f.type = type;

        return f;
    }

    // Looks up the most specific resource key for the error, then formats it with title, name and subtitle.
    private String getNiceError(String message) {
        // A null message or an unreachable form returns the message unchanged.
        app.form.Form2 frm = this.getForm();
        if (message!=null&&frm!=null) {
            // Most specific key first; for form login, field email and message invalid it tries
            // login_email_invalid, login_invalid, email_invalid, then error_invalid, and keeps the
            // raw message if none exists.
            String[] potentialKeys = new String[]{
                    frm.name + "_" + this.name + "_" + message,
                    frm.name + "_" + message,
                    this.name + "_" + message,
                    "error_" + message
            };

            for (String key : potentialKeys) {
                if (AppHelper.hasResource(key)) {
                    message = key;
                    break;
                }
            }
            // The text is formatted with the translated title, the field name and the translated
            // subtitle, in that order.
            return AppHelper.formatString(message, new String[]{this.getNiceTitle(), this.name, this.getNiceSubTitle()});
        } else {
            return message;
        }
    }

    public void addError(String message) {
        this.errors.add(message);
    }

    public void attach(app.form.Form2 form, app.form.Fieldset fieldset) {
        this.form = new WeakReference<app.form.Form2>(form);
        this.fieldset = new WeakReference<app.form.Fieldset>(fieldset);
    }

    public void clearErrors() {
        // A new list is assigned, so a list taken earlier from errors keeps its entries.
        this.errors = new ArrayList<String>();
    }

    public app.form.Fieldset getFieldset() {
        return (this.fieldset != null ? this.fieldset.get() : null);
    }

    /**
     * Throws on an empty error list, so check isValid first.
     */
    public String getFirstError() {
        return this.errors.get(0);
    }

    public String getFirstNiceError() {
        return this.getNiceError(this.getFirstError());
    }

    public app.form.Form2 getForm() {
        return (this.form != null ? this.form.get() : null);
    }

    public List<String> getNiceErrors() {
        List<String> result = new ArrayList<String>();
        for (String message : this.errors) {
            result.add(this.getNiceError(message));
        }
        return result;
    }

    public String getNiceHint() {
        app.form.Form2 frm = this.getForm();
        // Without a hint attribute the result is an empty string.
        if (this.properties.containsKey("hint")) {
            String rawHint = this.properties.get("hint");
            if (frm!=null&&frm.usingTranslations) {
                return AppHelper.getString(rawHint);
            } else
                return rawHint;
        } else
            return "";
    }

    public String getNiceSubTitle() {
        app.form.Form2 frm = this.getForm();
        if (frm!=null&&frm.usingTranslations && !this.subtitle.equals(""))
            return AppHelper.getString(this.subtitle);
        else return this.subtitle;
    }

    public String getNiceTitle() {
        app.form.Form2 frm = this.getForm();
        if (frm!=null&&frm.usingTranslations && !this.title.equals(""))
            return AppHelper.getString(this.title);
        else return this.title;
    }

    public boolean isValid() {
        // Reflects only the last validate and any later addError calls.
        return this.errors.size() == 0;
    }

    public void validate() {
        // Reset first so each call reports only current problems; a disabled field ends with none.
        this.errors = new ArrayList<String>();
        if (this.disabled)
            return;

        // Validators run in XML order and failures accumulate, unless a failing validator has stop
        // set.
        for (app.form.Validator2 validator : this.validators) {
            String result = validator.check(this);
            if (result != null) {
                this.errors.add(result);
                if (validator.stop)
                    return;
            }
        }
    }
}
