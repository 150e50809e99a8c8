/*
 * Keeps one translation table per language key in a process-wide singleton and answers lookups for
 * the language held in the public language field. loadLocale fills tables from XML assets and
 * addTranslations fills them from maps; both create a table on first use and merge into it
 * afterwards, so a later entry replaces an earlier one with the same key.
 */
package de.elbetec.libs.common.localization;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import de.elbetec.libs.common.file.FileUtils;

public class TranslationManager {
    private Map<String, TranslationTable> translations = new HashMap<>();
    public String language = "en";

    public static TranslationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TranslationManager() {
    }

    /**
     * When the current language has no table, the key comes back unchanged, e.g. language "de"
     * with nothing loaded gives translate("ok") = "ok"; TranslationTable applies the same fallback
     * to unknown keys.
     */
    public String translate(String key) {
        TranslationTable table = this.translations.get(this.language);
        if (table == null) {
            return key;
        }
        return table.translate(key);
    }

    public boolean hasTranslation(String key) {
        TranslationTable table = this.translations.get(this.language);
        if (table == null) {
            return false;
        }
        return table.hasKey(key);
    }

    public void loadLocale(String languageKey, String fileName, Context ctx) {
        Log.d("i18n","loading " + fileName);
        String content = FileUtils.readAsset(ctx, fileName);
        // A missing asset only logs, and any table already loaded for languageKey stays as it was.
        if (content == null) {
            Log.e("i18n","cannot load assets file");
            return;
        }

        TranslationTable table = this.translations.get(languageKey);

        if (table == null) {
            table = new TranslationTable();
            this.translations.put(languageKey, table);
        }

        table.load(content);
    }


    public void addTranslations(String languageKey, Map<String, String> table) {

        TranslationTable tbl = this.translations.get(languageKey);

        if (tbl == null) {
            tbl = new TranslationTable();
            this.translations.put(languageKey, tbl);
        }

        tbl.putAll(table);
    }

    /**
     * The holder class is initialized only on the first getInstance call, so the JVM creates the
     * instance lazily and exactly once.
     */
    private static class SingletonHolder {
        public static final TranslationManager INSTANCE = new TranslationManager();
    }


}
