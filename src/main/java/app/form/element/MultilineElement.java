/*
 * Another field subclass that only forwards its XML node to the base constructor.
 */
package app.form.element;

import app.form.Field2;
import de.elbetec.libs.common.xml.XmlNode;

public class MultilineElement extends Field2 {

   public MultilineElement(XmlNode n) {
      super(n);
   }

}
