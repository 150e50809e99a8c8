/*
 * Collects the fields declared as field children of a group node, built through Field2.create;
 * other child tags are ignored. It does not attach the fields; Fieldset adds them to its own list
 * and attaches them there. validate must run before isValid reflects current values.
 */
package app.form;

import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class FieldGroup {
    public String name = "";
    public String title = "";
    public List<Field2> fields = new ArrayList<>();

    public FieldGroup(XmlNode xml) {
        if (xml.hasAttribute("name")) {
            this.name = xml.getAttribute("name");
        }
        if (xml.hasAttribute("title")) {
            this.title = xml.getAttribute("title");
        }

        for (XmlNode node : xml.getChildren()) {
            if (node.tag.equals("field")) {
                Field2 f = Field2.create(node);
                this.addField(f);
            }
        }
    }

    public void addField(Field2 f) {
        this.fields.add(f);
    }

    public boolean isValid() {
        for (Field2 field : this.fields) {
            if (!field.isValid())
                return false;
        }
        return true;
    }

    public void validate() {
        for (Field2 field : this.fields) {
            field.validate();
        }
    }
}
