package com.elbetec.praxis_app.telemed.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManager;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs one TeleMed sync pass per broadcast. It confirms the logbook, refreshes the accounting
 * quarters at most once an hour, sends changed quarters to the praxis backend, and uploads
 * durations. It unregisters itself through SchedulerManager when the logbook file or its
 * credentials are missing.
 */
public class TeleMedReceiver extends BroadcastReceiver {
    private final static String TAG = "telemed:";

    @Override
    public void onReceive(Context context, Intent intent) {

        // ensure, we are logged in and have an internet connection ("sync preconditions")
        ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .observeOn(Schedulers.io())
                .zipWith(ServiceLocator.getInstance()
                                .getService(ReachabilityMonitor.class).getState()
                                .take(1L),
                        (account, internet) -> {
                            Log.d(TAG, "working");
                            // The Result starts as WAIT and only becomes ERROR when there is no
                            // connection. updateIfSuccessful treats everything except ERROR as a
                            // go-ahead, so WAIT here means "run the sync".
                            Result telemedSync = new Result("", Result.ResultStatus.WAIT);
                            telemedSync.put("account", account);
                            if (!internet.isConnected()) {
                                Log.e(TAG, "no internet - no synchronization");
                                telemedSync.status = Result.ResultStatus.ERROR;
                                telemedSync.message = "no_internet_connection";
                            }
                            return telemedSync;
                        })
                .doOnNext(result -> {
                    updateIfSuccessful(context, result);
                })
                .doOnComplete(() -> {
                    Log.d(TAG, "completed");
                })
                .subscribe();

    }

    private void updateIfSuccessful(Context context, Result result) {
        // Only ERROR stops the sync. WAIT, the status onReceive sets when online, counts as
        // success.
        if (result.status != Result.ResultStatus.ERROR) {
            updateTeleMed(context);
        }
    }

    /**
     * syncs the local TeleMedOVS with praxis-app
     */
    private void updateTeleMed(Context context) {
        Log.d(TAG, "doin' work Alarm " + TAG + "...");

        //in case there is no OVS logbook in the application, unregister the receiver
        if(!LocalStorage.fileExists("TeleMedOVS.xml")) {
            // Cancelling only affects later runs. This pass still continues to loadOVSLogbook
            // below.
            SchedulerManager.cancelReceiver(context, getClass());
        }

        //initialize variables
        Boolean checkQuartal = false; //shows, if quartal check is needed
        Boolean checkQuartalNeeded = true; //shows, if quartal check is allowed
        String lzd_app_version = AppHelper.getString("lzd_app_version");
        String lzd_server_api_url = AppHelper.getString("lzd_server_api_url");

        // get logbook and convert it to OVSobject
        OVSObject ovs = TeleMedOVSService.loadOVSLogbook();
        if (ovs == null) {
            return;
        }

        // check if accounts needs to be synched
        SharedPreferences sharedPrefs = FileUtils.getDefaultPreferences();
        // The stamp uses the pattern yyyyMMddHHmmss in UTC with en_US_POSIX. The writers in
        // checkQuartal and informPraxisAppBackend must use the same pattern. The empty default
        // means no refresh has been stored, so the quarter check stays allowed.
        String last_refresh_date_string = sharedPrefs.getString("ovs_last_ranges_refresh", "");
        if (!last_refresh_date_string.isEmpty()) {
            Date last_refresh_date = DateHelper.parse(last_refresh_date_string, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            Date now_minus_one_hour = DateHelper.addSeconds(new Date(), -3600);
            // Example: the last refresh was at 10:30 UTC and it is now 11:00, so now minus one
            // hour is 10:00. Since 10:30 is later than 10:00, the quarter check is skipped until
            // after 11:30. A stamp that does not parse (null) leaves the check enabled.
            if (last_refresh_date != null && last_refresh_date.getTime() > now_minus_one_hour.getTime()) {
                checkQuartalNeeded = false;
            }
        }

        //in case of there is no valid password_datum or token, unregister the receiver
        if (ovs.getPassword_datum().isEmpty() || ovs.getToken().isEmpty()) {
            Log.d(TAG,"The ovs logbook has a invalid status. Worker could not run");
            // As above, cancelling stops later runs only. The rest of this pass still runs.
            SchedulerManager.cancelReceiver(context, getClass());
        }


        // confirmOVS runs on every pass, independent of the hourly throttle. Once the logbook is
        // confirmed it sends no request.
        confirmOVS(lzd_app_version, ovs);

        if (checkQuartalNeeded) {
            checkQuartal = checkQuartal(lzd_app_version, lzd_server_api_url, ovs, sharedPrefs);
        }
        else {
            Log.d(TAG, "it is not time to refresh, skipping");
        }

        // checkQuartal is true only when the server's quarters differed and were already saved
        // into ovs, so informPraxisAppBackend reads the new quarters.
        if (checkQuartal) {
            informPraxisAppBackend(ovs, sharedPrefs);
        } else {
            Log.d(TAG, "this logbook does not need to synchronize, skipping");;
        }

        // The duration upload does not depend on the quarter outcome and is attempted on every
        // pass.
        syncDurationOfOVS(lzd_app_version, lzd_server_api_url, ovs);

        Log.d(TAG, "TeleMed receiver successful synchronized");
    }

    /**
     * loads the accounting quarters from the LZD server and stores them, if they differ from the local ones
     * @param versionName from app version
     * @param urlLZDServerApi LZD Server url
     * @param ovs stored ovs logbook
     * @param sharedPrefs default user settings
     * @return true - quarters changed and the praxis backend needs to be synchronized, false - otherwise
     */
    private boolean checkQuartal (String versionName, String urlLZDServerApi, OVSObject ovs, SharedPreferences sharedPrefs) {

        Boolean needToSync = false; // shows, if synchronization with praxis backend server is needed

        // The base URL must end with "/", because "api/v" is appended directly. Example:
        // versionName "2" gives "api/v2/praxis_app/<token>/quarter.json" after the base.
        String url = urlLZDServerApi + "api/v" + versionName + "/praxis_app/"
                + ovs.getToken() + "/quarter.json";
        HttpQueryBuilder builder = new HttpQueryBuilder();
        builder.param("password_datum", ovs.getPassword_datum());
        String answer = NetworkManager.createRequest().method("get")
                .parameters(builder)
                .url(url)
                .auth("lzd")
                .useOurCertificate()
                .doNotLoadFromCacheOnFailure()
                .performSyncAsString();

        //log error
        if (answer == null) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by ranges refresh LZD: response was null");
            Log.d(TAG,"error by ranges refresh LZD: response was null");
        }
            //skip in case of server answer is Access denied
        else if (!answer.contains("Access denied")) {
            // After this block the refresh stamp is written even if the reply failed to parse, so
            // a malformed reply also holds off the next check for an hour. A null reply or an
            // "Access denied" reply does not write the stamp, so the next pass tries again.
            JSONArray jsonArray_New = new JSONArray();
            try {
                JSONObject jsonObj = new JSONObject(answer);
                if (url.isEmpty())
                    throw new JSONException("Empty parameter for converting");
                else {
                    jsonArray_New = jsonObj.getJSONArray("quarter");
                    if (isQuartersDifferent(jsonArray_New, ovs)) {
                        Log.d(TAG, "quartesr and years are not equal, assigning new value");
                        needToSync = true;
                        // The quarters are stored in the same {"quarter":[...]} shape that
                        // informPraxisAppBackend and isQuartersDifferent parse back.
                        ovs.setAccounting_quarters("{ \"quarter\":" + jsonArray_New.toString() + "}");
                        TeleMedOVSService.saveOVSLogbook(ovs);
                    }
                    else {
                        Log.d(TAG, "quarters and years are equal, skipping");
                    }
                }
            }
            catch (JSONException e) {
                Log.d(TAG, "can not read/convert JSONObject" + e.getMessage());
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: json", "error", e.getMessage());
            }

            //store last successfull server connect time to the default preferences
            sharedPrefs.edit().putString("ovs_last_ranges_refresh", DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
        }
        else {Log.d(TAG,"Http: Access was denied");}
        return needToSync;
    }

    /**
     * confirms the ovs logbook at the LZD server, if it is not confirmed yet
     * @param versionName from app version
     * @param ovs stored ovs logbook
     */
    private void confirmOVS (String versionName, OVSObject ovs) {

        //if logbook has status "unconfirmed": confirm it
        if (!ovs.isConfirmed()) {
            // The base URL is read from resources again here, using the same key that
            // updateTeleMed passes to the other calls.
            String urlLZDServer = AppHelper.getString("lzd_server_api_url") + "api/v" + versionName + "/praxis_app/" + ovs.getToken() + "/confirm";
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("password_datum", ovs.getPassword_datum());
            } catch (JSONException e) { Log.d(TAG,"can not add string to json object" + e.getMessage());}
            String answer = NetworkManager.createRequest().method("post")
                    .url(urlLZDServer)
                    .auth("lzd")
                    .useOurCertificate()
                    .rawBody(jsonObj.toString())
                    .performSyncAsString();

            // On a null reply the logbook stays unconfirmed, and the next pass sends the confirm
            // request again.
            if (answer != null) {
                try {
                    JSONObject json = new JSONObject(answer);
                    Boolean responseSuccess = json.getBoolean("success");
                    if (responseSuccess) {

                        //set ovs object to "confirmed" and save it to the local xml
                        setOVSConfirmedToTrue(ovs);

                    } else { // in case of another success = false
                        String display_error;
                        String technical_error = "";
                        try {
                            display_error = json.getString("display_error");
                            technical_error = json.getString("technical_error");
                        } catch (JSONException e) {
                            display_error = AppHelper.getString("lzd_error_server");
                            Log.d(TAG, "no connection to server" + e.getMessage());
                        }
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming LZD #2", "error", display_error);
                        // technical_error stays "" whenever either field is missing, so this match
                        // only happens when both fields were read. The "already confirmed" reply
                        // is then treated like success, so the confirm request is not repeated.
                        if (technical_error.equals("Entry is already registered AND confirmed. You cannot register and confirmed entry.")) {
                            setOVSConfirmedToTrue(ovs);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON parse exception" + e.getMessage());
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming OVS in worker", "error", e.getMessage());
                }
            }
        }
    }

    /**
     * syncs quart to praxis-app and store the answer
     * @param ovs stored ovs logbook
     * @param sharedPrefs default user settings
     */
    private void informPraxisAppBackend (OVSObject ovs, SharedPreferences sharedPrefs) {

        // years and quarters are parallel lists: index i holds the year and quarter of entry i.
        // The year is added before the quarter, so if a JSON error occurs partway, years can be
        // one longer than quarters. The loop below is bounded by quarters.size(), so years.get(i)
        // stays in range.
        List<Integer> quarters = new ArrayList<>();
        List<Integer> years = new ArrayList<>();
        List<Integer> accountingIDs = new ArrayList<>();
        String answer;
        int status; //represents the status of the praxisapp backend synchronization attempt
        HttpQueryBuilder builder;

        try {
            JSONObject jsonObject = new JSONObject(ovs.getAccounting_quarters());
            JSONArray jsonArray = jsonObject.getJSONArray("quarter");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject_years = jsonArray.getJSONObject(i);
                years.add(jsonObject_years.getInt("year"));
                quarters.add(jsonObject_years.getInt("quarter"));
            }
        }
        catch (JSONException e) {
            Log.d(TAG, "something went wrong while parsing json to int" + e.getMessage());
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: json", "error", e.getMessage());
        }
        // One POST is sent per quarter entry, each with the same patient uid and token.
        for (int i=0; i < quarters.size(); i++) {
            builder = new HttpQueryBuilder();
            builder.param("accounting[patient_id]", ovs.getUid())
                    .param("accounting[year]", String.valueOf(years.get(i)))
                    .param("accounting[quarter]", String.valueOf(quarters.get(i)))
                    .param("patient[token]", ovs.getToken());
            answer = NetworkManager.createRequest().method("post")
                    .auth("lzd")
                    .parameters(builder)
                    .praxisUrl("accountings.xml")
                    .doNotLoadFromCacheOnFailure()
                    .performSyncAsString();
            //skip in case of server answer is null
            if (answer == null) {
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by update praxisapp backend: response was null");
                Log.d(TAG,"error by update praxisapp backend: response was null");
            }
            //store the accounting id unless the server answered with Internal Server Error
            else if (!answer.contains("Internal Server Error")) {
                // readAccountingID also returns -1 when the XML has no parsable id. A -1 can
                // therefore mean either a failed parse or an error reply.
                status = readAccountingID(answer);
                accountingIDs.add(status);

                //store last successfull server connect time to the default preferences
                sharedPrefs.edit().putString("ovs_last_ranges_refresh", DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
            }
            else {
                status = -1;
                accountingIDs.add(status);
                //get error code and log it
                int error_code = readErrorCodePraxisAppBackend(answer);
                // The error code is -1 when the reply has no readable hash/status value.
                Log.d(TAG,"Internal Server Error: Maybe access was denied. Error code:"+ error_code);

                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Internal Server Error: Maybe access was denied. Error code:"+ error_code);
            }
        }

        // A null reply adds no entry, so this list can be shorter than the quarter list. If
        // nothing was added, the stored accountingID is left unchanged.
        if (accountingIDs.size() != 0) {
            // store accounting ids, failed attempts are stored as -1
            JSONObject jsonObj = new JSONObject();
            try {
                JSONArray jsonArray_ID = new JSONArray();
                for (int i=0; i < accountingIDs.size(); i++) {
                    JSONObject jsonObject_ID = new JSONObject();
                    // The ids are stored as strings, for example
                    // {"accounting":[{"id":"42"},{"id":"-1"}]}.
                    jsonObject_ID.put("id", String.valueOf(accountingIDs.get(i)));
                    jsonArray_ID.put(jsonObject_ID);
                }
                jsonObj.put("accounting", jsonArray_ID);
            }
            catch (JSONException e) {
                Log.d(TAG, "something went wrong while parsing json" + e.getMessage());
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: json", "error", e.getMessage());
            }
            ovs.setAccountingID(jsonObj.toString());
            TeleMedOVSService.saveOVSLogbook(ovs);

        }
    }

    /**
     * syncs the durations of the ovs logbook with the lzd server
     * @param versionName from app version
     * @param urlLZDServerApi LZD Server url
     * @param ovs Current ovs logbook
     */
    private void syncDurationOfOVS (String versionName, String urlLZDServerApi, OVSObject ovs) {

        // getDurations is expected to hold JSON with an "entries" array. Only that array is
        // forwarded, wrapped as {"entries": ...} under "data".
        if (!ovs.getDurations().isEmpty()) {
            String url = urlLZDServerApi + "api/v" + versionName + "/praxis_app/" + ovs.getToken();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray_Date = new JSONArray();
            try {
                jsonObject.put("password_datum", ovs.getPassword_datum());
                JSONObject jsonObject_Date = new JSONObject();
                jsonObject_Date.put("startdate", "123");
                jsonObject_Date.put("enddate", "123");
                jsonArray_Date.put(jsonObject_Date);
                // If this parse fails, the trace is printed and the PATCH is still sent with the
                // fields already put, such as password_datum.
                JSONObject json_durations = new JSONObject(ovs.getDurations());
                JSONArray json_durations_entries = json_durations.getJSONArray("entries");
                JSONObject json_durations_top_layer = new JSONObject();
                json_durations_top_layer.put("entries", json_durations_entries);
                jsonObject.put("data", json_durations_top_layer);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            String rawdata = jsonObject.toString();
            String answer = NetworkManager.createRequest().method("patch")
                    .rawBody(rawdata)
                    .url(url)
                    .auth("lzd")
                    .useOurCertificate()
                    .doNotLoadFromCacheOnFailure()
                    .performSyncAsString();

            if (answer == null) {
                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by ranges refresh LZD: response was null");
                Log.d(TAG,"error by ranges refresh LZD: response was null");
            } else {
                JSONObject json;
                try {
                    json = new JSONObject(answer);
                    Boolean responseSuccess = json.getBoolean("success");
                    if (responseSuccess) {
                        // last_sync only moves forward when the server answers with success:true.
                        ovs.setLast_sync(new Date());
                        TeleMedOVSService.saveOVSLogbook(ovs);
                        Log.d(TAG, "time of ovs session is synced with PädExpert server");
                    } else { // in case of another success = false
                        String display_error;
                        String technical_error = "";
                        try {
                            display_error = json.getString("display_error");
                            technical_error = json.getString("technical_error");
                        } catch (JSONException e) {
                            display_error = AppHelper.getString("lzd_error_server");
                            Log.d(TAG, "no connection to server" + e.getMessage());
                        }
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming ovs #2", "error", display_error);
                        // This "already updated and confirmed" reply marks the logbook confirmed.
                        // As in confirmOVS, the text only matches when both error fields were
                        // present.
                        if (technical_error.equals("OVS session is already updated AND confirmed. You cannot register and update entry.")) {
                            setOVSConfirmedToTrue(ovs);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSON parse exception" + e.getMessage());
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming ovs in worker", "error", e.getMessage());
                }
            }
        }
        else {
            Log.d(TAG, "there is no ovs session till yet, skipping");
        }
    }

    /**
     * compares the quarters and years from the server with the locally stored ones
     * @param server_quarters quarters delivered by the server
     * @param ovs Current ovs logbook
     * @return true, if they differ
     */
    private boolean isQuartersDifferent(JSONArray server_quarters, OVSObject ovs) {

        // An empty server list against any non-empty stored string counts as different, even if
        // the stored string holds an empty "quarter" array. When both are empty, the stored ""
        // fails to parse, all four lists stay at size 0, and the method returns false.
        if (server_quarters.length() == 0 && !ovs.getAccounting_quarters().isEmpty()) {
            return true;
        }
        else if (server_quarters.length() != 0 && ovs.getAccounting_quarters().isEmpty()) {
            return true;
        }

        //write dates in Lists
        List<Integer> years_local = new ArrayList<>();
        List<Integer> quarters_local = new ArrayList<>();
        List<Integer> years_server = new ArrayList<>();
        List<Integer> quarters_server = new ArrayList<>();

        //get current local quarter dates
        try {
            JSONObject jsonObject = new JSONObject(ovs.getAccounting_quarters());
            JSONArray jsonArray = jsonObject.getJSONArray("quarter");
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject_years = jsonArray.getJSONObject(i);
                years_local.add(jsonObject_years.getInt("year"));
                quarters_local.add(jsonObject_years.getInt("quarter"));
            }
        }
        catch (JSONException e) { Log.d(TAG,"can not read/convert JSONObject" + e.getMessage());}

        //get current server quarter dates
        try {
            for (int i = 0; i < server_quarters.length(); i++) {
                JSONObject jsonObject_years = server_quarters.getJSONObject(i);
                years_server.add(jsonObject_years.getInt("year"));
                quarters_server.add(jsonObject_years.getInt("quarter"));
            }
        }
        catch (JSONException e) { Log.d(TAG,"can not read/convert JSONObject" + e.getMessage());}

        //filter out different quarters and years

        //different size => return true (quarters differs)
        if (!Utils.areAllEqual(years_local.size(), quarters_local.size(), years_server.size(), quarters_server.size()))
            return true;

        //sort local and server quarters and years
        Collections.sort(years_local);
        Collections.sort(quarters_local);
        Collections.sort(years_server);
        Collections.sort(quarters_server);
        //if some quarter or year differs return that local quarters and years differ with server quarter and years
        for (int i = 0; i < years_local.size(); i++) {
            if (!years_local.get(i).equals(years_server.get(i))) return true;
            if (!quarters_local.get(i).equals(quarters_server.get(i))) return true;
        }
        return false;
    }

    /**
     * reads the accounting id from the answer of the praxis backend
     * @param xml answer of the praxis backend
     * @return the accounting id or -1
     */
    private int readAccountingID (String xml) {

        OVSObject ovs = new OVSObject();

        int return_int;
        try {
            // get the response method value from the parsed XML string
            InputSource is = new InputSource();
            // HTML entities are unescaped before parsing. Doctype declarations are rejected where
            // the parser supports that feature; otherwise parsing goes ahead without it.
            is.setCharacterStream(new StringReader(StringHelper.unescapeEntities(xml)));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            // Only the direct <id> child of the first <accounting> element is read. A missing
            // element (null node) or a non-numeric id throws, the exception is caught and logged,
            // and the method returns -1.
            NodeList nl = doc.getElementsByTagName("accounting");
            Node node = nl.item(0);
            NodeList childNodeList = node.getChildNodes();

            for (int i = 0; i < childNodeList.getLength(); i++) {
                node = childNodeList.item(i);
                if (node != null && node.getLocalName() != null) {
                    if (node.getLocalName().equals("id")) {
                        String id = node.getFirstChild().getNodeValue();
                        return_int = Integer.parseInt(id);
                        return return_int;
                    }
                }
            }
        }
        catch (Exception e) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: xml", "error", e.getMessage());
        }
        return -1;
    }

    /**
     * reads the error status code from the answer of the praxis backend
     * @param xml answer of the praxis backend
     * @return the status code or -1
     */
    private int readErrorCodePraxisAppBackend (String xml) {

        OVSObject ovs = new OVSObject();

        int return_int;
        try {
            // get the response method value from the parsed XML string
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(StringHelper.unescapeEntities(xml)));

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            // Only the direct <status> child of the first <hash> element is read. A missing
            // element or a non-numeric value is caught and logged, and the method returns -1.
            NodeList nl = doc.getElementsByTagName("hash");
            Node node = nl.item(0);
            NodeList childNodeList = node.getChildNodes();

            for (int i = 0; i < childNodeList.getLength(); i++) {
                node = childNodeList.item(i);
                if (node != null && node.getLocalName() != null) {
                    if (node.getLocalName().equals("status")) {
                        String id = node.getFirstChild().getNodeValue();
                        return_int = Integer.parseInt(id);
                        return return_int;
                    }
                }
            }
        }
        catch (Exception e) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by inform praxis-app backend in ovs worker: xml", "error", e.getMessage());
        }
        return -1;
    }

    /**
     * marks the ovs logbook as confirmed and saves it
     * @param ovs Current ovs logbook
     */
    private void setOVSConfirmedToTrue(OVSObject ovs) {
        // Saving writes the whole logbook, including any fields changed earlier in this pass.
        ovs.setConfirmed(true);
        TeleMedOVSService.saveOVSLogbook(ovs);
    }
}
