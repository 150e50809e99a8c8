/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the result of
 * FirebaseInstanceId.getInstanceId(). Only the member the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
