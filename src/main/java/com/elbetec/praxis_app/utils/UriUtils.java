/*
 * Turns a picked document URI into a local file path. A file: URI passes through, and any other
 * URI is copied into the app's cache directory so that later code can open it as a plain file.
 */
package com.elbetec.praxis_app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    private static final String TAG = "UriUtils";

    /**
     * A file path for a picked document. A file: URI gives its own path; a content: URI is copied
     * into the cache folder "files" under its display name. Returns null when the URI cannot be
     * read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = uri.getLastPathSegment();
        // A missing or failing display-name query is only logged, and the last path segment stays
        // as the name.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "no display name for " + uri);
        }
        if (name == null) {
            name = "attachment";
        }
        File dir = new File(context.getCacheDir(), "files");
        dir.mkdirs();
        // getName() drops any directory parts of the display name, so "a/b.pdf" becomes
        // files/b.pdf and stays in that folder. A later pick with the same name overwrites the
        // earlier copy.
        File target = new File(dir, new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int len;
            // read() returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "cannot copy " + uri + ": " + e.getMessage());
            return null;
        }
    }
}
