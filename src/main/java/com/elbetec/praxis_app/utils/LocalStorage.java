/*
 * Reads and writes whole text files by name in the application's private files directory, using
 * the context from MyApplication. readString and saveString rethrow checked IO errors unchecked
 * through SneakyThrows, while clear declares FileNotFoundException. Existence and modification
 * checks resolve the same directory that the write and delete calls use.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import lombok.SneakyThrows;

@Deprecated
public class LocalStorage {

    private static final String TAG = "LocalStorage";

    /**
     * openFileOutput in MODE_PRIVATE truncates an existing file and creates a missing one, so
     * writing "" leaves an empty file.
     */
    public static void clear(String filename) throws FileNotFoundException {
        PrintWriter writer = new PrintWriter(MyApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
        writer.print("");
        writer.close();
    }

    public static void delete(String filename) {
        MyApplication.getAppContext().deleteFile(filename);
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean fileExists(String filename) {

        File dir = MyApplication.getAppContext().getFilesDir();
        String path = dir.getAbsolutePath();
        File file = new File(path, filename);

        return file.exists();
    }

    /**
     * Null when the file is absent; otherwise its modification time, in milliseconds since the
     * epoch, wrapped in a Date.
     */
    public static Date getLastmod(String filename) {

        File dir = MyApplication.getAppContext().getFilesDir();
        String path = dir.getAbsolutePath();
        File file = new File(path, filename);

        if (file.exists()) {
            return new Date(file.lastModified());
        } else {
            return null;
        }

    }

    @SneakyThrows
    public static String readString(String filename) {
        FileInputStream inputStream;
        long startTime = System.currentTimeMillis();
        File dir = MyApplication.getAppContext().getFilesDir();
        String path = dir.getAbsolutePath();
        File file = new File(path, filename);
        // A missing file throws FileNotFoundException, passed on unchecked; the buffer is sized
        // from file.length() and decoded as UTF-8.
        inputStream = new FileInputStream(file);
        byte[] bytes = new byte[(int) file.length()];
        int retval = inputStream.read(bytes);
        inputStream.close();
        String resultString = new String(bytes, StandardCharsets.UTF_8);
        Log.d(TAG, "string loaded, " + retval + " bytes");
        long stopTime = System.currentTimeMillis();
        Log.i(TAG, "loading done in " + (stopTime - startTime) + "ms");
        return resultString;

    }

    @SneakyThrows
    public static void saveString(String filename, String content) {
        File dir = MyApplication.getAppContext().getFilesDir();
        String path = dir.getAbsolutePath();

        File file = new File(path, filename);
        // If creation fails, the trace is printed and the method returns without writing the
        // content.
        if (!file.exists()) {
            try {
                boolean res = file.createNewFile();
                Log.d(TAG, "result of file creaton: " + res);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        OutputStream outputStream;

        outputStream = MyApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // getBytes() uses the default charset, which on Android is UTF-8, matching the
            // decoding in readString.
            outputStream.write(content.getBytes());
        } catch (IOException e) {
            // rethrown unchecked through SneakyThrows, the stream is closed in finally
            throw e;
        } finally {
            // Errors on flush or close are ignored; a write error still propagates after the
            // stream is closed.
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
            }
        }

    }

}
