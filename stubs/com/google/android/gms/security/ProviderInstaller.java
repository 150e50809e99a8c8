/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-base), which needs Play
 * services on a device. Only the member the app calls (MyApplication). The JVM's own security
 * provider already speaks TLS 1.2, so there is nothing to install.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
