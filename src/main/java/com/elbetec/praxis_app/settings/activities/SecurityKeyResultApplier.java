/*
 * Lets a reachability state continue into the send-key chain only when the network is reachable,
 * and then emits the account captured at construction. An unreachable state throws the localized
 * ks_no_internet text, which ends the chain with an error.
 */
package com.elbetec.praxis_app.settings.activities;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

/**
 * The reachability check before the security key is sent (SettingsSecurityKeyActivity.sendKeyByEmail).
 */
public final class SecurityKeyResultApplier implements Function<ReachabilityMonitor.ReachabilityState, Account> {
    public final Account account;

    public SecurityKeyResultApplier(Account account) {
        this.account = account;
    }

    /**
     * The captured account is returned rather than the argument.
     */
    @Override
    public final Account apply(ReachabilityMonitor.ReachabilityState status) {
        // The state is logged before the check, so failing states also appear in the log.
        Log.d(SettingsSecurityKeyActivity.TAG, "got status: " + status.isReachable());
        if (!status.isReachable()) {
            throw new RuntimeException(AppHelper.getString("ks_no_internet"));
        }
        return account;
    }
}
