/*
 * Holds form fields by name in insertion order and builds one column layout from them. It pushes
 * values into each field's control, and after validate it exposes the errors. Fields create their
 * controls once in createYlayouts, and later rebuilds only reattach those controls. validate must
 * run before isValid or the error getters mean anything. getFirstErrorString then turns the first
 * error into text through resource lookup.
 */
package com.elbetec.praxis_app.form;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Errors;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutHost;
import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* This is form manager, which is responsible to keep values, validate and display errors for fields.
*
* @deprecated
*/
@SuppressWarnings("unused")
@Deprecated
public class Form {
  private static final String TAG = "Form";

  /**
   * Insertion order sets display order and error order. Putting an existing name replaces the
   * field but keeps its old position.
   */
  private Map<String, Field> fields = new LinkedHashMap<>();
  /**
   * Holds only failing fields. It stays empty until validate is first called.
   */
  private Map<String, Errors> errors = new LinkedHashMap<String, Errors>();
  /**
   * Passed to each field's createViews to choose which controls it builds.
   */
  public String controlset = null;

  /**
   * Created lazily by createYlayouts. The insert methods rebuild only after it exists.
   */
  private LayoutNode formLayout;


  public Form addField(Field field) {
    fields.put(field.name, field);
    return this;
  }

  // insert new field in given position
  public Form addFieldAfter(Field newField, String beforeFieldId)
  {
    // For example, fields a,b with addFieldAfter(c, "a") become a,c,b. If beforeFieldId is absent,
    // c is not added at all.
    Map<String, Field> new_fields = new LinkedHashMap<String, Field>();

    for (Map.Entry<String, Field> entry : fields.entrySet()) {
      new_fields.put(entry.getKey(), entry.getValue());
      if (entry.getKey().equals(beforeFieldId)) {
        new_fields.put(newField.name, newField);
      }
    }

    fields = new_fields;

    // Before the layout has a view, no rebuild happens here; a later createYlayouts call picks up
    // the new order.
    if (formLayout != null) {
      View view = formLayout.view;
      if (view != null) {
        Context ctx = view.getContext();
        createYlayouts(ctx);
      }
    }

    return this;
  }

  // insert new field in given position
  public Form addFieldBefore(Field newField, String beforeFieldId)
  {
    // For example, fields a,b with addFieldBefore(c, "b") become a,c,b. If beforeFieldId is
    // absent, c is dropped.
    Map<String, Field> new_fields = new LinkedHashMap<String, Field>();

    for (Map.Entry<String, Field> entry : fields.entrySet()) {
      if (entry.getKey().equals(beforeFieldId)) {
        new_fields.put(newField.name, newField);
      }
      new_fields.put(entry.getKey(), entry.getValue());
    }

    fields = new_fields;

    if (formLayout != null) {
      View view = formLayout.view;
      if (view != null) {
        Context ctx = view.getContext();
        createYlayouts(ctx);
      }
    }

    return this;
  }

  public LayoutNode createYlayouts(Context ctx) {
    if (formLayout == null) {
      formLayout = new LayoutNode(ctx);
    }

    formLayout.setFlexDirection(YogaFlexDirection.COLUMN);
    formLayout.setAlignItems(YogaAlign.STRETCH);

    // Detaching and then reappending lets controls keep their state when the order changes.
    formLayout.detachChildren();

    for (Map.Entry<String, Field> entry : fields.entrySet()) {
      Field f = entry.getValue();

      if (f.control == null) {
        // The next line relies on createViews having set f.control.
        LayoutHost control = f.createViews(ctx, controlset);
        formLayout.appendChild(control.getLayout());
        f.control.setField(f);
      }

      else {
        formLayout.appendChild(f.control.getLayout());
      }
    }

    // This assumes formLayout has a view; otherwise it throws.
    formLayout.view.setFocusable(true);
    formLayout.view.setFocusableInTouchMode(true);


    return formLayout;
  }

  public Map<String, Errors> getAllErrors() {
    return this.errors;
  }

  public Field getField(String fieldName) {
    return fields.get(fieldName);
  }

  /**
  * Return list of fields which contains values.
  *
  * @return List<Field>
  */
  public List<Field> getFields() {
    List<Field> list = new ArrayList<>();

    for (Map.Entry<String, Field> e : fields.entrySet()) {
      if (e.getValue().noValue) {
        continue;
      }
      list.add(e.getValue());
    }

    return list;
  }

  /**
   * Returns the first failing field in field order, or null if validate found no errors or never
   * ran.
   */
  public Errors getFirstError() {
    Iterator<Map.Entry<String, Errors>> it = errors.entrySet().iterator();
    if (it.hasNext()) {
      Map.Entry<String, Errors> e = it.next();
      return e.getValue();
    }

    return null;
  }

  /**
   * For example, with prefix "reg_", field "email" and message "invalid", it tries
   * "reg_email_invalid", "email_invalid", "reg_invalid" and "error_invalid". The first existing
   * resource becomes the template; if none exists, the raw message is used. The caption, or the
   * placeholder when the caption is empty, is the only format argument.
   */
  public String getFirstErrorString(String tPrefix) {
    Errors e = getFirstError();

    if (e == null) {
      return null;
    }

    String caption = e.caption;
    if (caption.equals("")) {
      caption = e.placeholder;
    }

    String[] tArgs = new String[]{ caption };


    String message_template = e.message;
    String[] errorLabel = new String[]{
      tPrefix + e.fieldName + "_" + e.message,
      e.fieldName + "_" + e.message,
      tPrefix + e.message,
      "error_" + e.message
    };

    for (String label : errorLabel) {
      if (AppHelper.hasResource(label)) {
        message_template = label;
        break;
      }
    }
    message_template = AppHelper.formatString(message_template, tArgs);
    return message_template;
  }

  public String getValue(String key) {
    Field f = getField(key);
    if (f != null) {
      return f.value;
    }
    return null;
  }

  /**
  * Return keys with values for fields.
  *
  *
  * @return HashMap<String, String>
  */
  public HashMap<String, String> getValues() {
    // Keyed by field name. Fields with noValue are left out, and null values are kept as null.
    HashMap<String, String> data = new HashMap<String, String>();
    for (Map.Entry<String, Field> e : this.fields.entrySet()) {
      if (e.getValue().noValue) {
        continue;
      }
      data.put(e.getKey(), e.getValue().value);
    }
    return data;
  }

  public Boolean hasField(String fieldName) {
    return fields.keySet().contains(fieldName);
  }

  /**
   * Reflects only the last validate call, and returns true before any validation.
   */
  public boolean isValid() {
    return errors.size() == 0;
  }

  // remove field by name
  public void removeField(String fieldName) {
    // Any entry for this field in errors stays until the next validate call.
    Field field = fields.remove(fieldName);

    if (field != null) {
      if (field.control != null) {
        LayoutNode fieldLayoutNode = field.control.getLayout();
        if (fieldLayoutNode != null && formLayout != null) {
          formLayout.detachChild(fieldLayoutNode);
        }
      }
    }
  }

  public void setValue(String key, String value) {
    Log.d(TAG, "setting field: " + key + " with value: " + value);
    Field f = getField(key);

    if (f != null) {
      // Setting the value alone is not visible; setField pushes it into an existing control.
      f.value = value;

      if (f.control != null) {
        f.control.setField(f);
      }
    }
  }

  /**
   * Applies only to DateTimeField, storing day in value and duration in value1. Any other field or
   * unknown key is ignored.
   */
  public void setValue(String key, String day, String duration) {
    Log.d(TAG, "setting field: " + key + " with values: " + day + "and" + duration);
    Field f = getField(key);

    if (f != null) {
      if (f instanceof DateTimeField) {
        f.value = day;
        f.value1 = duration;

        if (f.control != null) {
          f.control.setField(f);
        }
      }
    }
  }

  /**
   * Keys with no matching field are skipped by setValue.
   */
  public void setValues(Map<String, String> values) {
    for (Map.Entry<String, String> e : values.entrySet()) {
      setValue(e.getKey(), e.getValue());
    }
  }

  public void validate() {
    // A fresh map clears stale errors. Each field receives this form, so its check can read other
    // fields' values.
    errors = new LinkedHashMap<String, Errors>();
    for (Map.Entry<String, Field> e : fields.entrySet()) {
      Errors error = e.getValue().isValid(this);
      if (error != null) {
        errors.put(e.getKey(), error);
      }
    }
  }
}
