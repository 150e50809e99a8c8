/*
 * Builds one HTTP request over OkHttp: fluent setters record URL, method, parameters, raw body,
 * basic-auth credentials and certificate mode, and makeCall turns them into an OkHttp Call.
 * OkHttpClient instances are shared across all builders through a static pool keyed by certificate
 * mode, so TLS and timeout settings are fixed the first time each mode is used. Results come back
 * three ways: perform enqueues and hands the body string to a NetworkManager.Callback,
 * performAsObservable runs a blocking execute on subscription, and performSync and
 * performSyncAsString run on the calling thread and return null on failure.
 */
package com.elbetec.praxis_app.core.services;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.utils.CertificatePinningHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class RequestBuilder {

    private static final String TAG = "services.RequestBuilder";

    /**
     * Shared by every instance and keyed by "nocert", "cert" or "cert_local"; makeCall
     * synchronizes on this map before reading or filling it.
     */
    private static Map<String, OkHttpClient> clientPool = new HashMap<>();

    private String url;
    private NetworkManager.Callback callback;
    private String method = "get";
    private HashMap<String, Object> parameters = new HashMap<>();
    /**
     * When a parameter map is also set, makeCall copies the map into this builder via setParams,
     * so a passed-in builder is modified by the call.
     */
    private HttpQueryBuilder querybuilder;
    private String username, password;
    private String rawBody;

    @Deprecated
    private int cacheSeconds = 0;
    @Deprecated
    private Boolean loadFromCacheOnFailure = false;
    /**
     * Both flags start false because loadFromCacheOnFailure is initialized first; url() and
     * praxisUrl() overwrite usePraxisUrl, so whichever is called last decides.
     */
    private Boolean usePraxisUrl = loadFromCacheOnFailure;

    private Boolean useOurCertificate = loadFromCacheOnFailure;

    /**
     * These deprecated options return this without touching any field, so caching has no effect on
     * the request.
     */
    @Deprecated
    public RequestBuilder useCacheForSeconds(int cacheSeconds){
        return this;
    }
    @Deprecated
    public RequestBuilder doNotLoadFromCacheOnFailure(){
        return this;
    }
    @Deprecated
    public RequestBuilder loadFromCacheOnFailure(){
        return this;
    }

    public RequestBuilder method(String method){
        this.method = method;
        return this;
    }

    public RequestBuilder parameters(HashMap<String, Object> params){
        this.parameters = params;
        return this;
    }

    public RequestBuilder parameters(HttpQueryBuilder querybuilder){
        this.querybuilder = querybuilder;
        return this;
    }

    /**
     * Reads the string resources auth_<type>_login and auth_<type>_password, e.g. "Api" reads
     * auth_api_login; a missing resource leaves the field null, and the Authorization header is
     * only sent when both are non-null.
     */
    public RequestBuilder auth(String type){
        //try to set username and password from the string resources
        username = getResourceString("auth_" + type.toLowerCase() + "_login");
        password = getResourceString("auth_" + type.toLowerCase() + "_password");
        return this;
    }

    public RequestBuilder useCallback(NetworkManager.Callback callback){
        this.callback = callback;
        return this;
    }

    public RequestBuilder url(String url){
        this.usePraxisUrl = false;
        this.url = url;
        return this;
    }

    /**
     * The path is not resolved here; makeCall prepends R.string.api_base_url by plain string
     * concatenation, with no slash handling.
     */
    public RequestBuilder praxisUrl(String url){
        this.usePraxisUrl = true;
        this.url = url;
        return this;
    }

    public RequestBuilder rawBody(String rawBody){
        this.rawBody = rawBody;
        return this;
    }

    public RequestBuilder useOurCertificate(){
        this.useOurCertificate = true;
        return this;
    }

    /**
     * Executes on the subscribing thread and wraps either the Response or any exception, including
     * IllegalStateException from certificate setup, into a single-item or error Observable.
     */
    private ObservableSource executeCall() {
        try {
            // Tags this thread's socket traffic with a number from
            // NetworkManager.getRandomNumberInRange(1000, 9999) before the request is made.
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000,9999));
            return Observable.just(makeCall().execute());
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * Resolves a resource id by name at runtime; an unknown name yields id 0, getString then
     * throws, and the catch logs it and returns null.
     */
    private String getResourceString(String name){
        Context context = MyApplication.getAppContext();
        try {
            int resource_id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            return context.getResources().getString(resource_id);
        } catch (Exception e) {
            Log.e(TAG, "error by accessing string resources: " + e.getMessage());
        }
        return null;
    }

    private Call makeCall() {

        Context context = MyApplication.getAppContext();

        String use_url = url;

        if (usePraxisUrl) {
            use_url = context.getResources().getString(R.string.api_base_url) + url;
        }

        OkHttpClient client;

        // This is a substring test, so any URL that contains "192.168.0" anywhere counts as local.
        boolean localNetwork = use_url.contains("192.168.0");

        String certType = useOurCertificate ? (localNetwork ? "cert_local" : "cert") : "nocert";

        // Holding the lock across the check and the put means concurrent calls build at most one
        // client per key.
        synchronized (clientPool) {
        if(!clientPool.containsKey(certType)){

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            // Limits connections to TLS 1.2 and these four ECDHE cipher suites; a server offering
            // none of them fails the handshake.
            ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384)
                    .build();

            Log.d(TAG, "using conn specs");
            clientBuilder = clientBuilder.connectionSpecs(Collections.singletonList(connectionSpec));
            if (useOurCertificate) {
                try {
                    //initialization of our certificate pinning
                    CertificatePinningHelper certPinningHelper = new CertificatePinningHelper();

                    if(localNetwork) {
                        certPinningHelper.allowUntrusted();
                        clientBuilder = clientBuilder.hostnameVerifier((hostname, session) -> {
                            Log.d(TAG, "hostname verifier called: " + hostname);
                            return true;
                        });
                        Log.d(TAG, "using custom certificate allowing all");
                    } else {
                        // Pins the CA bundled as R.raw.ca_cert and checks hostnames with
                        // StrictHostnameVerifier.
                        certPinningHelper.pin(context.getResources().openRawResource(R.raw.ca_cert));
                        clientBuilder = clientBuilder.hostnameVerifier(new StrictHostnameVerifier());
                        Log.d(TAG, "using custom certificate");
                    }

                    SSLContext sslContext = certPinningHelper.getSslContext();
                    clientBuilder = clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), certPinningHelper.getTrustManager());
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("certificate setup failed", e);
                } catch (IOException e) {
                    throw new IllegalStateException("certificate setup failed", e);
                }
            }

            // Connect 10 s, write 5 s, read 30 s; these apply to every later request that reuses
            // this pooled client.
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(5, TimeUnit.SECONDS);
            clientBuilder.readTimeout(30, TimeUnit.SECONDS);

            client = clientBuilder.build();

            clientPool.put(certType, client);

        } else {
            client = clientPool.get(certType);
        }
        }

        RequestBody body = null;

        // Methods other than GET and DELETE send parameters as a multipart body; if rawBody is
        // also set, a JSON body replaces it, e.g. POST with both sends only the JSON.
        if(!method.equalsIgnoreCase("get") && !method.equalsIgnoreCase("delete")){
            if(parameters != null && parameters.size() > 0){
                if(querybuilder == null){
                    querybuilder = new HttpQueryBuilder();
                }
                querybuilder.setParams(parameters);
            }
            if(querybuilder != null){
                body = querybuilder.buildMultipartBody();
            }
            if (rawBody != null) {
                body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), rawBody);
            }
        } else {
            // GET and DELETE encode parameters into the query string, replacing any query already
            // present on the URL.
            if(parameters != null && parameters.size() > 0){
                if(querybuilder == null){
                    querybuilder = new HttpQueryBuilder();
                }
                querybuilder.setParams(parameters);
            }
            if(querybuilder != null){
                HttpUrl.Builder toBuild = HttpUrl.get(use_url).newBuilder();
                toBuild.encodedQuery(querybuilder.build());
                use_url = toBuild.build().toString();
            }
            // DELETE may still carry the JSON raw body; a raw body on GET is ignored.
            if (rawBody != null && method.equalsIgnoreCase("delete")) {
                body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), rawBody);
            }
        }

        Request.Builder requestBuilder = new Request.Builder();

        if(username != null && password != null){
            requestBuilder.header("Authorization", Credentials.basic(username, password));
        }

        requestBuilder.url(use_url);
        requestBuilder.method(method.toUpperCase(), body);

        Request request = requestBuilder.build();

        Call call = client.newCall(request);

        return call;
    }

    /**
     * callback must be set first, since failures and responses both go to it; certificate errors
     * are reported on the calling thread, and network results arrive on OkHttp's background
     * dispatcher thread.
     */
    public void perform() {

        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000,9999));
        } catch (Exception e){
            e.printStackTrace();
        }

        Call call;
        try {
            call = makeCall();
        } catch (IllegalStateException e) {
            callback.onFailure(e);
            return;
        }
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                for (int i = 0, size = response.headers().size(); i < size; i++) {
                }

                // The whole body is read as text for any status code, so HTTP errors such as 404
                // reach onResponse rather than onFailure.
                String content = response.body().string();
                response.body().close();

                callback.onResponse(content);
            }
        });
    }

    /**
     * defer builds and executes a fresh call for each subscriber only when it subscribes, blocking
     * the subscribing thread during execute.
     */
    public Observable<Response> performAsObservable(){
        return Observable.defer(() -> executeCall());
    }

    /**
     * Returns null on IO or certificate-setup failure; on success the caller owns the Response and
     * must close it.
     */
    public Response performSync(){
        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000,9999));
            return makeCall().execute();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the body as a string, or null when no response came back or reading failed; the
     * response is closed on that failure path.
     */
    public String performSyncAsString(){
        Response response = performSync();

        if (response != null) {
            try {
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                response.close();
            }
        }

        return null;
    }
}
