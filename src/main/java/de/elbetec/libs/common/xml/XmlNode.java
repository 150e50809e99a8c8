/*
 * Builds a small in-memory tree from XML with Android's pull parser and writes it back out as XML
 * text. parse keeps a cursor node: each start tag creates a child of the cursor and moves into it,
 * text goes onto the cursor, and each end tag moves back up through a weak parent link, stopping
 * at the root. The lookup helpers search direct children only.
 */
package de.elbetec.libs.common.xml;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlNode {


    /**
     * Weak, so a child does not keep its parent alive; getParent returns null once the parent is
     * collected or when no parent was set.
     */
    private WeakReference<XmlNode> parent;

    public String tag = "";
    public String text = "";

    public Map<String,String> attributes = new HashMap<>();
    public List<XmlNode> children  = new ArrayList<>();

    public XmlNode(String tag) {
        this.tag = tag;
    }

    /**
     * & is replaced first; otherwise the & in an already written &lt; would be escaped again into
     * &amp;lt;.
     */
    private String escapeAttribute(String source) {
        source = source.replace("&", "&amp;");
        source = source.replace("<", "&lt;");
        source = source.replace("\"", "&quot;");

        return source;
    }

    private String escapeText(String source) {
        return source.replace("&", "&amp;");
    }


    public static XmlNode parse(InputStream stream, String chrEncoding) {
        XmlPullParser parser = Xml.newPullParser();
        // the node reached last is returned, also when parsing stops on an error
        XmlNode currentNode = null;

        try {
            parser.setInput(stream, chrEncoding);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG){
                    String tag_name = parser.getName();
                    XmlNode newNode = new XmlNode(tag_name);

                    int attributeCount =parser.getAttributeCount();
                    for(int i =0 ;i < attributeCount; ++i) {
                        String name = parser.getAttributeName(i);
                        // A two-character backslash-n inside an attribute value becomes the
                        // platform line separator, e.g. val="a\nb" yields a two-line string.
                        String fixedValue = parser.getAttributeValue(i).replace("\\n", System.getProperty("line.separator"));

                        newNode.attributes.put(name, fixedValue);
                    }

                    // The first start tag has no cursor yet and becomes the root; every later one
                    // is attached under the cursor.
                    if (currentNode != null) {
                        currentNode.children.add(newNode);
                        newNode.setParent(currentNode);
                    }

                    currentNode = newNode;
                } else if (eventType ==  XmlPullParser.TEXT) {
                    // Overwrites rather than appends, so whitespace that follows a child's end tag
                    // becomes the parent's text.
                    String text = parser.getText();
                    if (currentNode != null) {
                        currentNode.text = text;
                    }
                } else if(eventType == XmlPullParser.END_TAG){
                    // At the root's end tag there is no parent, so the cursor stays on the root
                    // and a completed parse returns it.
                    if (currentNode != null && currentNode.getParent() != null) {
                        currentNode = currentNode.getParent();
                    }
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e("xml:: parser" , "got exception #1: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("xml:: parser" , "got exception #2: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return currentNode;
    }

    public static XmlNode parseString(String data) {
        return parseStringWithCharset(data,"UTF-8");
    }

    public static XmlNode parseStringWithCharset(String data, String charset) {

        Charset chr = Charset.forName(charset);

        // The string is encoded with the same charset that is passed to the parser, so the bytes
        // and the declared encoding agree; an unknown charset name makes Charset.forName throw.
        ByteArrayInputStream buffer = new ByteArrayInputStream(data.getBytes(chr));

        return parse(buffer, charset);
    }

    public void addChild(XmlNode node) {
        children.add(node);
    }

    /**
     * False for nodes built with an empty tag, such as the one getOrCreateChild returns when no
     * child matches.
     */
    public boolean hasTag() {
        return !this.tag.equals("");
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getAttributeOrDefault(String name, String defaultValue) {
        String value =  attributes.get(name);
        return (value == null) ? defaultValue : value;
    }

    public List<XmlNode> getChildren() {
        return children;
    }

    public List<XmlNode>  findChildren(String name) {
        List<XmlNode> matches = new ArrayList<>();

        for (XmlNode child : children) {
            if (child.tag.equals(name)) {
                matches.add(child);
            }
        }
        return matches;
    }

    /**
     * Returns the first direct child with that tag in document order, or null; findChildren
     * collects all matches into a new list.
     */
    public XmlNode findChild(String name) {
        for (XmlNode child : children) {
            if (child.tag.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public String getChildText(String name) {
        XmlNode child = findChild(name);
        return child != null ? child.text : "";
    }

    public XmlNode getParent() {
        return parent == null ? null : parent.get();
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public XmlNode getOrCreateChild(String name) {
        XmlNode result = findChild(name);

        if (result != null) {
            return result;
        }

        result = new XmlNode("");
        return result;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setParent(XmlNode parent) {
        this.parent = new WeakReference<>(parent);
    }

    /**
     * Example: tag a with attribute x=1 and no text or children gives <a x="1"/>, and with text
     * "hi" it gives <a x="1">hi</a>. Attribute order follows HashMap iteration, not input order.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('<');
        buffer.append(tag);

        // print attributes
        if (attributes.size() > 0) {
            for(Map.Entry<String, String> entry : attributes.entrySet()) {
                buffer.append(' ');
                buffer.append(entry.getKey());
                buffer.append("=\"");
                buffer.append(escapeAttribute(entry.getValue()));
                buffer.append("\"");
            }
        }

        boolean noTextNoChildren = text.equals("") && children.size() ==0;

        if (noTextNoChildren) {
            buffer.append("/>");
        }  else {
            buffer.append('>');

            // Text is written when it has non-whitespace content or when there are no children, so
            // whitespace-only text between children is dropped.
            if (!text.trim().equals("")||(!(children.size() >0))) {
                buffer.append(escapeText(text));
            }

            for (XmlNode child : children) {
                buffer.append(child.toString());
            }

            buffer.append("</");
            buffer.append(tag);
            buffer.append('>');

        }

        return buffer.toString();
    }
}
