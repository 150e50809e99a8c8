/*
 * Returns null when a RheumaPickerField holds at least one value. It returns the key "is_empty"
 * otherwise, which includes a null set and any other field type.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.validator.Validator;

/**
 * At least one location must be chosen.
 */
public class RheumaPickerValidator implements Validator {

  @Override
  public String isValid(Field field, Form form) {
    if (field instanceof RheumaPickerField) {
      RheumaPickerField pickerField = (RheumaPickerField) field;
      if (pickerField.values != null && !pickerField.values.isEmpty()) {
        return null;
      }
    }
    return "is_empty";
  }
}
