/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement), which needs Play
 * services on a device. Declared by ProviderInstaller.installIfNeeded, caught by MyApplication.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
