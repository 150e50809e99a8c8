/*
 * Stores and reads account state in the default preferences store from FileUtils. The state is the
 * user id, token and mobile id as one UserCredentials bundle, the push registration id, and a
 * boolean ready flag that stands for being logged in. One lazily created instance is reached
 * through getInstance. It holds no fields of its own, so every getter reads the preferences again
 * and every setter writes straight through.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;

import de.elbetec.libs.common.file.FileUtils;

@Deprecated
public final class AccountInfo
{
    private static final String TAG = "acc";
    private static final String REG_ID = "registration_id";
    private static final String PREFS_USER_TOKEN = "token";
    private static final String PREFS_USER_ID = "user_id";
    private static final String PREFS_MOBILE_ID = "prefs_mobile_id";
    private static final String PREFS_READY = "registration_ready";

    private AccountInfo()
    {
    }

    /**
     * The nested holder class is initialized only on first access, so the instance is built lazily
     * and, under JVM class-initialization rules, exactly once even across threads.
     */
    public static AccountInfo getInstance()
    {
        return InstanceHolder.instance;
    }

    public UserCredentials getCredentials()
    {
        // Each entry is read separately and comes back as null when it was never written, so a
        // fresh install yields credentials whose three values are all null.
        return new UserCredentials(
            FileUtils.getDefaultPreferences().getString(PREFS_USER_ID,null),
            FileUtils.getDefaultPreferences().getString(PREFS_USER_TOKEN,null),
            FileUtils.getDefaultPreferences().getString(PREFS_MOBILE_ID,null)
        );
    }

    /**
     * Any key that was never written reads as false, which is how isLoggedIn reports false before
     * logIn has run.
     */
    public boolean getPref(final String key)
    {
        return FileUtils.getDefaultPreferences().getBoolean(key,false);
    }

    public String getRegistrationId()
    {
        return FileUtils.getDefaultPreferences().getString(REG_ID,"");
    }

    public boolean isLoggedIn()
    {
        return getPref(PREFS_READY);
    }

    public void logIn()
    {
        // Sets only the ready flag; credentials are stored separately through setCredentials.
        setPref(PREFS_READY,true);
    }

    public AccountInfo setCredentials(final UserCredentials userCredentials)
    {
        // All three values go through one editor and one apply, so they are committed together
        // rather than as three separate writes.
        FileUtils.getDefaultPreferences().edit()
            .putString(PREFS_USER_ID,userCredentials.getUserId())
            .putString(PREFS_USER_TOKEN,userCredentials.getToken())
            .putString(PREFS_MOBILE_ID,userCredentials.getMobileId())
            .apply();
        // Returning this lets a caller chain calls, e.g. setCredentials(c).logIn().
        return this;
    }

    public void setPref(final String pref, final boolean value)
    {
        FileUtils.getDefaultPreferences().edit().putBoolean(pref,value).apply();
    }

    public void setRegistrationId(final String id)
    {
        Log.d(TAG,"storing push token locally: " + id);
        FileUtils.getDefaultPreferences().edit().putString(REG_ID,id).apply();
    }

    private static class InstanceHolder
    {
        public static final AccountInfo instance = new AccountInfo();
    }
}
