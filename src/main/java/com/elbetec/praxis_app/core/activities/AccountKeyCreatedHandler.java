package com.elbetec.praxis_app.core.activities;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

/**
 * The reachability check before the security key is sent (KeyCreatedPopupActivity.onSendEmailClick).
 */
public final class AccountKeyCreatedHandler implements Function<ReachabilityMonitor.ReachabilityState, Account> {
    public final Account account;

    public AccountKeyCreatedHandler(Account account) {
        this.account = account;
    }

    /**
     * Returns the stored account rather than the state.
     */
    @Override
    public final Account apply(ReachabilityMonitor.ReachabilityState status) {
        Log.d(KeyCreatedPopupActivity.TAG, "got status: " + status.isReachable());
        if (!status.isReachable()) {
            // This message becomes the text of the error dialog when the device is offline.
            throw new RuntimeException(AppHelper.getString("ks_no_internet"));
        }
        return account;
    }
}
