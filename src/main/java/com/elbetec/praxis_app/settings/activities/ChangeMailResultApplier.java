package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import g.a.a.d.e_2;

public final class ChangeMailResultApplier implements e_2 {
    public final Account account;

    public ChangeMailResultApplier(Account account) {
        this.account = account;
    }

    @Override
    public final Object apply(Object obj) {
        Account account = this.account;
        // The captured account is returned rather than the argument. obj must be a
        // ReachabilityMonitor.ReachabilityState.
        SettingsChangeMailActivity.access$2700(account, (ReachabilityMonitor.ReachabilityState) obj);
        return account;
    }
}
