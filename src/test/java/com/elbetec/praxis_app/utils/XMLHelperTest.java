/*
 * Hands responseError three parsed answers: an error_root at the top, one nested inside another
 * root, and a normal answer with its own message element. The first two give code and message, the
 * third null, so a message element alone does not make an error.
 */
package com.elbetec.praxis_app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.elbetec.libs.common.xml.XmlNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** The server's error element, as every XML answer is checked for it. */
@RunWith(LayoutTestRunner.class)
public class XMLHelperTest {

    @Test
    public void errorDocumentGivesCodeAndMessageAndANormalOneNone() {
        // The parser resolves the character reference, so the message compares equal to the
        // umlaut.
        XMLHelper.XmlException deleted = XMLHelper.responseError(XmlNode.parseString(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error_root><code>100</code><message>Konto gel&#246;scht</message></error_root>"));
        assertEquals(100, deleted.code);
        assertEquals("Konto gelöscht", deleted.getMessage());

        XMLHelper.XmlException nested = XMLHelper.responseError(XmlNode.parseString(
                "<hash><error_root><code>400</code><message>E-Mail bereits registriert</message></error_root></hash>"));
        assertEquals(400, nested.code);
        assertEquals("E-Mail bereits registriert", nested.getMessage());

        assertNull(XMLHelper.responseError(XmlNode.parseString(
                "<patient><id>7</id><token>abc</token><message>Hallo</message></patient>")));
    }
}
