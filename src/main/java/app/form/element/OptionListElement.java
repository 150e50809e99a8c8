package app.form.element;

import app.form.Field2;
import de.elbetec.libs.common.xml.XmlNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Element with a list of options
 */
public class OptionListElement extends Field2 {
   
   /**
    * Options read from the "v" children, keyed by their "key" attribute, or by
    * their "val" attribute where no key is given.
    */
   public Map<String, String> options = new LinkedHashMap<>();

   public OptionListElement(XmlNode n) {
      super(n);
      // A null node leaves the option map empty.
      if (n != null) {
         List<XmlNode> optionNodes = n.findChildren("v");
         for (XmlNode on : optionNodes) {
            String val = on.getAttribute("val");
            String key = on.getAttribute("key");
            // Children without a val are skipped. A repeated key keeps its first position in the
            // map but takes the last value.
            if (val != null) {
               if (key != null) {
                  options.put(key, val);
               } else {
                  options.put(val, val);
               }
            }
         }
      }
   }
}
