// Stand-in for the practice's backend (not the real service): writes the compact XML documents
// the app's parsers read. Text and attribute values are escaped with numeric character
// references, which survive the entity unescaping some parsers do before reading the body.
package server;

import java.util.ArrayDeque;
import java.util.Deque;

final class Xml {

    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final Deque<String> open = new ArrayDeque<>();

    /** Opens an element; attrs are name/value pairs. */
    Xml open(String tag, Object... attrs) {
        out.append('<').append(tag);
        attributes(attrs);
        out.append('>');
        open.push(tag);
        return this;
    }

    /** A leaf element with text; null is written as empty. */
    Xml leaf(String tag, Object text) {
        out.append('<').append(tag).append('>').append(esc(text)).append("</").append(tag).append('>');
        return this;
    }

    /** An element without content; attrs are name/value pairs. */
    Xml empty(String tag, Object... attrs) {
        out.append('<').append(tag);
        attributes(attrs);
        out.append("/>");
        return this;
    }

    /** An element with attributes and text. */
    Xml text(String tag, Object text, Object... attrs) {
        out.append('<').append(tag);
        attributes(attrs);
        out.append('>').append(esc(text)).append("</").append(tag).append('>');
        return this;
    }

    Xml close() {
        out.append("</").append(open.pop()).append('>');
        return this;
    }

    @Override
    public String toString() {
        while (!open.isEmpty()) {
            close();
        }
        return out.toString();
    }

    /** The error document: code and message as the first two child nodes of error_root. */
    static String error(int code, String message) {
        return new Xml().open("error_root").leaf("code", code).leaf("message", message).toString();
    }

    private void attributes(Object[] attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            out.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        }
    }

    static String esc(Object value) {
        if (value == null) {
            return "";
        }
        String s = value.toString();
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&#38;"); break;
                case '<': b.append("&#60;"); break;
                case '>': b.append("&#62;"); break;
                case '"': b.append("&#34;"); break;
                case '\n': b.append("&#10;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
