/*
 * Maps a reachability state to the account fixed at construction, and throws the localized
 * no-internet error when the network is unreachable.
 */
package com.elbetec.praxis_app.settings.activities;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

/**
 * The reachability check before an e-mail change (SettingsChangeMailActivity.onSendEmailClick).
 */
public final class ChangeMailAccountUpdater implements Function<ReachabilityMonitor.ReachabilityState, Account> {
    public final Account account;

    /**
     * The account is only stored and later returned. It is never read or changed here.
     */
    public ChangeMailAccountUpdater(Account account) {
        this.account = account;
    }

    /**
     * The captured account is returned rather than the argument.
     */
    @Override
    public final Account apply(ReachabilityMonitor.ReachabilityState state) {
        Log.d(SettingsChangeMailActivity.TAG, "got reachability: " + state.isReachable());
        // RxJava turns an exception thrown from a Function into an error signal, so the later
        // steps of the chain do not run.
        if (!state.isReachable()) {
            Log.e(SettingsChangeMailActivity.TAG, "emitting error");
            throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
        }
        return account;
    }
}
