/*
 * Sends requests to the app backend on top of HttpRequester. The two public calls take the current
 * state from ReachabilityMonitor and then run one blocking request through
 * performSyncBackendRequest. The request runs on whichever thread delivers that state. The JSON
 * and XML variants write their outcome into the caller's Result: status, message, "code", and a
 * parsed "json" or "xml" entry. They emit that same object, so failures reported by the response
 * come through as ERROR status rather than as an Rx error.
 */
package com.elbetec.praxis_app.core.services;

import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.json.JsonValue;
import de.elbetec.libs.common.network.HttpRequester;
import de.elbetec.libs.common.network.HttpResponse;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;

public class NetworkingService extends HttpRequester {

    private Observable<Result> performJsonRequest(Result initialResult, String authKey, String method, String path, ReachabilityMonitor.ReachabilityState networkState) {

        // When offline, no request is sent. The code is 0 and an empty JsonValue is stored, so
        // callers reading "json" find a value.
        if (!networkState.isReachable()) {
            initialResult.message = AppHelper.getString("error_no_internet_connection");
            initialResult.status = Result.ResultStatus.ERROR;
            initialResult.put("code", 0);
            initialResult.put("json", new JsonValue());

            return Observable.just(initialResult);
        }

        Log.d("nw:", "starting request. " + Thread.currentThread());
        // This check comes after the reachability check, so an offline call on the main thread
        // reports no connection. This branch stores no "json".
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("nw:", "is on main thread! this is an error");
            initialResult.message = "on_main_thread";
            initialResult.status = Result.ResultStatus.ERROR;
            initialResult.put("code", 0);
            return Observable.just(initialResult);
        }

        // The request data is whatever the caller put under "request", for example the parameter
        // map built by FormService.
        Object data = initialResult.getAs("request");

        Map<String, String> requestHeaders = new HashMap<>();
        if (authKey != null) {
            // Basic auth credentials come from string resources named after the lowercased key.
            // For example, authKey "ABC" reads auth_abc_login and auth_abc_password.
            String authAuth = AppHelper.getString("auth_" + authKey.toLowerCase() + "_login");
            String authPassword = AppHelper.getString("auth_" + authKey.toLowerCase() + "_password");
            requestHeaders.put("Authorization", Credentials.basic(authAuth, authPassword));
        }

        HttpResponse response = performSyncBackendRequest(method, path, requestHeaders, data);

        if (response.error != null) {
            initialResult.message = response.error.getMessage();
            initialResult.status = Result.ResultStatus.ERROR;
            initialResult.put("code", 0);
            initialResult.put("json", new JsonValue());
        } else {
            initialResult.put("code", response.code);
            initialResult.message = response.message;
            // The raw HttpResponse is kept so callers can inspect more than the parsed body.
            initialResult.put("response", response);

            JsonValue json = JsonValue.parse(response.toString());
            initialResult.put("json", json);

            // The status depends only on the parse. A body that parses to a NULL-typed value is
            // ERROR even with HTTP 200. Any other parse result is SUCCESS whatever the HTTP code.
            if (json.type == JsonValue.JsonType.NULL) {
                initialResult.status = Result.ResultStatus.ERROR;
            } else {
                initialResult.status = Result.ResultStatus.SUCCESS;
            }

        }

        return Observable.just(initialResult);
    }

    /**
     * This mirrors performJsonRequest but parses XML, and stores no "json" or "response" entry.
     */
    private Observable<Result> performXmlRequest(Result initialResult, String authKey, String method, String path, ReachabilityMonitor.ReachabilityState networkState) {

        if (!networkState.isReachable()) {
            initialResult.message = AppHelper.getString("error_no_internet_connection");
            initialResult.status = Result.ResultStatus.ERROR;
            initialResult.put("code", 0);

            return Observable.just(initialResult);
        }

        Log.d("nw:", "starting request. " + Thread.currentThread());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("nw:", "is on main thread! this is an error");
            initialResult.message = "on_main_thread";
            initialResult.status = Result.ResultStatus.ERROR;
            initialResult.put("code", 0);
            return Observable.just(initialResult);
        }

        Object data = initialResult.getAs("request");

        Map<String, String> requestHeaders = new HashMap<>();
        if (authKey != null) {
            String authAuth = AppHelper.getString("auth_" + authKey.toLowerCase() + "_login");
            String authPassword = AppHelper.getString("auth_" + authKey.toLowerCase() + "_password");
            requestHeaders.put("Authorization", Credentials.basic(authAuth, authPassword));
        }

        HttpResponse response = performSyncBackendRequest(method, path, requestHeaders, data);

        if (response.error != null) {
            initialResult.message = response.error.getMessage();
            initialResult.status = Result.ResultStatus.ERROR;
            initialResult.put("code", 0);
        } else {
            initialResult.put("code", response.code);
            initialResult.message = response.message;

            XmlNode xml = XmlNode.parseString(response.toString());

            if (xml != null) {

                // An error element in the XML overrides the HTTP code with its own code and
                // message.
                XMLHelper.XmlException xmlError = XMLHelper.responseError(xml);
                if (xmlError != null) {
                    initialResult.put("code", xmlError.code);
                    initialResult.message = xmlError.getMessage();
                    initialResult.status = Result.ResultStatus.ERROR;
                } else {
                    initialResult.status = Result.ResultStatus.SUCCESS;
                    initialResult.put("xml", xml);
                }
            } else {
                // A body that does not parse as XML is reported as code 500 with the
                // response_error text.
                initialResult.put("code", 500);
                initialResult.message = AppHelper.getString("response_error");
                initialResult.status = Result.ResultStatus.ERROR;

            }

        }

        return Observable.just(initialResult);
    }


    public Observable<Result> performBackendJSONRequest(String method, String path, String authKey, Result request) {

        // take(1) sends a single request based on the current reachability state and then
        // completes. It does not wait for the network to come back.
        return ServiceLocator.getInstance()
                .getService(ReachabilityMonitor.class)
                .observeReachability()
                .take(1)
                .flatMap((networkState) -> performJsonRequest(request, authKey, method, path, networkState));
    }

    public Observable<Result> performBackendRequest(String method, String path, String authKey, Result request) {

        return ServiceLocator.getInstance()
                .getService(ReachabilityMonitor.class)
                .observeReachability()
                .take(1)
                .flatMap((networkState) -> performXmlRequest(request, authKey, method, path, networkState));
    }

    public HttpResponse performSyncBackendRequest(String method, String path, Map<String, String> headers, Object data) {

        // Every backend request on this thread uses this fixed TrafficStats tag.
        TrafficStats.setThreadStatsTag(100501);

        // The path is relative to the api_base_url resource. For example, "form_templates/5.json"
        // is appended directly to it.
        return doSyncronousRequest(method, AppHelper.getString("api_base_url") + path, headers, data, null);
    }
}
