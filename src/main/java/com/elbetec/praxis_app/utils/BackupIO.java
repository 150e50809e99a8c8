package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps one list of objects per class in a private app file named after the class, e.g.
 * "com.elbetec.praxis_app.reminders.models.Reminder.ser", written with Java serialization.
 */
public class BackupIO {

    private static final String TAG = "BackupIO";

    private static String fileName(Class<?> cls) {
        return cls.getName() + ".ser";
    }

    /**
     * The list saved last for cls, or null when nothing was saved or it cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> ArrayList<T> getEntries(Class<T> cls) {
        Context ctx = MyApplication.getAppContext();
        try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(fileName(cls)))) {
            return (ArrayList<T>) in.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + fileName(cls) + ": " + e);
            return null;
        }
    }

    /**
     * Replaces the saved list for cls. A failure is only logged.
     */
    public static <T extends Serializable> void saveEntrys(ArrayList<T> list, Class<T> cls) {
        Context ctx = MyApplication.getAppContext();
        try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput(fileName(cls), Context.MODE_PRIVATE))) {
            out.writeObject(list);
        } catch (Exception e) {
            Log.e(TAG, "cannot write " + fileName(cls) + ": " + e);
        }
    }
}
