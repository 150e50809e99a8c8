/*
 * A field built from an XML node by the base class, then flagged as carrying no value.
 */
package app.form.element;

import app.form.Field2;
import de.elbetec.libs.common.xml.XmlNode;

/**
 * Tag with no value
 */
public class NoValueElement extends Field2 {

   public NoValueElement(XmlNode n) {
      super(n);
      this.noValue = true;
   }
}
