/*
 * Form field built from XML that reads each "v" child into two parallel lists: display values and
 * submitted keys.
 */
package com.elbetec.praxis_app.extform.fields;

import android.util.Log;

import de.elbetec.libs.common.xml.XmlNode;

import app.form.Field2;

import java.util.ArrayList;
import java.util.List;

public class CheckboxField extends Field2 {
  private static final String TAG = "CheckboxField:";
  public List<String> values = new ArrayList<>();
  public List<String> keys = new ArrayList<>();

  public CheckboxField(XmlNode aXml) {
    super(aXml);
    Log.d(TAG, "draw CheckboxField");

    // Children without "val" are skipped. Key defaults to val, so <v val="Yes"/> gives key "Yes",
    // and values and keys always stay the same length.
    for (XmlNode v : aXml.findChildren("v")) {
      if (v.hasAttribute("val")) {
        String val = v.getAttribute("val");
        String key = v.getAttribute("val");
        if (v.hasAttribute("key")) {
          key = v.getAttribute("key");
        }
        values.add(val);
        keys.add(key);
      }
    }
  }
}
