package com.elbetec.praxis_app.utils;

import de.elbetec.libs.common.xml.XmlNode;

import java.util.HashMap;
import java.util.Map;

public class XMLHelper {

    /**
     * An error the server reported in its XML answer. code is the server's error number (100 =
     * the account was deleted), getMessage() its text.
     */
    public static class XmlException extends RuntimeException {
        public int code;

        public XmlException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The server answers an error with
     * {@code <error_root><code>100</code><message>...</message></error_root>}, as the document
     * itself or as a child of its root. Returns that error, or null for any other document
     * (also for null). A code that is not a number counts as 500, a server error.
     */
    public static XmlException responseError(XmlNode root) {
        if (root == null) {
            return null;
        }
        XmlNode error = root.tag.equals("error_root") ? root : root.findChild("error_root");
        if (error == null) {
            return null;
        }
        int code;
        try {
            code = Integer.parseInt(error.getChildText("code").trim());
        } catch (NumberFormatException e) {
            code = 500;
        }
        return new XmlException(code, error.getChildText("message"));
    }

    /**
     * Writes the map as {@code <map><entry key=".." val=".."/></map>}; XMLtoMap reads it back.
     */
    public static String mapToXML(Map<String, String> map) {
        XmlNode root = new XmlNode("map");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            XmlNode node = new XmlNode("entry");
            node.setAttribute("key", entry.getKey());
            node.setAttribute("val", entry.getValue() == null ? "" : entry.getValue());
            root.addChild(node);
        }
        return root.toString();
    }

    public static Map<String, String> XMLtoMap(String xml) {
        Map<String, String> map = new HashMap<>();
        XmlNode root = XmlNode.parseString(xml);
        if (root != null) {
            for (XmlNode node : root.findChildren("entry")) {
                if (node.hasAttribute("key")) {
                    map.put(node.getAttribute("key"), node.getAttributeOrDefault("val", ""));
                }
            }
        }
        return map;
    }
}
