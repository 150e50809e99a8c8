/*
 * Reads fixed XML and JSON strings, checks the values found by walking them, then writes each
 * result out and reads it again to check that the second parse gives the same values.
 */
package de.elbetec.libs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.elbetec.libs.common.json.JsonValue;
import de.elbetec.libs.common.xml.XmlNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** The XML and JSON readers that every server answer goes through. */
@RunWith(LayoutTestRunner.class)
public class ParsingTest {

    @Test
    public void xmlTreeWithAttributesAndTextSurvivesARoundTrip() {
        XmlNode root = XmlNode.parseString(
                "<account id=\"7\"><patient><token>a&amp;b</token></patient><doctor name=\"Dr &amp; Co\"/></account>");
        // The parsed tree and a reparse of its toString output are both checked, so &amp; in text
        // and attributes must come back as & and be escaped again on output.
        for (XmlNode node : new XmlNode[]{root, XmlNode.parseString(root.toString())}) {
            assertEquals("account", node.tag);
            assertEquals("7", node.getAttribute("id"));
            assertEquals("a&b", node.findChild("patient").getChildText("token"));
            assertEquals("Dr & Co", node.findChild("doctor").getAttribute("name"));
            assertEquals(node, node.findChild("doctor").getParent());
        }
    }

    @Test
    public void jsonNestedValuesAndMissingPaths() {
        JsonValue json = JsonValue.parse("{\"a\":{\"b\":[1,\"two\",{\"c\":true}]}}");
        JsonValue list = json.getChild("a").getChild("b");
        assertEquals(Integer.valueOf(1), list.getItem(0).getInt());
        assertEquals("two", list.getItem(1).getString());
        assertEquals(Boolean.TRUE, list.getItem(2).getChild("c").getBoolean());
        // A missing key followed by an out-of-range index must not throw; the chain ends in a
        // value whose optString gives the fallback.
        assertEquals("none", json.getChild("x").getItem(3).optString("none"));
        assertEquals(JsonValue.JsonType.NULL, JsonValue.parse("not json").type);
        assertEquals("two", JsonValue.parse(json.toJson().toString()).getChild("a").getChild("b").getItem(1).getString());
        // A number read as a string gives null and is not converted to text.
        assertNull(list.getItem(0).getString());
    }
}
