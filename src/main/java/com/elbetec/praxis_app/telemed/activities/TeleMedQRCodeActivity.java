/*
 * Scans a QR code with the camera, registers the code's token with the server, and hands the
 * outcome to the matching follow-up screen. A full-screen overlay holds the camera view. The first
 * decoded code turns decoding off, hides the overlay and is parsed as JSON carrying "version" and
 * "token". If the app supports that version, a POST goes to the versioned register endpoint, and
 * its JSON reply becomes either an OVSObject for TeleMedOVSActivity (request 100) or a set of
 * extras for QRActivity (request 154). Errors end in a dialog, and when a follow-up returns result
 * 1 this screen returns 1 to its caller and closes.
 */
package com.elbetec.praxis_app.telemed.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.lzd.QRActivity;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleMedQRCodeActivity extends ToolbarActivity {

    /**
     * Shared by onCreate, the decode handler and the lifecycle methods that start and stop the
     * camera.
     */
    private QRCodeReaderView qrCodeReaderView;

    protected final static String TAG = "TeleMed";

    /**
     * Gives the anonymous NetworkManager.Callback, where this would mean the callback object, a
     * plain reference to the activity for dialogs and intents.
     */
    Activity self() { return this; }

    /**
     * Both dialog handlers simply close the screen, because decoding is already off once a code
     * has been read.
     */
    private void onTooOldDialogClose(DialogInterface dialog, int id) {
        finish();
    }
    private void onParseErrorDialogClose(DialogInterface dialog, int id) {
        finish();
    }

    private void handleQrResult(LayoutNode overlay, String result, PointF[] fs) {
        Log.d(TAG, "got QR result1");

        // stop scanning
        qrCodeReaderView.setQRDecodingEnabled(false);
        overlay.setDisplay(YogaDisplay.NONE);

        // re-layout
        root.calculateForActivity(self());
        root.apply();

        // QR code content: JSON object with "version" and "token"
        try {
            JSONObject json = new JSONObject(result);

            String code_version = json.getString("version");
            Log.d(TAG, "got code version: "+code_version);

            // A missing "version" key throws JSONException and a non-numeric value throws
            // NumberFormatException; both end in the parse-error dialog at the bottom.
            int codeVersion = Integer.parseInt(code_version);

            // The app's own value must also be numeric, or the code is treated as unreadable.
            int maxAppVersion = Integer.parseInt(AppHelper.getString("lzd_app_version"));

            // For example, QR version 2 with an app value of 3 goes on to register, while QR
            // version 4 gets the too-old dialog.
            if ( maxAppVersion >= codeVersion ) {

                // extract UUID:
                String token = json.getString("token");
                Log.d(TAG, "got token");

                final ProgressDialog loading_indicator = ProgressDialog.show(this, "", AppHelper.getString("telemed_registering"));

                String apiURL = AppHelper.getString("lzd_server_api_url");
                final int api_version = codeVersion;

                // The QR version also selects the API version: version 2 with token t gives the
                // base URL followed by "api/v2/praxis_app/t/register".
                final String url = "api/v" + api_version + "/praxis_app/" + token + "/register";
                apiURL = apiURL + url;

                // A POST with an empty JSON object as body. Each callback wraps its work in
                // runOnUiThread, because dialogs and activity starts need the main thread.
                NetworkManager.createRequest().method("post").url(apiURL).auth("lzd").rawBody("{}")
                        .useOurCertificate().doNotLoadFromCacheOnFailure()
                        .useCallback(new NetworkManager.Callback() {
                            @Override
                            public void onFailure(Exception error) {
                                // On a network failure the spinner closes and the error message is
                                // shown. OK only closes the dialog, so the screen stays open with
                                // decoding off.
                                runOnUiThread(() -> {

                                    Log.d(TAG, String.valueOf(error.getMessage()));
                                    loading_indicator.dismiss();

                                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(self());
                                    b.setMessage(error.getMessage());
                                    b.setPositiveButton(AppHelper.getString("ok"), null);

                                    // The dialog is shown only while the activity is not
                                    // finishing, since the user may have left during the request.
                                    if (!isFinishing())
                                        b.show();
                                });
                            }

                            @Override
                            public void onResponse(final String response) {
                                Log.d(TAG, "got reg response");

                                runOnUiThread(()->{
                                    loading_indicator.dismiss();

                                    // either redirect to QRActivity or do it by ourselves
                                    final String response_str = response;
                                    final int version_code = api_version;
                                    JSONObject responseJson;

                                    // A reply that is not JSON at all shows the generic server
                                    // error and closes the screen on OK; the return skips the
                                    // field parsing.
                                    try {
                                        responseJson = new JSONObject(response_str);
                                    } catch ( JSONException ex ) {
                                        Log.e(TAG, "cannot parse JSON by reg: " + ex.getLocalizedMessage());

                                        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(self());
                                        b.setMessage(AppHelper.getString("lzd_error_server"));
                                        b.setPositiveButton(AppHelper.getString("ok"), (di,i2)-> finish());

                                        if (!isFinishing())
                                            b.show();
                                        return;
                                    }

                                    try {
                                        // password_datum and longterm's indication_label and
                                        // indication_app are needed by both branches; if any of
                                        // them is missing, control jumps to the catch below.
                                        String password_datum = responseJson.getString("password_datum");
                                        Log.d(TAG, "got password_datum");
                                        JSONObject longterm = responseJson.getJSONObject("longterm");
                                        String indicationLabel = longterm.getString("indication_label");
                                        String indicationApp = longterm.getString("indication_app");

                                        // ovs:
                                        if ( indicationApp.equals("ovs") ) {
                                            // catch values of response
                                            Account me = MyApplication.instance.getAccount();
                                            // Indication "ovs" turns the reply into an OVSObject
                                            // for TeleMedOVSActivity, with user id and last name
                                            // taken from the current account; any other indication
                                            // goes to QRActivity.
                                            Intent i = new Intent(self(),TeleMedOVSActivity.class);
                                            OVSObject o = new OVSObject();
                                            o.setMetadata(response_str);
                                            o.setPassword_datum(password_datum);
                                            o.setToken(token);
                                            o.setType(indicationApp);
                                            o.setIndication(indicationLabel);
                                            o.setCodeVersion(codeVersion);
                                            // Only the first element of each range array is used,
                                            // parsed as a dd.MM.yyyy string in the device's time
                                            // zone.
                                            String start = longterm.getJSONArray("range_from").get(0).toString();
                                            o.setRange_from(DateHelper.parse(start,"dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
                                            String end = longterm.getJSONArray("range_to").get(0).toString();
                                            o.setRange_to(DateHelper.parse(end,"dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
                                            // The three timestamps are parsed as UTC; the pattern
                                            // needs milliseconds and matches the trailing Z as a
                                            // literal character.
                                            String registered_at = longterm.getString("registered_at");
                                            o.setRegistered_at(DateHelper.parse(registered_at,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, TimeZone.getTimeZone("UTC")));
                                            String updated_at = longterm.getString("updated_at");
                                            o.setUpdated_at(DateHelper.parse(updated_at,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, TimeZone.getTimeZone("UTC")));
                                            String created_at = longterm.getString("created_at");
                                            o.setCreated_at(DateHelper.parse(created_at,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, TimeZone.getTimeZone("UTC")));
                                            // Through getString a JSON null comes back as the text
                                            // "null", so either that or an empty string means not
                                            // yet confirmed.
                                            String confirmed_at = longterm.getString("confirmed_at");
                                            if ( ! confirmed_at.equals("null") && ! confirmed_at.equals("") ) {
                                                // ovs has already been confirmed
                                                o.setConfirmed(true);
                                            } else {
                                                o.setConfirmed(false);
                                            }
                                            o.setUid(me.userId);
                                            o.setPatientName(me.lastName);
                                            o.initialModAndSyncDates();

                                            // The object travels as a Serializable extra under
                                            // "ovsObject", the key TeleMedOVSActivity reads back.
                                            i.putExtra("ovsObject",o);
                                            startActivityForResult(i,100);   // make sure we get a result back
                                        } else {
                                            // or others:
                                            // send the date ranges to the QRActivity for later:
                                            JSONArray s = longterm.getJSONArray("range_from");
                                            JSONArray e = longterm.getJSONArray("range_to");
                                            Log.d(TAG, "got date ranges: " + s.toString() + " " + e.toString());

                                            // Other indications pass the raw range arrays as JSON
                                            // text, along with version, token, password_datum,
                                            // indication and the whole reply, under request 154.
                                            Intent i = new Intent(self(),QRActivity.class);
                                            i.putExtra("code_version", version_code);
                                            i.putExtra("from", s.toString());
                                            i.putExtra("to", e.toString());
                                            i.putExtra("type", indicationApp);
                                            i.putExtra("password_datum", password_datum);
                                            i.putExtra("token", token);
                                            i.putExtra("indication",indicationLabel);
                                            i.putExtra("metadata",response_str);
                                            startActivityForResult(i,154);   // make sure we get a result back
                                        }
                                    } catch ( JSONException ex ) {
                                        // A missing field lands here. A "display_error" text from
                                        // the server is shown if present, otherwise the generic
                                        // server error, and OK closes the screen.
                                        Log.d(TAG,"parsing of registration response went wrong: "+ex.getMessage());
                                        String error_string;
                                        try {
                                            error_string = responseJson.getString("display_error");    // get error that might be send by server
                                        } catch ( JSONException xe ) {
                                            error_string = AppHelper.getString("lzd_error_server");
                                        }

                                        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(self());
                                        b.setMessage(error_string);
                                        b.setPositiveButton(AppHelper.getString("ok"), (di,i2)-> finish());

                                        if (!isFinishing())
                                            b.show();
                                    }

                                });
                            }
                        })
                        .perform();
            } else {
                // the app is too old:
                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(self());
                // Reached when the code's version is higher than the app's value; OK closes the
                // screen through onTooOldDialogClose.
                b.setMessage(AppHelper.getString("lzd_error_app_is_too_old"));

                b.setPositiveButton(AppHelper.getString("ok"), (dialog,id)->onTooOldDialogClose(dialog,id));

                if (!isFinishing())
                    b.show();
            }
        } catch (JSONException | NumberFormatException e1) {
            // Covers malformed JSON, a missing version or token, and non-numeric versions, all
            // found before any request is sent.
            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(self());
            b.setMessage(AppHelper.getString("telemed_error_qr_parse"));

            b.setPositiveButton(AppHelper.getString("ok"), (dialog,id)->onParseErrorDialogClose(dialog,id));

            if (!isFinishing())
                b.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success means result 1 on either follow-up request. Any other result, such as
        // RESULT_CANCELED from a back press, leaves this screen open with decoding off.
        if ((requestCode == 100 || requestCode == 154) && resultCode == 1) {
            // go back after the follow-up activity has finished successfully
            setResult(1); // push back result to the parent activity
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the inherited root with a fresh node for this screen's tree.
        root = new LayoutNode(this);

        LayoutNode container = new LayoutNode(this);
        root.appendChild(container);
        container.setFlex(1);
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.CENTER);
        container.setJustifyContent(YogaJustify.CENTER);
        container.setPadding(YogaEdge.HORIZONTAL,DisplayUtils.dpToPxInt(16));

        // The overlay is absolute, with all edges at 0, so it covers the whole root and holds the
        // camera view; setting it to display NONE after a scan removes the camera from the layout.
        LayoutNode overlay = new LayoutNode(this);
        root.appendChild(overlay);
        ThemeManager.getInstance2().applyStyle(overlay.view, ".lightbox_bg");
        overlay.show();
        overlay.setDisplay(YogaDisplay.FLEX);
        overlay.setPositionType(YogaPositionType.ABSOLUTE);
        overlay.setPosition(YogaEdge.VERTICAL,0);
        overlay.setPosition(YogaEdge.HORIZONTAL,0);
        overlay.setAlignItems(YogaAlign.STRETCH);
        overlay.setFlexDirection(YogaFlexDirection.COLUMN);
        overlay.setJustifyContent(YogaJustify.CENTER);

        // raise the overlay above the other views
        if ( android.os.Build.VERSION.SDK_INT >= 21 ) {
            overlay.view.setTranslationZ(200 );
        }

        // def QR Reader
        qrCodeReaderView = new QRCodeReaderView(this);
        // Autofocus runs every 2000 ms, and stopCamera keeps the camera off until onResume starts
        // it.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.stopCamera();

        LayoutNode auto_focus = new LayoutNode(qrCodeReaderView);
        overlay.appendChild(auto_focus);
        auto_focus.setFlex(1);



        // Decoding is on from the start; handleQrResult is the only place that turns it off.
        qrCodeReaderView.setQRDecodingEnabled(true);

        // The listener captures the overlay, so the handler can hide it along with the decoded
        // text and points.
        qrCodeReaderView.setOnQRCodeReadListener((r,fs)->handleQrResult(overlay,r,fs));


        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // Recomputes the layout for the reported size and applies it, both on the first pass and
        // on later changes.
        root.calculateLayout(width,height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        root.calculateLayout(width,height);
        root.apply();
    }

    @Override
    protected void onPause() {
        // Stopping in onPause and starting in onResume ties camera use to the screen being in the
        // foreground.
        Log.d(TAG,"pause - stopping camera");
        qrCodeReaderView.stopCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        qrCodeReaderView.startCamera();
    }
}
