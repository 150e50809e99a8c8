/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement), which needs Play
 * services on a device. Only the members the app calls, written from its callers (GcmManager).
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /** Play services is present and usable. */
    public static final int SUCCESS = 0;
}
