/*
 * An option-list field whose options come from the node's "v" children, read by the parent
 * constructor; it declares no state of its own.
 */
package app.form.element;

import de.elbetec.libs.common.xml.XmlNode;

public class TextInputElement extends OptionListElement {

   public TextInputElement(XmlNode n) {
      super(n);
      if (n.hasAttribute("mintext")) {
         String minText = n.getAttribute("mintext");
      }
      if (n.hasAttribute("maxtext")) {
         String maxText = n.getAttribute("maxtext");
      }
      n.hasAttribute("subquestion");
   }
}
