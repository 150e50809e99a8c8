/*
 * A patient ("kid") record with create, update and delete calls against the praxis server. Each
 * call builds form parameters from the fields and the stored token, sends one asynchronous request
 * and returns at once. The outcome comes back only as an AppMessageEvent of type "patient". On
 * success the current account is reloaded once so that it picks up the change. birthDay is held as
 * a yyyy-MM-dd string, which the date helpers at the end convert to and from Date.
 */
package com.elbetec.praxis_app.account.model;

import android.os.Bundle;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.xml.XmlNode;

import java.util.Date;

public class Patient {
    /**
     * Shared by setBirthDayAsDate and getBirtdayAsDate, so a Date stored by one is read back by
     * the other.
     */
    private static final String InternalDateFormat = "yyyy-MM-dd";
    private static final String TAG = "Patient";

    public String ID = "";
    public String firstName = "";
    public String lastName = "";
    /**
     * Kept in InternalDateFormat. saveRemotely sends it as is, while createRemotely sends it as
     * dd.MM.yyyy.
     */
    public String birthDay = "";
    public String gender = "";
    public String insuranceId = "";



    public Patient(){
    }

    public String getFullName(){
        // Runs of whitespace collapse to one space and the ends are trimmed, so "Anna  Maria" with
        // an empty lastName gives "Anna Maria", not "Anna  Maria ".
        String result = firstName + " " + lastName;
        return result.replaceAll("\\s+"," ").trim();
    }

    /**
     * POSTs to kids.xml. Unlike saveRemotely, it also sends the account user id as kid[patient_id]
     * and converts the birthday through getBirtdayAsDate.
     */
    public void createRemotely() {
        Log.d(TAG, "createRemotely: " + this.toString());
        final UserCredentials credentials = AccountInfo.getInstance().getCredentials();
        HttpQueryBuilder query = new HttpQueryBuilder()
                .param("patient[token]", credentials.getToken())
                .param("kid[patient_id]",credentials.getUserId())
                .param("kid[first_name]",firstName)
                .param("kid[last_name]",lastName)
                .param("kid[birthday]",DateHelper.format(getBirtdayAsDate(), "dd.MM.yyyy"))
                .param("kid[sex]", gender);
        // Only the exact string "true" adds the insurance id. Any other value leaves the parameter
        // out.
        if (AppHelper.getString("requiresInsurance").equals("true")) {
            query.param("kid[insurance_id]", insuranceId);
        }
        // The callback methods are the only way the result reaches the rest of the app. Nothing is
        // returned to the caller.
        NetworkManager.createRequest()
                .auth("Pat")
                .method("post")
                .praxisUrl("kids.xml")
                .parameters(query)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Network failures are logged to Firebase with the exception message and
                        // also posted, so the UI can show the error.
                        Bundle params = new Bundle();
                        params.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_create_patient", params);
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_create_patient").type("patient").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String response) {
                        // A null parse result means the body was not readable XML. That case falls
                        // to the generic response_error message below.
                        XmlNode patientResponse = XmlNode.parseString(response);
                        if (patientResponse != null) {
                            // A non-null result means the server answered with an error element.
                            // Its message and code are forwarded in the event.
                            XMLHelper.XmlException exc = XMLHelper.responseError(patientResponse);
                            if (exc != null) {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_create_patient").type("patient").desc(exc.getMessage()).code("" + exc.code));
                            } else {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("patient_created").type("patient"));
                                // take(1L) uses only one emitted account and then ends the
                                // subscription, so that account is reloaded once and later account
                                // changes trigger no further reloads.
                                ServiceLocator.getInstance().getService(AccountSource.class).getSubject().take(1L).subscribe(Account::forceReloadRemotely);
                            }
                        } else {
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_create_patient").type("patient").desc(AppHelper.getString("response_error")));
                        }
                    }
                }).perform();
    }


    /**
     * PUTs to kids/<ID>.xml, so ID must already hold the server-side id (from an earlier load).
     * The birthday is sent in its stored yyyy-MM-dd form, and no patient_id is sent.
     */
    public void saveRemotely() {
        Log.d(TAG, "saveRemotely: " + this.toString());
        final UserCredentials credentials = AccountInfo.getInstance().getCredentials();
        HttpQueryBuilder query = new HttpQueryBuilder()
                .param("patient[token]", credentials.getToken())
                .param("kid[first_name]",firstName)
                .param("kid[last_name]",lastName)
                .param("kid[birthday]",birthDay)
                .param("kid[sex]", gender);
        if (AppHelper.getString("requiresInsurance").equals("true")) {
            query.param("kid[insurance_id]", insuranceId);
        }
        NetworkManager.createRequest()
                .auth("Pat")
                .method("put")
                .praxisUrl("kids/" + ID + ".xml")
                .parameters(query)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Failure is logged here with a single "error" key instead of a Bundle,
                        // which differs from the create and delete paths.
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_save_patient", "error", exception.getMessage());
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_save_patient").type("patient").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String response) {
                        XmlNode patientResponse = XmlNode.parseString(response);
                        if (patientResponse != null) {
                            XMLHelper.XmlException exc = XMLHelper.responseError(patientResponse);
                            if (exc != null) {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_save_patient").type("patient").desc(exc.getMessage()).code("" + exc.code));
                            } else {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("patient_saved").type("patient"));
                                // Same single reload as in createRemotely, so the account shows
                                // the saved values.
                                ServiceLocator.getInstance().getService(AccountSource.class).getSubject().take(1L).subscribe(Account::forceReloadRemotely);
                            }
                        } else {
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_save_patient").type("patient").desc(AppHelper.getString("response_error")));
                        }
                    }
                }).perform();
    }

    /**
     * Sends a DELETE for kids/<ID>.xml with only the token as parameter. The reply is handled as
     * in the other two calls.
     */
    public void deleteRemotely() {
        Log.d(TAG, "deleteRemotely: " + this.toString());
        final UserCredentials credentials = AccountInfo.getInstance().getCredentials();
        HttpQueryBuilder query = new HttpQueryBuilder()
                .param("patient[token]", credentials.getToken());
        NetworkManager.createRequest()
                .auth("Pat")
                .method("delete")
                .praxisUrl("kids/" + ID + ".xml")
                .parameters(query)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot delete patient: " + exception.getMessage());
                        Bundle params = new Bundle();
                        params.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_delete_patient", params);
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_delete_patient").type("patient").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String response) {
                        XmlNode patientResponse = XmlNode.parseString(response);
                        if (patientResponse != null) {
                            XMLHelper.XmlException exc = XMLHelper.responseError(patientResponse);
                            if (exc != null) {
                                // Unlike create and save, a server-reported error here is also
                                // logged to Firebase, with both message and code.
                                Bundle params = new Bundle();
                                params.putString("message", exc.getMessage());
                                params.putString("code", "" + exc.code);
                                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_delete_patient", params);
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_delete_patient").type("patient").desc(exc.getMessage()).code("" + exc.code));
                            } else {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("patient_deleted").type("patient"));
                                // The reload after a delete is what removes the patient from the
                                // cached account.
                                ServiceLocator.getInstance().getService(AccountSource.class).getSubject().take(1L).subscribe(Account::forceReloadRemotely);
                            }
                        } else {
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_delete_patient").type("patient").desc(AppHelper.getString("response_error")));
                        }
                    }
                }).perform();
    }

    @Override
    public String toString() {
        // Used by the debug logs at the start of each remote call.
        String result = "Patient [" + firstName + " " + lastName
                + " / " + ID + "]" ;
        result += " - " + birthDay + " insurance: " + insuranceId
            + " gender: " + gender;

        return result;
    }

    /**
     * Stores the date as a yyyy-MM-dd string, dropping any time of day.
     */
    public void setBirthDayAsDate(Date birthDay) {
        this.birthDay = DateHelper.format(birthDay, InternalDateFormat);
    }

    /**
     * Returns null when birthDay does not match yyyy-MM-dd, for example "" or "01.02.2020", and
     * logs the raw string as "birthday_parsing_error". Callers must handle a null result.
     */
    public Date getBirtdayAsDate(){
        Date birthdayDate = DateHelper.parse(birthDay, InternalDateFormat);
        if (birthdayDate == null) {
            Bundle bundle = new Bundle();
            bundle.putString("birthday", birthDay);
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("birthday_parsing_error", bundle);
        }
        return birthdayDate;
    }

}
