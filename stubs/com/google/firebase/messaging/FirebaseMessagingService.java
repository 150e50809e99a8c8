/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service the app's
 * GcmMessagingService extends. Only the members the app overrides. Nothing arrives from Google here;
 * a push is delivered by calling onMessageReceived with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
