package app.css;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple selector split into its tag and classes: "label.black.centered" gives the tag "label"
 * and the classes [black, centered]; ".darkBar" gives an empty tag.
 */
class SelectorParts {
    public String tag = "";
    public List<String> classes = new ArrayList<>();

    public static SelectorParts parse(String text) {
        SelectorParts parts = new SelectorParts();
        String[] pieces = text.trim().split("\\.");
        parts.tag = pieces.length > 0 ? pieces[0] : "";
        for (int i = 1; i < pieces.length; i++) {
            if (!pieces[i].isEmpty()) {
                parts.classes.add(pieces[i]);
            }
        }
        return parts;
    }
}
