package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

/**
 * The reachability check before the e-mail confirmation code is sent
 * (SettingsChangeMailActivity.onConfirmClick).
 */
public final class ChangeMailResultApplier implements Function<ReachabilityMonitor.ReachabilityState, Account> {
    public final Account account;

    public ChangeMailResultApplier(Account account) {
        this.account = account;
    }

    /**
     * The captured account is returned rather than the argument.
     */
    @Override
    public final Account apply(ReachabilityMonitor.ReachabilityState state) {
        if (!state.isReachable()) {
            throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
        }
        return account;
    }
}
