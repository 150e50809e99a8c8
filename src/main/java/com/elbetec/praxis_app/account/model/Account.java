/*
 * Holds the signed-in user's profile and patient data and sends each account request to the server
 * over NetworkManager with patient auth. Most requests send the user id and token from the
 * credentials stored in AccountInfo. Callback requests parse the XML reply, check
 * XMLHelper.responseError and then post a named event: some go through AppMessageService and
 * others through the EventBus default instance, so listeners must watch the matching bus. login
 * and createPassword first ask Firebase for the instance id so the push token goes with the
 * request. A successful save or password creation triggers a reload through AccountSource.
 */
package com.elbetec.praxis_app.account.model;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.RuntimeError;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.rxjava3.core.Observable;

/**
 * Profile data of the signed-in user plus the account requests; each callback-based request
 * reports its outcome as an AppMessageEvent, and the methods returning Observable report it through that
 * stream instead.
 */
public class Account {

    /**
     * Log tag prefix shared by every log line in this class.
     */
    private static final String TAG = "acc:";

    public Boolean isReady = false;
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String birthDay = "";
    public String phone = "";
    public String password = "";
    public String role = "";
    public Boolean isPasswordSet = false;
    public Boolean isOVSAllowed = false;
    public Boolean isChatAllowed = false;
    public boolean isVerified = false;
    public String pendingEmail = "";
    public String userId = "";
    public String mobile_id = "";
    public String token = "";
    /**
     * Stays null until set elsewhere; toString checks for null before printing it.
     */
    public Doctor doctor = null;
    /**
     * The first entry is the default patient; getDefaultPatient adds a blank one when the list is
     * empty.
     */
    public List<Patient> patients = new ArrayList<>();

    /**
     * Extra free-form values; saveRemotely reads the "risk" key from here.
     */
    public HashMap<String, String> props = new HashMap<>();

    @Override
    public String toString() {
        // Patient lines are appended only when the role is not "myself"; the doctor line only when
        // a doctor is set.
        String out = "Account [" + firstName + " " + lastName + " / " + email + " / " + userId + "] (role: " + role + ") ovs?: " + isOVSAllowed;
        if (!role.equals("myself")) {
            for (Patient patient : patients) {
                out += "\n" + patient.toString();
            }
        }
        if (doctor != null) {
            out += "\nDoctor: " + doctor.toString();
        }
        return out;
    }

    public String getFullName() {
        // Joins with one space and then collapses runs of whitespace, so an empty first name with
        // last name "b" gives " b", which trim turns into "b".
        String name = firstName + " " + lastName;
        name = name.replaceAll("\\s+"," ");
        return name.trim();
    }

    /**
     * Never returns null: a missing list is replaced and an empty list gets a blank Patient added.
     * That blank entry stays in the list and is then seen by every other reader, such as toString
     * and saveRemotely.
     */
    public Patient getDefaultPatient() {
        if (patients == null) {
            patients = new ArrayList<>();
        }
        if (patients.size() == 0) {
            Patient empty = new Patient();
            patients.add(empty);
        }
        return patients.get(0);
    }

    /**
     * Linear search by ID; returns null when no patient matches, so callers must check the result.
     */
    public Patient getPatientById(String id) {
        for (Patient p: patients) {
            if (p.ID.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Login with email/password
     */
    public void login(String mail, String password) {
        Log.d(TAG, "login: " + mail);

        // Asynchronous: login returns at once, and the HTTP request starts only in the completion
        // listener, which runs whether the token fetch succeeded or failed.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> loginWithPushToken(mail, password, task));
    }

    private void loginWithPushToken(String mail, String password, Task<InstanceIdResult> task) {
        // "0" is what the server receives when no push token could be obtained.
        String pushToken = "0";
        if (task.isSuccessful()) {
            InstanceIdResult result = task.getResult();
            if (result != null) {
                pushToken = result.getToken();
                Log.d(TAG, "got push token by login: " + pushToken);
            }
        } else {
            // A failed token fetch is only recorded in Crashlytics; login still goes ahead with
            // "0".
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("cannot get push token by login"));
        }

        // Email and password are trimmed here, so surrounding spaces typed by the user never reach
        // the server.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("client_id", AppHelper.getString("client_id"))
                .param("patient[email]", mail.trim())
                .param("patient[password]", password.trim())
                .param("mobile[mobile_token]", pushToken)
                .param("mobile[mobile_type]", "1");

        // POST with patient auth; the reply is handled in the callback below, on whichever thread
        // NetworkManager uses.
        NetworkManager.createRequest()
                .auth("patient")
                .method("post")
                .praxisUrl("patients/login.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot save account: " + exception.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot save account", bundle);
                        // A transport failure posts cannot_login with the exception text as its
                        // description.
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_login").type("account").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String body) {
                        long t1 = System.currentTimeMillis();
                        AppMessageService appMsgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                        final XmlNode response = XmlNode.parseString(body);
                        // parseString returns null for a body it cannot parse; that case posts
                        // cannot_login from the else branch below.
                        if (response != null) { // maybe parsing error occured
                            XMLHelper.XmlException error = XMLHelper.responseError(response);
                            // a server error (500) does not prevent parsing the account
                            if (error==null || error.code==500) {
                                // The handler that receives the account posts logged_in; the
                                // error handler posts cannot_login.
                                ServiceLocator.getInstance()
                                        .getService(AccountSource.class)
                                        .parseRX(response).subscribe(account -> {
                                            Log.d(TAG, "account successfully parsed #2");
                                            appMsgService.post(new AppMessageEvent("logged_in").type("account"));
                                }, error1 -> {
                                    Log.e(TAG, "error by parse account #2: " + error1.getMessage());
                                    appMsgService.post(new AppMessageEvent("cannot_login").type("account").desc("cannot_parse_server_response"));
                                }, () -> {
                                    Log.d(TAG, "parse finished #2");
                                });
                                // Logs the time since onResponse began, covering parsing and the
                                // subscription to parseRX.
                                Log.i(TAG, "parsing account done in " + (System.currentTimeMillis()-t1) + "ms");
                            } else {
                                // Any other server error posts cannot_login with its message and
                                // numeric code turned into text, e.g. code 401 becomes "401".
                                appMsgService.post(new AppMessageEvent("cannot_login").type("account").desc(error.getMessage()).code(error.code + ""));
                            }
                        } else {
                            appMsgService.post(new AppMessageEvent("cannot_login").type("account").desc("cannot_parse_server_response"));
                        }
                    }
                })
                .perform();



    }

    /**
     * create password for logged-in user
     */
    public void createPassword(String email, String password) {
        // Same pattern as login: the request is sent only after the instance id task completes.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> createPasswordWithPushToken(email, password, task));
    }

    private void createPasswordWithPushToken(String email, String password, Task<InstanceIdResult> task) {
        // "0" is sent as the push token when Firebase gave none.
        String pushToken = "0";
        if (task.isSuccessful()) {
            InstanceIdResult result = task.getResult();
            if (result != null) {
                pushToken = result.getToken();
                Log.d(TAG, "got push token by createPassword: " + pushToken);
            }
        } else {
            // The failure is recorded, but the password request is still sent with the fallback
            // token.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("cannot get push token by create password"));
        }

        // The stored credentials supply the token; the id comes from this object's userId field
        // rather than the credentials, as other requests use.
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // Email and password are sent as given, without the trimming login applies.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", userId)
                .param("patient[email]", email)
                .param("patient[password]", password)
                .param("patient[token]", cred.getToken())
                .param("mobile[mobile_token]", pushToken)
                .param("mobile[mobile_type]", "1");

        NetworkManager.createRequest()
                .auth("patient")
                .method("post")
                .praxisUrl("patients/create_account.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot create password: " + exception.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot create account", bundle);
                        // This method posts on the EventBus default instance, not through
                        // AppMessageService as login does.
                        EventBus.getDefault().post(new AppMessageEvent("cannot_create_password").type("account").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String body) {
                        final XmlNode response = XmlNode.parseString(body);
                        if (response != null) { // maybe parsing error occured
                            XMLHelper.XmlException error = XMLHelper.responseError(response);
                            if (error != null) {
                                EventBus.getDefault().post(new AppMessageEvent("cannot_create_password").type("account").desc(error.getMessage()).code(error.code + ""));
                            } else {
                                // password_created is posted before the reload starts, so
                                // listeners cannot rely on refreshed fields at that point.
                                EventBus.getDefault().post(new AppMessageEvent("password_created").type("account"));

                                // reload the account from the server
                                forceReloadRemotely();
                            }
                        } else {
                            // The description is the localized "response_error" string, not the
                            // raw body.
                            EventBus.getDefault().post(new AppMessageEvent("cannot_create_password").type("account").desc(AppHelper.getString("response_error")));
                        }
                    }
                })
                .perform();
    }

    /**
     * Save account remotely, and broadcast 'account_saved' or 'cannot_save_account'
     */
    public void saveRemotely() {
        // The id and token come from the stored credentials; the profile fields come from this
        // object.
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // First name, last name, email and phone are sent every time, empty values included.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", ""+cred.getUserId())
                .param("patient[token]", cred.getToken())
                .param("patient[first_name]", firstName)
                .param("patient[last_name]", lastName)
                .param("patient[email]", email)
                .param("patient[mobile]", phone);


        // The risk value is added only for the "ains" app variant and only when props holds a
        // non-null "risk" entry.
        if (AppHelper.getString("app_var").equals("ains")
                && props.get("risk") != null) {
            params.param("patient[risk]", props.get("risk"));
        }

        // Birthday, insurance id and sex are sent only for the "myself" role; other roles skip
        // them.
        if (role.equals("myself")) {
           params.param("patient[birthday]", birthDay);

            // With no possible roles configured the values go under patient[...] keys; otherwise
            // under kid[...] keys. Both read the default patient, which may be a freshly added
            // blank one.
            if (AppHelper.getString("userPossibleRoles").isEmpty()) {
                params.param("patient[insurance_id]", getDefaultPatient().insuranceId);
                params.param("patient[sex]", getDefaultPatient().gender);
            } else {
                params.param("kid[insurance_id]", getDefaultPatient().insuranceId);
                params.param("kid[sex]", getDefaultPatient().gender);
            }
        }

        // PUT request; success and failure are reported only through events, never returned.
        NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/update_with_account.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot update account: " + exception.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot update account", bundle);
                        EventBus.getDefault().post(new AppMessageEvent("cannot_save_account").type("account").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String body) {
                        final XmlNode response = XmlNode.parseString(body);
                        // An unparsable body posts cannot_save_account.
                        if (response != null) { // maybe parsing error occured
                            XMLHelper.XmlException error = XMLHelper.responseError(response);
                            if (error != null) {
                                EventBus.getDefault().post(new AppMessageEvent("cannot_save_account").type("account").desc(error.getMessage()).code(error.code + ""));
                            } else {
                                // The reload runs on the account the source currently emits, which
                                // may be a different instance from this one.
                                AccountSource source = ServiceLocator.getInstance().getService(AccountSource.class);
                                // reload the complete account from the network
                                source.getSubject()
                                        .take(1L)
                                        .subscribe(account -> {
                                            account.forceReloadRemotely();
                                        });
                                // account_saved is posted right after the reload is requested,
                                // without waiting for it to finish.
                                EventBus.getDefault().post(new AppMessageEvent("account_saved").type("account"));
                            }
                        } else {
                            EventBus.getDefault().post(new AppMessageEvent("cannot_save_account").type("account").desc(AppHelper.getString("response_error")));
                        }
                    }
                })
                .perform();
    }

    /**
     * Delegates to AccountSource.reload and does not touch this instance's fields itself.
     */
    public void forceReloadRemotely() {
        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        accountSource.reload();
    }

    public void deleteRemotely() {
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // Only the id and token are sent; the server side decides what is removed.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", "" + cred.getUserId())
                .param("patient[token]", "" + cred.getToken());

        NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/delete_patient.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot delete account: " + exception.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_delete_account", bundle);
                        // Unlike the other failure events, this one carries no description.
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_delete_account").type("account"));
                    }

                    @Override
                    public void onResponse(String body) {
                        final XmlNode response = XmlNode.parseString(body);
                        if (response != null) { // maybe parsing error occured
                            XMLHelper.XmlException error = XMLHelper.responseError(response);
                            if (error != null) {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_delete_account").type("account").desc(error.getMessage()).code(error.code + ""));
                            } else {
                                // account_deleted is posted, but no local field or stored
                                // credential is changed here.
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("account_deleted").type("account"));
                            }
                        } else {
                            // Uses the "server_response_error" string, where the other methods use
                            // "response_error".
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_delete_account").type("account").desc(AppHelper.getString("server_response_error")));
                        }
                    }
                })
                .perform();

    }

    /**
     * doctor must be non-null, since its toString is called before anything is sent.
     */
    public void changeDoctor(DoctorShortInfo doctor) {
        Log.d(TAG, "changeDoctor: " + doctor.toString());
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // The chosen doctor is identified only by its user_id field.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", ""+cred.getUserId())
                .param("patient[token]", cred.getToken())
                .param("patient[user_id]", doctor.user_id);
        NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/change_doctor.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot change doctor: " + exception.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_change_doctor", bundle);
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_change_doctor").type("account").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String body) {
                        final XmlNode response = XmlNode.parseString(body);
                        if (response != null) { // maybe parsing error occured
                            XMLHelper.XmlException error = XMLHelper.responseError(response);
                            if (error != null) {
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_change_doctor").type("account").desc(error.getMessage()).code(error.code + ""));
                            } else {
                                // doctor_changed is posted without reloading the account, so the
                                // doctor field keeps its old value until the next reload.
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("doctor_changed").type("account"));
                            }
                        } else {
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_change_doctor").type("account").desc(AppHelper.getString("response_error")));
                        }
                    }
                })
                .perform();
    }

    /**
     * Note the argument order: the new password comes first, the old one second.
     */
    public void changePassword(String new_password, String old_password) {
        // The log line leaves both passwords out.
        Log.d(TAG, "change Password: " );
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // The old password is sent with the new one, so the server can check it before changing
        // anything.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", ""+cred.getUserId())
                .param("patient[token]", cred.getToken())
                .param("password_old", old_password)
                .param("password_new", new_password);

        NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/update_password.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "cannot change password: " + exception.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", exception.getMessage());
                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_update_password", bundle);
                        // Password change events go through the EventBus default instance.
                        EventBus.getDefault().post(new AppMessageEvent("cannot_change_password").type("account").desc(exception.getMessage()));
                    }

                    @Override
                    public void onResponse(String body) {
                        final XmlNode response = XmlNode.parseString(body);
                        if (response != null) { // maybe parsing error occured
                            XMLHelper.XmlException error = XMLHelper.responseError(response);
                            if (error != null) {
                                EventBus.getDefault().post(new AppMessageEvent("cannot_change_password").type("account").desc(error.getMessage()).code(error.code + ""));
                            } else {
                                EventBus.getDefault().post(new AppMessageEvent("password_changed").type("account"));
                            }
                        } else {
                            EventBus.getDefault().post(new AppMessageEvent("cannot_change_password").type("account").desc(AppHelper.getString("response_error")));
                        }
                    }
                })
                .perform();
    }

    /**
     * publish changed email to server
     * @param mail new email
     * @return message, which should be shown to user
     */
    public Observable<String> changeEmail(String mail) {
        Log.d(TAG, "changeMail: " + mail);
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // mobile_id is sent as text, so a missing id arrives as "null".
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", ""+cred.getUserId())
                .param("mobile_id", ""+cred.getMobileId())
                .param("patient[token]", cred.getToken())
                .param("patient[pending_email]", mail);

        // Returns the request as an Observable; the caller receives the reply only by subscribing.
        return NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/change_email.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .performAsObservable()
                .map(f -> {
                    // The response body is read once here as a string.
                    final String resp = f.body().string();
                    final XmlNode response = XmlNode.parseString(resp);
                    // An unparsable body is not treated as an error here; the method still returns
                    // the confirmation message.
                    if (response != null) { // maybe parsing error occured
                        XMLHelper.XmlException error = XMLHelper.responseError(response);
                        if (error != null) {
                            // A server error is thrown inside map, so it reaches the subscriber's
                            // error handler as an onError.
                            throw error;
                        }
                    }
                    // The localized "confirmation_code_sent" text is formatted with the new
                    // address.
                    return AppHelper.formatString("confirmation_code_sent", mail);
                });
    }


    public void updatePushToken(String token) {
        Log.d(TAG, "updatePushToken: " + token);
        // The stored mobile id decides which server endpoint receives the token.
        UserCredentials cred = AccountInfo.getInstance().getCredentials();

        // Without a mobile id the token goes to the per-patient endpoint, whose reply supplies the
        // mobile id for later calls.
        if(cred.getMobileId()==null){       //Old version
            updatePushTokenOld(token);
            return;
        }

        // With a mobile id known, the token is sent together with it to the update_mobile
        // endpoint.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", ""+cred.getUserId())
                .param("mobile_id", ""+cred.getMobileId())
                .param("patient[token]", cred.getToken())
                .param("mobile[mobile_token]", token);

        NetworkManager.createRequest()
                    .auth("patient")
                    .method("put")
                    .praxisUrl("patients/update_mobile.xml")
                    .parameters(params)
                    .doNotLoadFromCacheOnFailure()
                    .useCallback(new NetworkManager.Callback() {
                        @Override
                        public void onFailure(Exception exception) {
                            Bundle bundle = new Bundle();
                            bundle.putString("message", exception.getMessage());
                            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_update_mobile", bundle);
                            // Push token events use type "push" rather than "account", so account
                            // listeners do not receive them.
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_update_push_token").type("push").desc(exception.getMessage()));
                        }
                        @Override
                        public void onResponse(String body) {
                            long t1 = System.currentTimeMillis();
                            final XmlNode response = XmlNode.parseString(body);
                            if (response != null) { // maybe parsing error occured
                                XMLHelper.XmlException error = XMLHelper.responseError(response);
                                if (error != null) {
                                    ServiceLocator.getInstance().getService(AppMessageService.class)
                                            .post(new AppMessageEvent("cannot_update_push_token")
                                                    .type("push")
                                                    .desc(error.getMessage())
                                                    .code(error.code + ""));
                                } else {
                                    // The success event carries the new token as its description.
                                    ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("push_token_updated").type("push").desc(token));
                                }
                            }
                            else{
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_update_push_token").type("push").desc(AppHelper.getString("response_error")));
                            }
                        }
                    })
                    .perform();
    }

    public void updatePushTokenOld(String token){
        Log.d(TAG, "updatePushToken OLD: " + token);
        UserCredentials cred = AccountInfo.getInstance().getCredentials();
        // No mobile id is sent; the patient id is placed in the URL path instead of a parameter.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("patient[registration][registration_id]", token)
                .param("patient[token]", cred.getToken());
        Log.d(TAG, "url: " + "patients/" + cred.getUserId() + ".xml");
        NetworkManager.createRequest()
                        .auth("patient")
                        .method("put")
                        .praxisUrl("patients/" + cred.getUserId() + ".xml")
                        .parameters(params)
                        .doNotLoadFromCacheOnFailure()
                        .useCallback(new NetworkManager.Callback() {
                            @Override
                            public void onFailure(Exception exception) {
                                Log.e(TAG, "cannot update push token: " + exception.getMessage());
                                Bundle bundle = new Bundle();
                                bundle.putString("message", exception.getMessage());
                                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("cannot_update_push_token_old", bundle);

                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_update_push_token").type("push").desc(exception.getMessage()));
                            }
                            @Override
                            public void onResponse(String body) {
                                final XmlNode response = XmlNode.parseString(body);
                                if (response != null) { // maybe parsing error occured
                                    XMLHelper.XmlException error = XMLHelper.responseError(response);
                                    if (error != null) {
                                        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_update_push_token").type("push").desc(error.getMessage()).code(error.code + ""));
                                        // Returning here keeps the generic failure event at the
                                        // end of the method from being posted as well.
                                        return;
                                    } else {
                                        // getOrCreateChild never yields null, so a missing data or
                                        // mobile_id element is detected by hasTag below rather
                                        // than by a null check.
                                        XmlNode data = response.getOrCreateChild("data");
                                        XmlNode mobile_id = data.getOrCreateChild("mobile_id");
                                        if (mobile_id.hasTag()) {
                                            String id = mobile_id.text;
                                            Log.d(TAG, "got mobile id: " + id);
                                            // Storing the mobile id in the credentials makes the
                                            // next updatePushToken call take the update_mobile
                                            // endpoint.
                                            cred.setMobileId(id);
                                            AccountInfo.getInstance().setCredentials(cred);
                                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("push_token_updated").type("push").desc(token));
                                            return;
                                        }
                                    }
                                }
                                // Reached when the body could not be parsed or held no mobile_id;
                                // both cases post cannot_update_push_token.
                                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("cannot_update_push_token").type("push").desc(AppHelper.getString("response_error")));
                            }
                        })
                        .perform();
    }


    /**
     * Sends the verification code the user received; the stream emits the localized
     * "email_confirmed" text on success.
     */
    public Observable<String> confirmEmail(String code) {
        UserCredentials cred = AccountInfo.getInstance().getCredentials();
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("id", ""+cred.getUserId())
                .param("patient[token]", cred.getToken())
                .param("patient[verify_code]", code);

        return NetworkManager.createRequest()
                .auth("patient")
                .method("put")
                .praxisUrl("patients/email_verification.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .performAsObservable()
                .map(f -> {
                    final String resp = f.body().string();
                    final XmlNode response = XmlNode.parseString(resp);
                    // As in changeEmail, an unparsable reply still counts as success.
                    if (response != null) { // maybe parsing error occured
                        XMLHelper.XmlException error = XMLHelper.responseError(response);
                        if (error != null) {
                            // Server errors end the stream with an error instead of emitting a
                            // message.
                            throw error;
                        }
                    }
                    return AppHelper.getString("email_confirmed");
                });
    }

    public Observable<String> sendSecurityKey(byte[] key) {
        UserCredentials cred = AccountInfo.getInstance().getCredentials();
        // The raw key bytes are hex-encoded and sent as qr_string.
        String qrString = SymmCipher.byte2hex(key);

        // This endpoint takes patient_id and patient_token as flat keys, not the patient[...] form
        // the other requests use.
        HttpQueryBuilder params = new HttpQueryBuilder()
                .param("patient_id", ""+cred.getUserId())
                .param("patient_token", cred.getToken())
                .param("qr_string", qrString);

        return NetworkManager.createRequest()
                .auth("patient")
                .method("post")
                .praxisUrl("qr.xml")
                .parameters(params)
                .doNotLoadFromCacheOnFailure()
                .performAsObservable()
                .map(f -> {
                    XmlNode response = XmlNode.parseString(f.body().string());
                    // Unlike changeEmail and confirmEmail, an unparsable reply fails the stream
                    // with a RuntimeError carrying code 500.
                    if (response == null) {
                        throw new RuntimeError(500, "cannot_parse_server_response");
                    }
                    XMLHelper.XmlException error = XMLHelper.responseError(response);
                    if (error != null) {
                        throw error;
                    }
                    // Title and body strings are joined with a newline into a single message for
                    // the caller to show.
                    return AppHelper.getString("ks_key_sent_title") + "\n" + AppHelper.getString("ks_key_sent");
                });
    }

}
