/*
 * Sends blocking HTTP requests through one lazily built OkHttp client and packs the outcome into
 * an HttpResponse. doSyncronousRequest turns the params object into a request body or GET query
 * parameters, adds headers, runs the call on the calling thread and copies the status, message and
 * body bytes. Failures during the call are stored in the result rather than thrown. getMimeType is
 * a separate Uri helper.
 */
package de.elbetec.libs.common.network;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.json.JsonValue;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpRequester {

    private OkHttpClient client;

    /**
     * The client accepts only TLS 1.2 with the four listed cipher suites, and because this is the
     * only spec given, plain http URLs are refused and show up in result.error. The second null
     * check under the lock makes sure the client is built once even when threads race.
     */
    private OkHttpClient getClient() {
        ConnectionSpec.Builder builder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);

        builder.tlsVersions(TlsVersion.TLS_1_2);
        builder.cipherSuites(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384);

        ConnectionSpec spec = builder.build();

        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                    logging.setLevel(HttpLoggingInterceptor.Level.NONE);
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    clientBuilder.addInterceptor(logging);
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    client = clientBuilder.build();
                }
            }
        }
        return client;
    }

    private String createGETURL(String url, Map<String, String> urlParams) {
        Log.d("nw:", "incoming url: " + url);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        url = urlBuilder.build().toString();
        Log.d("nw:", "result url: " + url);
        return url;
    }

    public HttpResponse performDownload(String url) {
        return doSyncronousRequest("GET", url, new HashMap<>(), null, null);
    }

    /**
     * content: Uris ask the application's ContentResolver, and any exception there gives null.
     * Other schemes take the type from the URL's file extension, which is lowercased first, so an
     * extension such as JPG is looked up as jpg.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            try {
                ContentResolver cr = AppHelper.getCurrentApplication().getContentResolver();
                mimeType = cr.getType(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Blocks until the whole response body has been read, so it must not run on Android's main
     * thread.
     */
    public HttpResponse doSyncronousRequest(String method, String url,  Map<String,String> headers, Object params, String contentType) {
        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body = null;

        if (params != null) {
            // Unwrapped first, so that RequestParams falls through to the Map branch below.
            if (params instanceof RequestParams) {
                params = ((RequestParams) params).getValues();
            }

            if (params instanceof String) {
                contentType = contentType == null ? "text/plain" : contentType;
                MediaType textType = MediaType.parse(contentType);
                body = RequestBody.create((String) params, textType);
            } else if (params instanceof JsonValue) {
                MediaType jsonType = MediaType.parse("application/json");
                body = RequestBody.create(params.toString(), jsonType);
            } else if (params instanceof RequestBody) {
                body = (RequestBody) params;
            } else if (params instanceof  Map) {
                Map<String, String> realParams = (Map<String, String>) params;
                if (method.equals("GET")) {
                    url = createGETURL(url, realParams);
                } else {
                    FormBody.Builder builder = new FormBody.Builder();
                    for (Map.Entry<String, String> entry : realParams.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        builder.add(key, value);
                    }
                    body = builder.build();
                }
            }
        }

        if (headers != null) {
            for (Map.Entry<String,String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        // OkHttp rejects a body on GET and a null body on methods such as POST. This runs outside
        // the try, so such a mismatch throws to the caller instead of landing in result.error.
        requestBuilder.method(method, body);
        Log.d("nw:", "calling url: " + url);
        requestBuilder.url(url);
        // header() replaces any Accept value passed in headers.
        requestBuilder.header("Accept", "*/*");

        Request request = requestBuilder.build();

        StringBuffer tail = new StringBuffer();

        tail.append("Request: ");
        tail.append(request.method());
        tail.append(" ");
        tail.append(request.url().toString());
        if (params != null) {
            tail.append(" ");
            tail.append(params);
        }

        Log.d("nw:", tail.toString());

        HttpResponse result = new HttpResponse();

        // Only transport or read failures reach the catch. An HTTP error status such as 404 still
        // fills code and body and leaves error null, so callers must check code.
        try {
            Response response = getClient().newCall(request).execute();
            result.code = response.code();
            result.message = response.message();
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                result.body = responseBody.bytes();
            }
        } catch (Exception e) {
            Log.e("nw:", "Response error: " + e.getMessage());
            result.error = new RuntimeException(e.getMessage());
        }

        return result;
    }

}
