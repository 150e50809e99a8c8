/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which needs Google's servers.
 * Only the members the app calls (Account, PushRegistrationChecker, GcmManager). Its token is the
 * push token FirebaseMessaging hands out.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        InstanceIdResult result = () -> token;
        return Tasks.forResult(result);
    }
}
