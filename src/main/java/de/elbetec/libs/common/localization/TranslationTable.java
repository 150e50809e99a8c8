/*
 * Maps translation keys to texts, filled from an XML document or a map, and returns the key itself
 * when no text is stored.
 */
package de.elbetec.libs.common.localization;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import de.elbetec.libs.common.xml.XmlNode;

public class TranslationTable {
    private Map<String, String> translations = new HashMap<>();


    public String translate(String key) {
        String translatedText = translations.get(key);

        if (translatedText != null) {
            return translatedText;
        }

        return key;
    }

    public boolean hasKey(String key) {
        return translations.containsKey(key);
    }

    /**
     * Reads only the direct children of the parsed root, and each child needs both key and val
     * attributes or it is skipped; e.g. <t><s key="ok" val="OK"/><s key="x"/></t> stores one entry
     * and logs 1.
     */
    public void load(String content) {
        XmlNode rootNode = XmlNode.parseString(content);

        int count = 0;
        for (XmlNode node : rootNode.getChildren()) {
            String key = node.getAttribute("key");
            String val = node.getAttribute("val");

            if (key == null || val == null) {
                continue;
            }

            translations.put(key, val);
            ++count;
        }

        Log.d("i18n", "loaded " + count + " translations");
    }

    public void putAll(Map<String, String> table) {
        for (Map.Entry<String, String> entry : table.entrySet()) {
            translations.put(entry.getKey(), entry.getValue());
        }
    }
}
