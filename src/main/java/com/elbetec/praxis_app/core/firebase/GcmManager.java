/*
 * Keeps the device's Firebase push token in step with the backend. syncRegistrationId asks
 * Firebase for the current token, and sendTokenIfNeeded decides whether to upload it through the
 * last account version. That decision uses a stored preference flag and the token held in
 * AccountInfo. The outcome comes back asynchronously as "push" events on the AppMessageService
 * stream, which the singleton's constructor subscribes to. handlePushTokenEvent then records the
 * flag and clears the in-flight guard, so the sending field and the preference flag are the state
 * shared across these calls.
 */
package com.elbetec.praxis_app.core.firebase;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

public class GcmManager {
    static GcmManager instance;
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String GCM_REG_ID_UPLOADED = "gcm_reg_id_uploaded";
    static final String TAG = "FCM:Manager";

    /**
     * Guards against overlapping uploads. It is set before updatePushToken is called and cleared
     * only when a push_token_updated or cannot_update_push_token event arrives.
     */
    private Boolean sending = false;

    /**
     * Subscribes once, for the singleton's lifetime, to message events of type "push". Errors are
     * only logged and completion does nothing.
     */
    private GcmManager(){
        ServiceLocator.getInstance().getService(AppMessageService.class)
                .getSubject()
                .filter(message -> ((AppMessageEvent)message).type.equals("push"))
                .subscribe(appMessageEvent -> GcmManager.this.handlePushTokenEvent(appMessageEvent),
                        e -> Log.d(TAG, "error by push update: " + e.getMessage()),
                        () -> {
                        });
    }

    private void handlePushTokenEvent(AppMessageEvent appMessageEvent) {
        // On success the flag is persisted and the token carried in description becomes the stored
        // registration id, so the next sendTokenIfNeeded sees matching tokens.
        if(appMessageEvent.message.equals("push_token_updated")){
            storeRegistrationIsSentToServer(true);
            AccountInfo.getInstance().setRegistrationId(appMessageEvent.description);
            sending = false;
        }
        if(appMessageEvent.message.equals("cannot_update_push_token")){
            storeRegistrationIsSentToServer(false);
            sending = false;
        }
    }

    /**
     * needToSend starts from the stored flag and is forced true when the stored id is empty or
     * differs from Firebase's token. For example, flag true, stored "a" and fetched "b" gives
     * needToSend true. Nothing is sent unless the account is ready, even with force.
     */
    private void sendTokenIfNeeded(Boolean force, Task<InstanceIdResult> task){
        boolean needToSend = !isRegistrationSentToServer();
        Log.d(TAG, "let's begin: need? " + needToSend);
        if(!task.isSuccessful()) {
            Log.w(TAG, "getInstanceId failed", task.getException());
            return;
        }

        InstanceIdResult result = task.getResult();
        // A null result is treated as an empty token, which ends the check.
        String token = result != null? result.getToken(): "";
        if(token.isEmpty()) {
            Log.e(TAG, "token is empty");
            return;
        }

        String tokenStored = AccountInfo.getInstance().getRegistrationId();
        if(tokenStored.isEmpty()){
            Log.d(TAG, "stored regid is empty, thus need to resend...");
            needToSend = true;
        }

        if(!token.equals(tokenStored)){
            Log.d(TAG, "it seems like token ist just refreshed, need to resend...");
            needToSend = true;
        }

        if(MyApplication.instance.getAccount().isReady) {
            Log.d(TAG, "push token exists, and user logged in. need to resend? " + needToSend);
            if (needToSend || force) {
                Log.d(TAG, "send token to the server");
                sendRegistrationIdToBackend(token);
            }
        }
    }

    public static GcmManager getInstance(){
        if(instance == null){
            instance = new GcmManager();
        }
        return instance;
    }

    /**
     * Returns true only when Play services reports SUCCESS; otherwise it optionally shows the
     * resolution dialog.
     */
    public boolean checkPlayServices(Activity activity, boolean showDialog) {
        Log.d(TAG, "check if FCM enabled");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(showDialog) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            Log.d(TAG, "FCM is disabled");
            return false;
        }
        Log.d(TAG, "FCM is enabled");
        return true;
    }

    public boolean isRegistrationSentToServer() {
        boolean sent = FileUtils.getDefaultPreferences()
                .getBoolean(GcmManager.GCM_REG_ID_UPLOADED,
                        false);
        Log.d(TAG, "check if FCM registration sent: " + sent);

        return sent;
    }

    /**
     * Ignored while an earlier upload is still awaiting its push event.
     */
    public void sendRegistrationIdToBackend(String token) {
        if(this.sending)
            return;

        sending = true;
        MyApplication.instance.getLastAccountVersion().updatePushToken(token);
    }

    public void storeRegistrationIsSentToServer(boolean sent) {
        Log.d(TAG, "storing FCM registration flag: " + sent);
        FileUtils.getDefaultPreferences()
                .edit()
                .putBoolean(GcmManager.GCM_REG_ID_UPLOADED, sent)
                .apply();
    }

    /**
     * Asynchronous: the send decision happens in the completion listener, not before this returns.
     */
    public void syncRegistrationId(Boolean force){
        Log.d(TAG, "syncing Push token");
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> GcmManager.this.sendTokenIfNeeded(force, task));
    }

}
