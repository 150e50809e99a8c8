/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): one push message, its
 * sender and its data map. Only the members the app calls (GcmMessagingService), and a constructor for
 * whoever delivers a push.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
