/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Google's
 * servers. Only the members the app calls (AccountSource). The push token is made here once per
 * process from a random UUID.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
