/*
 * Collects request parameters in a key-to-object map and renders them either as a URL-encoded
 * query string or as a multipart form body. Parameters are added through chained param calls, then
 * read by one of the two build methods, which treat values differently. build encodes only
 * strings, while the multipart builder also uploads files for Attachment values. HashMap iteration
 * order is unspecified, so parameter order in the output is too.
 */
package com.elbetec.praxis_app.utils;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.core.services.NetworkManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class HttpQueryBuilder {

    private HashMap<String, Object> params = new HashMap<>();

    /**
     * Glue goes only between elements, so [a, b] with "&" gives "a&b" and an empty list gives "".
     */
    private String concatList(List<String> list, String glue) {
        Iterator<String> it = list.iterator();
        StringBuilder out = new StringBuilder();
        while (it.hasNext()) {
            out.append(it.next());
            out.append(it.hasNext() ? glue : "");
        }
        return out.toString();
    }

    public String build() {
        Log.d("HttpRequest", "building plain");
        List<String> queryList = new ArrayList<>();
        for (HashMap.Entry<String, Object> entry : params.entrySet()) {
            // An entry whose encoding throws is left out of the result without any logging.
            try {

                String objStr = "";
                Object val = entry.getValue();

                // only string values are encoded, other values are sent empty
                if (val instanceof String) {
                    objStr = URLEncoder.encode((String) val, "UTF-8");
                }

                // Keys and values are both form-encoded, so key "a b" with value "x&y" becomes
                // "a+b=x%26y".
                String valEncoded = URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + objStr;

                queryList.add(valEncoded);
            } catch (Exception e) {
            }
        }
        return concatList(queryList, "&");
    }

    public RequestBody buildMultipartBody() {
        Log.d("HttpRequest", "building multipart");
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);

        for (HashMap.Entry<String, Object> entry : params.entrySet()) {
            // Null values are logged to Crashlytics and omitted from the body.
            if (entry.getValue() == null) {
                FirebaseCrashlytics.getInstance().log("null in qb param: " + entry.getKey());
            } else {
                if (entry.getValue() instanceof Attachment) {
                    Attachment att = (Attachment) entry.getValue();

                    File file = new File(att.filePath);
                    // A missing file is skipped without error, and the request goes out without
                    // that part.
                    if (file.exists()) {
                        String mimeType = NetworkManager.getMimeType(Uri.fromFile(file));
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                        Log.d("HttpRequest", "adding attachment");
                        bodyBuilder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.get(mimeType), file));
                    }
                } else {
                    // Non-file values, including nested maps and builders, are sent as their
                    // toString() text.
                    bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        // If every entry was skipped, OkHttp's build() throws IllegalStateException, since a
        // multipart body needs at least one part.
        return bodyBuilder.build();
    }

    /**
     * Returns the live map, so changes made by the caller affect later builds.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }

    public HttpQueryBuilder param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HttpQueryBuilder param(String key, HashMap<String, Object> value) {
        params.put(key, value);
        return this;
    }

    public HttpQueryBuilder param(String key, HttpQueryBuilder value) {
        params.put(key, value);
        return value;
    }

    public HttpQueryBuilder param(String key, Attachment value) {
        params.put(key, value);
        return this;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public static class Attachment {

        public String filePath;
        public String name;

        public Attachment(String filePath, String name) {
            this.filePath = filePath;
            this.name = name;
        }

    }

}
