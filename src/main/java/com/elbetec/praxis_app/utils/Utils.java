package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.common.localization.TranslationManager;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * The app's texts are German: the string resources and the translation tables MyApplication
     * loads after them are kept under this language.
     */
    private static final String LANGUAGE = "de";

    /**
     * Copies every string resource into the TranslationManager under its resource name, so that
     * AppHelper.getString("api_base_url") answers the value of R.string.api_base_url, and selects
     * that table.
     */
    public static void loadTranslationsFromStringResources(Context ctx) {
        Map<String, String> table = new HashMap<>();
        for (Field field : R.string.class.getFields()) {
            try {
                table.put(field.getName(), ctx.getString(field.getInt(null)));
            } catch (Exception e) {
                Log.e(TAG, "cannot read string resource " + field.getName() + ": " + e.getMessage());
            }
        }
        TranslationManager.getInstance().addTranslations(LANGUAGE, table);
        TranslationManager.getInstance().language = LANGUAGE;
        Log.d(TAG, "loaded " + table.size() + " string resources");
    }

    /**
     * Creates an object through its no-arg constructor. The name is either fully qualified or
     * relative to the app package, e.g. "settings.activities.SettingsPatientsActivity". Returns
     * null when the class is missing or cannot be created.
     */
    public static Object newInstance(String className) {
        Class<?> cls = newClass(className);
        if (cls == null) {
            return null;
        }
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "cannot create " + className + ": " + e);
            return null;
        }
    }

    /**
     * Looks a class up by the same rules as newInstance; null when there is none.
     */
    public static Class<?> newClass(String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(MyApplication.class.getPackage().getName() + "." + className);
            } catch (ClassNotFoundException e2) {
                Log.e(TAG, "class not found: " + className);
                return null;
            }
        }
    }

    public static String getAppVersionName(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    }

    public static boolean areAllEqual(int... values) {
        for (int value : values) {
            if (value != values[0]) {
                return false;
            }
        }
        return true;
    }

    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Closes quietly; a failure is only logged under the caller's tag.
     */
    public static void close(Closeable closeable, String tag) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(tag, "cannot close: " + e.getMessage());
        }
    }
}
