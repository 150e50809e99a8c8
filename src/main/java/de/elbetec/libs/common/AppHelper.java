/*
 * Gives static access to the running Application through reflection, and to translated strings
 * through the TranslationManager singleton; formatString builds on getString by filling in
 * numbered placeholders.
 */
package de.elbetec.libs.common;

import android.annotation.SuppressLint;
import android.app.Application;

import de.elbetec.libs.common.localization.TranslationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppHelper {

    @SuppressLint("PrivateApi")
    public static Application getCurrentApplication() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class activityThreadClass =
            Class.forName("android.app.ActivityThread");
        Method method = activityThreadClass.getMethod("currentApplication");
        // currentApplication is static, so invoke gets a null receiver; any reflection failure
        // propagates as one of the declared checked exceptions.
        return (Application) method.invoke(null, (Object[]) null);
    }

    public static boolean hasResource(String key) {
        return TranslationManager.getInstance().hasTranslation(key);
    }

    public static String getString(String key) {
        return TranslationManager.getInstance().translate(key);
    }

    public static String formatString(String key, String... values) {
        String _formatString = getString(key);
        int i = 1;
        // Placeholders are 1-based: with values "x" and "3", each "#1#" becomes x and each "#2#"
        // becomes 3.
        for (String value : values) {
            _formatString = _formatString.replace("#" + i + "#", value);
            i++;
        }
        return _formatString;
    }
}
