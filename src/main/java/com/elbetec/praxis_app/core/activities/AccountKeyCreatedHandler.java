package com.elbetec.praxis_app.core.activities;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import g.a.a.d.e_2;

public final class AccountKeyCreatedHandler implements e_2 {
    public final Account account;

    public AccountKeyCreatedHandler(Account account) {
        this.account = account;
    }

    /**
     * Passes the stored account and the incoming reachability state to access$2700, then returns
     * the account rather than the state.
     */
    @Override
    public final Object apply(Object state) {
        Account account = this.account;
        KeyCreatedPopupActivity.access$2700(account, (ReachabilityMonitor.ReachabilityState) state);
        return account;
    }
}
