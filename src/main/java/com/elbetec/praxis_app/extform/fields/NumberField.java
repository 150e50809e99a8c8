/*
 * Form field built from XML whose only extra data is an optional hint attribute, "" when absent.
 */
package com.elbetec.praxis_app.extform.fields;

import android.util.Log;

import de.elbetec.libs.common.xml.XmlNode;

import app.form.Field2;

public class NumberField extends Field2 {
  private static final String TAG = "NumberField:";
  public String hint = "";

  public NumberField(XmlNode aXml) {
    super(aXml);
    Log.d(TAG, "draw NumberField");

    if (aXml.hasAttribute("hint")) {
      hint = aXml.getAttribute("hint");
    }
  }
}
