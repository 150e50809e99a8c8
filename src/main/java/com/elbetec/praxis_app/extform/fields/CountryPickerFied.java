/*
 * Form field built from XML that adds an optional hint attribute, empty when absent.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.common.xml.XmlNode;

import app.form.Field2;

public class CountryPickerFied extends Field2 {
  public String hint = "";

  public CountryPickerFied(XmlNode aXml) {
    super(aXml);

    if (aXml.hasAttribute("hint")) {
      hint = aXml.getAttribute("hint");
    }
  }
}
