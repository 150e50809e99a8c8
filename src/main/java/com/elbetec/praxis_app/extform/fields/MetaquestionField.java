/*
 * Form field that sets noValue, so Form leaves it out of getFields and getValues.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.common.xml.XmlNode;

import app.form.Field2;

public class MetaquestionField extends Field2 {

  public MetaquestionField(XmlNode aXml) {
    super(aXml);
    noValue = true;
  }
}
