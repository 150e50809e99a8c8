package de.elbetec.libs.common.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.elbetec.libs.common.AppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helpers for app files, assets and shared preferences. Read failures are reported as null
 * and write or delete failures only as log output, so callers must check results themselves.
 */
public class FileUtils {

    /**
     * This method will delete the file on the specified path.
     * If file is a directory this method will delete all files and directories under the specified directory.
     * The user has to be verify before that the specified file can deleted, because this method
     * has no additional check and if the specified path is wrong then could be that the system is damaged
     * @param path The path of the file for deleting
     */
    public static void deleteFile(Context context, String path) {
        File f = new File(path);
        deleteRecursively(f);
    }

    /**
     * This method will delete the file on the specified path.
     * If file is a directory this method will delete all files and directories under the specified directory.
     * The user has to be verify before that the specified file can deleted, because this method
     * has no additional check and if the specified path is wrong then could be that the system is damaged
     * @param path The path of the file for deleting
     */
    public static void deleteAppFile(String path) {
        // Any exception, including one from resolving the current application, is printed and
        // swallowed, so this never throws.
        try {
            deleteFile(AppHelper.getCurrentApplication(), path);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory. A path that does not exist is a no-op.
     */
    private static void deleteRecursively(File f) {
        if (f.exists()) {
            if (f.isDirectory()) {
                Log.d("fs:", "removing directory: "+f.getAbsolutePath() );
                File[] files = f.listFiles();
                // listFiles returns null when the directory cannot be read. The directory itself
                // is still attempted below.
                if (files!=null) {
                    for (File child : files) {
                        deleteRecursively(child);
                    }
                }

            }
            Log.d("fs:", "removing file: "+f.getAbsolutePath() );
            f.delete();
        }
    }

    /**
     * This method can read an asset file. If the file can not be opened then return null
     * @param context The current context
     * @param assetFile The path of the requested asset file
     * @return the content of the asset file as string
     */
    public static String readAsset(Context context, String assetFile) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(assetFile);
            // readStream returns null on a read error, so null here means either the asset could
            // not be opened or it could not be read.
            return readStream(stream);
        } catch (IOException e) {
            return null;
        } finally {
            if(stream!=null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method can read an asset file. If the file can not be opened then return null
     * @param assetFile The path of the requested asset file
     * @return the content of the asset file as string
     */
    public static String readAppAsset(String assetFile) {
        try {
            // Catching Exception turns every failure into null, the same result as a missing
            // asset.
            return readAsset(AppHelper.getCurrentApplication(), assetFile);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * This method can read an ordinary file. If the file can not be opened then return null
     * @param file The path of the file
     * @return the content of the file as string
     */
    public static String readFile(String file) {
        InputStream stream = null;
        try {
            File f = new File(file);
            // FileNotFoundException is an IOException, so a missing file ends in the catch below
            // and yields null.
            Log.d("fs:", "trying to read from "+ f.getAbsolutePath() + " exists? "+ f.exists());
            stream = new FileInputStream(f);
            return readStream(stream);
        } catch (IOException e) {
            Log.e("fs:", e.getMessage());
            return null;
        } finally {
            if(stream!=null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static SharedPreferences getDefaultPreferences() {
        try {
            return getPreferences(AppHelper.getCurrentApplication());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The file name comes from the string resource "shared_preferences_name" when present,
     * otherwise "main". Mode 0 is Context.MODE_PRIVATE.
     */
    public static SharedPreferences getPreferences(Context context) {
        String name = "main";
        if(AppHelper.hasResource("shared_preferences_name")) {
            name = AppHelper.getString("shared_preferences_name");
        }
        return context.getSharedPreferences(name, 0);
    }

    public static boolean assetExists(Context context, String filePath) {
        try {
            // Only the top level of the assets folder is listed, so a nested path such as
            // "dir/a.txt" always gives false, as does a listing error.
            String assets[] = context.getAssets().list("");
            for(String asset : assets) {
                if(asset.equals(filePath)) {
                    return true;
                }
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Decodes with the platform default charset. readLine strips line terminators and lines are
     * rejoined with '\n' and no trailing newline, so "a\r\nb\n" becomes "a\nb" and an empty stream
     * gives "".
     */
    private static String readStream(InputStream in)
    {
        BufferedReader reader = null;
        boolean first = true;
        try
        {
            StringBuilder content = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(in));
            for (String line; (line = reader.readLine()) != null;)
            {
                if(first) {
                    first = false;
                } else {
                    content.append('\n');
                }
                content.append(line);
            }
            return content.toString();
        }
        catch(IOException ex) {
            return null;
        }
        finally {
            try
            {
                if (in != null)
                    in.close();
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
                Log.d("fs:", "error by closing resources");
            }
        }
    }

    /**
     * Replaces any existing content because FileOutputStream is opened without append. Bytes use
     * the platform default charset. Null content throws NullPointerException, which is not caught
     * here.
     */
    public static void writeFile(String file, String content) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(file));
            outputStream.write(content.getBytes());
        } catch (IOException e) {
            Log.e("fs:", "File write failed: " + e.toString());
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
